/*
 * Shows the gift cart as a vertical list and lets the user remove one selected item or go on to
 * ordering. cartStorage is created once in onCreateView and shared with CartAdapter. getGiftCart,
 * the remove button and clearCart all change that list in place and then notify the adapter. The
 * list is filled only by getGiftCart, which runs from fragmentBecameVisible and after a rejected
 * delete, not from onCreateView. Removing an item updates the screen at once and sends deleteCart
 * in the background, while bOrder hands the current items as JSON to OrderingActivity.
 */
package ru.alvetor.motul.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.alvetor.motul.OrderingActivity;
import ru.alvetor.motul.R;
import ru.alvetor.motul.adapter.CartAdapter;
import ru.alvetor.motul.model.CartItem;
import ru.alvetor.motul.rest.MotulApi;
import ru.alvetor.motul.rest.ServiceGenerator;

public class CartFragment extends Fragment implements FragmentInterface {
    CartAdapter adapter;
    /**
     * Never reassigned after onCreateView, so the adapter's reference stays valid; every update
     * clears or edits it in place.
     */
    ArrayList<Object> cartStorage;
    LinearLayout content;
    RecyclerView cartList;
    ProgressBar pb;
    TextView tvEmpty;
    Button bOrder;
    Button bRemove;
    public static String TAG = "CartFragment";
    SharedPreferences mSettings;
    /**
     * Read once in onCreateView; an empty string when no token was saved.
     */
    String token;
    ProgressDialog progressDialog;

    public CartFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        FrameLayout view = (FrameLayout) inflater.inflate(R.layout.fragment_cart,
                container, false);
        cartList = (RecyclerView) view.findViewById(R.id.rv);
        pb = (ProgressBar) view.findViewById(R.id.pb);
        tvEmpty = (TextView) view.findViewById(R.id.tvEmpty);
        bOrder = (Button) view.findViewById(R.id.bOrder);
        bRemove = (Button) view.findViewById(R.id.bRemove);
        content = (LinearLayout) view.findViewById(R.id.content);
        // Created before the adapter so the adapter wraps this exact instance; getGiftCart later
        // clears it rather than replacing it.
        cartStorage = new ArrayList<>();

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        cartList.setLayoutManager(llm);
        cartList.setFocusable(false);
        adapter = new CartAdapter(getActivity(), cartStorage);
        adapter.setHasStableIds(true);
        cartList.setAdapter(adapter);

        mSettings = getActivity().getSharedPreferences("motul_settings", Context.MODE_PRIVATE);
        token = mSettings.getString("token", "");

        bOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent orders = new Intent(getActivity(), OrderingActivity.class);
                // Serialises every item in the cart, not only the selected one, under the "orders"
                // extra.
                orders.putExtra("orders", new Gson().toJson(cartStorage));
                startActivityForResult(orders, 100);
            }
        });

        bRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An id of 0 or below is treated as no selection, so nothing is removed or sent.
                if (adapter != null && adapter.getSelectedId() > 0) {
                    // The request goes out before the local removal, and the list does not wait
                    // for the server's reply.
                    deleteCart(token, adapter.getSelectedId());
                    cartStorage.remove(adapter.getSelected());
                    // Clearing the selection stops the stale index from pointing at whichever item
                    // slides into its place.
                    adapter.selected = -1;
                    if (cartStorage.isEmpty()) {
                        content.setVisibility(View.GONE);
                        tvEmpty.setVisibility(View.VISIBLE);
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });

        return view;
    }

    public void getGiftCart(String token) {
        // Shown at the start of each reload and hidden in both callbacks.
        pb.setVisibility(View.VISIBLE);
        MotulApi motulApi = ServiceGenerator.createService(MotulApi.class);
        final Call<JsonArray> response = motulApi.getGiftsCart("Bearer " + token);

        response.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> rawResponse) {
                // Logs the body before any check; a non-success response logs "null".
                Log.e(TAG, new Gson().toJson(rawResponse.body()));
                pb.setVisibility(View.GONE);
                // Only a 200 response replaces the contents. Any other code keeps the previous
                // items, hides the progress bar and shows the error.
                if (rawResponse.code() == 200) {
                    // Cleared only inside the 200 branch, so a failed reload never leaves the list
                    // half-built.
                    cartStorage.clear();
                    JsonArray products = rawResponse.body();

                    for (int i = 0; i < products.size(); i++) {
                        JsonObject product = products.get(i).getAsJsonObject();
                        CartItem item = new CartItem();
                        // Each product object needs productName, price, quantity, productId and
                        // priceRub; both prices and the quantity are read as whole ints.
                        item.setProductTitle(product.get("productName").getAsString());
                        item.setPrice(product.get("price").getAsInt());
                        item.setCount(product.get("quantity").getAsInt());
                        item.setProductId(product.get("productId").getAsLong());
                        item.priceRub = product.get("priceRub").getAsInt();

                        cartStorage.add(item);
                    }

                    // Both branches notify the adapter, because the list was cleared and rebuilt
                    // either way.
                    if (cartStorage.size() > 0) {
                        content.setVisibility(View.VISIBLE);
                        tvEmpty.setVisibility(View.GONE);
                        adapter.notifyDataSetChanged();
                    } else {
                        content.setVisibility(View.GONE);
                        tvEmpty.setVisibility(View.VISIBLE);
                        adapter.notifyDataSetChanged();
                    }
                } else if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Ошибка", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable throwable) {
                pb.setVisibility(View.GONE);
                if (getActivity() != null) Toast.makeText(getActivity(), "Проверьте соединение с сетью", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The server's reply is ignored on success and only logged on failure. The caller has already
     * updated the list, so an error reply loads the cart again to show what the server kept.
     */
    private void deleteCart(String token, long productId) {
        JsonObject jsonParams = new JsonObject();
        // The request body is a single JSON object, for example {"productId":42}.
        jsonParams.addProperty("productId", productId);
        Log.e("jsonParams", "= " + jsonParams.toString());

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonParams.toString());

        MotulApi motulApi = ServiceGenerator.createService(MotulApi.class);
        final Call<ResponseBody> response = motulApi.deleteCart("Bearer " + token, body);

        response.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> rawResponse) {
                // Here token is this method's parameter; the reload uses the same credentials as
                // the delete.
                if (!rawResponse.isSuccessful()) getGiftCart(token);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                Log.e("onFailure", "= " + throwable.toString());
            }
        });
    }

    /**
     * Empties only the local list and selection; no request reaches the server.
     */
    public void clearCart() {
        cartStorage.clear();
        adapter.selected = -1;
        content.setVisibility(View.GONE);
        tvEmpty.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void fragmentBecameVisible() {
        // adapter is set in onCreateView, so a call before the view exists does nothing. Each
        // later call reloads the cart.
        if (adapter != null) {
            getGiftCart(token);
        }
    }
}
