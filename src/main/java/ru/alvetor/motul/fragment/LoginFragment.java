/*
 * Runs the login step: it validates two text fields, posts the login and password as JSON, and on
 * success saves the returned tokens and passes the new token to the hosting RegistrationActivity.
 * onCreateView must run first, because it builds tils, opens mSettings and wires the listeners
 * that the click handlers and login() rely on. A login call goes through validation (checkValid),
 * then login(), then one of the Retrofit callbacks. Meanwhile progressDialog blocks the screen,
 * and cancelling it also cancels the call. A refused login puts an error on the password field; a
 * network failure shows a toast.
 */
package ru.alvetor.motul.fragment;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;

import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.alvetor.motul.R;
import ru.alvetor.motul.RegistrationActivity;
import ru.alvetor.motul.event.EventChangeFragment;
import ru.alvetor.motul.rest.MotulApi;
import ru.alvetor.motul.rest.ServiceGenerator;

/**
 * Login step of RegistrationActivity (platform android.app.Fragment, like the registration
 * steps). A granted login stores "token" and "refresh_token" and hands over to
 * RegistrationActivity.getUser; the link opens the first registration step.
 */
public class LoginFragment extends Fragment {

    /**
     * Log tag, used only in onFailure.
     */
    public static String TAG = "LoginFragment";

    /**
     * The two input layouts; tils lists them in the order login, password, so the loops in
     * setOnChangeText and checkValid cover both.
     */
    TextInputLayout tilLogin, tilPassword;
    ArrayList<TextInputLayout> tils;
    Button login;
    TextView register;
    /**
     * Opened in onCreateView and written in onResponse, so a login callback needs the view to have
     * been created first.
     */
    SharedPreferences mSettings;
    /**
     * Replaced on each login() call; the callbacks dismiss whichever dialog is current when they
     * run.
     */
    ProgressDialog progressDialog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.fragment_login, container, false);

        // Private settings file; the tokens written in onResponse go here.
        mSettings = getActivity().getSharedPreferences("motul_settings", Context.MODE_PRIVATE);

        // tils must be filled before setOnChangeText runs, since that method loops over it.
        tils = new ArrayList<>();
        tilLogin = (TextInputLayout) layout.findViewById(R.id.tilLogin);
        tils.add(tilLogin);
        tilPassword = (TextInputLayout) layout.findViewById(R.id.tilPassword);
        tils.add(tilPassword);
        setOnChangeText();

        login = (Button) layout.findViewById(R.id.login);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Hides the soft keyboard using the clicked button's window token. Any
                    // exception here is ignored, so failing to hide the keyboard never stops the
                    // login.
                    View v = getActivity().getCurrentFocus();
                    if (v != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                } catch (Exception e) {}
                // checkValid marks every empty field at once, not just the first, and login() runs
                // only when both are non-empty.
                if (checkValid()) {
                    // The login is trimmed but the password is sent as typed; for example "  ivan
                    // " is sent as "ivan", while " pass " keeps its spaces.
                    login(tilLogin.getEditText().getText().toString().trim(),
                            tilPassword.getEditText().getText().toString());
                }
            }
        });

        register = (TextView) layout.findViewById(R.id.register);
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Step 1 is the first registration step; the activity listening on the default
                // EventBus performs the switch.
                EventBus.getDefault().post(new EventChangeFragment(1));
            }
        });

        return layout;
    }

    /**
     * Adds one watcher per field. The final copy of the loop index is needed because the anonymous
     * class can only capture a final local.
     */
    public void setOnChangeText() {
        for (int i = 0; i < tils.size(); i++) {
            final int til = i;
            tils.get(i).getEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                @Override
                public void afterTextChanged(Editable editable) {
                    // Clears the field's error on any edit, so an error from checkValid or from a
                    // refused login disappears as soon as the user types.
                    tils.get(til).setError(null);
                }
            });
        }
    }

    /**
     * Sets error_empty on each field whose trimmed text is empty, so whitespace-only input counts
     * as empty; returns false if any field failed.
     */
    public boolean checkValid() {
        boolean valid = true;
        for (int i = 0; i < tils.size(); i++) {
            if (tils.get(i).getEditText().getText().toString().trim().isEmpty()) {
                tils.get(i).setError(getString(R.string.error_empty));
                valid = false;
            }
        }
        return valid;
    }

    /**
     * Goes through refreshService, whose client has no authenticator: a refused login comes back
     * as a 401 with no body instead of being retried with the stored refresh token.
     */
    public void login(String login, String password) {
        // Builds {"login": ..., "password": ...} as the request body.
        JsonObject jsonParams = new JsonObject();
        jsonParams.addProperty("login", login);
        jsonParams.addProperty("password", password);

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonParams.toString());
        MotulApi motulApi = ServiceGenerator.refreshService(MotulApi.class);
        // The call is created before the dialog and is final so the cancel listener can capture
        // it.
        final Call<JsonObject> response = motulApi.login(body);

        // Cancelling the dialog cancels the call; onFailure then sees isCanceled() and skips the
        // network toast.
        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialogTheme);
        progressDialog.setMessage(getString(R.string.wait));
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (response != null) response.cancel();
            }
        });
        progressDialog.show();

        response.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> rawResponse) {
                // Dismissed first so the dialog never outlives the answer, whichever branch
                // follows.
                if (progressDialog != null) progressDialog.dismiss();
                // Retrofit gives a null body for a non-2xx answer, so a 401 falls into the else
                // branch below.
                JsonObject auth = rawResponse.body();
                // Any body without "grantToken" is treated the same as wrong credentials.
                if (auth != null && auth.has("grantToken")) {
                    String token = auth.get("grantToken").getAsString();
                    SharedPreferences.Editor editor = mSettings.edit();
                    editor.putString("token", token);
                    editor.putString("refresh_token", auth.get("refreshToken").getAsString());
                    // apply() updates the in-memory settings at once and writes to disk in the
                    // background; the token is also passed straight to getUser rather than read
                    // back.
                    editor.apply();
                    ((RegistrationActivity) getActivity()).getUser(token);
                } else {
                    // Shown on the password field; the TextWatcher clears it on the next edit.
                    tilPassword.setError("Неверный логин или пароль");
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable throwable) {
                // Reached on I/O errors and on cancellation alike.
                if (progressDialog != null) progressDialog.dismiss();
                Log.e(TAG, "= " + throwable.toString());
                // A call cancelled through the dialog is not a connection problem, so it gets no
                // toast.
                if (!call.isCanceled()) {
                    Toast.makeText(getActivity(), "Проверьте соединение с сетью", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
