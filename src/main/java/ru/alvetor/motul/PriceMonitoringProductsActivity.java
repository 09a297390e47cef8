/*
 * Shows the products of one price-monitoring task in a list and sends the user's reported prices
 * back to the server. onCreate decodes the task from the "task" intent extra as JSON and puts its
 * own products, then its competitor products, into one list held by PriceMonitoringProductAdapter.
 * Pressing submit hides the keyboard and calls doRequest. doRequest needs a stored token and a
 * network connection before submit builds the JSON body from the adapter's products and posts it.
 * The server's reply picks one of two non-cancelable dialogs, and closing either dialog finishes
 * the activity.
 */
package ru.alvetor.motul;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;

import ru.alvetor.motul.adapter.PriceMonitoringProductAdapter;
import ru.alvetor.motul.model.PriceMonitoringProduct;
import ru.alvetor.motul.model.TasksForCompletion;
import ru.alvetor.motul.rest.MotulApi;
import ru.alvetor.motul.rest.ServiceGenerator;

public class PriceMonitoringProductsActivity extends ProtoActivity {
    public static final String TAG = "PriceMonitoringProductsActivity";
    RecyclerView recyclerView;
    PriceMonitoringProductAdapter adapter;
    ArrayList<Object> productsStorage;
    Button submit;
    private ProgressDialog progressDialog;

    TasksForCompletion task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getLayoutInflater().inflate(R.layout.activity_monitor_pricing_products, frameLayout);

