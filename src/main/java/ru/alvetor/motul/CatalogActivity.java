/*
 * Shows the product catalog as tabs, one per category returned by the server. doRequest checks the
 * token read in onCreate and the connection. getCategories downloads the categories, and
 * createFragmentAdapter builds a pager of CatalogFragment pages, each given its category key under
 * the "key" argument and titled with the category name. Loading, content and error states switch
 * among the inherited frameLayout, progressBar and errorLayout, and the error layout's repeat
 * button starts the request again.
 */
package ru.alvetor.motul;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.alvetor.motul.adapter.FragmentPagersAdapter;
import ru.alvetor.motul.fragment.CatalogFragment;
import ru.alvetor.motul.model.CatalogCategory;
import ru.alvetor.motul.rest.MotulApi;
import ru.alvetor.motul.rest.ServiceGenerator;

public class CatalogActivity extends ProtoActivity {

    public static final String TAG = "CatalogActivity";
    TabLayout tabs;
    ViewPager viewPager;
    /**
     * Read once in onCreate, so a retry reuses this value even if the settings change in between.
     */
    String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getLayoutInflater().inflate(R.layout.activity_catalog, frameLayout);

        // Posted so that syncState runs after onCreate has assigned the toggle below.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });

        // The drawer icon is consumed by the toggle; other menu items fall through to the
        // superclass handling of CatalogActivity.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.openDrawer,
                R.string.closeDrawer) {
            @Override
            public boolean onOptionsItemSelected(MenuItem item) {
                if (super.onOptionsItemSelected(item)) {
                    return true;
                }
                return CatalogActivity.super.onOptionsItemSelected(item);
            }
        };

        toolbar_title.setVisibility(View.VISIBLE);
        toolbar_title.setText(getResources().getString(R.string.menu_catalog));
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().
                getColor(R.color.colorNavigation)));

        token = mSettings.getString("token", "");

        repeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doRequest();
            }
        });

        doRequest();
    }

    /**
     * Called from the network callback with a fully parsed list, and it swaps the progress bar for
     * the content first. Pages are added in list order, so the tab order follows the server's
     * order; an empty list gives a pager with no pages.
     */
    public void createFragmentAdapter(ArrayList<CatalogCategory> categoriesSet) {
        frameLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);

        tabs = (TabLayout) findViewById(R.id.tabs);
        viewPager = (ViewPager)findViewById(R.id.viewpager);

        if (viewPager != null) {
            FragmentPagersAdapter fragmentAdapter = new FragmentPagersAdapter(getSupportFragmentManager());

            // Each fragment gets its own Bundle holding its category key, and the category name is
            // passed to addFragment as the page title.
            for (int i = 0; i < categoriesSet.size(); i++) {
                CatalogFragment cf = new CatalogFragment();
                Bundle bundle = new Bundle();
                bundle.putString("key", categoriesSet.get(i).getKey());
                cf.setArguments(bundle);
                fragmentAdapter.addFragment(cf, categoriesSet.get(i).getName());
            }
            fragmentAdapter.notifyDataSetChanged();
            viewPager.setAdapter(fragmentAdapter);
        }

        // setupWithViewPager builds one tab per pager page, so it must run after setAdapter.
        tabs.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_dashboard, menu);
        MenuItem myActionMenuItem = menu.findItem( R.id.action_search);
        SearchView searchView = (SearchView) myActionMenuItem.getActionView();
        // Both listeners return false, so the SearchView keeps its default behaviour and typed
        // queries trigger nothing in this activity.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });
        // Returning true makes the inflated menu visible.
        return true;
    }

    private void doRequest() {
        if (!token.isEmpty() && isNetworkConnected()) {
            frameLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.GONE);
            getCategories(token);
        } else {
            frameLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A failed call and a response that cannot be read both end in the error layout, where repeat
     * retries.
     */
    public void getCategories(String token) {
        MotulApi motulApi = ServiceGenerator.createService(MotulApi.class);
        Call<JsonObject> response = motulApi.getCatalogCategories("Bearer " + token);
        response.enqueue(new Callback<JsonObject>() {

            public void onResponse(Call<JsonObject> call, Response<JsonObject> rawResponse) {
                try {
                    // Logs the whole response body as JSON at error level before parsing.
                    Log.e(TAG, new Gson().toJson(rawResponse.body()));

                    // A null body from an error status, a missing "categories" array, or a
                    // category without "key" or "name" throws and ends in the error layout.
                    JsonArray categories = rawResponse.body().get("categories").getAsJsonArray();

                    ArrayList<CatalogCategory> categoriesSet = new ArrayList<>();
                    for (int i = 0; i < categories.size(); i++) {
                        JsonObject obj = categories.get(i).getAsJsonObject();
                        CatalogCategory catalogCategory = new CatalogCategory();
                        catalogCategory.setKey(obj.get("key").getAsString());
                        catalogCategory.setName(obj.get("name").getAsString());
                        categoriesSet.add(catalogCategory);
                    }
                    createFragmentAdapter(categoriesSet);
                } catch (Exception e) {
                    frameLayout.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                    e.printStackTrace();
                }
            }

            public void onFailure(Call<JsonObject> call, Throwable throwable) {
                frameLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
            }
        });
    }
}
