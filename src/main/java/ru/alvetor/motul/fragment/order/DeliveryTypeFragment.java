/*
 * Order step that fetches the delivery options for one area, lets the user pick a delivery type
 * and then one of that type's subtypes from list dialogs, and sends the chosen subtype to the
 * server. setAreaId decides whether the options held in the fields are kept. onCreateView then
 * either reuses them or calls getDeliveryOptions, whose callback builds the tree of types,
 * subtypes and points and wires the type box. selectType and selectSubtype store the choice and
 * dismiss the dialog that showCategoryDialog keeps in the dialog field. Moving between steps
 * happens by posting EventBack, or EventNext after a successful save, on the default EventBus.
 */
package ru.alvetor.motul.fragment.order;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.alvetor.motul.R;
import ru.alvetor.motul.adapter.AlertAdapter;
import ru.alvetor.motul.event.EventBack;
import ru.alvetor.motul.event.EventNext;
import ru.alvetor.motul.model.DeliveryPoint;
import ru.alvetor.motul.model.DeliverySubtype;
import ru.alvetor.motul.model.DeliveryType;
import ru.alvetor.motul.rest.MotulApi;
import ru.alvetor.motul.rest.ServiceGenerator;

public class DeliveryTypeFragment extends Fragment {

    Button back, next;
    public static String TAG = "DeliveryTypeFragment";

    /**
     * Options for the current area, filled by getDeliveryOptions; null or empty means they still
     * have to be fetched when the view is created. They live in the fragment, not the view, so
     * they survive view recreation.
     */
    ArrayList<DeliveryType> deliveryTypes;

    ProgressDialog progressDialog;

    SharedPreferences mSettings;
    String token;

    TextView tvType;
    TextView tvSubtype;

    /**
     * The chosen type and subtype, read through the getters below. A subtype only makes sense with
     * the type it was picked from, which is why selectType resets it.
     */
    DeliveryType totalType;
    DeliverySubtype totalSubtype;

    RelativeLayout typeBox, subtypeBox;

    /**
     * Area the options are fetched for; it stays 0 until setAreaId is called.
     */
    int areaId;

    /**
     * The most recent list dialog, kept so that selectType and selectSubtype can dismiss it after
     * a pick.
     */
    AlertDialog dialog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView layout = (ScrollView) inflater
                .inflate(R.layout.fragment_delivery_type, container, false);

