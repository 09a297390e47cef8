/*
 * Shows the user's approved team members in a two-column grid and lets the user disapprove a
 * selection of them. onCreateView binds the views, reads the saved token from the "motul_settings"
 * preferences and calls getTeam, which fetches the list asynchronously and builds a new
 * TeamAdapter over memberStorage. Tapping the disapprove row passes the adapter's selected members
 * to disapproveTeamMembers. That method sends one request per member in sequence, each started
 * from the previous success callback, and removes each accepted member from memberStorage. adapter
 * and memberStorage stay null until the first non-empty response arrives, which is why the click
 * handler checks adapter first.
 */
package ru.alvetor.motul.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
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
import ru.alvetor.motul.adapter.TeamAdapter;
import ru.alvetor.motul.model.TeamMember;
import ru.alvetor.motul.rest.MotulApi;
import ru.alvetor.motul.rest.ServiceGenerator;

public class ActiveTeamFragment extends Fragment {
    /**
     * Null until getTeam receives a non-empty list; until then a tap on the disapprove row does
     * nothing.
     */
    TeamAdapter adapter;
    /**
     * The list the adapter displays. The disapprove callbacks remove members from it in place, and
     * notifyDataSetChanged makes those removals visible.
     */
    ArrayList<Object> memberStorage;
    RecyclerView teamList;
    GridLayoutManager gridLayoutManager;
    LinearLayout llDisapprove;
    ImageView lockImage;
    SharedPreferences mSettings;
    /**
     * Read once in onCreateView and reused by every disapprove request; it is an empty string when
     * no token was saved.
     */
    String token;
    /**
     * Replaced with a new dialog at each step of the disapprove chain; the callbacks dismiss
     * whichever dialog is current.
     */
    ProgressDialog progressDialog;
    /**
     * Hidden once getTeam's request completes, on every outcome: data, empty list, error code or
     * network failure.
     */
    ProgressBar pb;
    TextView tvEmpty;
    LinearLayout content;
    public static String TAG = "ActiveTeamFragment";

