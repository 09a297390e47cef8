/*
 * Shows the terms of a promotion and lets the user accept them. onCreate reads the promotion and
 * its products as JSON from the "terms" intent extra. getTermsHtml then downloads an HTML
 * template, fills it from that data and shows it in the WebView. The accept button calls
 * confirmTerm with the promotion id, and the result code set on finishing tells the caller whether
 * acceptance went through. Leaving through back or the toolbar arrow reports RESULT_CANCELED.
 */
package ru.alvetor.motul;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.alvetor.motul.model.Terms;
import ru.alvetor.motul.rest.MotulApi;
import ru.alvetor.motul.rest.ServiceGenerator;

public class AcceptTermActivity extends ProtoActivity {

    WebView webView;
    ProgressBar pb;
    Button accept;
    LinearLayout content;
    /**
     * Bearer token read from the shared settings, empty when none is saved; confirmTerm reads it
     * again before sending.
     */
    String token;
    /**
     * fmt parses the promotion dates in the server's year-month-day form with dashes, and dmy
     * writes them back as day.month.four-digit year for the template.
     */
    SimpleDateFormat fmt, dmy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is inflated into the frameLayout inherited from ProtoActivity, so the shared
        // toolbar, drawer and error views stay around it.
        getLayoutInflater().inflate(R.layout.activity_accept_term, frameLayout);

        // With the drawer locked closed, the toolbar arrow acts as back, so leaving that way goes
        // through onBackPressed and its RESULT_CANCELED.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getSupportActionBar().setTitle("Условия");
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().
                getColor(R.color.colorNavigation)));

        webView = (WebView) findViewById(R.id.webView);
        pb = (ProgressBar) findViewById(R.id.pb);
        content = (LinearLayout) findViewById(R.id.content);
        accept = (Button) findViewById(R.id.accept);

        token = mSettings.getString("token", "");
        final String termsJson = getIntent().getStringExtra("terms");

        // A missing or empty extra asks the activity to close, since there are no terms to show.
        if (TextUtils.isEmpty(termsJson)) this.finish();

        fmt = new SimpleDateFormat("yyyy-MM-dd");
        dmy = new SimpleDateFormat("dd.MM.yyyy");

        // Parsed once; the same Terms object is used by the accept listener, the repeat listener
        // and getTermsHtml.
        final Terms terms = new Gson().fromJson(termsJson, Terms.class);

        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmTerm(terms.promo.id);
            }
        });
        // Retry from the error layout: hide the error, bring back the progress bar that the failed
        // attempt hid, and fetch the template again.
        repeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                errorLayout.setVisibility(View.GONE);
                pb.setVisibility(View.VISIBLE);
                getTermsHtml(terms);
            }
        });

        getTermsHtml(terms);
    }

    /**
     * Fetches the template, fills its three placeholders and shows the page. Content replaces the
     * progress bar only after every step succeeds. Any exception, such as an unparsable date or a
     * null body, and a failed call show the error layout, whose repeat button fetches again.
     */
    public void getTermsHtml(final Terms terms) {
        MotulApi motulApi = ServiceGenerator.createServiceTerms(MotulApi.class);
        Call<ResponseBody> response = motulApi.getTermsHtml();
        response.enqueue(new Callback<ResponseBody>() {

            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> rawResponse) {
                try {
                    // string() reads the whole body; a null body here throws and lands in the
                    // catch below.
                    String html = rawResponse.body().string();

                    // Both dates are parsed before any replacement, so a malformed date shows the
                    // error layout instead of a half-filled page.
                    Date dateStart = fmt.parse(terms.promo.dateStart);
                    Date dateEnd = fmt.parse(terms.promo.dateEnd);

                    StringBuilder stringBuilder = new StringBuilder("");

                    // One table row per product: the first cell is the name and volume separated
                    // by a space, and the second is the points. With a null or empty list the
                    // placeholder becomes an empty string.
                    if (terms.products != null && terms.products.size() > 0) {
                        for (Terms.Product product : terms.products) {
                            stringBuilder.append("<tr>");
                            stringBuilder.append("<td>").append(product.name).append(" ").append(product.volume).append("</td>");
                            stringBuilder.append("<td>").append(product.points).append("</td>");
                            stringBuilder.append("</tr>");
                        }
                    }

                    // String.replace swaps every occurrence of a placeholder, so the template may
                    // use each one more than once.
                    html = html.replace("%%promo.dateStart%%", dmy.format(dateStart));
                    html = html.replace("%%promo.dateEnd%%", dmy.format(dateEnd));
                    html = html.replace("%%products%%", stringBuilder.toString());

                    // With a null base URL the page is built only from the string; UTF-8 is
                    // declared so non-ASCII text in the template and product names is decoded
                    // correctly.
                    webView.loadDataWithBaseURL(null, html, "text/html; charset=utf-8", "UTF-8", null);

                    pb.setVisibility(View.GONE);
                    content.setVisibility(View.VISIBLE);

                } catch (Exception e) {
                    pb.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                    e.printStackTrace();
                }
            }

            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                pb.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Sends {"promoId": id}. The caller gets RESULT_OK only for a success status; an error status
     * or a transport failure gives RESULT_CANCELED.
     */
    public void confirmTerm(int promoId) {
        MotulApi motulApi = ServiceGenerator.createService(MotulApi.class);

        final JsonObject jsonParams = new JsonObject();
        jsonParams.addProperty("promoId", promoId);

        Log.e("jsonParams", "= " + jsonParams);

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                jsonParams.toString());

        // The token is read again at send time instead of reusing the value taken in onCreate.
        token = mSettings.getString("token", "");

        Call<ResponseBody> response = motulApi.confirmTerm("Bearer " + token, body);

        response.enqueue(new Callback<ResponseBody>() {

            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> rawResponse) {
                Intent intent = new Intent();
                // Both callbacks finish, so the screen closes after any reply; only the result
                // code differs.
                setResult(rawResponse.isSuccessful() ? RESULT_OK : RESULT_CANCELED, intent);
                finish();
            }

            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                Intent intent = new Intent();
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // An empty intent with RESULT_CANCELED is the same outcome as a failed confirmation.
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        finish();
    }
}
