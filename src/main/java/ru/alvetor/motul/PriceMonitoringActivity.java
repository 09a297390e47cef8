/*
 * Lists the price monitoring tasks fetched from the server, inside the drawer shell from
 * ProtoActivity. doRequest checks for a saved token and a network connection, then either starts
 * the request or shows the error layout. The request shows a progress bar while loading. On
 * success it fills the RecyclerView with the returned tasks and reveals the content frame; on any
 * failure it shows the error layout. The request runs in onCreate and again in every onResume.
 */
package ru.alvetor.motul;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.alvetor.motul.adapter.PriceMonitoringTaskAdapter;
import ru.alvetor.motul.model.PriceMonitoringResponse;
import ru.alvetor.motul.rest.MotulApi;
import ru.alvetor.motul.rest.ServiceGenerator;

public class PriceMonitoringActivity extends ProtoActivity {
    public static final String TAG = "PriceMonitoringActivity";

    RecyclerView recyclerView;
    /**
     * Rebuilt from tasksForCompletion on every successful response.
     */
    ArrayList<Object> taskStorage;
    PriceMonitoringTaskAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getLayoutInflater().inflate(R.layout.activity_monitor_pricing, frameLayout);

        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.openDrawer, R.string.closeDrawer) {
            @Override
            public boolean onOptionsItemSelected(MenuItem item) {
                if (super.onOptionsItemSelected(item)) {
                    return true;
                }
                return PriceMonitoringActivity.super.onOptionsItemSelected(item);
            }
        };

        toolbar_title.setVisibility(View.VISIBLE);
        toolbar_title.setText(getResources().getString(R.string.menu_price_monitoring));
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorNavigation)));

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        doRequest();
    }

    private void doRequest() {
        // A missing token falls back to an empty string. No saved token or no connection both end
        // in the error layout without any request.
        String token = mSettings.getString("token", "");
        if (!token.isEmpty() && isNetworkConnected()) {
            getPriceMonitoring(token);
        } else {
            frameLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On first launch both onCreate and onResume run, so two requests are started. Each later
        // return to the screen refreshes the list.
        doRequest();
    }

    private void getPriceMonitoring(String token) {
        progressBar.setVisibility(View.VISIBLE);

        // Content and error are hidden while loading. The frame stays hidden until a response has
        // been parsed.
        frameLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);

        MotulApi motulApi = ServiceGenerator.createService(MotulApi.class);
        // The stored token is sent under the Bearer scheme.
        Call<PriceMonitoringResponse> response = motulApi.getPriceMonitoring("Bearer " + token);
        response.enqueue(new Callback<PriceMonitoringResponse>() {
            @Override
            public void onResponse(Call<PriceMonitoringResponse> call, Response<PriceMonitoringResponse> rawResponse) {
                // Retrofit delivers this callback on the Android main thread, so views are changed
                // directly. Any exception goes to the error layout, such as the null body Retrofit
                // gives for a non-2xx response, or a null task list.
                try {
                    // A fresh list and adapter are built on each response, so a repeated request
                    // replaces the shown tasks rather than appending to them.
                    taskStorage = new ArrayList<>();
                    taskStorage.addAll(rawResponse.body().tasksForCompletion);
                    adapter = new PriceMonitoringTaskAdapter(PriceMonitoringActivity.this, taskStorage);
                    recyclerView.setAdapter(adapter);
                    progressBar.setVisibility(View.GONE);
                    frameLayout.setVisibility(View.VISIBLE);

                } catch (Exception e) {
                    progressBar.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<PriceMonitoringResponse> call, Throwable throwable) {
                // onFailure covers requests that got no HTTP response at all, such as a lost
                // connection or a timeout. It shows the same error layout as an unusable response.
                progressBar.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
                Log.e("rawResponse", "= " + throwable.getMessage());
            }
        });
    }
}
