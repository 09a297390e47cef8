/*
 * Runs the contacts step of the ordering flow inside OrderingActivity. Back posts EventBack, and
 * Next calls checkValid over the three input layouts also kept in the tils list. Only when that
 * passes does savePersonalData send the data with the stored bearer token under a cancellable
 * progress dialog. Only a successful reply copies the entered values into the activity and posts
 * EventNext; otherwise a toast is shown and the step stays open.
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
 * Contacts step. It collects first name, last name and phone and sends them to the server. After a
 * response without an error status it stores them in OrderingActivity and moves to the next step.
 */
public class ContactsFragment extends Fragment {

    public static String TAG = "ContactsFragment";
    TextInputLayout tilFamily, tilName, tilPhone;
    /**
     * Holds the name, family and phone layouts in that order, so checkValid can loop over them.
     */
    ArrayList<TextInputLayout> tils;
    Button back, next;
    /**
     * Nothing in this class reads this value except getPrevF.
     */
    int prevF;
    ProgressDialog progressDialog;
    SharedPreferences mSettings;
    String token;
    OrderingActivity activity;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView layout = (ScrollView) inflater.inflate(R.layout.fragment_order_contacts, container, false);

        mSettings = getActivity().getSharedPreferences("motul_settings", Context.MODE_PRIVATE);
        // Read once when the view is created and sent after "Bearer " in savePersonalData.
        token = mSettings.getString("token", ""); // получаем ключ

        activity = (OrderingActivity) getActivity();

        tils = new ArrayList();

        back = (Button) layout.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new EventBack());
            }
        });

        next = (Button) layout.findViewById(R.id.next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A failed check sends no request; the per-field errors set by checkValid stay
                // visible next to the toast.
                if (checkValid()) {
                    savePersonalData(token);
                }
                else {
                    Toast.makeText(getActivity(), "Заполните все поля", Toast.LENGTH_SHORT).show();
                }
            }
        });

        tilName = (TextInputLayout) layout.findViewById(R.id.tilName);
        tils.add(tilName);
        tilFamily = (TextInputLayout) layout.findViewById(R.id.tilFamily);
        tils.add(tilFamily);
        tilPhone = (TextInputLayout) layout.findViewById(R.id.tilPhone);
        tils.add(tilPhone);


        return layout;
    }

    /**
     * Visits every field without stopping at the first empty one, so all missing fields are marked
     * together, and clears an old error on each filled field.
     */
    private boolean checkValid() {
        boolean valide = true;
        for (int i=0; i<tils.size(); i++) {
            if (TextUtils.isEmpty(tils.get(i).getEditText().getText().toString())) {
                valide = false;
                tils.get(i).setError("Обязательное поле");
            }
            else {
                tils.get(i).setError(null);
            }
        }

        // After non-digits are stripped the phone must have exactly 11 digits: "+7 (900)
        // 000-00-00" gives 79000000000 and passes, "900 000-00-00" gives 10 digits and fails. For
        // an empty phone this error replaces the required-field message set by the loop.
        if (
                (tilPhone.getEditText().getText().toString().replaceAll("[^\\d]", "").length() != 11 || TextUtils.isEmpty(tilPhone.getEditText().getText().toString().replaceAll("[^\\d]", "")))
                ) {
            valide = false;
            tilPhone.setError("Неверный номер телефона");
        }

        return valide;
    }

    public void setPrevF(int t) {
        prevF = t;
    }

    public int getPrevF() {
        return prevF;
    }

    private void savePersonalData(String token) {
        JsonObject jsonParams = new JsonObject();
        // The server receives digits only, while activity.phone below keeps the text as typed,
        // formatting included.
        jsonParams.addProperty("phone", tilPhone.getEditText().getText().toString().replaceAll("[^\\d]", ""));

        jsonParams.addProperty("firstName", tilName.getEditText().getText().toString());
        jsonParams.addProperty("lastName", tilFamily.getEditText().getText().toString());
        Log.e("jsonParams", "= " + jsonParams);

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonParams.toString());

        final MotulApi motulApi = ServiceGenerator.createService(MotulApi.class);
        // Created before the dialog so its cancel listener can cancel it; a cancelled call reaches
        // onFailure with isCanceled true, which skips the toast.
        final Call<ResponseBody> response = motulApi.savePersonalData("Bearer " + token, body);

        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialogTheme);
        progressDialog.setMessage(getString(R.string.wait));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (response != null) {
                    response.cancel();
                }
            }
        });
        progressDialog.show();

        response.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

                // Any non-2xx status keeps the user on this step with a generic toast and leaves
                // the activity fields unchanged.
                if (!response.isSuccessful()) {
                    Toast.makeText(getActivity(), "Произошла ошибка", Toast.LENGTH_SHORT).show();
                    return;
                }

                // These are the values ConfirmFragment later shows as family, name and phone.
                activity.family = tilFamily.getEditText().getText().toString();
                activity.name = tilName.getEditText().getText().toString();
                activity.phone = tilPhone.getEditText().getText().toString();

                EventBus.getDefault().post(new EventNext());
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (progressDialog != null) {
                    // Also reached after the user cancels the dialog; only a failure that was not
                    // a cancellation shows the no-connection toast.
                    progressDialog.dismiss();
                }
                if (!call.isCanceled()) {
                    Toast.makeText(getActivity(), R.string.no_connection, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
