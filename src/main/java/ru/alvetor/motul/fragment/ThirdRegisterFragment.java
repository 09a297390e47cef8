/*
 * Third registration step: it collects the shop's address and name and the name of the
 * distributor's representative, and posts them as an EventRegisterSetShop on the EventBus when
 * Send is pressed and every required field is filled. tils holds the required fields: checkValid
 * marks each empty one, and setOnChangeText clears a field's error once it is edited.
 * showDoneMessage shows a thank-you dialog that cannot be cancelled, and its button posts
 * EventChangeFragment(0).
 */
package ru.alvetor.motul.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

import ru.alvetor.motul.R;
import ru.alvetor.motul.event.EventChangeFragment;
import ru.alvetor.motul.event.EventRegisterSetShop;
import ru.alvetor.motul.model.SignupData;

public class ThirdRegisterFragment extends Fragment {

    public static String TAG = "ThirdRegisterFragment";

    TextInputLayout tilCountry;
    TextInputLayout tilRegion;
    TextInputLayout tilCity;
    TextInputLayout tilAdress;
    TextInputLayout tilTitle;
    TextInputLayout tilName;
    TextInputLayout tilFamily;
    TextInputLayout tilBoss;
    /**
     * Required fields in the order they were added; the boss field is included only for
     * assistants.
     */
    ArrayList<TextInputLayout> tils;
    Button send;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.fragment_register_third, container, false);

        tils = new ArrayList<>();

        tilCountry = (TextInputLayout) layout.findViewById(R.id.tilCountry);
        tils.add(tilCountry);

        tilRegion = (TextInputLayout) layout.findViewById(R.id.tilRegion);
        tils.add(tilRegion);

        tilCity = (TextInputLayout) layout.findViewById(R.id.tilCity);
        tils.add(tilCity);

        tilAdress = (TextInputLayout) layout.findViewById(R.id.tilAdress);
        tils.add(tilAdress);

        tilTitle = (TextInputLayout) layout.findViewById(R.id.tilTitle);
        tils.add(tilTitle);

        tilName = (TextInputLayout) layout.findViewById(R.id.tilName);
        tils.add(tilName);

        tilFamily = (TextInputLayout) layout.findViewById(R.id.tilFamily);
        tils.add(tilFamily);

        // Looked up even when it is not required, because its text is always read into
        // shopData.boss on send.
        tilBoss = (TextInputLayout) layout.findViewById(R.id.tilBoss);

        // The boss field is only required for assistants. getArguments() is read without a null
        // check, so the fragment must be created with arguments.
        if (getArguments().getBoolean("isAssistant", false)) {
            tils.add(tilBoss);
        }

        // Must run after tils is complete, so the boss field gets its error-clearing watcher only
        // when it is required.
        setOnChangeText();

        send = (Button) layout.findViewById(R.id.send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Hiding the keyboard is best effort; any exception is swallowed and validation
                // still runs.
                try {
                    View v = getActivity().getCurrentFocus();
                    if (v != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                } catch (Exception e) {
                }

                // Nothing is posted while any required field is blank; the errors set by
                // checkValid stay on screen instead.
                if (checkValid()) {
                    SignupData.ShopData shopData = new SignupData.ShopData();
                    shopData.country = tilCountry.getEditText().getText().toString();
                    shopData.region = tilRegion.getEditText().getText().toString();
                    shopData.city = tilCity.getEditText().getText().toString();
                    shopData.address = tilAdress.getEditText().getText().toString();
                    shopData.shopName = tilTitle.getEditText().getText().toString();
                    shopData.distributorRepresentative = new SignupData.DistributorRepresentative();
                    shopData.distributorRepresentative.firstName = tilName.getEditText().getText().toString();
                    shopData.distributorRepresentative.lastName = tilFamily.getEditText().getText().toString();
                    // Read whether or not the boss field is required, so for a non-assistant this
                    // may be an empty string.
                    shopData.boss = tilBoss.getEditText().getText().toString();

                    // The collected shop data leaves this fragment only through this event.
                    EventBus.getDefault().post(new EventRegisterSetShop(shopData));
                }
            }
        });

        return layout;
    }

    /**
     * Each watcher captures its own index, til, so an edit clears only that field's error. Any
     * edit clears it, even one that leaves the field empty, and the error returns only on the next
     * checkValid.
     */
    public void setOnChangeText() {
        for (int i = 0; i < tils.size(); i++) {
            final int til = i;
            tils.get(i).getEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    tils.get(til).setError(null);
                }
            });
        }
    }

    /**
     * Checks every field rather than stopping at the first empty one, so all blank fields show
     * errors at once. Text is trimmed first, so "  " counts as empty.
     */
    public boolean checkValid() {
        boolean result = true;
        for (int i = 0; i < tils.size(); i++) {
            if (tils.get(i).getEditText().getText().toString().trim().isEmpty()) {
                tils.get(i).setError(getString(R.string.error_empty));
                result = false;
            }
        }
        return result;
    }


    /**
     * The message is prefixed to the thank string resource. Because the dialog cannot be
     * cancelled, only the done button closes it; it dismisses the dialog and then posts
     * EventChangeFragment(0).
     */
    public void showDoneMessage(String message) {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View rootView = inflater.inflate(R.layout.layout_done_dialog, null);
        alertDialog.setView(rootView);
        alertDialog.setCancelable(false);
        final AlertDialog alert = alertDialog.create();

        final TextView thank = (TextView) rootView.findViewById(R.id.thank);
        String thankMessage = message + getActivity().getResources().getString(R.string.thank);
        thank.setText(thankMessage);

        Button done = (Button) rootView.findViewById(R.id.done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (alert != null) {
                    alert.dismiss();
                }

                EventBus.getDefault().post(new EventChangeFragment(0));
            }
        });

        alert.show();
    }
}
