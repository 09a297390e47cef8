/*
 * Runs the courier address step of the ordering flow inside OrderingActivity. Back posts
 * EventBack, and Next runs checkValid over the five input layouts kept in tils. If all are filled,
 * saveDeliveryAddress sends them with the stored bearer token while a cancellable progress dialog
 * is shown. Only a successful reply copies the values into the activity's address fields and posts
 * EventNext; an error status or network failure leaves the user on this step with a toast.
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
 * Courier address step. Street, building, entrance, intercom code and apartment are all required.
 * The address is sent to the server and, once accepted, kept in OrderingActivity for later steps.
 */
public class CourierFragment extends Fragment {

    public static String TAG = "CourierFragment";
    /**
     * Request keys differ from these names: tilStreet is sent as street, tilHome as building,
     * tilPorch as entrance, tilCode as intercom and tilFlat as apartment.
     */
    TextInputLayout tilStreet, tilHome, tilPorch, tilCode, tilFlat;
    /**
     * The same five layouts in a list, so checkValid can walk them in one loop.
     */
    ArrayList<TextInputLayout> tils;
    Button back, next;
    ProgressDialog progressDialog;
    OrderingActivity activity;
    SharedPreferences mSettings;
    String token;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView layout = (ScrollView) inflater.inflate(R.layout.fragment_courier, container, false);

        mSettings = getActivity().getSharedPreferences("motul_settings", Context.MODE_PRIVATE);
        // Read once when the view is created and sent after "Bearer " in saveDeliveryAddress.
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
                // A failed check sends no request; the field errors set by checkValid stay visible
                // alongside the toast.
                if (checkValid()) {
                    saveDeliveryAddress(token);
                }
                else {
                    Toast.makeText(getActivity(), "Заполните все поля", Toast.LENGTH_SHORT).show();
                }
            }
        });

        tilStreet = (TextInputLayout) layout.findViewById(R.id.tilStreet);
        tils.add(tilStreet);
        tilHome = (TextInputLayout) layout.findViewById(R.id.tilHome);
        tils.add(tilHome);
        tilPorch = (TextInputLayout) layout.findViewById(R.id.tilPorch);
        tils.add(tilPorch);
        tilCode = (TextInputLayout) layout.findViewById(R.id.tilCode);
        tils.add(tilCode);
        tilFlat = (TextInputLayout) layout.findViewById(R.id.tilFlat);
        tils.add(tilFlat);

        return layout;
    }

    /**
     * Checks emptiness only, with no format rules. Every field is visited, so five empty fields
     * get five errors at once and the result is false, while filled fields have stale errors
     * cleared.
     */
    private boolean checkValid() {
        boolean valide = true;
        for (int i=0; i<tils.size(); i++) {
            // TextUtils.isEmpty tests only for null or zero length, so a field holding just spaces
            // counts as filled.
            if (TextUtils.isEmpty(tils.get(i).getEditText().getText().toString())) {
                valide = false;
                tils.get(i).setError("Обязательное поле");
            }
            else {
                tils.get(i).setError(null);
            }
        }
        return valide;
    }

    private void saveDeliveryAddress(String token) {
        JsonObject jsonParams = new JsonObject();
        jsonParams.addProperty("entrance", tilPorch.getEditText().getText().toString());

        jsonParams.addProperty("street", tilStreet.getEditText().getText().toString());
        jsonParams.addProperty("building", tilHome.getEditText().getText().toString());
        jsonParams.addProperty("apartment", tilFlat.getEditText().getText().toString());
        jsonParams.addProperty("intercom", tilCode.getEditText().getText().toString());
        Log.e("jsonParams", "= " + jsonParams);

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonParams.toString());

        final MotulApi motulApi = ServiceGenerator.createService(MotulApi.class);
        // Created before the dialog so its cancel listener can cancel it, and final so the
        // anonymous classes can capture it.
        final Call<ResponseBody> response = motulApi.saveDeliveryAddress("Bearer " + token, body);

        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialogTheme);
        progressDialog.setMessage(getString(R.string.wait));
        // Outside touches do not close the dialog, but cancelling it cancels the request, which
        // then ends in onFailure.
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

                // Any non-2xx status shows a generic toast and returns before the activity fields
                // are written, so the step stays open.
                if (!response.isSuccessful()) {
                    Toast.makeText(getActivity(), "Произошла ошибка", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The activity keeps the same raw texts that were sent to the server.
                activity.entrance = tilPorch.getEditText().getText().toString();
                activity.intercom = tilCode.getEditText().getText().toString();
                activity.street = tilStreet.getEditText().getText().toString();
                activity.building = tilHome.getEditText().getText().toString();
                activity.apartment = tilFlat.getEditText().getText().toString();

                EventBus.getDefault().post(new EventNext());
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Also reached when the dialog's cancel stopped the call; isCanceled is then true
                // and no toast appears.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (!call.isCanceled()) {
                    Toast.makeText(getActivity(), R.string.no_connection, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
