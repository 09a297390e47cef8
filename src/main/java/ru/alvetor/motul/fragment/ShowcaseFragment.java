/*
 * Shows a two-column grid of gifts from the Motul API, filtered by a catalog key and a search
 * string and loaded one page at a time. onCreateView builds the grid, reads the saved token and
 * calls getGifts, which loads the catalog tree, the starting category and the first products. Each
 * later query, whether a keyboard search or a category or subcategory event from the EventBus,
 * clears the list, resets isFull and the scroll listener, and asks getGiftProducts for page 0.
 * Scrolling then asks for the following pages through onLoadMore. queryNumber ties each response
 * to the query that asked for it.
 */
package ru.alvetor.motul.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.alvetor.motul.R;
import ru.alvetor.motul.adapter.AlertCategoryAdapter;
import ru.alvetor.motul.adapter.GiftsAdapter;
import ru.alvetor.motul.event.EventChangeCategory;
import ru.alvetor.motul.event.EventChangeSubcategory;
import ru.alvetor.motul.model.Gift;
import ru.alvetor.motul.model.GiftCategory;
import ru.alvetor.motul.model.GiftSubcategory;
import ru.alvetor.motul.rest.MotulApi;
import ru.alvetor.motul.rest.ServiceGenerator;
import ru.alvetor.motul.util.EndlessScrollListener;
import ru.alvetor.motul.util.GridWithProgressLayoutManager;

public class ShowcaseFragment extends Fragment implements EndlessScrollListener.OnLoadMoreListener, FragmentInterface {

    /**
     * Passed to the adapter in onCreateView and filled with Gift objects; every change made here
     * is followed by a notify call on the adapter so the grid matches the list.
     */
    private ArrayList<Object> productStorage;

    private RecyclerView recyclerView;
    private GiftsAdapter adapter;
    /**
     * Lays the grid out in two columns and is built with the adapter; the scroll listener pages
     * against this same manager.
     */
    private GridWithProgressLayoutManager gridLayoutManager;
    private EndlessScrollListener scrollListener;

    public static String TAG = "ShowcaseFragment";

    /**
     * The token is read once in onCreateView, is an empty string when none was saved, and is sent
     * as "Bearer " + token on every request.
     */
    SharedPreferences mSettings;
    String token;

    ProgressBar pb;
    LinearLayout content;

    EditText searchView;
    RelativeLayout categoryBox;
    RelativeLayout subcategoryBox;

    ArrayList<GiftCategory> categoriesList;

    AlertDialog dialog;

    private TextView categoryTxt;
    private TextView subcategoryTxt;

    /**
     * Key of the category or subcategory whose products are shown. It stays null until getGifts
     * parses catalogEntry or an event sets it, and onLoadMore does nothing while it is null.
     */
    String currentKey;
    /**
     * Set when a page comes back empty; blocks onLoadMore until the next search, category or
     * subcategory change resets it.
     */
    boolean isFull = false;
    /**
     * Holds the last submitted search, not the live text of the field, so a later category change
     * is still filtered by it.
     */
    String searchString = "";
    /**
     * Counts the queries asked, each with its page 0, so that a page still in flight for an
     * earlier query is dropped when it comes back.
     */
    int queryNumber = 0;

    @Override
    public void fragmentBecameVisible() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = (FrameLayout) inflater.inflate(R.layout.fragment_showcase, container, false);

        productStorage = new ArrayList<Object>();

        adapter = new GiftsAdapter(getActivity(), productStorage);
        gridLayoutManager = new GridWithProgressLayoutManager(getActivity(), 2, adapter);

        recyclerView = (RecyclerView) view.findViewById(R.id.rv);

        categoryTxt = (TextView) view.findViewById(R.id.category);
        subcategoryTxt = (TextView) view.findViewById(R.id.subcategory);
        categoryBox = (RelativeLayout) view.findViewById(R.id.categoryBox);
        subcategoryBox = (RelativeLayout) view.findViewById(R.id.subcategoryBox);

        pb = (ProgressBar) view.findViewById(R.id.pb);
        searchView = (EditText) view.findViewById(R.id.searchView);

        content = (LinearLayout) view.findViewById(R.id.content);

