/*
 * Lists team members awaiting approval and lets the user pick some and go on to assign shops.
 * onCreateView reads the stored token and calls getTeam, which fills a NewTeamAdapter from the
 * not-approved list; the Accept button calls getShops only while that adapter holds at least one
 * selected member. getShops fetches the shop list behind a cancellable progress dialog and, on a
 * non-empty reply, opens SelectShopActivity with the selected members and the shops as JSON
 * strings. approveTeamMembers and disapproveTeamMembers post a JSON array of user ids to the
 * server, the first also sending each member's role.
 */
package ru.alvetor.motul.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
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

import ru.alvetor.motul.R;
import ru.alvetor.motul.SelectShopActivity;
import ru.alvetor.motul.adapter.NewTeamAdapter;
import ru.alvetor.motul.model.NewTeamMember;
import ru.alvetor.motul.model.TeamShop;
import ru.alvetor.motul.rest.MotulApi;
import ru.alvetor.motul.rest.ServiceGenerator;

public class NewTeamFragment extends Fragment {

    public static String TAG = "NewTeamFragment";

    RecyclerView teamList;
    NewTeamAdapter adapter;
    /**
     * Holds NewTeamMember objects parsed in getTeam; it is replaced, not appended to, on each
     * reply.
     */
    ArrayList<Object> memberStorage;

    LinearLayout content;
    ProgressBar pb;
    TextView tvEmpty;
    Button accept;

    /**
     * Read once in onCreateView; approveTeamMembers and disapproveTeamMembers use this field
     * directly, since they take no token argument.
     */
    String token;

    SharedPreferences mSettings;

    /**
     * Shared between getShops and its callbacks so either result path can dismiss the dialog; each
     * getShops call replaces it.
     */
    ProgressDialog progressDialog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = (FrameLayout) inflater.inflate(R.layout.fragment_new_team, container, false);

        pb = (ProgressBar) view.findViewById(R.id.pb);
        tvEmpty = (TextView) view.findViewById(R.id.tvEmpty);

        content = (LinearLayout) view.findViewById(R.id.content);
        teamList = (RecyclerView) view.findViewById(R.id.rv);

        accept = (Button) view.findViewById(R.id.accept);

        mSettings = getActivity().getSharedPreferences("motul_settings", Context.MODE_PRIVATE);
        token = mSettings.getString("token", "");

