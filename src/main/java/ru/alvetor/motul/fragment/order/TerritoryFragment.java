/*
 * Lets the user choose a zone and then one of that zone's areas through list dialogs, and moves on
 * only when both are set. The zones are fetched once from the server. The response's "zones" array
 * gives each zone's id and name, and its "areas" object maps each zone id, as a string key, to
 * that zone's area array. Zones left with no areas are removed. The zones list, the chosen zone
 * and the chosen area are fields that outlive the view, so onCreateView restores the labels and
 * click handlers from them instead of fetching again. selectZone and selectArea update the choice
 * and close the open dialog.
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

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.alvetor.motul.R;
import ru.alvetor.motul.adapter.AlertAdapter;
import ru.alvetor.motul.event.EventBack;
import ru.alvetor.motul.event.EventNext;
import ru.alvetor.motul.model.Area;
import ru.alvetor.motul.model.Zone;
import ru.alvetor.motul.rest.MotulApi;
import ru.alvetor.motul.rest.ServiceGenerator;

public class TerritoryFragment extends Fragment {

    public static String TAG = "TerritoryFragment";

    SharedPreferences mSettings;
    ProgressDialog progressDialog;

    TextView tvZone;
    TextView tvTerritory;
    Button back;
    Button next;

    RelativeLayout zoneBox;
    RelativeLayout territoryBox;

    /**
     * Kept across onCreateView calls; an empty list means no successful load yet, which triggers a
     * fetch.
     */
    ArrayList<Zone> zones;

    /**
     * Points at an element of zones, so its areas are the ones filled by the parse.
     */
    Zone totalZone;
    Area totalTerritory;

    String token;

    /**
     * The list dialog shown most recently; each showCategoryDialog call replaces it, and the
     * select methods dismiss it.
     */
    AlertDialog dialog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView layout = (ScrollView) inflater.inflate(R.layout.fragment_territory, container, false);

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
                // The zone is checked before the area, so the user is prompted in the order the
                // choices are made.
                if (totalZone == null) {
                    Toast.makeText(getActivity(), "Выберите зону", Toast.LENGTH_SHORT).show();
                } else if (totalTerritory == null) {
                    Toast.makeText(getActivity(), "Выберите территорию", Toast.LENGTH_SHORT).show();
                } else {
                    EventBus.getDefault().post(new EventNext());
                }
            }
        });

        zoneBox = (RelativeLayout) layout.findViewById(R.id.zoneBox);
        territoryBox = (RelativeLayout) layout.findViewById(R.id.territoryBox);

        tvZone = (TextView) layout.findViewById(R.id.zone);
        tvTerritory = (TextView) layout.findViewById(R.id.territory);

        // Restores the labels when the view is recreated with a choice already made.
        if (totalZone != null) {
            tvZone.setText(totalZone.name);
        }

        if (totalTerritory != null) {
            tvTerritory.setText(totalTerritory.name);
        }

        mSettings = getActivity().getSharedPreferences("motul_settings", Context.MODE_PRIVATE);
        token = mSettings.getString("token", "");

        if (zones == null) {
            zones = new ArrayList<>();
        }

        // A new view has no box handlers, so the else branch wires them from the loaded zones
        // instead of fetching again.
        if (zones.size() == 0) {
            getDeliveryAreas(token);
        } else {
            zoneBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showCategoryDialog(zones, "Выберите способ доставки");
                }
            });

            // Until a zone is chosen, tapping the territory box does nothing.
            if (totalZone != null) {
                territoryBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showCategoryDialog(totalZone.areas, "Выберите тип доставки\"");
                    }
                });
            }
        }

        return layout;
    }

    /**
     * Matches by id rather than by reference, so a Zone object with the same id selects the list's
     * own element. Changing the zone clears the area and rewires the territory box. The view must
     * exist, because the labels are written directly. If no id matches, nothing changes, but the
     * dialog is still dismissed.
     */
    public void selectZone(final Zone zone) {
        for (final Zone z : zones) {
            if (z.id == zone.id) {
                tvZone.setText(z.name);

                totalZone = z;

                totalTerritory = null;
                tvTerritory.setText("Выберите территорию");

                // Captures the list's element z, so the dialog lists the areas filled during
                // parsing.
                territoryBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showCategoryDialog(z.areas, "Выберите территорию");
                    }
                });
            }
        }

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Takes the area as given, with no check that it belongs to totalZone.
     */
    public void selectArea(Area area) {
        tvTerritory.setText(area.name);

        totalTerritory = area;

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public Zone getZone() {
        return totalZone;
    }

    public Area getArea() {
        return totalTerritory;
    }

    /**
     * The list is raw and may hold zones or areas; AlertAdapter renders either.
     */
    public void showCategoryDialog(ArrayList list, String title) {
        View contentView = getActivity().getLayoutInflater().inflate(R.layout.layout_category_alert, null);

        AlertAdapter alertAdapter = new AlertAdapter(getActivity(), list);

        alertAdapter.setHasStableIds(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(contentView);

        RecyclerView alertRv = (RecyclerView) contentView.findViewById(R.id.rv);
        TextView tvTitle = (TextView) contentView.findViewById(R.id.title);

        tvTitle.setText(title);

        alertRv.setLayoutManager(new LinearLayoutManager(getActivity()));
        alertRv.setAdapter(alertAdapter);

        builder.setCancelable(true);

        dialog = builder.create();
        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(R.color.white);
    }

    public void getDeliveryAreas(String token) {
        MotulApi motulApi = ServiceGenerator.createService(MotulApi.class);
        // Sent with "Bearer " plus the token; an empty stored token gives just "Bearer ".
        final Call<JsonObject> response = motulApi.getDeliveryAreas("Bearer " + token);

        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialogTheme);
        progressDialog.setMessage(getString(R.string.wait));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (response != null) {
                    response.cancel();
                }

                // Cancelling the load also leaves this step, since no choice can be made without
                // zones.
                getActivity().onBackPressed();
            }
        });
        progressDialog.show();

        response.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> rawResponse) {
                try {
                    // For a body of
                    // {"zones":[{"id":3,"name":"A"}],"areas":{"3":[{"id":7,"name":"B"}]}}, this
                    // yields zone 3 with the single area 7.
                    JsonArray zonesJson = rawResponse.body().get("zones").getAsJsonArray();

                    for (int i = 0; i < zonesJson.size(); i++) {
                        Zone zone = new Zone();
                        zone.id = zonesJson.get(i).getAsJsonObject().get("id").getAsInt();
                        zone.name = zonesJson.get(i).getAsJsonObject().get("name").getAsString();
                        zone.areas = new ArrayList<>();
                        // Zones are appended to the field; the fetch only starts when the list is
                        // empty, so entries are not duplicated.
                        zones.add(zone);
                    }

                    zoneBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showCategoryDialog(zones, "Выберите зону");
                        }
                    });

                    JsonObject areasJson = rawResponse.body().get("areas").getAsJsonObject();

                    for (int i = 0; i < zones.size(); i++) {
                        // The key is the zone id as a string, so id 3 looks up "3". A missing key
                        // or an empty array leaves that zone's areas empty, and the zone is
                        // dropped below.
                        if (areasJson.has("" + zones.get(i).id) && areasJson.get("" + zones.get(i).id).getAsJsonArray().size() > 0) {
                            JsonArray areaJson = areasJson.get("" + zones.get(i).id).getAsJsonArray();

                            Log.e("areaJson", areaJson.size() + " =");

                            for (int j = 0; j < areaJson.size(); j++) {
                                Area area = new Area();
                                area.id = areaJson.get(j).getAsJsonObject().get("id").getAsInt();
                                area.name = areaJson.get(j).getAsJsonObject().get("name").getAsString();
                                zones.get(i).areas.add(area);
                            }
                        }
                    }

                    // drop zones that have no areas
                    Iterator<Zone> iterator = zones.iterator();
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // looping.
                    while (iterator.hasNext()) {
                        Zone zone = iterator.next();
                        if (zone.areas == null || zone.areas.size() == 0) {
                            iterator.remove();
                        }
                    }
                } catch (Exception e) {
                    // Any parse error, for example a missing key or a null body on an error
                    // status, drops the zones added before it, so they are fetched again when the
                    // view is recreated.
                    e.printStackTrace();
                    zones.clear();
                    Toast.makeText(getActivity(), "Произошла ошибка", Toast.LENGTH_SHORT).show();
                }

                // Runs after both a successful parse and a caught error, so the dialog never stays
                // open after a response.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable throwable) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // Calls cancelled from the progress dialog also end here; they skip the toast
                // because the user already left the step.
                if (!call.isCanceled()) {
                    Toast.makeText(getActivity(), R.string.no_connection, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