    public ActiveTeamFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        FrameLayout view = (FrameLayout)
                inflater.inflate(R.layout.fragment_active_team, container, false);
        pb = (ProgressBar) view.findViewById(R.id.pb);
        tvEmpty = (TextView) view.findViewById(R.id.tvEmpty);
        content = (LinearLayout) view.findViewById(R.id.content);
        llDisapprove = (LinearLayout) view.findViewById(R.id.llDisapprove);
        teamList = (RecyclerView) view.findViewById(R.id.rv);
        lockImage = (ImageView) view.findViewById(R.id.lock);
        // SRC_IN keeps the drawable's shape (its alpha) and replaces every visible pixel's colour
        // with white.
        lockImage.getDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        mSettings = getActivity().getSharedPreferences("motul_settings", Context.MODE_PRIVATE);
        // Falls back to an empty string, which is still sent as "Bearer " with nothing after it.
        token = mSettings.getString("token", "");
        // Runs on every view creation, so recreating the view fetches the team again and builds a
        // fresh adapter.
        getTeam(token);
        llDisapprove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (adapter != null) {
                    // Starts the chain at index 0; an empty selection is handled inside the method
                    // by an alert, not by sending anything.
                    disapproveTeamMembers(adapter.getSelectedMembers(), 0);
                }
            }
        });
        return view;
    }

    /**
     * The parameter shadows the field of the same name; onCreateView passes the field's value, so
     * both are the same here.
     */
    public void getTeam(final String token) {
        MotulApi motulApi = ServiceGenerator.createService(MotulApi.class);
        final Call<JsonArray> response = motulApi.getTeamApproved("Bearer " + token);

        response.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> rawResponse) {
                // A fragment already detached from its screen has no activity to build on.
                if (getActivity() == null) return;
                // Retrofit gives a null body for non-success responses, which hide the progress
                // bar and show the error.
                if (teamList != null && rawResponse != null && rawResponse.body() != null) {
                    Log.e(TAG, "= " + rawResponse.body().toString());
                    pb.setVisibility(View.GONE);
                    // An empty array shows the empty text and hides the content. The previous
                    // adapter, or null on the first load, is kept.
                    if (rawResponse.body().size() > 0) {
                        memberStorage = new ArrayList<>();

                        for (int i = 0; i < rawResponse.body().size(); i++) {
                            // Each element goes through Gson into a TeamMember, so the JSON keys
                            // must match that class's fields to be filled.
                            TeamMember teamMember = new Gson().fromJson(rawResponse.body().get(i)
                                    .getAsJsonObject(), TeamMember.class);
                            // Every member from this request is flagged active, because the list
                            // comes from the approved-team call.
                            teamMember.setActive(true);
                            memberStorage.add(teamMember);
                        }

                        gridLayoutManager =
                                new GridLayoutManager(getActivity(), 2);
                        teamList.setLayoutManager(gridLayoutManager);
                        teamList.setFocusable(false);
                        // A new adapter replaces any earlier one on each successful load, so any
                        // earlier selection is lost.
                        adapter = new TeamAdapter(getActivity(), memberStorage);
                        // Stable ids oblige TeamAdapter's getItemId to return a unique, unchanging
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

            @Override
            public void onFailure(Call<JsonArray> call, Throwable throwable) {
                Log.e(TAG, "= " + throwable.toString());
                // The failure is logged before the activity check, so it is recorded even after
                // the fragment has left its screen.
                if (getActivity() == null) return;
                pb.setVisibility(View.GONE);
                Toast.makeText(getActivity(), "Проверьте соединение с сетью", Toast.LENGTH_SHORT).show();
            }
        });
    }

    // Disapproves the selected members one after another, starting at the given index
    private void disapproveTeamMembers(final ArrayList<TeamMember> members, final int number) {
        // An empty selection skips the request entirely and falls through to the alert in the else
        // branch.
        if (members.size() > 0) {
            JsonObject jsonParams = new JsonObject();
            // number must be a valid index; the chain only moves on when number + 1 <
            // members.size(), so it never runs past the end.
            jsonParams.addProperty("userId", members.get(number).getId());
            Log.e("jsonParams", "= " + jsonParams.toString());

            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonParams.toString());

            MotulApi motulApi = ServiceGenerator.createService(MotulApi.class);
            // The field token is used here, not a parameter, so every step of the chain sends the
            // same credentials.
            final Call<ResponseBody> response = motulApi.disapproveTeamMember("Bearer " + token, body);
            // One dialog per member: disapproving three members shows and dismisses three dialogs
            // in turn.
            progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialogTheme);
            progressDialog.setMessage(getString(R.string.wait));
            // Cancelling the dialog, for example with the back key, cancels the call. Retrofit
            // then reports onFailure with isCanceled() true, so no alert appears and the chain
            // stops there.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (response != null) {
                        response.cancel();
                    }
                }
            });
            progressDialog.show();

            response.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> rawResponse) {
                    // The dialog is dismissed before the activity check, so it also goes away when
                    // the fragment has been detached.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    if (getActivity() == null) return;
                    // Only a success removes the member locally and moves the chain on. An error
                    // code keeps the member and, like a failure, stops the rest of the selection.
                    if (!rawResponse.isSuccessful()) {
                        Toast.makeText(getActivity(), "Ошибка", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // remove(Object) drops the first element equal to this member; if none
                    // matches, memberStorage stays as it was.
                    memberStorage.remove(members.get(number));
                    adapter.notifyDataSetChanged();
                    // With three members selected, success at index 0 starts index 1 and success
                    // at index 1 starts index 2. At index 2, 3 < 3 is false, so the chain ends.
                    if (number + 1 < members.size()) {
                        disapproveTeamMembers(members, number + 1);
                    }
                    // Checked after every success, so the empty text appears as soon as the last
                    // remaining member is removed.
                    if (memberStorage.size() == 0) {
                        content.setVisibility(View.GONE);
                        tvEmpty.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    // A call cancelled from the progress dialog lands here as well, but shows no
                    // alert.
                    if (!call.isCanceled() && getActivity() != null) {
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
        } else {
            // Reached only when the selection passed in is empty.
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
