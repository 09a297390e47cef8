/*
 * Shows the delivery points in a RecyclerView and, on Next, sends the chosen point's id as JSON to
 * the server, authorised with the token stored in the "motul_settings" preferences. The list may
 * arrive through setDeliveryPoints before or after the view exists. The adapter holds the current
 * selection, and Next reads it from there. saveDeliveryAddress runs the request behind a progress
 * dialog that can be cancelled, and the request's result decides whether the flow moves forward or
 * shows a toast.
 */
package ru.alvetor.motul.fragment.order;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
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

import ru.alvetor.motul.R;
import ru.alvetor.motul.adapter.DeliveryPointsAdapter;
import ru.alvetor.motul.event.EventBack;
import ru.alvetor.motul.event.EventNext;
import ru.alvetor.motul.model.DeliveryPoint;
import ru.alvetor.motul.rest.MotulApi;
import ru.alvetor.motul.rest.ServiceGenerator;

/**
 * Order step where the user picks a delivery point and sends it to the server. EventBack returns
 * to the previous step, and EventNext is posted only after the server accepts the saved point.
 */
public class PointsFragment extends Fragment {

    public static String TAG = "PointsFragment";

    SharedPreferences mSettings;
    ProgressDialog progressDialog;

    /**
     * Read from the "token" preference with an empty-string default, and later sent as a "Bearer"
     * header value.
     */
    String token;

    RecyclerView rv;
    DeliveryPointsAdapter deliveryPointsAdapter;
    /**
     * Stays null until setDeliveryPoints runs, and is handed to the adapter as is.
     */
    ArrayList<DeliveryPoint> deliveryPoints;

    Button back;
    Button next;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_points, container, false);

        mSettings = getActivity().getSharedPreferences("motul_settings", Context.MODE_PRIVATE);
        token = mSettings.getString("token", "");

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
                // The selection lives only in the adapter; null means nothing was picked, so no
                // request is sent.
                if (deliveryPointsAdapter.getSelectedDeliveryPoint() == null) {
                    Toast.makeText(getActivity(), "Выберите пункт выдачи заказа", Toast.LENGTH_SHORT).show();
                } else {
                    saveDeliveryAddress(token);
                }
            }
        });

        rv = (RecyclerView) layout.findViewById(R.id.rv);
        // Built from whatever list is stored at this moment, which is null if setDeliveryPoints
        // has not been called yet.
        deliveryPointsAdapter = new DeliveryPointsAdapter(getActivity(), deliveryPoints);

        // RecyclerView.Adapter.setHasStableIds throws once the adapter has observers, so it must
        // come before setAdapter.
        deliveryPointsAdapter.setHasStableIds(true);

        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv.setAdapter(deliveryPointsAdapter);

        deliveryPointsAdapter.notifyDataSetChanged();

        return layout;
    }

    /**
     * Can be called before onCreateView. The null checks then skip the refresh, and onCreateView
     * hands the stored list to the adapter. Once the view exists, a new adapter takes the list.
     */
    public void setDeliveryPoints(ArrayList<DeliveryPoint> deliveryPoints) {
        this.deliveryPoints = deliveryPoints;

        if (rv != null && deliveryPointsAdapter != null) {
            // A fresh adapter starts without the old adapter's selection, so any selection must be
            // set again through setSelectedDeliveryPoint.
            deliveryPointsAdapter = new DeliveryPointsAdapter(rv.getContext(), deliveryPoints);
            deliveryPointsAdapter.setHasStableIds(true);
            rv.setAdapter(deliveryPointsAdapter);
        }
    }

    /**
     * Before onCreateView the adapter is null, so the selection is neither applied nor remembered
     * for later.
     */
    public void setSelectedDeliveryPoint(DeliveryPoint deliveryPoint) {
        if (deliveryPointsAdapter != null) {
            deliveryPointsAdapter.setSelectedDeliveryPoint(deliveryPoint);
        }
    }

    private void saveDeliveryAddress(String token) {
        JsonObject jsonParams = new JsonObject();
        // Precondition: a point is selected, which the Next handler checks first; for a point with
        // id 5 the body is {"deliveryPointId":5}.
        jsonParams.addProperty("deliveryPointId", deliveryPointsAdapter.getSelectedDeliveryPoint().id);
        Log.e("jsonParams", "= " + jsonParams);

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonParams.toString());
        MotulApi motulApi = ServiceGenerator.createService(MotulApi.class);
        // The call is created before the dialog so the cancel listener can capture it and stop it.
        final Call<ResponseBody> response = motulApi.saveDeliveryAddress("Bearer " + token, body);

        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialogTheme);
        progressDialog.setMessage(getString(R.string.wait));
        progressDialog.setCanceledOnTouchOutside(false);
        // Outside taps are ignored, but a back press cancels the dialog and so the call; the call
        // then reaches onFailure with isCanceled true.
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
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> rawResponse) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // On a non-2xx status the user stays on this step with a generic error toast.
                if (!rawResponse.isSuccessful()) {
                    Toast.makeText(getActivity(), "Произошла ошибка", Toast.LENGTH_SHORT).show();
                    return;
                }

                EventBus.getDefault().post(new EventNext());
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // A user-cancelled call shows no toast; only real network failures report the
                // missing connection.
                if (!call.isCanceled()) {
                    Toast.makeText(getActivity(), R.string.no_connection, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
