/*
 * Hosts the sign-in screen and a three-step registration wizard in one fragment container, with
 * four indicator views marking the current step. On creation it looks for a saved token and, when
 * a network is present, fetches the user so a known user goes straight to the dashboard. While the
 * activity is started, fragments drive it through EventBus events: a step change, then role,
 * personal data and shop. Each of these is added to one shared SignupData, which is finally posted
 * as JSON to the signup endpoint. Back navigation moves one step back and resets the indicator;
 * only the login screen falls through to the default back behaviour.
 */
package ru.alvetor.motul;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;

import io.fabric.sdk.android.Fabric;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Response;

import ru.alvetor.motul.event.EventChangeFragment;
import ru.alvetor.motul.event.EventRegisterSelectType;
import ru.alvetor.motul.event.EventRegisterSetPersonalData;
import ru.alvetor.motul.event.EventRegisterSetShop;
import ru.alvetor.motul.fragment.FirstRegisterFragment;
import ru.alvetor.motul.fragment.LoginFragment;
import ru.alvetor.motul.fragment.SecondRegisterFragment;
import ru.alvetor.motul.fragment.ThirdRegisterFragment;
import ru.alvetor.motul.model.SignupData;
import ru.alvetor.motul.model.User;
import ru.alvetor.motul.rest.MotulApi;
import ru.alvetor.motul.rest.ServiceGenerator;

public class RegistrationActivity extends AppCompatActivity {

    /**
     * Log tag used by getUser when it logs the fetched user.
     */
    public static String TAG = RegistrationActivity.class.getSimpleName();

    /**
     * Kept as a field so the asynchronous callbacks in getUser can dismiss the dialog they did not
     * create.
     */
    private ProgressDialog progressDialog;

    /**
     * The "motul_settings" preferences. onCreate reads "token" from them, and getUser either
     * writes "user" or removes both "token" and "user".
     */
    private SharedPreferences mSettings;

    /**
     * Target of the blurred background image loaded in onCreate.
     */
    private ImageView background;
    /**
     * indicator1 to indicator4 match positions 0 to 3 in changeIndicator: login, then the three
     * registration steps.
     */
    private View indicator1;
    private View indicator2;
    private View indicator3;
    private View indicator4;

    private FragmentManager fragmentManager;
    /**
     * Shared by every navigation method. Each one begins a new transaction here and commits it at
     * once, so the field only ever holds the latest one.
     */
    private FragmentTransaction transaction;

    /**
     * One instance of each screen is built in onCreate and reused, so going back and forth swaps
     * the same fragment objects in and out of R.id.fragment.
     */
    private LoginFragment loginFragment;
    private FirstRegisterFragment firstRegisterFragment;
    private SecondRegisterFragment secondRegisterFragment;
    private ThirdRegisterFragment thirdRegisterFragment;

    /**
     * Created only in onEventRegisterSelectType. The personal-data and shop handlers write into
     * it, so the role step must run before them.
     */
    private SignupData signupData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting is started before anything else in the activity runs.
        Fabric.with(this, new Crashlytics());

        mSettings = getSharedPreferences("motul_settings", Context.MODE_PRIVATE);
        String token = mSettings.getString("token", "");
        // An empty token or no active network skips the request. Either way the layout below is
        // still built, so if the request fails or the token is rejected the login screen stays in
        // place.
        if (!token.isEmpty() && isNetworkConnected()) {
            getUser(token);
        }
        setContentView(R.layout.activity_registration);
        background = (ImageView) findViewById(R.id.background);
        Glide.with(this)
                .load(R.drawable.blur)
                .into(background);

        indicator1 = findViewById(R.id.indicator_1);
        indicator2 = findViewById(R.id.indicator_2);
        indicator3 = findViewById(R.id.indicator_3);
        indicator4 = findViewById(R.id.indicator_4);

        fragmentManager = getFragmentManager();
        loginFragment = new LoginFragment();
        firstRegisterFragment = new FirstRegisterFragment();
        secondRegisterFragment = new SecondRegisterFragment();
        thirdRegisterFragment = new ThirdRegisterFragment();

