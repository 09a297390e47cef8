/*
 * Shows one gift from the showcase and lets the user put it in the cart. The gift arrives as JSON
 * in the intent and fills title, type, points and picture at once; its annotation is then fetched
 * with the saved token, with doRequest switching between content, progress bar and error layout as
 * DashboardActivity does. The add-to-cart button sends a separate request with a progress dialog
 * and reports the outcome in a toast, without touching the content views.
 */
package ru.alvetor.motul;

import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.alvetor.motul.model.Gift;
import ru.alvetor.motul.rest.MotulApi;
import ru.alvetor.motul.rest.ServiceGenerator;

/**
 * One gift from the showcase, passed as JSON under "gift". Its description is loaded from the
 * server, and the button puts one piece of it into the cart.
 */
public class GiftsDetailsActivity extends ProtoActivity {
    public static final String TAG = "GiftsDetailsActivity";

    ImageView background, image;
    TextView title, type, points, annotation;
    Button addCart;
    ProgressDialog progressDialog;
    String token;
    /**
     * Parsed in onCreate before doRequest runs, since both requests need its id.
     */
    Gift gift;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getLayoutInflater().inflate(R.layout.activity_gifts_details, frameLayout);

        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getSupportActionBar().setTitle("Подарок");
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorNavigation)));

        background = (ImageView) findViewById(R.id.background);
        Glide.with(this).load(R.drawable.blur).into(background);

        image = (ImageView) findViewById(R.id.image);
        title = (TextView) findViewById(R.id.title);
        type = (TextView) findViewById(R.id.type);
        points = (TextView) findViewById(R.id.points);
        annotation = (TextView) findViewById(R.id.annotation);
        addCart = (Button) findViewById(R.id.addCart);

        gift = new Gson().fromJson(getIntent().getStringExtra("gift"), Gift.class);
        title.setText(gift.getTitle());
        type.setText(gift.getType());
        // The points number is shown with the word for points appended, e.g. 250 becomes "250
        // баллов".
        points.setText(gift.getPoints() + " баллов");
        // The gift's image value goes to Glide unchanged, with no host prefix.
        Glide.with(this).load(gift.getImage()).fitCenter().crossFade().into(image);

        token = mSettings.getString("token", "");

        // Adding to the cart does not depend on the annotation having loaded; the button sits in
        // the content, which stays hidden until it does.
        addCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addCart(token, gift.getId());
            }
        });

        repeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doRequest();
            }
        });

        doRequest();
    }

    private void doRequest() {
        // Without a token or a network, the error layout is shown and its repeat button leads back
        // here.
        if (!token.isEmpty() && isNetworkConnected()) {
            frameLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.GONE);
            getAnnotation(token, gift.getId());
        } else {
            frameLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The call runs asynchronously; Retrofit on Android delivers the callbacks on the main thread,
     * so they can touch the views.
     */
    public void getAnnotation(String token, long productId) {
        MotulApi motulApi = ServiceGenerator.createService(MotulApi.class);
        Call<JsonObject> response = motulApi.getAnnotation("Bearer " + token, productId);
        response.enqueue(new Callback<JsonObject>() {

            public void onResponse(Call<JsonObject> call, Response<JsonObject> rawResponse) {
                try {
                    // A missing body, for instance on a non-2xx reply, or a missing "annotation"
                    // key throws here, and the catch shows the error layout instead of the
                    // content.
                    annotation.setText(rawResponse.body().get("annotation").getAsString());
                    frameLayout.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.GONE);
                } catch (Exception e) {
                    frameLayout.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                    e.printStackTrace();
                }
            }

            // Network failures and unparsable replies end in the same error layout as a bad body.
            public void onFailure(Call<JsonObject> call, Throwable throwable) {
                frameLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Sends {"productId", "quantity": 1}. The cart tab shows the item the next time it loads.
     */
    public void addCart(String token, long productId) {
        // The body is built by hand, e.g. productId 42 gives {"productId":42,"quantity":1}.
        JsonObject jsonParams = new JsonObject();
        jsonParams.addProperty("productId", productId);
        jsonParams.addProperty("quantity", 1);
        Log.e("jsonParams", "= " + jsonParams.toString());

        // Wrapped as a raw JSON RequestBody, so the call sends exactly this string with a UTF-8
        // JSON content type.
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonParams.toString());

        MotulApi motulApi = ServiceGenerator.createService(MotulApi.class);
        final Call<ResponseBody> response = motulApi.addCart("Bearer " + token, body);

        // Each tap makes a new dialog in the shared field; it is shown before the call is queued
        // and dismissed in both callbacks.
        progressDialog = new ProgressDialog(this, R.style.ProgressDialogTheme);
        progressDialog.setMessage(getString(R.string.wait));
        progressDialog.show();

        response.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> rawResponse) {
                if (progressDialog != null) progressDialog.dismiss();
                // Any non-2xx status counts as a failure to add; the body is not read.
                if (rawResponse.isSuccessful()) {
                    Toast.makeText(GiftsDetailsActivity.this, "Подарок добавлен в корзину", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(GiftsDetailsActivity.this, "Не удалось добавить подарок в корзину", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                // onFailure means the request did not complete, so the toast points at the
                // connection.
                if (progressDialog != null) progressDialog.dismiss();
                Toast.makeText(GiftsDetailsActivity.this, "Проверьте соединение с сетью", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
