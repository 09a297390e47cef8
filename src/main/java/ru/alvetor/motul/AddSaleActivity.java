/*
 * Lists the promotion products the user can report as sold and sends the chosen ones to the
 * server. doRequest checks for a token and a connection, then getSales fills saleStorage and hands
 * it to SaleViewAdapter. Until that succeeds saleStorage is null and the add button does nothing.
 * Selection and count live in each Sale, and every EventAddSale received while the activity is
 * started makes onEventAddSale recount the total. addSales posts the selected items with their
 * total points; on success it clears the selection, stores the new unapproved points total in user
 * and in the settings, and calls updatePoints.
 */
package ru.alvetor.motul;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.daimajia.swipe.util.Attributes;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.alvetor.motul.adapter.SaleViewAdapter;
import ru.alvetor.motul.event.EventAddSale;
import ru.alvetor.motul.model.Sale;
import ru.alvetor.motul.rest.MotulApi;
import ru.alvetor.motul.rest.ServiceGenerator;

public class AddSaleActivity extends ProtoActivity {

    public static final String TAG = "AddSaleActivity";
    ImageView background;
    TextView addButton;
    TextView total;
    RecyclerView recyclerView;
    /**
     * Backing list for the adapter, replaced on every successful load and null until the first
     * one. Each Sale's isAdded flag and count form the selection that addSales sends.
     */
    ArrayList<Sale> saleStorage;
    SaleViewAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getLayoutInflater().inflate(R.layout.activity_add_sale, frameLayout);

        background = (ImageView) findViewById(R.id.background);
        total = (TextView) findViewById(R.id.total);
        addButton = (TextView) findViewById(R.id.addButton);

        Glide.with(this).load(R.drawable.blur).into(background);

        // The runnable runs later on the main thread, after onCreate returns, so syncState acts on
        // the toggle assigned just below and not on an earlier value of drawerToggle.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });

