/*
 * Loads the promos the server returns for the saved token and builds one tappable row per promo in
 * a LinearLayout. doRequest switches between three views (content, progress bar and error layout)
 * and starts getTerms, whose callback either fills the list or falls back to the error layout; the
 * error layout's repeat button calls doRequest again. A row opens AcceptTermActivity for result,
 * and onActivityResult calls doRequest again on RESULT_OK. The two date formats are shared by
 * every row.
 */
package ru.alvetor.motul;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonArray;

import java.text.SimpleDateFormat;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.alvetor.motul.model.Terms;
import ru.alvetor.motul.rest.MotulApi;
import ru.alvetor.motul.rest.ServiceGenerator;

/**
 * Home screen. Lists the promos whose terms the user has not confirmed yet; a tap opens
 * AcceptTermActivity, and a confirmation there reloads the list.
 */
public class DashboardActivity extends ProtoActivity {

    public static final String TAG = "DashboardActivity";
    /**
     * Request code for AcceptTermActivity; onActivityResult reloads only when this code comes back
     * with RESULT_OK.
     */
    static final int REQUEST_TERMS = 1;

    ImageView background;
    LinearLayout termsList;
    TextView tvEmpty;
    Button promoTerms;
    String token;
    SimpleDateFormat fmt, dmy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getLayoutInflater().inflate(R.layout.activity_dashboard, frameLayout);

        // The runnable reads drawerToggle when it runs, after the assignment below, so syncState
        // acts on this screen's own toggle and syncs the toolbar icon with the drawer's state.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.openDrawer,
                R.string.closeDrawer) {
            @Override
            public boolean onOptionsItemSelected(MenuItem item) {
                // The toggle handles the home icon itself; any other item falls through to the
                // activity's own handler.
                if (super.onOptionsItemSelected(item)) {
                    return true;
                }
                return DashboardActivity.super.onOptionsItemSelected(item);
            }
        };

        toolbar_title.setVisibility(View.VISIBLE);
        toolbar_title.setText(getResources().getString(R.string.menu_dashboard));
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().
                getColor(R.color.colorNavigation)));

        background = (ImageView) findViewById(R.id.background);
        Glide.with(this).load(R.drawable.blur).into(background);

        termsList = (LinearLayout) findViewById(R.id.termsList);
        tvEmpty = (TextView) findViewById(R.id.tvEmpty);
        promoTerms = (Button) findViewById(R.id.promoTerms);
        promoTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(DashboardActivity.this, PromoTermsActivity.class));
            }
        });

        // Promo dates come as year-month-day and are shown as day.month.year.
        fmt = new SimpleDateFormat("yyyy-MM-dd");
        dmy = new SimpleDateFormat("dd.MM.yyyy");

        // An empty default makes doRequest show the error layout instead of calling the server
        // without a token.
        token = mSettings.getString("token", "");

        // The error layout's repeat button retries the same request.
        repeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doRequest();
            }
        });

        doRequest();
    }

    private void doRequest() {
        // Exactly one of content, progress bar and error layout is visible after each branch.
        if (!token.isEmpty() && isNetworkConnected()) {
            frameLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.GONE);
            getTerms(token);
        } else {
            frameLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
        }
    }

    public void getTerms(String token) {
        MotulApi motulApi = ServiceGenerator.createService(MotulApi.class);
        Call<JsonArray> response = motulApi.getTerms("Bearer " + token);
        response.enqueue(new Callback<JsonArray>() {

            public void onResponse(Call<JsonArray> call, Response<JsonArray> rawResponse) {
                try {
                    Log.e(TAG, new Gson().toJson(rawResponse.body()));
                    // A non-2xx response has a null body, so array.size() throws and the catch
                    // shows the error layout.
                    JsonArray array = rawResponse.body();

                    // Old rows are removed first, so a reload after accepting a promo does not
                    // duplicate them.
                    termsList.removeAllViews();
                    for (int i = 0; i < array.size(); i++) {
                        // A date that does not parse throws out of addTermsRow, and the whole
                        // content is hidden behind the error layout, including rows already added.
                        addTermsRow(new Gson().fromJson(array.get(i), Terms.class));
                    }
                    // An empty array leaves only the tvEmpty message in the content.
                    tvEmpty.setVisibility(array.size() > 0 ? View.GONE : View.VISIBLE);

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

            public void onFailure(Call<JsonArray> call, Throwable throwable) {
                frameLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * One row per promo. The whole Terms object goes to AcceptTermActivity as JSON under "terms".
     */
    private void addTermsRow(final Terms terms) throws Exception {
        // Inflated with attachToRoot false so the row gets termsList's layout params, then added
        // explicitly at the end.
        View row = getLayoutInflater().inflate(R.layout.terms_item, termsList, false);
        ((TextView) row.findViewById(R.id.title)).setText(terms.promo.name);
        // Each year-month-day string is parsed with fmt and rewritten with dmy; fmt.parse throws
        // ParseException on any other shape, which the caller's catch handles.
        String time = "с " + dmy.format(fmt.parse(terms.promo.dateStart))
                + " по " + dmy.format(fmt.parse(terms.promo.dateEnd));
        ((TextView) row.findViewById(R.id.time)).setText(time);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DashboardActivity.this, AcceptTermActivity.class);
                intent.putExtra("terms", new Gson().toJson(terms));
                // Started for result so a confirmation there comes back to onActivityResult.
                startActivityForResult(intent, REQUEST_TERMS);
            }
        });
        termsList.addView(row);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A confirmed promo leaves the server's list, so the list is loaded again.
        if (requestCode == REQUEST_TERMS && resultCode == RESULT_OK) {
            doRequest();
        }
    }
}
