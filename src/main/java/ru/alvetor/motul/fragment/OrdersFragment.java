/*
 * Lists the user's gift orders, fetched from the REST API, in a vertical RecyclerView.
 * onCreateView binds the views, hands ordersStorage to OrderAdapter and reads the saved token.
 * Each fragmentBecameVisible call then runs getGiftOrders with that token. The Retrofit callback
 * rebuilds ordersStorage, refreshes the adapter and switches between the content block and the
 * empty message, while the progress bar covers the request. fragmentBecameVisible uses pb and
 * token, so it needs onCreateView to have run first.
 */
package ru.alvetor.motul.fragment;

import android.content.Context;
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
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.alvetor.motul.R;
import ru.alvetor.motul.adapter.OrderAdapter;
import ru.alvetor.motul.model.Order;
import ru.alvetor.motul.rest.MotulApi;
import ru.alvetor.motul.rest.ServiceGenerator;

public class OrdersFragment extends Fragment implements FragmentInterface {
    public static String TAG = OrdersFragment.class.getSimpleName();
    RecyclerView ordersList;
    LinearLayout content;
    OrderAdapter adapter;
    /**
     * getGiftOrders refills this same list object in place rather than assigning a new one, then
     * calls notifyDataSetChanged.
     */
    ArrayList<Object> ordersStorage;
    ProgressBar pb;
    TextView tvEmpty;
    SharedPreferences mSettings;
    String token;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = (FrameLayout) inflater.inflate(R.layout.fragment_orders, container, false);

        ordersList = (RecyclerView) view.findViewById(R.id.rv);
        pb = (ProgressBar) view.findViewById(R.id.pb);
        tvEmpty = (TextView) view.findViewById(R.id.tvEmpty);
        content = (LinearLayout) view.findViewById(R.id.content);
        ordersStorage = new ArrayList<>();

        // Init recycler view
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        ordersList.setLayoutManager(llm);
        ordersList.setFocusable(false);
        adapter = new OrderAdapter(getActivity(), ordersStorage);
        // Stable ids are set before setAdapter because RecyclerView.Adapter rejects this change
        // once an observer is registered.
        adapter.setHasStableIds(true);
        ordersList.setAdapter(adapter);

        mSettings = getActivity().getSharedPreferences("motul_settings", Context.MODE_PRIVATE);
        token = mSettings.getString("token", "");

        return view;
    }



    /**
     * Shows the progress bar until the call either answers or fails. Parsed orders replace the
     * contents of ordersStorage.
     */
    public void getGiftOrders(String token) {
        pb.setVisibility(View.VISIBLE);

        MotulApi motulApi = ServiceGenerator.createService(MotulApi.class);
        // The token is sent with a "Bearer " prefix. enqueue runs the request asynchronously, and
        // Retrofit on Android delivers the callback on the main thread, which lets it touch the
        // views directly.
        Call<JsonArray> response = motulApi.getGiftsOrders("Bearer " + token);
        response.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> rawResponse) {
                Log.e(TAG, new Gson().toJson(rawResponse.body()));
                pb.setVisibility(View.GONE);

                // Only status 200 is parsed. Any other code hides the progress bar, leaves both
                // content and tvEmpty as they were and shows the error.
                if (rawResponse.code() == 200) {
                    JsonArray orders = rawResponse.body();
                    ordersStorage.clear();
                    for (int i = 0; i < orders.size(); i ++) {
                        // Each array element must be a JSON object: orderDate is read as a long,
                        // and orderNumber and statusName as strings. The other Order fields get
                        // fixed values rather than values from the response.
                        JsonObject order = orders.get(i).getAsJsonObject();
                        Order item = new Order();
                        item.setDate(order.get("orderDate").getAsLong());
                        item.setShop("OZON");
                        item.setNumber(order.get("orderNumber").getAsString());
                        item.setDescription("Синтетическое моторное масло Motul 300V CHRONO 10W40");
                        item.setStatus(order.get("statusName").getAsString());
                        item.setPrice("450,00");
                        item.setSale("00,00");
                        item.setSumm("450,00");
                        item.setPaidPoints("00,00");
                        item.setPaidMoney("450,00");
                        ordersStorage.add(item);
                    }
                    adapter.notifyDataSetChanged();
                    // An empty array such as [] leaves size 0, so the empty message replaces the
                    // content block. One or more orders show the list and hide the message.
                    if (ordersStorage.size()>0) {
                        content.setVisibility(View.VISIBLE);
                        tvEmpty.setVisibility(View.GONE);
                    } else {
                        tvEmpty.setVisibility(View.VISIBLE);
                        content.setVisibility(View.GONE);
                    }

                } else if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Ошибка", Toast.LENGTH_SHORT).show();
                }



            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable throwable) {
                // A network or conversion failure lands here. The list, content block and empty
                // message keep their previous state, and only the progress bar is hidden.
                pb.setVisibility(View.GONE);
                if (getActivity() != null) Toast.makeText(getActivity(), "Проверьте соединение с сетью", Toast.LENGTH_SHORT).show();
            }
        });

    }

    @Override
    public void fragmentBecameVisible() {
        // The orders are fetched again every time the fragment becomes visible, using the token
        // read once in onCreateView.
        getGiftOrders(token);
    }
}
