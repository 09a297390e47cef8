/*
 * Shows the final order summary and submits the order. onCreateView fills the screen from state
 * held by OrderingActivity (cart lines, delivery cost, chosen zone, area, type, subtype and
 * contact data) and from the user JSON kept in the motul_settings preferences. Back posts
 * EventBack on the EventBus; Next calls createOrder, which posts the cart with the stored bearer
 * token while a cancellable progress dialog is shown. Any server reply is reported in an alert
 * whose OK button finishes the activity with RESULT_OK, and a successful reply may also rewrite
 * the stored point balance.
 */
package ru.alvetor.motul.fragment.order;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.alvetor.motul.OrderingActivity;
import ru.alvetor.motul.R;
import ru.alvetor.motul.event.EventBack;
import ru.alvetor.motul.model.CartItem;
import ru.alvetor.motul.model.User;
import ru.alvetor.motul.rest.MotulApi;
import ru.alvetor.motul.rest.ServiceGenerator;

public class ConfirmFragment extends Fragment {

    public static String TAG = "ConfirmFragment";
    /**
     * Host activity, cast once in onCreateView; it supplies the cart and selections read here and
     * the user object updated after a successful order.
     */
    OrderingActivity activity;
    TextView area, zone, type, subtype, phone, name, family, price, priceDelivery, totalPrice, availablePoints;
    ProgressDialog progressDialog;
    SharedPreferences mSettings;
    /**
     * Read from preferences when the view is created, defaulting to an empty string; createOrder
     * sends it after the "Bearer " prefix.
     */
    String token;
    Button back, next;
    TextView tvData;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView layout = (ScrollView) inflater.inflate(R.layout.fragment_confirm, container, false);

        // The cast requires this fragment to be hosted by OrderingActivity; any other host throws
        // ClassCastException here.
        activity = (OrderingActivity) getActivity();