        // The drawer cannot be swiped open here, and the toolbar's navigation button is rewired
        // below to act as back.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        toolbar_title.setVisibility(View.VISIBLE);
        toolbar_title.setText(getResources().getString(R.string.menu_price_monitoring));

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorNavigation)));

        submit = (Button) findViewById(R.id.submit);
        submit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    View viewFocused = getCurrentFocus();
                    if (viewFocused != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(viewFocused.getWindowToken(), 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                doRequest();
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Without the extra there is no task to show, so the activity closes. The return keeps the
        // null task from being dereferenced below.
        if (!getIntent().hasExtra("task")) {
            finish();
            return;
        }

        String taskJson = getIntent().getStringExtra("task");
        task = new Gson().fromJson(taskJson, TasksForCompletion.class);

        // Own products go first, then competitor ones. Either list may be null or empty and is
        // then skipped, so a task with neither gives an empty list.
        productsStorage = new ArrayList<>();

        if (task.ownProducts != null && !task.ownProducts.isEmpty())
            productsStorage.addAll(task.ownProducts);
        if (task.competitorProducts != null && !task.competitorProducts.isEmpty())
            productsStorage.addAll(task.competitorProducts);


        adapter = new PriceMonitoringProductAdapter(PriceMonitoringProductsActivity.this, productsStorage);
        recyclerView.setAdapter(adapter);
    }

    /**
     * The token is read from the settings with an empty default. A missing token and a lost
     * connection both end in the same short error toast, and no request is sent.
     */
    private void doRequest() {
        String token = mSettings.getString("token", "");
        if (!token.isEmpty() && isNetworkConnected()) {
            submit(token);
        } else {
            Toast.makeText(this, "Ошибка", Toast.LENGTH_SHORT).show();
        }
    }

    private void submit(String token) {
        if (task != null) {
            JsonObject jsonParams = new JsonObject();
            jsonParams.addProperty("taskId", task.taskId);

            JsonArray ownProducts = new JsonArray();
            JsonArray competitorProducts = new JsonArray();

            // Each item is cast to PriceMonitoringProduct, so every element the adapter holds must
            // be one. Only products marked missing or holding a reported value are sent, and
            // untouched rows are left out. The bucket depends on brandName, not on the task list
            // the product came from. An empty or null brand goes to ownProducts and any other
            // brand goes to competitorProducts.
            for (Object item : adapter.getProducts()) {
                PriceMonitoringProduct product = (PriceMonitoringProduct) item;
                if (product.isMissing || product.reportedValue != null) {
                    JsonObject productJson = new JsonObject();
                    productJson.addProperty("productReportId", product.productReportId);
                    productJson.addProperty("reportedValue", product.reportedValue);
                    productJson.addProperty("isMissing", product.isMissing);

                    if (TextUtils.isEmpty(product.brandName)) {
                        ownProducts.add(productJson);
                    } else {
                        competitorProducts.add(productJson);
                    }
                }
            }

            jsonParams.add("ownProducts", ownProducts);
            jsonParams.add("competitorProducts", competitorProducts);

            RequestBody body = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"), jsonParams.toString());

            MotulApi motulApi = ServiceGenerator.createService(MotulApi.class);
            final Call<JsonObject> response = motulApi.savePriceMonitorTask("Bearer " + token, body);

            // отображаем диалоговое окно прогресса на время запроса
            progressDialog = new ProgressDialog(this, R.style.ProgressDialogTheme);
            progressDialog.setMessage(getString(R.string.wait));

            // Cancelling the dialog, for example with back, cancels the call. Retrofit then
            // reports it through onFailure, where the isCanceled check keeps the error toast from
            // showing.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (response != null)
                        response.cancel();
                }
            });
            progressDialog.show();
            response.enqueue(new retrofit2.Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> rawResponse) {
                    if (progressDialog != null)
                        progressDialog.dismiss();

                    // The flags are checked in order and the first true one wins, so a reply with
                    // both isCompletedByOthers and isCompleted true shows the fail dialog. If no
                    // flag is true, nothing is shown and the user stays on the list. A missing key
                    // makes get return null, and the resulting exception is caught and only
                    // printed. A non-2xx reply has a null body and is ignored.
                    try {
                        if (rawResponse.body() != null) {
                            if (rawResponse.body().get("isCompletedByOthers").getAsBoolean()) {
                                showFailMessage(true);
                            } else if (rawResponse.body().get("isExpired").getAsBoolean()) {
                                showFailMessage(false);
                            } else if (rawResponse.body().get("isCompleted").getAsBoolean()) {
                                showDoneMessage();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable throwable) {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    if (!call.isCanceled())
                        Toast.makeText(PriceMonitoringProductsActivity.this, "Ошибка", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Builds a non-cancelable dialog from the shared done layout. true selects the text saying
     * another user already completed the task, and false selects the deadline-passed text. The
     * done button is the only way out: it dismisses the dialog and finishes the activity.
     */
    public void showFailMessage(boolean isCompletedByOthers) {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.layout_price_monitor_done_dialog, null);
        builder.setView(view);
        builder.setCancelable(false);
        final android.support.v7.app.AlertDialog alert = builder.create();

        TextView text = (TextView) view.findViewById(R.id.text);

        if (isCompletedByOthers) {
            text.setText("Задача уже выполнена другим пользователем");
        } else {
            text.setText("Срок, до которого должна была быть выполнена задача, уже истек");
        }

        Button done = (Button) view.findViewById(R.id.done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (alert != null) {
                    alert.dismiss();
                    finish();
                }
            }
        });

        alert.show();
    }

    /**
     * Uses the same dialog setup as showFailMessage, but with the message that the data went to
     * moderation and points follow after review. The done button again closes both the dialog and
     * the activity.
     */
    public void showDoneMessage() {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.layout_price_monitor_done_dialog, null);
        builder.setView(view);
        builder.setCancelable(false);
        final android.support.v7.app.AlertDialog alert = builder.create();

        TextView text = (TextView) view.findViewById(R.id.text);
        text.setText("Информация отправлена на модерацию. После проверки баллы будут начислены на бонусный счет");

        Button done = (Button) view.findViewById(R.id.done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (alert != null) {
                    alert.dismiss();
                    finish();
                }
            }
        });

        alert.show();
    }
}
