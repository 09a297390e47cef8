/*
 * Collects the personal data for the second registration step, checks it and posts it to the
 * default EventBus as an EventRegisterSetPersonalData. The seven TextInputLayouts are gathered
 * into tils, which both setOnChangeText and checkValid walk. The birthday is written by a date
 * picker in day.month.year form, and the send handler splits it back into numbers. Only a form
 * that passes checkValid produces an event.
 */
package ru.alvetor.motul.fragment;

import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;

import ru.alvetor.motul.R;
import ru.alvetor.motul.event.EventRegisterSetPersonalData;
import ru.alvetor.motul.model.SignupData;

public class SecondRegisterFragment extends Fragment {
    public static String TAG = SecondRegisterFragment.class.getSimpleName();

    TextInputLayout tilFamily, tilName, tilPatronymic, tilPhone, tilEmail, tilBirthday, tilPassword;
    EditText etBirthday, password;
    ArrayList<TextInputLayout> tils;
    Button send;
    Spinner sex;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.fragment_register_second, container, false);

        tils = new ArrayList<>();
        tilPassword = (TextInputLayout) layout.findViewById(R.id.tilPassword);
        tils.add(tilPassword);
        tilFamily = (TextInputLayout) layout.findViewById(R.id.tilFamily);
        tils.add(tilFamily);
        tilName = (TextInputLayout) layout.findViewById(R.id.tilName);
        tils.add(tilName);
        tilPatronymic= (TextInputLayout) layout.findViewById(R.id.tilPatronymic);
        tils.add(tilPatronymic);
        tilPhone= (TextInputLayout) layout.findViewById(R.id.tilPhone);
        tils.add(tilPhone);
        tilEmail= (TextInputLayout) layout.findViewById(R.id.tilEmail);
        tils.add(tilEmail);
        tilBirthday= (TextInputLayout) layout.findViewById(R.id.tilBirthday);
        tils.add(tilBirthday);
        sex = (Spinner) layout.findViewById(R.id.sex);
        // tils must already hold all seven layouts here, because watchers are attached only to the
        // layouts in the list at this moment.
        setOnChangeText();


        // Date picker
        etBirthday = (EditText) layout.findViewById(R.id.etBirthday);
        etBirthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker();
            }
        });

        send = (Button) layout.findViewById(R.id.send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    // Hides the soft keyboard only when some view has focus, using the clicked
                    // button's window token. Any exception from this step is ignored so validation
                    // still runs.
                    View v = getActivity().getCurrentFocus();
                    if (v != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                } catch (Exception e) {}
                if (checkValid()) {
                    SignupData.PersonalData personalData = new SignupData.PersonalData();

                    personalData.lastName =  tilFamily.getEditText().getText().toString();
                    personalData.firstName =  tilName.getEditText().getText().toString();
                    personalData.middleName =  tilPatronymic.getEditText().getText().toString();
                    // Non-digits are stripped, the first digit is dropped and "8" is prepended.
                    // For example, "+7 (912) 345-67-89" gives 79123456789, then 9123456789, then
                    // 89123456789. checkValid has already required exactly 11 digits, so
                    // substring(1) has a digit to drop.
                    personalData.phone =  "8" + tilPhone.getEditText().getText().toString().replaceAll("[^\\d]", "").substring(1);
                    personalData.email =  tilEmail.getEditText().getText().toString();
                    personalData.password =  tilPassword.getEditText().getText().toString();
                    personalData.isMan =  sex.getSelectedItemPosition() == 0;
                    // Splits the text written by showDatePicker. For example, "5.3.1990" gives day
                    // 5, month 3 and year 1990; the month is already 1-based here.
                    String[] birthday = tilBirthday.getEditText().getText().toString().split("\\.");
                    personalData.birthDateDay =  Integer.parseInt(birthday[0]);
                    personalData.birthDateMonth =  Integer.parseInt(birthday[1]);
                    personalData.birthDateYear =  Integer.parseInt(birthday[2]);


                    EventBus.getDefault().post(new EventRegisterSetPersonalData(personalData));
                }
            }
        });

        // The same fragment instance is kept across configuration changes such as rotation instead
        // of being recreated.
        setRetainInstance(true);
        return layout;
    }

    public void setOnChangeText() {
        for (int i = 0; i <tils.size(); i++) {
            // The loop index is copied into a final local because the anonymous watcher can only
            // capture effectively final values. Each watcher then clears the error of its own
            // layout.
            final int til = i;

            tils.get(i).getEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                @Override
                public void afterTextChanged(Editable editable) {
                    // Any edit, including deleting text, removes the field's error. The error
                    // comes back only on the next checkValid call.
                    tils.get(til).setError(null);
                }
            });
        }
    }

    public boolean checkValid() {
        // Every check runs without returning early, so all invalid fields show their errors at
        // once.
        boolean valid = true;

        if (tilPhone.getEditText().getText().toString().replaceAll("[^\\d]", "").length() != 11 ||
                TextUtils.isEmpty(tilPhone.getEditText().getText().toString().replaceAll("[^\\d]", ""))) {
            valid = false;
            tilPhone.setError("Неверный номер телефона");
        }
        // This loop runs after the phone check, so a blank phone field ends up with the
        // empty-field error in place of the phone message.
        for (int i = 0; i <tils.size(); i++) {
            if (tils.get(i).getEditText().getText().toString().trim().isEmpty()) {
                tils.get(i).setError(getString(R.string.error_empty));
                valid = false;
            }
        }

        // This check runs after the empty loop, so a blank email field ends up showing the e-mail
        // format message rather than the empty-field one.
        if (!Patterns.EMAIL_ADDRESS.matcher(tilEmail.getEditText().getText().toString().trim()).matches()) {
            tilEmail.setError("Введите корректный e-mail");
            valid = false;
        }
        return valid;
    }

    public void showDatePicker() {
        // Process to get Current Date
        final Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);

        // Launch Date Picker Dialog
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), R.style.DialogTheme,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                                    int monthOfYear, int dayOfMonth) {
                        // monthOfYear is 0-based, so March arrives as 2 and is written as 3, as in
                        // "5.3.1990". Day and month get no leading zero.
                        etBirthday.setText(dayOfMonth + "."
                                + (monthOfYear + 1) + "." + year);
                    }
                }, mYear, mMonth, mDay);
        datePickerDialog.show();
    }
}