        mSettings = getActivity().getSharedPreferences("motul_settings", Context.MODE_PRIVATE);
        token = mSettings.getString("token", ""); // получаем ключ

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
                // Passes the token captured at view creation and the activity's own cart list, not
                // a copy made here.
                createOrder(token, activity.orders);
            }
        });

        price = (TextView) layout.findViewById(R.id.price);
        // The displayed subtotal is summed as a long, while createOrder sums the same lines into
        // an int: price times count, as the server charges. For example, 2 × 300 and 450 show "1050 Б".
        long prices = 0;
        for (int i=0; i<activity.orders.size(); i++) {
            prices += activity.orders.get(i).getPrice() * activity.orders.get(i).getCount();
        }
        price.setText(String.valueOf(prices) + " Б");

        // Delivery cost is shown unchanged and added to the subtotal for the total, e.g. a 1050
        // subtotal with 200 delivery shows a total of 1250 Б.
        long priceDeliveryValue = activity.deliveryCost;
        priceDelivery = (TextView) layout.findViewById(R.id.priceDelivery);
        priceDelivery.setText(String.valueOf(priceDeliveryValue) + " Б");

        availablePoints = (TextView) layout.findViewById(R.id.availablePoints);
        // With no stored user JSON the balance shows 0 Б; createOrder rewrites this entry after a
        // successful order that returns a new balance.
        String userJson = mSettings.getString("user", "");
        int approvedPoints = 0;
        if (!userJson.isEmpty()) {
            User user = new Gson().fromJson(userJson, User.class);
            approvedPoints = user.getApprovedPoints();
        }
        availablePoints.setText(approvedPoints + " Б");

        totalPrice = (TextView) layout.findViewById(R.id.totalPrice);
        totalPrice.setText(String.valueOf(priceDeliveryValue + prices) + " Б");

        zone = (TextView) layout.findViewById(R.id.zone);
        zone.setText(activity.zone.name);

        area = (TextView) layout.findViewById(R.id.area);
        area.setText(activity.area.name);

        type = (TextView) layout.findViewById(R.id.type);
        type.setText(activity.type.name);

        subtype = (TextView) layout.findViewById(R.id.subtype);
        subtype.setText(activity.subtype.name);

        phone = (TextView) layout.findViewById(R.id.phone);
        phone.setText(activity.phone);

        name = (TextView) layout.findViewById(R.id.name);
        name.setText(activity.name);

        family = (TextView) layout.findViewById(R.id.family);
        family.setText(activity.family);

        tvData = (TextView) layout.findViewById(R.id.tvData);
        // Adds underlining by OR-ing the flag into the current paint flags, so flags already set
        // are kept.
        tvData.setPaintFlags(tvData.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        return layout;
    }

    /**
     * Turns each cart line into a products entry with id, title, quantity and unit points price,
     * and in the same loop sums point and ruble totals. Delivery is added once after the loop, not
     * per line.
     */
    private void createOrder(String token, ArrayList<CartItem> orders) {

        JsonObject jsonParams = new JsonObject();
        JsonArray jsonElements = new JsonArray();
        int prices = 0;
        int pricesRub = 0;
        for (int i=0; i<orders.size(); i++) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("productId", orders.get(i).getProductId());
            jsonObject.addProperty("productName", orders.get(i).getProductTitle());
            jsonObject.addProperty("quantity", orders.get(i).getCount());
            jsonObject.addProperty("pricePoints", orders.get(i).getPrice());
            jsonElements.add(jsonObject);

            prices += orders.get(i).getPrice() * orders.get(i).getCount();
            // The ruble total uses each line's priceRub times its count, plus deliveryCostRub
            // below; e.g. 2 × 30 and 1 × 45 with 20 delivery gives 125.
            pricesRub += orders.get(i).priceRub * orders.get(i).getCount();
        }
        prices += activity.deliveryCost;
        pricesRub += activity.deliveryCostRub;

        jsonParams.add("products", jsonElements);
        // With items of 2 × 300 and 450 and delivery of 200, orderTotalAmountPoints is 1250.
        jsonParams.addProperty("orderTotalAmountPoints", prices);
        jsonParams.addProperty("orderTotalAmountRub", pricesRub);
        Log.e("jsonParams", "= " + jsonParams);

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonParams.toString());

        final MotulApi motulApi = ServiceGenerator.createService(MotulApi.class);
        // The call is created before the dialog so the cancel listener can reach it, and it is
        // final so the anonymous classes can capture it.
        final Call<JsonObject> response = motulApi.createOrder("Bearer " + token, body);

        // Touching outside does not close the dialog, but cancelling it (for example with the back
        // key) cancels the request; Retrofit then calls onFailure with the call marked cancelled.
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

        response.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                // The progress dialog is closed before the result alert is built, whatever the
                // outcome.
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Сообщение");
                try {
                    // Success needs HTTP 200 and a resultCode of SUCCESS, ignoring case; a missing
                    // body or resultCode throws here and falls through to the generic message in
                    // the catch block.
                    if (response.code() == 200 && "SUCCESS".equalsIgnoreCase(response.body().get("resultCode").getAsString())) {
                        builder.setMessage("Заказ успешно создан!");
                        // The new balance is optional: only when data holds newApprovedPointsTotal
                        // is it set on activity.user and that user written back to preferences as
                        // JSON under "user".
                        if (response.body().has("data")
                                && response.body().get("data").getAsJsonObject() != null
                                && response.body().get("data").getAsJsonObject().has("newApprovedPointsTotal")) {
                            int newApprovedPointsTotal = response.body().get("data").getAsJsonObject().get("newApprovedPointsTotal").getAsInt();
                            activity.user.setApprovedPoints(newApprovedPointsTotal);
                            SharedPreferences.Editor editor = mSettings.edit();
                            editor.putString("user", new Gson().toJson(activity.user));
                            editor.apply();
                        }
                    }
                    else if (response.code() == 200) {
                        // HTTP 200 with any other resultCode shows data.errorMessage from the
                        // body; if that path is absent the lookup throws and the generic message
                        // is used.
                        builder.setMessage(response.body().get("data").getAsJsonObject().get("errorMessage").getAsString());
                    }
                    else {
                        // Other status codes parse the error body as JSON and show its message
                        // field. That body stream can be read only once.
                        String error = new Gson().fromJson(response.errorBody().string(), JsonObject.class).get("message").getAsString();
                        builder.setMessage(error);
                    }
                } catch (Exception e) {
                    builder.setMessage("Произошла ошибка");
                }

                // OK finishes the activity with RESULT_OK after every branch, including error
                // messages and the catch, so the alert ends the ordering flow either way.
                builder.setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // On network failure or cancellation the dialog is closed and the error logged, and
                // a network failure says so. The fragment stays open, so the order can be sent again.
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                Log.e("onResponse", "= " + t.toString());
                if (!call.isCanceled()) {
                    Toast.makeText(getActivity(), R.string.no_connection, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