        // The activity always opens on the login screen, position 0.
        changeFragment(0);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Subscribing only between onStart and onStop means events posted while the activity is
        // stopped never reach these handlers.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // The fragment currently in the container decides the step to return to. The slide_out
        // animations mark the backward direction, and the indicator is set to the target step:
        // first step to login (0), second to first (1), third to second (2).
        Fragment f = fragmentManager.findFragmentById(R.id.fragment);
        if (f instanceof LoginFragment) {
            super.onBackPressed();
        } else if (f instanceof FirstRegisterFragment) {
            transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.animator.slide_out_left, R.animator.slide_out_right);
            transaction.replace(R.id.fragment, loginFragment).commit();
            changeIndicator(0);
        } else if (f instanceof SecondRegisterFragment) {
            transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.animator.slide_out_left, R.animator.slide_out_right);
            transaction.replace(R.id.fragment, firstRegisterFragment).commit();
            changeIndicator(1);
        } else if (f instanceof ThirdRegisterFragment){
            transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.animator.slide_out_left, R.animator.slide_out_right);
            transaction.replace(R.id.fragment, secondRegisterFragment).commit();
            changeIndicator(2);
        }
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // Any non-null active network counts as connected; no request is made to check it.
        return cm.getActiveNetworkInfo() != null;
    }

    /**
     * Реакция на событие смены фрагмента*/

    @Subscribe
    public void onEventChangeFragment(EventChangeFragment event) {
        // A positive value opens that step through changeFragment, for example 1 shows
        // FirstRegisterFragment. Zero or a negative value means login is complete: the dashboard
        // opens and this activity finishes, so back does not return here.
        if (event.getFragment() > 0) {
            changeFragment(event.getFragment());
        } else {
            startActivity(new Intent(this, DashboardActivity.class));
            finish();
        }
    }

    @Subscribe
    public void onEventRegisterSelectType(EventRegisterSelectType event) {
        // A new SignupData is made on every role choice, so picking a role again after going back
        // drops any personal and shop data entered before.
        signupData = new SignupData();
        signupData.setUserRole(event.getType());
        transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_in_right);
        transaction.replace(R.id.fragment, secondRegisterFragment).commit();
        // The role step is done, so the wizard moves to step 2.
        changeIndicator(2);
    }

    @Subscribe
    public void onEventRegisterSetPersonalData(EventRegisterSetPersonalData event) {
        // Relies on signupData having been created by the role handler.
        signupData.setPersonalData(event.getPersonalData());
        transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_in_right);
        Bundle b = new Bundle();
        // The third step gets an "isAssistant" flag that is true only when the chosen role equals
        // SHOP_ASSISTANT, with case ignored, so "shop_assistant" also counts. The arguments are
        // set on the reused fragment before it is swapped in.
        b.putBoolean("isAssistant", signupData.userRole.equalsIgnoreCase("SHOP_ASSISTANT"));
        thirdRegisterFragment.setArguments(b);
        transaction.replace(R.id.fragment, thirdRegisterFragment).commit();
        changeIndicator(3);
    }

    @Subscribe
    public void onEventRegisterSetShop(EventRegisterSetShop event) {
        // Last step: the shop data completes signupData, and the whole object is serialized with
        // Gson as the JSON request body.
        signupData.setShopData(event.getShopData());
        Log.e("signupData", new Gson().toJson(signupData));
        final RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), new Gson().toJson(signupData));
        MotulApi motulApi = ServiceGenerator.createService(MotulApi.class);
        // The call is enqueued, so its result arrives later in the callbacks below and this
        // handler returns at once.
        Call<ResponseBody> response = motulApi.signup(body);
        response.enqueue(new retrofit2.Callback<ResponseBody>() {
            // Retrofit calls onResponse for every HTTP reply, so the done dialog appears only for a
            // success status.
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> rawResponse) {
                if (rawResponse.isSuccessful()) showDoneMessage(signupData.getPersonalData().firstName);
                else Toast.makeText(RegistrationActivity.this, "Ошибка", Toast.LENGTH_SHORT).show();
                // The raw body is logged for both success and error replies.
                Log.e("200", " = " + rawResponse.body());
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                // Runs when no HTTP reply was received at all, such as a network error, so the
                // toast asks the user to check the connection.
                Log.e("40X", " = " + throwable.toString());
                Toast.makeText(RegistrationActivity.this, "Проверьте соединение с сетью", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Positions 0 to 3 show login and the three steps, using the forward slide_in animations. Any
     * other value begins a transaction that is never committed and leaves the indicators
     * unchanged.
     */
    public void changeFragment(int position) {
        transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_in_right);
        switch (position) {
            case 0:
                transaction.replace(R.id.fragment, loginFragment).commit();
                break;
            case 1:
                transaction.replace(R.id.fragment, firstRegisterFragment).commit();
                break;
            case 2:
                transaction.replace(R.id.fragment, secondRegisterFragment).commit();
                break;
            case 3:
                transaction.replace(R.id.fragment, thirdRegisterFragment).commit();
                break;
        }
        changeIndicator(position);
    }

    /**
     * Exactly one of the four indicators is marked selected for positions 0 to 3. Other values
     * change nothing.
     */
    public void changeIndicator(int position) {
        switch (position) {
            case 0:
                indicator1.setBackgroundResource(R.drawable.indicator_selected);
                indicator2.setBackgroundResource(R.drawable.indicator_unselected);
                indicator3.setBackgroundResource(R.drawable.indicator_unselected);
                indicator4.setBackgroundResource(R.drawable.indicator_unselected);
                break;
            case 1:
                indicator1.setBackgroundResource(R.drawable.indicator_unselected);
                indicator2.setBackgroundResource(R.drawable.indicator_selected);
                indicator3.setBackgroundResource(R.drawable.indicator_unselected);
                indicator4.setBackgroundResource(R.drawable.indicator_unselected);
                break;
            case 2:
                indicator1.setBackgroundResource(R.drawable.indicator_unselected);
                indicator2.setBackgroundResource(R.drawable.indicator_unselected);
                indicator3.setBackgroundResource(R.drawable.indicator_selected);
                indicator4.setBackgroundResource(R.drawable.indicator_unselected);
                break;
            case 3:
                indicator1.setBackgroundResource(R.drawable.indicator_unselected);
                indicator2.setBackgroundResource(R.drawable.indicator_unselected);
                indicator3.setBackgroundResource(R.drawable.indicator_unselected);
                indicator4.setBackgroundResource(R.drawable.indicator_selected);
                break;
        }
    }

    /**
     * Авторизация пользователя*/

    public void getUser(final String token) {

        // The saved token is sent as a Bearer authorization header. Cancelling the progress dialog
        // cancels this call, so the user can abort the automatic sign-in.
        MotulApi motulApi = ServiceGenerator.createService(MotulApi.class);
        final Call<User> response = motulApi.getUser("Bearer " + token);
        progressDialog = new ProgressDialog(this, R.style.ProgressDialogTheme);
        progressDialog.setMessage(getString(R.string.wait));
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (response != null) response.cancel();
            }
        });
        progressDialog.show();
        response.enqueue(new retrofit2.Callback<User>() {
            @Override
            public void onResponse(Call<User> call, final Response<User> rawResponse) {
                // The dialog is dismissed before the body is checked, so it closes on every reply.
                if (progressDialog != null) progressDialog.dismiss();

                try {
                    // A body means the token is still valid: the user JSON is cached under "user"
                    // and the dashboard replaces this activity. With no body, as Retrofit gives
                    // for an error status, both "token" and "user" are removed so the next start
                    // does not retry.
                    if (rawResponse.body() != null) {
                        Log.e(TAG, new Gson().toJson(rawResponse.body()));
                        SharedPreferences.Editor editor = mSettings.edit();
                        editor.putString("user", new Gson().toJson(rawResponse.body()));
                        editor.apply();

                        startActivity(new Intent(RegistrationActivity.this, DashboardActivity.class));
                        finish();
                    } else {
                        SharedPreferences.Editor editor = mSettings.edit();
                        editor.remove("token");
                        editor.remove("user");
                        editor.apply();
                    }
                } catch (Exception e) {
                    // Any exception while handling the reply is only printed, and the user stays
                    // on the login screen.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable throwable) {
                // On a network failure or a cancel, the token is kept and only the dialog is
                // closed, so the next start tries again.
                if (progressDialog != null) progressDialog.dismiss();
                Log.e("onFailure", "= " + throwable.getMessage());
            }
        });
    }

    /**
     * Shows a confirmation dialog*/

    public void showDoneMessage(String name) {
        // The dialog cannot be dismissed by back or an outside touch; only the Done button closes
        // it. The greeting is the given name followed directly by the R.string.thank text, with no
        // separator added here.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.layout_done_dialog, null);
        builder.setView(view);
        builder.setCancelable(false);
        final AlertDialog alert = builder.create();

        TextView thank = (TextView) view.findViewById(R.id.thank);
        thank.setText(name + getResources().getString(R.string.thank));

        Button done = (Button)view.findViewById(R.id.done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != alert)
                {
                    alert.dismiss();
                    // After Done, the wizard returns to login with the backward animation and the
                    // first indicator.
                    transaction = fragmentManager.beginTransaction();
                    transaction.setCustomAnimations(R.animator.slide_out_left, R.animator.slide_out_right);
                    transaction.replace(R.id.fragment, loginFragment).commit();
                    changeIndicator(0);
                }
            }
        });
        alert.show();
    }

}