        getTeam(token);

        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // adapter stays null until getTeam has shown a non-empty list, so taps before
                // then, or with nothing ticked, do nothing.
                if (adapter != null && adapter.getSelectedMembers().size() > 0) {
                    getShops(token);
                }
            }
        });

        return view;
    }

    /**
     * Runs asynchronously; the list, progress bar and empty text change only from its callbacks.
     */
    public void getTeam(String token) {
        MotulApi motulApi = ServiceGenerator.createService(MotulApi.class);
        Call<JsonArray> response = motulApi.getTeamNotApproved("Bearer " + token);
        response.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> rawResponse) {
                Log.e(TAG, "= " + rawResponse.body());
                // A fragment already detached from its screen has no activity to build on.
                if (getActivity() == null) return;
                if (teamList != null) {

                    // Retrofit gives a null body for non-2xx replies, which are failures too.
                    if (rawResponse != null && rawResponse.body() != null) {

                        pb.setVisibility(View.GONE);

                        if (rawResponse.body().size() > 0) {
                            memberStorage = new ArrayList<>();
                            for (int i = 0; i < rawResponse.body().size(); i++) {
                                // Every element is read as a JSON object, and getAsJsonObject
                                // throws on any other kind of element.
                                NewTeamMember teamMember = new Gson().fromJson(rawResponse.body().get(i).getAsJsonObject(), NewTeamMember.class);
                                memberStorage.add(teamMember);
                            }
                            // A fresh vertical manager and adapter are made for each reply, so any
                            // selection held by an earlier adapter is lost.
                            LinearLayoutManager llm = new LinearLayoutManager(getActivity());
                            llm.setOrientation(LinearLayoutManager.VERTICAL);
                            teamList.setLayoutManager(llm);
                            teamList.setFocusable(false);
                            adapter = new NewTeamAdapter(getActivity(), memberStorage);
                            // Stable ids hold only if NewTeamAdapter's getItemId returns a fixed
                            // id for each member.
                            adapter.setHasStableIds(true);
                            teamList.setAdapter(adapter);

                            content.setVisibility(View.VISIBLE);
                            tvEmpty.setVisibility(View.GONE);
                        } else {
                            content.setVisibility(View.GONE);
                            tvEmpty.setVisibility(View.VISIBLE);
                        }

                    } else {
                        pb.setVisibility(View.GONE);
                        Toast.makeText(getActivity(), "Ошибка", Toast.LENGTH_SHORT).show();
                    }

                }
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable throwable) {
                Log.e(TAG, "= " + throwable.toString());
                if (getActivity() == null) return;
                pb.setVisibility(View.GONE);
                Toast.makeText(getActivity(), "Проверьте соединение с сетью", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The Call is created before the dialog so the cancel listener has a request to cancel.
     */
    private void getShops(final String token) {
        MotulApi motulApi = ServiceGenerator.createService(MotulApi.class);

        // Declared final so the anonymous cancel listener below can reach the same Call.
        final Call<JsonArray> response = motulApi.getShops("Bearer " + token);
        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialogTheme);
        progressDialog.setMessage(getString(R.string.wait));
        // Cancelling the dialog, e.g. with Back, cancels the request, and Retrofit then reports it
        // through onFailure.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (response != null) {
                    response.cancel();
                }
            }
        });
        progressDialog.show();

        response.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> rawResponse) {

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                // A null body, a non-2xx reply or an empty shop array ends here once the dialog is
                // closed, with nothing else shown.
                if (rawResponse != null && rawResponse.body() != null && rawResponse.body().size() > 0) {

                    Log.e("json", new Gson().toJson(rawResponse.body()));

                    ArrayList<TeamShop> teamShops = new ArrayList<>();
                    for (int i = 0; i <  rawResponse.body().size(); i++) {
                        TeamShop teamShop = new Gson().fromJson(rawResponse.body().get(i).getAsJsonObject(), TeamShop.class);
                        teamShops.add(teamShop);
                    }

                    // Re-checked at reply time, since the adapter's current selection is what gets
                    // sent.
                    if (adapter != null && adapter.getSelectedMembers().size() > 0) {
                        Intent intent = new Intent(getActivity(), SelectShopActivity.class);
                        // Both lists travel as JSON strings under the keys members and teamShops,
                        // so SelectShopActivity has to parse them back with matching model
                        // classes.
                        intent.putExtra("members", new Gson().toJson(adapter.getSelectedMembers()));
                        intent.putExtra("teamShops", new Gson().toJson(teamShops));
                        // Started through the activity, so the result for request code 100 reaches
                        // the activity's onActivityResult rather than this fragment's.
                        getActivity().startActivityForResult(intent, 100);
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable throwable) {

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                // A call cancelled from the progress dialog also lands here; isCanceled() keeps
                // that case from showing the network error alert.
                if (!call.isCanceled()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Ошибка")
                            .setMessage("Проверьте соединение с сетью")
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
        });

    }

    /**
     * Builds one JSON object per member holding userId and the userRole from that member's
     * metadata, e.g. two members give [{"userId":..,"userRole":..},{"userId":..,"userRole":..}],
     * and posts the array with the stored token. The reply and any failure are not acted on. An
     * empty list shows an alert instead, and a null list throws at size().
     */
    private void approveTeamMembers(ArrayList<NewTeamMember> teamMembers) {
        if (teamMembers.size() > 0) {
            JsonArray jsonArray = new JsonArray();
            for (int i = 0; i < teamMembers.size(); i++) {
                JsonObject jsonParams = new JsonObject();
                jsonParams.addProperty("userId", teamMembers.get(i).getId());
                jsonParams.addProperty("userRole", teamMembers.get(i).getMetaData().getUserRole());
                jsonArray.add(jsonParams);
            }
            Log.e("jsonParams", "= " + jsonArray.toString());

            // Retrofit passes a RequestBody through unchanged, so the array goes out as this text
            // under the explicit UTF-8 JSON media type.
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonArray.toString());
            MotulApi motulApi = ServiceGenerator.createService(MotulApi.class);
            Call<ResponseBody> response = motulApi.approveTeamMember("Bearer " + token, body);
            response.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> rawResponse) {

                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable throwable) {

                }
            });
        } else {
            // Reached only for an empty list; nothing is sent to the server in that case.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Ошибка")
                    .setMessage("Не выбрано ниодного пользователя")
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

    /**
     * Same shape as approveTeamMembers, but each object carries only userId, e.g. [{"userId":..}],
     * and the array goes to disapproveTeamMember.
     */
    private void disapproveTeamMembers(ArrayList<NewTeamMember> teamMembers) {
        if (teamMembers.size() > 0) {
            JsonArray jsonArray = new JsonArray();
            for (int i = 0; i < teamMembers.size(); i++) {
                JsonObject jsonParams = new JsonObject();
                jsonParams.addProperty("userId", teamMembers.get(i).getId());
                jsonArray.add(jsonParams);
            }
            Log.e("jsonParams", "= " + jsonArray.toString());

            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonArray.toString());
            MotulApi motulApi = ServiceGenerator.createService(MotulApi.class);
            Call<ResponseBody> response = motulApi.disapproveTeamMember("Bearer " + token, body);
            response.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> rawResponse) {

                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable throwable) {

                }
            });
        } else {
            // Reached only for an empty list; no request is made in that case.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Ошибка")
                    .setMessage("Не выбрано ниодного пользователя")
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