        // The token stored under "token" is sent as a Bearer header on both requests; if none is
        // stored, the empty string is sent.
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
        // Both choices are required before saving, and the type is checked first, so a user who
        // picked neither is asked for the type.
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (totalType == null) {
                    Toast.makeText(getActivity(), "Выберите способ доставки", Toast.LENGTH_SHORT).show();
                } else if (totalSubtype == null) {
                    Toast.makeText(getActivity(), "Выберите тип доставки", Toast.LENGTH_SHORT).show();
                } else {
                    saveDeliveryOption(token);
                }
            }
        });

        tvType = (TextView) layout.findViewById(R.id.type);
        tvSubtype = (TextView) layout.findViewById(R.id.subtype);

        typeBox = (RelativeLayout) layout.findViewById(R.id.typeBox);
        subtypeBox = (RelativeLayout) layout.findViewById(R.id.subtypeBox);

        // The choices are fields of the fragment, so a recreated view shows what was picked
        // before.
        if (totalType != null) {
            tvType.setText(totalType.name);
        }

        if (totalSubtype != null) {
            tvSubtype.setText(totalSubtype.name);
        }

        // With no options yet, the fetch's callback wires the type box later; otherwise the
        // listeners are wired here from the options already held.
        if (deliveryTypes == null || deliveryTypes.size() == 0) {
            getDeliveryOptions(token, areaId);
        } else {
            typeBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showCategoryDialog(deliveryTypes, "Выберите способ доставки");
                }
            });

            // The subtype box only reacts once a type is chosen; until then it has no listener,
            // and selectType attaches one.
            if (totalType != null) {
                subtypeBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showCategoryDialog(totalType.deliverySubtypes, "Выберите тип доставки\"");
                    }
                });
            }
        }

        return layout;
    }

    public void setAreaId(int areaId) {
        // Options belong to one area, so another area drops them and both choices.
        if (areaId != this.areaId) {
            deliveryTypes = null;
            totalType = null;
            totalSubtype = null;
        }
        // With an equal id nothing is cleared, so coming back to this step for the same area keeps
        // both choices and skips the fetch in onCreateView.
        this.areaId = areaId;
    }

    public DeliverySubtype getTotalSubtype() {
        return totalSubtype;
    }

    public DeliveryType getTotalType() {
        return totalType;
    }

    /**
     * The choice applies only if the argument's id matches an entry in deliveryTypes, and the
     * stored object is the argument itself, not the list entry. Choosing a type clears the subtype
     * and rebinds the subtype box to this type's subtypes, so a subtype of another type cannot
     * stay selected. The open dialog is dismissed whether or not a match was found.
     */
    public void selectType(final DeliveryType deliveryType) {
        for (final DeliveryType type : deliveryTypes) {
            if (type.id == deliveryType.id) {
                tvType.setText(deliveryType.name);
                totalType = deliveryType;
                totalSubtype = null;
                tvSubtype.setText("Выберите тип доставки");
                subtypeBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showCategoryDialog(deliveryType.deliverySubtypes, "Выберите тип доставки\"");
                    }
                });
            }

        }

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Stores the subtype without checking that it belongs to totalType; it relies on the subtype
     * dialog offering only the current type's subtypes.
     */
    public void selectSubtype(DeliverySubtype deliverySubtype) {
        tvSubtype.setText(deliverySubtype.name);
        totalSubtype = deliverySubtype;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Requests the options for areaId behind a modal progress dialog; the response is parsed on
     * the callback, and the tree is built in three passes over types, subtypes and points.
     */
    public void getDeliveryOptions(String token, int areaId) {
        MotulApi motulApi = ServiceGenerator.createService(MotulApi.class);
        final Call<JsonObject> response = motulApi.getDeliveryOptions("Bearer " + token, areaId);

        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialogTheme);
        progressDialog.setMessage(getString(R.string.wait));
        progressDialog.setCanceledOnTouchOutside(false);
        // Cancelling with the back key aborts the request and leaves the step. Retrofit then
        // reports the cancel through onFailure, where the isCanceled check suppresses the
        // connection message.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (response != null) {
                    response.cancel();
                }

                getActivity().onBackPressed();
            }
        });

        progressDialog.show();

        response.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> rawResponse) {
                // Any failure while parsing, such as a missing key or a null body on an error
                // status, lands in the catch, which drops whatever was added to deliveryTypes, so
                // the options are fetched again when the view is recreated.
                try {
                    // A fresh list, so a repeated fetch never appends to options from an earlier
                    // reply.
                    deliveryTypes = new ArrayList<>();
                    // Types carry only id and name here; their subtype lists start empty and are
                    // filled from "subtypes" below.
                    JsonArray typesJson = rawResponse.body().get("types").getAsJsonArray();
                    for (int i = 0; i < typesJson.size(); i++) {
                        DeliveryType deliveryType = new DeliveryType();
                        deliveryType.id = typesJson.get(i).getAsJsonObject().get("id").getAsInt();
                        deliveryType.name = typesJson.get(i).getAsJsonObject().get("name").getAsString();
                        deliveryType.deliverySubtypes = new ArrayList<>();
                        deliveryTypes.add(deliveryType);
                    }

                    typeBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showCategoryDialog(deliveryTypes, "Выберите способ доставки");
                        }
                    });

                    // subtypes are keyed by the id of their delivery type
                    JsonObject subtypesJson = rawResponse.body().get("subtypes").getAsJsonObject();
                    for (int j = 0; j < deliveryTypes.size(); j++) {
                        // The key is the type id as a string, e.g. type 3 reads key "3". A type
                        // with no key or with an empty array keeps an empty subtype list. All four
                        // subtype fields must be present, or parsing falls into the catch.
                        if (subtypesJson.has("" + deliveryTypes.get(j).id)) {
                            if (subtypesJson.get("" + deliveryTypes.get(j).id).getAsJsonArray().size() > 0) {
                                JsonArray subtypeJson = subtypesJson.get("" + deliveryTypes.get(j).id).getAsJsonArray();
                                for (int k = 0; k < subtypeJson.size(); k++) {
                                    DeliverySubtype deliverySubtype = new DeliverySubtype();
                                    deliverySubtype.id = subtypeJson.get(k).getAsJsonObject().get("id").getAsInt();
                                    deliverySubtype.name = subtypeJson.get(k).getAsJsonObject().get("name").getAsString();
                                    deliverySubtype.costPoints = subtypeJson.get(k).getAsJsonObject().get("costPoints").getAsInt();
                                    deliverySubtype.costRub = subtypeJson.get(k).getAsJsonObject().get("costRub").getAsInt();
                                    deliverySubtype.deliveryPoints = new ArrayList<>();

                                    deliveryTypes.get(j).deliverySubtypes.add(deliverySubtype);
                                }
                            }
                        }
                    }

                    // delivery points are keyed by the id of their subtype
                    JsonObject pointsJson = rawResponse.body().get("deliveryPoints").getAsJsonObject();

                    for (int k = 0; k < deliveryTypes.size(); k++) {
                        for (int j = 0; j < deliveryTypes.get(k).deliverySubtypes.size(); j++) {
                            // Every remaining subtype id must be a key in "deliveryPoints". An
                            // absent key throws, and the catch below then drops the options.
                            JsonArray pointJson = pointsJson.get("" + deliveryTypes.get(k).deliverySubtypes.get(j).id).getAsJsonArray();
                            // Only id is required in a point; address and both costs keep their
                            // default values when absent.
                            for (int h = 0; h < pointJson.size(); h++) {
                                DeliveryPoint deliveryPoint = new DeliveryPoint();
                                deliveryPoint.id = pointJson.get(h).getAsJsonObject().get("id").getAsInt();
                                if (pointJson.get(h).getAsJsonObject().has("address")) {
                                    deliveryPoint.address = pointJson.get(h).getAsJsonObject().get("address").getAsString();
                                }
                                if (pointJson.get(h).getAsJsonObject().has("costPoints")) {
                                    deliveryPoint.costPoints = pointJson.get(h).getAsJsonObject().get("costPoints").getAsInt();
                                }
                                if (pointJson.get(h).getAsJsonObject().has("costRub")) {
                                    deliveryPoint.costRub = pointJson.get(h).getAsJsonObject().get("costRub").getAsInt();
                                }

                                deliveryTypes.get(k).deliverySubtypes.get(j).deliveryPoints.add(deliveryPoint);
                            }
                        }
                    }

                    // drop delivery types that have no subtypes
                    Iterator<DeliveryType> iterator = deliveryTypes.iterator();
                    while (iterator.hasNext()) {
                        DeliveryType deliveryType = iterator.next();
                        // Example: with types 1 and 2 where only key "1" had subtypes, only type 1
                        // stays, so the type dialog never offers a type that has nothing to pick.
                        if (deliveryType.deliverySubtypes == null || deliveryType.deliverySubtypes.size() == 0) {
                            iterator.remove();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    deliveryTypes.clear();
                    Toast.makeText(getActivity(), "Произошла ошибка", Toast.LENGTH_SHORT).show();
                }

                // The progress dialog is closed on both the parsed and the failed path of a
                // received reply.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable throwable) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // A cancelled call also arrives here, so the connection message is shown only for
                // real failures.
                if (!call.isCanceled()) {
                    Toast.makeText(getActivity(), R.string.no_connection, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Serves both the type list and the subtype list, hence the raw ArrayList handed to the
     * adapter. Each call replaces the dialog field, so only the latest dialog can be dismissed by
     * a pick.
     */
    public void showCategoryDialog(final ArrayList list, String title) {
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.layout_category_alert, null);

        AlertAdapter alertAdapter = new AlertAdapter(getActivity(), list);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        RecyclerView alertRv = (RecyclerView) dialogView.findViewById(R.id.rv);
        TextView tvTitle = (TextView) dialogView.findViewById(R.id.title);
        tvTitle.setText(title);
        alertRv.setLayoutManager(new LinearLayoutManager(getActivity()));
        alertRv.setAdapter(alertAdapter);

        builder.setCancelable(true);
        dialog = builder.create();
        dialog.show();

        dialog.getWindow().setBackgroundDrawableResource(R.color.white);
    }

    /**
     * Sends only the subtype id; the type is not sent. For example, subtype 7 gives
     * {"deliveryOptionId":7}. The method relies on the next button's check that totalSubtype is
     * set.
     */
    private void saveDeliveryOption(String token) {
        JsonObject jsonParams = new JsonObject();
        jsonParams.addProperty("deliveryOptionId", totalSubtype.id);
        Log.e("jsonParams", "= " + jsonParams);

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonParams.toString());

        MotulApi motulApi = ServiceGenerator.createService(MotulApi.class);
        final Call<ResponseBody> response = motulApi.saveDeliveryOption("Bearer " + token, body);

        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialogTheme);
        progressDialog.setMessage(getString(R.string.wait));
        progressDialog.setCanceledOnTouchOutside(false);
        // Unlike the options fetch, cancelling here keeps the user on this step so the save can be
        // tried again.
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

                // A non-2xx reply shows an error and keeps the step; only a successful save moves
                // on through EventNext.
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
                if (!call.isCanceled()) {
                    Toast.makeText(getActivity(), R.string.no_connection, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
