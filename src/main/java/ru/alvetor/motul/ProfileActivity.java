/*
 * Loads the signed-in user's profile into an editable form and saves changes back to the server.
 * onCreate wires the views, then getUserProfile fetches the profile with the stored token and
 * fills only the fields the server sent. Pressing save runs update. update validates the required
 * family name, name and phone through checkValidRequire, builds a UserProfile from the form and
 * hands it to updateUserProfile. Both requests share the progressDialog field, and cancelling that
 * dialog also cancels the pending call.
 */
package ru.alvetor.motul;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import ru.alvetor.motul.model.UserProfile;
import ru.alvetor.motul.rest.MotulApi;
import ru.alvetor.motul.rest.ServiceGenerator;

public class ProfileActivity extends ProtoActivity {
    public static final String TAG = "ProfileActivity";
    private ProgressDialog progressDialog;

    ImageView background;

    String token;
    ArrayList<TextInputLayout> tils;
    TextInputLayout tilPassword, tilPasswordRepeat, tilFamily, tilName, tilPatronymic, tilPhone, tilBirthday, tilEmail;
    Spinner sex;
    EditText etBirthday;
    Button save;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_profile, frameLayout);

        background = (ImageView) findViewById(R.id.background);
        Glide.with(this).load(R.drawable.blur).into(background);

        // The posted runnable reads the drawerToggle field when it runs, which is after the
        // assignment below. So it syncs the new toggle, not the inherited one.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });
        // The toggle handles its own menu item first and otherwise falls back to the activity's
        // base handling.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.openDrawer, R.string.closeDrawer) {
            @Override
            public boolean onOptionsItemSelected(MenuItem item) {
                return super.onOptionsItemSelected(item) || ProfileActivity.super.onOptionsItemSelected(item);
            }
        };
        toolbar_title.setVisibility(View.VISIBLE);
        toolbar_title.setText(getResources().getString(R.string.menu_profile));

        // tils holds only the required fields: family name, name and phone. Patronymic, email,
        // birthday and the passwords are optional. They are never checked for emptiness, and the
        // watchers never clear their errors.
        tils = new ArrayList<TextInputLayout>();

        tilPassword = (TextInputLayout) findViewById(R.id.tilPassword);
        tilPasswordRepeat = (TextInputLayout) findViewById(R.id.tilPasswordRepeat);
        tilFamily = (TextInputLayout) findViewById(R.id.tilFamily);
        tils.add(tilFamily);
        tilName = (TextInputLayout) findViewById(R.id.tilName);
        tils.add(tilName);
        tilPatronymic = (TextInputLayout) findViewById(R.id.tilPatronymic);
        tilPhone = (TextInputLayout) findViewById(R.id.tilPhone);
        tils.add(tilPhone);
        tilEmail = (TextInputLayout) findViewById(R.id.tilEmail);
        tilBirthday = (TextInputLayout) findViewById(R.id.tilBirthday);

        sex = (Spinner) findViewById(R.id.sex);

        // Must run after tils is filled, since it attaches a watcher only to the elements present
        // at call time.
        setOnChangeText();

        etBirthday = (EditText) findViewById(R.id.etBirthday);
        etBirthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker();
            }
        });

        save = (Button) findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                update();
            }
        });

        // An empty default token is still sent as "Bearer " with nothing after it.
        token = mSettings.getString("token", "");

        getUserProfile(token);
    }

    private void update() {
        if (checkValidRequire()) {
            UserProfile profile = new UserProfile();
            profile.firstName = tilName.getEditText().getText().toString();
            profile.lastName = tilFamily.getEditText().getText().toString();
            // The phone is reduced to digits, its first digit is dropped and "8" is put in front.
            // For example, "+7 (912) 345-67-89" becomes 79123456789, then 9123456789, then
            // 89123456789. checkValidRequire has already ensured exactly 11 digits, so
            // substring(1) always has input.
            profile.phone = "8" + tilPhone.getEditText().getText().toString().replaceAll("[^\\d]", "").substring(1);
            // Spinner position 0 means male, matching the selection getUserProfile sets.
            profile.isMan = sex.getSelectedItemPosition() == 0;

            if (!TextUtils.isEmpty(tilPatronymic.getEditText().getText())) {
                profile.middleName = tilPatronymic.getEditText().getText().toString();
            }

            // An address that fails the pattern only gets an error. The save still goes ahead with
            // email left unset.
            if (!TextUtils.isEmpty(tilEmail.getEditText().getText())) {
                if (!Patterns.EMAIL_ADDRESS.matcher(tilEmail.getEditText().getText().toString().trim()).matches()) {
                    tilEmail.setError("Введите корректный e-mail");
                } else {
                    profile.email = tilEmail.getEditText().getText().toString();
                }
            }

            // Expects day.month.year as written by the date picker or the loaded profile, e.g.
            // "5.3.1990". Text that does not split into exactly three parts is skipped. A
            // non-numeric part would make parseInt throw.
            if (!TextUtils.isEmpty(etBirthday.getText())) {
                // ДД.ММ.ГГГГ
                String[] bd = etBirthday.getText().toString().split("\\.");
                if (bd.length == 3) {
                    profile.birthDateDay = Integer.parseInt(bd[0]);
                    profile.birthDateMonth = Integer.parseInt(bd[1]);
                    profile.birthDateYear = Integer.parseInt(bd[2]);
                }
            }

            // A blank password leaves the password out of the request. A mismatch with the repeat
            // field marks that field and aborts the whole save.
            if (!TextUtils.isEmpty(tilPassword.getEditText().getText())) {
                if (tilPassword.getEditText().getText().toString().equals(tilPasswordRepeat.getEditText().getText().toString())) {
                    profile.password = tilPassword.getEditText().getText().toString();
                } else {
                    tilPasswordRepeat.setError("Пароли не совпадают");
                    return;
                }
            }

            updateUserProfile(token, profile);
        }
    }

    public void setOnChangeText() {
        // Each watcher keeps its own index in til, because the changing loop variable cannot be
        // captured by the anonymous class. Editing a field clears only that field's error.
        for (int i = 0; i < tils.size(); i++) {
            final int til = i;
            tils.get(i).getEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    tils.get(til).setError(null);
                }
            });
        }
    }

    public boolean checkValidRequire() {
        boolean success = true;
        // Counts digits only, so spaces, brackets and dashes are ignored. An empty phone fails
        // this check first, and then the loop below overwrites its message with the empty-field
        // error.
        if (tilPhone.getEditText().getText().toString().replaceAll("[^\\d]", "").length() != 11
                || TextUtils.isEmpty(tilPhone.getEditText().getText().toString().replaceAll("[^\\d]", ""))) {
            success = false;
            tilPhone.setError("Неверный номер телефона");
        }
        for (int i = 0; i < tils.size(); i++) {
            if (tils.get(i).getEditText().getText().toString().trim().isEmpty()) {
                tils.get(i).setError(getString(R.string.error_empty));
                success = false;
            }
        }

        return success;
    }

    public void showDatePicker() {
        // Получим текущую дату
        final Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog datePickerDialog = new DatePickerDialog(
                this, R.style.DialogTheme,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        etBirthday.setText(dayOfMonth + "." + (monthOfYear + 1) + "." + year);
                    }
                }, mYear, mMonth, mDay);
        datePickerDialog.show();
    }

    public void getUserProfile(String token) {
        MotulApi motulApi = ServiceGenerator.createService(MotulApi.class);
        final Call<UserProfile> response = motulApi.getUserProfile("Bearer " + token);

        // отображаем диалоговое окно прогресса на время запроса
        progressDialog = new ProgressDialog(this, R.style.ProgressDialogTheme);
        progressDialog.setMessage(getString(R.string.wait));

        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (response != null)
                    response.cancel();
            }
        });
        progressDialog.show();
        response.enqueue(new retrofit2.Callback<UserProfile>() {
            @Override
            public void onResponse(Call<UserProfile> call, Response<UserProfile> rawResponse) {
                if (progressDialog != null)
                    progressDialog.dismiss();

                try {
                    UserProfile user = rawResponse.body();
                    if (user != null) {
                        Log.e(TAG, new Gson().toJson(rawResponse.body()));
                        // Only non-empty values overwrite the form, so fields the server leaves
                        // blank keep whatever the layout had.
                        if (!TextUtils.isEmpty(user.firstName)) {
                            tilName.getEditText().setText(user.firstName);
                        }
                        if (!TextUtils.isEmpty(user.lastName)) {
                            tilFamily.getEditText().setText(user.lastName);
                        }
                        if (!TextUtils.isEmpty(user.middleName)) {
                            tilPatronymic.getEditText().setText(user.middleName);
                        }
                        if (!TextUtils.isEmpty(user.email)) {
                            tilEmail.getEditText().setText(user.email);
                        }
                        if (!TextUtils.isEmpty(user.phone)) {
                            tilPhone.getEditText().setText(user.phone);
                        }
                        // isMan false selects position 1.
                        sex.setSelection(user.isMan ? 0 : 1);

                        // A zero in any date part counts as no birthday, so the field stays empty.
                        if (user.birthDateYear != 0 && user.birthDateMonth != 0 && user.birthDateDay != 0) {
                            etBirthday.setText(user.birthDateDay + "." + user.birthDateMonth + "." + user.birthDateYear);
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<UserProfile> call, final Throwable throwable) {
                if (progressDialog != null)
                    progressDialog.dismiss();

                // On failure the form stays as the layout left it, and only the message is logged,
                // with no toast.
                Log.e("onFailure", "= " + throwable.getMessage());
            }
        });
    }

    public void updateUserProfile(String token, UserProfile profile) {
        MotulApi motulApi = ServiceGenerator.createService(MotulApi.class);
        // Gson by default leaves out null fields, so the optional fields update never set, such as
        // middle name, email or password, are absent from the body.
        RequestBody body = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                new Gson().toJson(profile)
        );
        final Call<ResponseBody> response = motulApi.updateUserProfile("Bearer " + token, body);

        // отображаем диалоговое окно прогресса на время запроса
        progressDialog = new ProgressDialog(this, R.style.ProgressDialogTheme);
        progressDialog.setMessage(getString(R.string.wait));

        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (response != null)
                    response.cancel();
            }
        });
        progressDialog.show();
        response.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> rawResponse) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Only exactly 200 counts as success. Any other status, including other 2xx codes,
                // shows the error toast.
                if (rawResponse.code() == 200) {
                    Toast.makeText(ProfileActivity.this, "Изменения успешно сохранены", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(ProfileActivity.this, "Ошибка", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                if (progressDialog != null)
                    progressDialog.dismiss();

                Toast.makeText(ProfileActivity.this, "Ошибка", Toast.LENGTH_LONG).show();
            }
        });
    }
}
