/*
 * Loads the user's banned team members from the server once per view creation and shows them in a
 * grid. onCreateView reads the saved token and starts getTeam, whose asynchronous callbacks fill
 * memberStorage, build a fresh TeamAdapter and switch between the progress bar, the content and
 * the empty text. Those callbacks write to the view fields found in onCreateView, so the fields
 * must be assigned before getTeam is called.
 */
package ru.alvetor.motul.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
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

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.alvetor.motul.R;
import ru.alvetor.motul.adapter.TeamAdapter;
import ru.alvetor.motul.model.TeamMember;
import ru.alvetor.motul.rest.MotulApi;
import ru.alvetor.motul.rest.ServiceGenerator;

/**
 * Shows the members returned by getTeamBanned in a two-column grid. The progress bar stays up
 * until the reply arrives, an empty array shows tvEmpty instead of the list, and a failure says so.
 */
public class LockTeamFragment extends Fragment {

    public static String TAG = "LockTeamFragment";

    RecyclerView teamList;
    TeamAdapter adapter;
    ArrayList<Object> memberStorage;

    LinearLayout content;
    ProgressBar pb;
    TextView tvEmpty;

    private GridLayoutManager gridLayoutManager;

    /**
     * Read from the motul_settings preferences under the key token, defaulting to an empty string
     * when the key is absent.
     */
    String token;

    SharedPreferences mSettings;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = (FrameLayout) inflater.inflate(R.layout.fragment_lock_team, container, false);

        pb = (ProgressBar) view.findViewById(R.id.pb);
        tvEmpty = (TextView) view.findViewById(R.id.tvEmpty);

        content = (LinearLayout) view.findViewById(R.id.content);
        teamList = (RecyclerView) view.findViewById(R.id.rv);

        mSettings = getActivity().getSharedPreferences("motul_settings", Context.MODE_PRIVATE);
        token = mSettings.getString("token", "");

        // Called last so every view field the callbacks touch is already set.
        getTeam(token);
        return view;
    }

    public void getTeam(String token) {
        MotulApi motulApi = ServiceGenerator.createService(MotulApi.class);
        // The Authorization value is the literal "Bearer " followed by the stored token.
        Call<JsonArray> response = motulApi.getTeamBanned("Bearer " + token);
        response.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> rawResponse) {
                // A fragment already detached from its screen has no activity to build on.
                if (getActivity() == null) return;
                if (teamList != null) {

                    // Retrofit gives a null body for non-2xx replies, which are failures too.
                    if (rawResponse != null && rawResponse.body() != null) {

                        pb.setVisibility(View.GONE);

                        // Each array element must be a JSON object; getAsJsonObject throws on
                        // anything else, e.g. a bare string element.
                        if (rawResponse.body().size() > 0) {
                            memberStorage = new ArrayList<>();
                            for (int i = 0; i < rawResponse.body().size(); i++) {
                                TeamMember teamMember = new Gson().fromJson(rawResponse.body().get(i).getAsJsonObject(), TeamMember.class);
                                memberStorage.add(teamMember);
                            }
                            // A new two-column layout manager and adapter are made for each reply,
                            // replacing any from an earlier reply rather than updating them.
                            gridLayoutManager = new GridLayoutManager(getActivity(), 2);
                            teamList.setLayoutManager(gridLayoutManager);
                            teamList.setFocusable(false);
                            adapter = new TeamAdapter(getActivity(), memberStorage);
                            // Stable ids hold only if TeamAdapter's getItemId returns a fixed id
                            // for each member.
                            adapter.setHasStableIds(true);
                            teamList.setAdapter(adapter);

                            content.setVisibility(View.VISIBLE);
                            tvEmpty.setVisibility(View.GONE);
                        } else {
                            // An empty array hides the whole content container, not just the list.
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
                // Logged before the activity check so failures are recorded even after the
                // fragment has left its screen.
                Log.e(TAG, "= " + throwable.toString());
                if (getActivity() == null) return;
                pb.setVisibility(View.GONE);
                Toast.makeText(getActivity(), "Проверьте соединение с сетью", Toast.LENGTH_SHORT).show();
            }
        });
    }

}