        // If the toggle consumes the item (the drawer icon) handling stops there; other items fall
        // through to the superclass handling of AddSaleActivity.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.openDrawer,
                R.string.closeDrawer) {
            @Override
            public boolean onOptionsItemSelected(MenuItem item) {
                if (super.onOptionsItemSelected(item)) {
                    return true;
                }
                return AddSaleActivity.super.onOptionsItemSelected(item);
            }
        };

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The token is read on each click, so a token saved after onCreate is used.
                String token = mSettings.getString("token", "");
                addSales(token);
            }
        });

        toolbar_title.setVisibility(View.VISIBLE);
        toolbar_title.setText(getResources().getString(R.string.menu_add_sale));
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().
                getColor(R.color.colorNavigation)));

        recyclerView = (RecyclerView) findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setFocusable(false);

        repeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doRequest();
            }
        });

        doRequest();
    }

    /**
     * Registration is limited to the started state, so the total is recounted only while the
     * screen is visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Recounts from scratch on each event instead of applying a delta. For example, two selected
     * sales with counts 2 and 3 plus one unselected sale give "Товаров: 5 шт.". Before the first
     * load saleStorage is null and the event is ignored.
     */
    @Subscribe
    public void onEventAddSale(EventAddSale event) {
        if (saleStorage != null && total != null) {
            int count = 0;
            for (int i = 0; i < saleStorage.size(); i++) {
                if (saleStorage.get(i).isAdded()) {
                    count += saleStorage.get(i).getCount();
                }
            }

            String totalCount = "Товаров: " + count + " шт.";
            total.setText(totalCount);
        }
    }

    /**
     * An empty token or no connection shows the error layout without calling the server; its
     * repeat button comes back here.
     */
    private void doRequest() {
        String token = mSettings.getString("token", "");
        if (!token.isEmpty() && isNetworkConnected()) {
            getSales(token);
        } else {
            frameLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the progress bar shows while loading; success swaps it for the content, and any failure
     * swaps it for the error layout.
     */
    private void getSales(String token) {
        progressBar.setVisibility(View.VISIBLE);
        frameLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);

        MotulApi motulApi = ServiceGenerator.createService(MotulApi.class);
        Call<JsonObject> response = motulApi.getSales("Bearer " + token);
        response.enqueue(new Callback<JsonObject>() {

            public void onResponse(Call<JsonObject> call, Response<JsonObject> rawResponse) {
                try {
                    // A fresh list on every load drops any earlier selection, and each product
                    // starts with count 1.
                    saleStorage = new ArrayList<>();

                    // Every product needs all five fields. A missing field, a non-array "products"
                    // or a null body from an error status throws and shows the error layout.
                    JsonArray products = rawResponse.body().get("products").getAsJsonArray();
                    for (int i = 0; i < products.size(); i++) {
                        JsonObject obj = products.get(i).getAsJsonObject();
                        Sale sale = new Sale();
                        sale.setId(obj.get("promoProductId").getAsInt());
                        sale.setTitle(obj.get("name").getAsString());
                        sale.setDescription(obj.get("shortDesc").getAsString());
                        sale.setVolume(obj.get("volume").getAsString());
                        sale.setPoint(obj.get("points").getAsInt());
                        sale.setCount(1);
                        saleStorage.add(sale);
                    }

                    mAdapter = new SaleViewAdapter(AddSaleActivity.this, saleStorage);
                    // Single mode keeps at most one swipe row open at a time.
                    mAdapter.setMode(Attributes.Mode.Single);
                    recyclerView.setAdapter(mAdapter);

                    progressBar.setVisibility(View.GONE);
                    frameLayout.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    progressBar.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                    e.printStackTrace();
                }
            }

            public void onFailure(Call<JsonObject> call, Throwable throwable) {
                progressBar.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
                Log.e("rawResponse", "= " + throwable.getMessage());
            }
        });
    }

    /**
     * Builds one {"promoProductId", "amount"} entry per selected sale and sums points and units.
     * For example, a sale worth 10 points with count 3 plus one worth 5 with count 1 gives
     * totalPoints 35 and totalCount 4. With nothing selected no request is sent and a dialog says
     * no product was chosen. With saleStorage still null the method does nothing at all.
     */
    private void addSales(final String token) {
        if (saleStorage != null) {
            int totalPoints = 0;
            int totalCount = 0;
            JsonArray products = new JsonArray();
            for (int i = 0; i < saleStorage.size(); i++) {
                Sale sale = saleStorage.get(i);
                if (sale.isAdded()) {
                    JsonObject product = new JsonObject();
                    product.addProperty("promoProductId", sale.getId());
                    product.addProperty("amount", sale.getCount());
                    products.add(product);
                    totalPoints += sale.getPoint() * sale.getCount();
                    totalCount += sale.getCount();
                }
            }

            final JsonObject jsonParams = new JsonObject();
            jsonParams.addProperty("totalPoints", totalPoints);
            jsonParams.add("products", products);

            if (totalCount > 0) {
                Log.e("jsonParams", "= " + jsonParams);

                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                        jsonParams.toString());

                MotulApi motulApi = ServiceGenerator.createService(MotulApi.class);
                Call<JsonObject> response = motulApi.addSales("Bearer " + token, body);

                response.enqueue(new Callback<JsonObject>() {

                    public void onResponse(Call<JsonObject> call, Response<JsonObject> rawResponse) {
                        try {
                            Log.e("onResponse", "= " + rawResponse.body());

                            // An HTTP error status leaves body() null, which throws here and shows
                            // the fail dialog with the selection kept, so a retry sends it again.
                            int notApprovedPoints = rawResponse.body().get("newNotApprovedPointsTotal").getAsInt();

                            // Every sale is reset, not only the ones sent, which puts the whole
                            // list back to unselected with count 1 and the total text back to
                            // zero.
                            if (saleStorage != null && total != null) {
                                for (int i = 0; i < saleStorage.size(); i++) {
                                    saleStorage.get(i).setAdded(false);
                                    saleStorage.get(i).setCount(1);
                                }
                                mAdapter.notifyDataSetChanged();
                                String totalCount = "Товаров: 0 шт.";
                                total.setText(totalCount);
                            }

                            // user is state inherited from ProtoActivity. It is saved back as JSON
                            // under "user" in the settings so the new unapproved total persists,
                            // and updatePoints is called only after that save.
                            user.setNotApprovedPoints(notApprovedPoints);

                            SharedPreferences.Editor editor = mSettings.edit();
                            editor.putString("user", new Gson().toJson(user));
                            editor.apply();

                            updatePoints();

                            AlertDialog.Builder builder = new AlertDialog.Builder(AddSaleActivity.this);
                            builder.setTitle("Сообщение")
                                    .setMessage("Продажи успешно добавлены")
                                    .setCancelable(true)
                                    .setPositiveButton("OK",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        } catch (Exception e) {
                            // Any exception while handling the reply, including a missing field,
                            // offers a retry with the same token.
                            showFailDialog(token);
                            e.printStackTrace();
                        }
                    }

                    // A transport failure offers the same retry.
                    public void onFailure(Call<JsonObject> call, Throwable throwable) {
                        showFailDialog(token);
                    }
                });

            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Ошибка")
                        .setMessage("Не выбрано ниодного товара")
                        .setCancelable(true)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    /**
     * Retry calls addSales again, which rebuilds the request from saleStorage, so any change to
     * the selection made in between is included.
     */
    private void showFailDialog(final String token) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Ошибка")
                .setMessage("Не удалось добавить продажи")
                .setCancelable(true)
                .setPositiveButton("Повтор",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                addSales(token);
                            }
                        }).setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

}