        recyclerView.setHasFixedSize(true);
        // Calls onLoadMore as the grid scrolls, from page 1 on: page 0 comes with the query itself.
        // Each new query clears it so its page count starts again.
        scrollListener = new EndlessScrollListener(0, gridLayoutManager);
        scrollListener.setOnLoadMoreListener(this);

        recyclerView.addOnScrollListener(scrollListener);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(adapter);

        mSettings = getActivity().getSharedPreferences("motul_settings", Context.MODE_PRIVATE);
        token = mSettings.getString("token", "");

        searchString = "";
        // Only the keyboard's search action starts a search; any other action returns false and is
        // left to the default handling.
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                boolean handled = false;

                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch();
                    handled = true;
                }

                return handled;
            }
        });

        // getGifts loads the catalog and the first products in one response, so no page-0 call to
        // getGiftProducts is made here.
        getGifts(token);

        return view;
    }

    /**
     * Starts a new search with the current key. The list is cleared and the adapter notified
     * before the request, and page 0 raises queryNumber, so late pages from the previous query are
     * dropped.
     */
    private void performSearch() {

        productStorage.clear();
        adapter.notifyDataSetChanged();
        // Cleared so that scrolling can ask for pages again after an earlier query reached its
        // end.
        isFull = false;
        searchString = searchView.getText().toString();
        searchView.clearFocus();

        scrollListener.clear();
        // currentKey is passed as it is, so a search sent before getGifts has parsed the catalog
        // goes out with a null key.
        getGiftProducts(token, currentKey, searchString, 0);

        if (dialog != null) {
            dialog.dismiss();
        }

        // Hiding the keyboard is best effort: any exception, such as one from a missing activity,
        // is swallowed.
        try {
            View v = getActivity().getCurrentFocus();
            if (v != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        } catch (Exception e) {
        }
    }


    /**
     * Called by the scroll listener with the next page number. For example, once page 0 is shown
     * and the user reaches the bottom, currentPage 1 asks for page 1 with the same key and search;
     * queryNumber is not raised, so that reply is accepted.
     */
    @Override
    public void onLoadMore(int currentPage) {
        if (!isFull && currentKey != null) {
            Log.e("onLoadMore", "currentPage = " + currentPage);
            getGiftProducts(token, currentKey, searchString, currentPage);
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // The fragment receives category and subcategory events only between onStart and onStop.
        EventBus.getDefault().register(this);
    }

    /**
     * Guarded on the views, which exist only after onCreateView. The new category key replaces
     * currentKey, and its page 0 is requested with the current search string. The listener set on
     * the subcategory box captures this event, so the box opens this category's subcategories.
     */
    @Subscribe
    public void onEventChangeCategory(final EventChangeCategory event) {
        if (categoryTxt != null && subcategoryTxt != null) {
            categoryTxt.setText(event.getCategory().getDisplayName());
            productStorage.clear();
            adapter.notifyDataSetChanged();
            isFull = false;
            currentKey = event.getCategory().getKey();

            scrollListener.clear();
            getGiftProducts(token, currentKey, searchString, 0);

            // A null subcategory list and an empty one both hide the subcategory box.
            if (event.getCategory().getSubcategories() != null && event.getCategory().getSubcategories().size() > 0) {
                subcategoryTxt.setText("Выберите подкатегорию");
                subcategoryBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showCategoryDialog(event.getCategory().getSubcategories());
                    }
                });
                subcategoryBox.setVisibility(View.VISIBLE);
            } else {
                subcategoryBox.setVisibility(View.GONE);
            }

            if (dialog != null) {
                dialog.dismiss();
            }
        }

    }

    /**
     * Does the same reset as a category change, but only the subcategory label changes. currentKey
     * becomes the subcategory key, so later pages also come from the subcategory.
     */
    @Subscribe
    public void onEventChangeSubcategory(EventChangeSubcategory event) {
        if (subcategoryTxt != null) {
            subcategoryTxt.setText(event.getCategory().getDisplayName());
            productStorage.clear();
            adapter.notifyDataSetChanged();
            isFull = false;
            currentKey = event.getCategory().getKey();

            scrollListener.clear();
            getGiftProducts(token, currentKey, searchString, 0);

            if (dialog != null) {
                dialog.dismiss();
            }
        }

    }

    @Override
    public void onStop() {
        // Unregistered in the mirror of onStart, so events posted while the fragment is stopped
        // are not delivered.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Hides the content behind the progress bar until the response has been parsed. After a
     * successful parse the content is shown again; a failure hides the progress bar and says so.
     */
    public void getGifts(String token) {

        pb.setVisibility(View.VISIBLE);
        content.setVisibility(View.GONE);

        final MotulApi motulApi = ServiceGenerator.createService(MotulApi.class);

        // The token from onCreateView goes into the Authorization header as a Bearer value.
        Call<JsonObject> call = motulApi.getGifts("Bearer " + token);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {
                    Log.e(TAG, new Gson().toJson(response.body()));
                    // The response must carry "catalog", "catalogEntry" and "products". A missing
                    // or mistyped field, or an error reply's null body, throws, and everything
                    // after it, including showing the content, is skipped.
                    productStorage.clear();

                    // Builds categoriesList from "catalog". Each entry must have "key",
                    // "displayName" and a "subcategories" array, which may be empty.
                    JsonArray catalogs = response.body().get("catalog").getAsJsonArray();
                    categoriesList = new ArrayList<>();
                    for (int i = 0; i < catalogs.size(); i++) {
                        JsonObject cat = catalogs.get(i).getAsJsonObject();
                        GiftCategory giftCategory = new GiftCategory();
                        giftCategory.setKey(cat.get("key").getAsString());
                        giftCategory.setDisplayName(cat.get("displayName").getAsString());

                        JsonArray subcategories = cat.get("subcategories").getAsJsonArray();
                        ArrayList<GiftSubcategory> subcategoriesList = new ArrayList<>();
                        for (int j = 0; j < subcategories.size(); j++) {
                            JsonObject subcat = subcategories.get(j).getAsJsonObject();
                            GiftSubcategory giftSubcategory = new GiftSubcategory();
                            giftSubcategory.setKey(subcat.get("key").getAsString());
                            giftSubcategory.setDisplayName(subcat.get("displayName").getAsString());
                            subcategoriesList.add(giftSubcategory);
                        }

                        giftCategory.setSubcategories(subcategoriesList);
                        categoriesList.add(giftCategory);
                    }


                    // catalogEntry gives the starting category. currentKey is first set to its key
                    // and is then replaced by the subcategory key when a subcategory is present.
                    JsonObject catalogEntry = response.body().get("catalogEntry").getAsJsonObject();
                    final String categoryString = catalogEntry.get("category").getAsJsonObject().get("displayName").getAsString();
                    currentKey = catalogEntry.get("category").getAsJsonObject().get("key").getAsString();
                    categoryTxt.setText(categoryString);

                    categoryBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showCategoryDialog(categoriesList);
                        }
                    });

                    // A missing "subcategory" and a JSON null are both treated as having no
                    // subcategory.
                    if (catalogEntry.has("subcategory") && !catalogEntry.get("subcategory").isJsonNull()) {
                        final String subcategoryString = catalogEntry.get("subcategory").getAsJsonObject().get("displayName").getAsString();
                        currentKey = catalogEntry.get("subcategory").getAsJsonObject().get("key").getAsString();

                        subcategoryTxt.setText(subcategoryString);
                        subcategoryBox.setVisibility(View.VISIBLE);
                        subcategoryBox.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The subcategory dialog is found by matching the category's
                                // display name. If two categories share that name, a dialog opens
                                // for each match.
                                for (int i = 0; i < categoriesList.size(); i++) {
                                    if (categoriesList.get(i).getDisplayName().equals(categoryString)) {
                                        showCategoryDialog(categoriesList.get(i).getSubcategories());
                                    }
                                }

                            }
                        });
                    } else {
                        subcategoryBox.setVisibility(View.GONE);
                    }

                    // These products are the first page. The list was cleared at the start of the
                    // try, so they replace whatever was shown before.
                    JsonArray products = response.body().get("products").getAsJsonArray();

                    for (int i = 0; i < products.size(); i++) {
                        JsonObject product = products.get(i).getAsJsonObject();
                        Gift gift = new Gift();
                        gift.setId(product.get("id").getAsLong());
                        gift.setTitle(product.get("name").getAsString());
                        gift.setType(product.get("itemType").getAsString());
                        gift.setPoints(product.get("price").getAsInt());
                        gift.setImage(product.get("imageUrl").getAsString());
                        productStorage.add(gift);
                    }

                    // The whole list was replaced, so a full change notice is sent instead of a
                    // range insert.
                    adapter.notifyDataSetChanged();
                    pb.setVisibility(View.GONE);
                    content.setVisibility(View.VISIBLE);

                } catch (Exception e) {
                    e.printStackTrace();
                    // The content area stays hidden after a parse error because only the success
                    // path shows it again.
                    pb.setVisibility(View.GONE);
                    if (getActivity() != null) Toast.makeText(getActivity(), "Ошибка", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // As in the parse-error path, the content set to GONE above stays hidden.
                pb.setVisibility(View.GONE);
                if (getActivity() != null) Toast.makeText(getActivity(), "Проверьте соединение с сетью", Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Page 0 starts a new query: it shows the progress bar and raises queryNumber, while later
     * pages reuse the current number. For example, a search sent as query 3 is followed by a
     * category pick, which becomes query 4, before 3 replies. The reply to 3 then fails the check
     * and is dropped, and only the items from 4 enter the list.
     */
    public void getGiftProducts(String token, String categoryKey, String searchString, int page) {

        if (page == 0) {
            pb.setVisibility(View.VISIBLE);
            queryNumber++;
        }
        final int query = queryNumber;

        final MotulApi motulApi = ServiceGenerator.createService(MotulApi.class);

        Call<JsonArray> call = motulApi.getGiftProducts("Bearer " + token, categoryKey, searchString, page);
        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                // The stale check runs before anything touches the list or the views.
                if (query != queryNumber) return;
                try {
                    Log.e(TAG, new Gson().toJson(response.body()));

                    JsonArray products = response.body();
                    // Taken before appending, so only the new items are reported. For example,
                    // with 20 items shown and a page of 10, the insert covers positions 20 to 29.
                    int positionStart = productStorage.size();

                    for (int i = 0; i < products.size(); i++) {
                        JsonObject product = products.get(i).getAsJsonObject();
                        Gift gift = new Gift();
                        gift.setId(product.get("id").getAsLong());
                        gift.setTitle(product.get("name").getAsString());
                        gift.setType(product.get("itemType").getAsString());
                        gift.setPoints(product.get("price").getAsInt());
                        gift.setImage(product.get("imageUrl").getAsString());
                        productStorage.add(gift);
                    }
                    if (products.size() > 0) {
                        adapter.notifyItemRangeInserted(positionStart, products.size());
                        recyclerView.setVisibility(View.VISIBLE);
                    } else {
                        // An empty page means there is nothing more to load
                        isFull = true;
                    }
                    // Hidden on every accepted reply, including an empty page and a later page
                    // that never showed it.
                    pb.setVisibility(View.GONE);

                } catch (Exception e) {
                    e.printStackTrace();
                    pb.setVisibility(View.GONE);
                    if (getActivity() != null) Toast.makeText(getActivity(), "Ошибка", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                // A failure from a superseded query is ignored, just like its data, so it cannot
                // hide the progress bar of the current query.
                if (query != queryNumber) return;
                pb.setVisibility(View.GONE);
                if (getActivity() != null) Toast.makeText(getActivity(), "Проверьте соединение с сетью", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Takes a raw list because it is called with both the categories and the subcategories, and
     * the adapter receives whichever was given. The dialog is kept in the dialog field, so a
     * search or an event can dismiss it; only the most recent dialog is held there.
     */
    public void showCategoryDialog(ArrayList categoriesList) {
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.layout_category_alert, null);
        AlertCategoryAdapter alertCategoryAdapter = new AlertCategoryAdapter(getActivity(), categoriesList);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(rootView);

        RecyclerView rv = (RecyclerView) rootView.findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv.setAdapter(alertCategoryAdapter);

        builder.setCancelable(true);
        dialog = builder.create();
        dialog.show();

        Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(R.color.white);
    }
}
