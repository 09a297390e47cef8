/*
 * Lets the user pick one of three roles during registration and posts the choice on the default
 * EventBus when Next is tapped. Each row's click handler calls selectPosition, which stores the
 * role string in selectType and swaps the three radio images so exactly one shows as selected; the
 * stored string is what the Next handler sends. It extends the framework android.app.Fragment
 * rather than the support one, so it has to be hosted through the framework fragment manager.
 */
package ru.alvetor.motul.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import org.greenrobot.eventbus.EventBus;

import ru.alvetor.motul.R;
import ru.alvetor.motul.event.EventRegisterSelectType;

public class FirstRegisterFragment extends Fragment {

    public static String TAG = "FirstRegisterFragment";

    /**
     * The three role values that selectPosition compares against and that EventRegisterSelectType
     * carries.
     */
    private static String SHOP_ASSISTANT = "SHOP_ASSISTANT";
    private static String MANAGER = "MANAGER";
    private static String DIRECTOR = "DIRECTOR";

    LinearLayout chooseAssistant;
    LinearLayout chooseManager;
    LinearLayout chooseDirector;
    ImageView radioAssistant;
    ImageView radioManager;
    ImageView radioDirector;
    Button next;

    /**
     * Role last picked; it is set only by selectPosition and is non-null once onCreateView has
     * run, because a default is picked there.
     */
    private String selectType;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout v = (RelativeLayout) inflater.inflate(R.layout.fragment_register_first, container, false);

        radioManager = (ImageView) v.findViewById(R.id.radioManager);
        radioAssistant = (ImageView) v.findViewById(R.id.radioAssistant);
        radioDirector = (ImageView) v.findViewById(R.id.radioDirector);
        chooseManager = (LinearLayout) v.findViewById(R.id.chooseManager);
        chooseAssistant = (LinearLayout) v.findViewById(R.id.chooseAssistant);
        chooseDirector = (LinearLayout) v.findViewById(R.id.chooseDirector);

        next = (Button) v.findViewById(R.id.next);

        chooseAssistant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectPosition(SHOP_ASSISTANT);
            }
        });

        chooseManager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectPosition(MANAGER);
            }
        });

        chooseDirector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectPosition(DIRECTOR);
            }
        });

        // Pre-selects the shop assistant so the radios show a choice and Next never posts a null
        // type; this must come after the findViewById calls, since selectPosition writes to the
        // radio views.
        selectPosition(SHOP_ASSISTANT);

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the role that is current at tap time, so row taps made before Next replace
                // the earlier choice.
                EventBus.getDefault().post(new EventRegisterSelectType(selectType));
            }
        });

        return v;
    }

    /**
     * Any value other than MANAGER or SHOP_ASSISTANT falls to the last branch and marks the
     * director row, e.g. selectPosition("X") shows DIRECTOR as selected while storing "X"; a null
     * type throws at equals.
     */
    public void selectPosition(String type) {
        selectType = type;
        if (type.equals(MANAGER)) {
            radioManager.setImageResource(R.drawable.indicator_selected);
            radioAssistant.setImageResource(R.drawable.radio_unselected);
            radioDirector.setImageResource(R.drawable.radio_unselected);
        } else if (type.equals(SHOP_ASSISTANT)) {
            radioManager.setImageResource(R.drawable.radio_unselected);
            radioAssistant.setImageResource(R.drawable.indicator_selected);
            radioDirector.setImageResource(R.drawable.radio_unselected);
        } else {
            radioManager.setImageResource(R.drawable.radio_unselected);
            radioAssistant.setImageResource(R.drawable.radio_unselected);
            radioDirector.setImageResource(R.drawable.indicator_selected);
        }
    }

}
