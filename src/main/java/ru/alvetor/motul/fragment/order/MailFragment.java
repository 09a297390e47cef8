/*
 * Collects four address fields, checks that none is empty, posts them as JSON and, once the server
 * accepts them, hands them to the host before posting EventNext. onCreateView fills the field list
 * that checkValid walks, and the next button runs checkValid before saveDeliveryAddress. The back
 * button only posts EventBack on the default EventBus.
 */
package ru.alvetor.motul.fragment.order;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Toast;

import com.google.gson.JsonObject;

import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.alvetor.motul.OrderingActivity;
import ru.alvetor.motul.R;
import ru.alvetor.motul.event.EventBack;
import ru.alvetor.motul.event.EventNext;
import ru.alvetor.motul.rest.MotulApi;
import ru.alvetor.motul.rest.ServiceGenerator;

/**
 * Order step that collects a postal address, sends it and, once the server accepts it, copies it
 * into the hosting activity.
 */
public class MailFragment extends Fragment {
    public static String TAG = "MailFragment";

    Button back, next;
    TextInputLayout tilStreet;
    TextInputLayout tilHome;
    TextInputLayout tilIndex;
    TextInputLayout tilFlat;
    ProgressDialog progressDialog;

    /**
     * The fields in the order tilStreet, tilHome, tilIndex, tilFlat, as added in onCreateView;
     * checkValid walks this list.
     */
    ArrayList<TextInputLayout> tils;

    SharedPreferences mSettings;
    String token;

    /**
     * The host cast to OrderingActivity; hosting this fragment in any other activity throws
     * ClassCastException in onCreateView.
     */
    OrderingActivity activity;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView layout = (ScrollView) inflater
                .inflate(R.layout.fragment_mail, container, false);

        mSettings = getActivity().getSharedPreferences("motul_settings", Context.MODE_PRIVATE);
        token = mSettings.getString("token", "");

        activity = (OrderingActivity) getActivity();

        // A new list for each view, so a recreated view never keeps references to the fields of an
        // old one.
        tils = new ArrayList<>();

        back = (Button) layout.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.getDefault().post(new EventBack());
            }
        });

        next = (Button) layout.findViewById(R.id.next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkValid()) {
                    saveDeliveryAddress(token);
                } else {
                    Toast.makeText(getActivity(), "Заполните все поля", Toast.LENGTH_SHORT).show();
                }
            }
        });

        tilStreet = (TextInputLayout) layout.findViewById(R.id.tilStreet);
        tils.add(tilStreet);

        tilHome = (TextInputLayout) layout.findViewById(R.id.tilHome);
        tils.add(tilHome);

        tilIndex = (TextInputLayout) layout.findViewById(R.id.tilIndex);
        tils.add(tilIndex);

        tilFlat = (TextInputLayout) layout.findViewById(R.id.tilFlat);
        tils.add(tilFlat);

        return layout;
    }

    /**
     * Walks every field instead of stopping at the first empty one, so all missing fields show an
     * error at once, and clears the error on fields that are now filled. Whitespace-only text
     * counts as filled, since only emptiness is tested.
     */
    private boolean checkValid() {
        boolean valide = true;

        for (int i = 0; i < tils.size(); i++) {
            if (TextUtils.isEmpty(tils.get(i).getEditText().getText().toString())) {
                valide = false;
                tils.get(i).setError("Обязательное поле");
            } else {
                tils.get(i).setError(null);
            }
        }

        return valide;
    }

    /**
     * Field-to-key mapping: tilIndex is zipCode, tilStreet is street, tilHome is building and
     * tilFlat is apartment.
     */
    private void saveDeliveryAddress(String token) {
        JsonObject jsonParams = new JsonObject();
        jsonParams.addProperty("zipCode", tilIndex.getEditText().getText().toString());
        jsonParams.addProperty("street", tilStreet.getEditText().getText().toString());
        jsonParams.addProperty("building", tilHome.getEditText().getText().toString());
        jsonParams.addProperty("apartment", tilFlat.getEditText().getText().toString());
        Log.e("jsonParams", "= " + jsonParams);

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonParams.toString());

        MotulApi motulApi = ServiceGenerator.createService(MotulApi.class);
        final Call<ResponseBody> response = motulApi.saveDeliveryAddress("Bearer " + token, body);

        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialogTheme);
        progressDialog.setMessage(getString(R.string.wait));
        progressDialog.setCanceledOnTouchOutside(false);
        // Cancelling aborts the request but keeps the step open. Retrofit reports the cancel
        // through onFailure, whose isCanceled check suppresses the connection message.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (response != null) {
                    response.cancel();
                }

            }
        });

        progressDialog.show();

        response.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> rawResponse) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (!rawResponse.isSuccessful()) {
                    Toast.makeText(getActivity(), "Произошла ошибка", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The activity receives the address only after the server accepted it, so a failed
                // save leaves the activity's previous values in place.
                activity.zipCode = tilIndex.getEditText().getText().toString();
                activity.street = tilStreet.getEditText().getText().toString();
                activity.building = tilHome.getEditText().getText().toString();
                activity.apartment = tilFlat.getEditText().getText().toString();

                EventBus.getDefault().post(new EventNext());
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // A cancelled call also lands here, so the message is shown only when the request
                // really failed.
                if (!call.isCanceled()) {
                    Toast.makeText(getActivity(), R.string.no_connection, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
