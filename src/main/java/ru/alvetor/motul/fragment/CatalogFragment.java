/*
 * Loads one category of the product catalog, chosen by the "key" argument, page by page into a
 * two-column grid. onCreateView reads the key and the saved token and requests page 1.
 * EndlessScrollListener, given 1 and the layout manager, then calls onLoadMore with a page number
 * as the user scrolls. Each response appends items to productStorage and reports only the inserted
 * range to the adapter. The first empty page sets isFull, and after that scrolling sends no more
 * requests.
 */
package ru.alvetor.motul.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.alvetor.motul.R;
import ru.alvetor.motul.adapter.CatalogAdapter;
import ru.alvetor.motul.model.CatalogItem;
import ru.alvetor.motul.rest.MotulApi;
import ru.alvetor.motul.rest.ServiceGenerator;
import ru.alvetor.motul.util.EndlessScrollListener;
import ru.alvetor.motul.util.GridWithProgressLayoutManager;

public class CatalogFragment extends Fragment
        implements EndlessScrollListener.OnLoadMoreListener {
    /**
     * Only grows: pages are appended and nothing is removed.
     */
    private ArrayList<Object> productStorage;
    private RecyclerView recyclerView;
    private CatalogAdapter adapter;
    private GridWithProgressLayoutManager gridLayoutManager;
    private EndlessScrollListener scrollListener;
    public static String TAG = "CatalogFragment";
    String key;
    String token;
    /**
     * Set once an empty page arrives; nothing here sets it back to false, so loading stays stopped
     * for this instance.
     */
    boolean isFull = false;

    public CatalogFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        FrameLayout frameLayout = (FrameLayout)
                inflater.inflate(R.layout.fragment_catalog, container, false);
        productStorage = new ArrayList<>();
        gridLayoutManager = new GridWithProgressLayoutManager(getActivity(), 2, adapter);
        recyclerView = (RecyclerView) frameLayout.findViewById(R.id.rv);
        // Tells RecyclerView that adding items does not change its own size, so appends do not
        // force a full relayout.
        recyclerView.setHasFixedSize(true);

        scrollListener = new EndlessScrollListener(1, gridLayoutManager);
        scrollListener.setOnLoadMoreListener(this);
        recyclerView.addOnScrollListener(scrollListener);
        recyclerView.setLayoutManager(gridLayoutManager);

        adapter = new CatalogAdapter(getActivity(), productStorage);
        recyclerView.setAdapter(adapter);

        // The fragment must be created with arguments holding a "key" string, since getArguments()
        // is used without a check.
        key = getArguments().getString("key");
        Log.e("key", key);
        SharedPreferences mSettings = getActivity().getSharedPreferences("motul_settings", Context.MODE_PRIVATE);
        token = mSettings.getString("token", "");
        getProducts(token, key, 1);

        return frameLayout;
    }

    @Override
    public void onLoadMore(int currentPage) {
        // Scroll events after the catalog is exhausted are ignored without a request.
        if (!isFull) {
            Log.e("onLoadMore", "currentPage = " + currentPage);
            getProducts(token, key, currentPage);
        }
    }

    public void getProducts(String token, String key, int pageNumber) {
        MotulApi motulApi = ServiceGenerator.createService(MotulApi.class);
        final Call<JsonArray> response = motulApi.getCatalogProducts("Bearer " + token, key, pageNumber);

        response.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> rawResponse) {
                // A null body (non-success response) or a missing field throws inside this block,
                // and is shown as a failure.
                try {
                    Log.e(TAG, new Gson().toJson(rawResponse.body()));

                    JsonArray products = rawResponse.body();
                    // The old size is where the new page begins. With 20 items stored and 10
                    // returned, the adapter is told of 10 inserts starting at 20.
                    int start = productStorage.size();

                    for (int i = 0; i < products.size(); i++) {
                        JsonObject product = products.get(i).getAsJsonObject();
                        CatalogItem catalogItem = new CatalogItem();
                        // Each product needs name, shortDesc, desc and pictureUrl as strings, or
                        // the catch block below shows the error toast.
                        catalogItem.setTitle(product.get("name").getAsString());
                        catalogItem.setDescription(product.get("shortDesc").getAsString());
                        catalogItem.setContent(product.get("desc").getAsString());
                        catalogItem.setImage(product.get("pictureUrl").getAsString());

                        productStorage.add(catalogItem);
                    }

                    if (products.size() > 0) {
                        adapter.notifyItemRangeInserted(start, products.size());
                        // The list becomes visible only once a non-empty page has arrived.
                        recyclerView.setVisibility(View.VISIBLE);
                    } else {
                        // An empty page means there is nothing more to load
                        isFull = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (getActivity() != null) Toast.makeText(getActivity(), "Ошибка", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable throwable) {
                Log.e(TAG, "onFailure " + throwable.getMessage());
                if (getActivity() != null) Toast.makeText(getActivity(), "Проверьте соединение с сетью", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
