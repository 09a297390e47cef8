/*
 * Drives RegistrationActivity and DashboardActivity under Robolectric by clicking their views,
 * then checks the result on the server with direct OkHttp calls. The static helpers find the
 * current step's view, fill and read the input layouts, and call the API, which is located through
 * the "motul.api.url" system property. Each test builds its own activity; sign-in, expiring tokens
 * and settings access come from the inherited helpers.
 */
package ru.alvetor.motul;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import ru.alvetor.motul.fragment.FirstRegisterFragment;
import ru.alvetor.motul.fragment.LoginFragment;
import ru.alvetor.motul.fragment.SecondRegisterFragment;
import ru.alvetor.motul.fragment.ThirdRegisterFragment;
import ru.alvetor.motul.model.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * waitFor, server, settings and signIn are used unqualified and are inherited from AppTestBase.
 */
public class AccountTest extends AppTestBase {

    /**
     * Fragment transactions and view creation happen later than the click that causes them. So
     * this passes waitFor a condition that checks both the fragment type in R.id.fragment and that
     * its view exists, then returns that view.
     */
    static View screen(Activity a, Class<? extends Fragment> type) throws Exception {
        waitFor(() -> type.isInstance(a.getFragmentManager().findFragmentById(R.id.fragment))
                && a.getFragmentManager().findFragmentById(R.id.fragment).getView() != null);
        return a.getFragmentManager().findFragmentById(R.id.fragment).getView();
    }

    /**
     * Takes id and text pairs; for example, fill(v, R.id.tilLogin, "x") sets one field. An
     * odd-length argument list throws ArrayIndexOutOfBoundsException. Setting text fires the
     * fragments' TextWatchers, just as typing would.
     */
    static void fill(View screen, Object... idsAndTexts) {
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((TextInputLayout) screen.findViewById((Integer) idsAndTexts[i])).getEditText().setText((String) idsAndTexts[i + 1]);
        }
    }

    /**
     * Returns null when the layout shows no error, so tests can assert either the message or its
     * absence.
     */
    static String error(View screen, int til) {
        CharSequence e = ((TextInputLayout) screen.findViewById(til)).getError();
        return e == null ? null : e.toString();
    }

    /**
     * Adds a Bearer header only when a token is given, and POSTs only when a body is given,
     * otherwise it sends a GET. A fresh client runs the call synchronously, so an expired token
     * comes back as a plain 401.
     */
    static Response call(String path, String token, JsonObject body) throws IOException {
        Request.Builder r = new Request.Builder().url(System.getProperty("motul.api.url") + path);
        if (token != null) r.header("Authorization", "Bearer " + token);
        if (body != null) r.post(RequestBody.create(MediaType.parse("application/json"), body.toString()));
        return new OkHttpClient().newCall(r.build()).execute();
    }

    /**
     * Asserts 200 before parsing; the response body can be read only once.
     */
    static JsonObject json(Response response) throws IOException {
        assertEquals(200, response.code());
        return new Gson().fromJson(response.body().string(), JsonObject.class);
    }

    /**
     * Gson parses the string leniently, so single quotes and unquoted keys such as {login:'x'} are
     * accepted.
     */
    static JsonObject auth(String body) throws IOException {
        return json(call("/auth/login", null, new Gson().fromJson(body, JsonObject.class)));
    }

    /**
     * Follows the path from login to the register link, the role chosen on the first step, and
     * next, then returns the second step's view.
     */
    static View personalData(RegistrationActivity a, int role) throws Exception {
        screen(a, LoginFragment.class).findViewById(R.id.register).performClick();
        View first = screen(a, FirstRegisterFragment.class);
        first.findViewById(role).performClick();
        first.findViewById(R.id.next).performClick();
        return screen(a, SecondRegisterFragment.class);
    }

    /**
     * Always the same person; only phone and email vary between tests.
     */
    static void fillPersonalData(View second, String phone, String email) {
        fill(second, R.id.tilFamily, "Петров", R.id.tilName, "Пётр", R.id.tilPatronymic, "Ильич",
                R.id.tilPhone, phone, R.id.tilEmail, email, R.id.tilBirthday, "5.3.1990", R.id.tilPassword, "petrov1");
    }

    /** Sign-up: role, personal data after a refused phone, shop data, the done dialog, login again; the server holds the user. */
    @Test
    public void signsUp() throws Exception {
        RegistrationActivity a = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        View second = personalData(a, R.id.chooseManager);
        // "912 345-67-89" lacks a country prefix and is refused. "+7 (912) 345-67-89" passes, and
        // the server later stores it as "89123456789".
        fillPersonalData(second, "912 345-67-89", "petrov@motul.test");
        ((Spinner) second.findViewById(R.id.sex)).setSelection(1);
        second.findViewById(R.id.send).performClick();
        assertEquals("Неверный номер телефона", error(second, R.id.tilPhone));
        // The same view is still shown, so the refused step did not advance.
        assertSame(second, screen(a, SecondRegisterFragment.class));
        fill(second, R.id.tilPhone, "+7 (912) 345-67-89");
        // Typing into the field alone clears its error.
        assertNull(error(second, R.id.tilPhone));
        second.findViewById(R.id.send).performClick();

        View third = screen(a, ThirdRegisterFragment.class);
        fill(third, R.id.tilCountry, "Россия", R.id.tilRegion, "Московская обл.", R.id.tilCity, "Химки",
                R.id.tilAdress, "ул. Ленина, 1", R.id.tilTitle, "Масла и фильтры", R.id.tilName, "Иван", R.id.tilFamily, "Сидоров");
        third.findViewById(R.id.send).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog done = ShadowDialog.getLatestDialog();
        // The done dialog greets the first name, followed by R.string.thank.
        assertEquals("Пётр" + a.getString(R.string.thank), ((TextView) done.findViewById(R.id.thank)).getText().toString());
        // Done returns to the login step and closes the dialog.
        done.findViewById(R.id.done).performClick();
        screen(a, LoginFragment.class);
        assertFalse(done.isShowing());

        String token = auth("{login:'89123456789',password:'petrov1'}").get("grantToken").getAsString();
        // JsonArray.toString keeps the quotes, unlike the List form used in logsIn.
        assertEquals("[\"manager\"]", json(call("/user", token, null)).get("role").toString());
        JsonObject profile = json(call("/pages/user", token, null));
        assertEquals("Ильич", profile.get("middleName").getAsString());
        assertEquals("petrov@motul.test", profile.get("email").getAsString());
        assertEquals("89123456789", profile.get("phone").getAsString());
        assertFalse(profile.get("isMan").getAsBoolean());
        // "5.3.1990" is split into day 5, month 3 and year 1990.
        assertEquals(5, profile.get("birthDateDay").getAsInt());
        assertEquals(3, profile.get("birthDateMonth").getAsInt());
        assertEquals(1990, profile.get("birthDateYear").getAsInt());
        String director = auth("{login:'director@motul.test',password:'director1'}").get("grantToken").getAsString();
        // The new manager's shop title appears in the director's list of members still awaiting
        // approval.
        assertTrue(call("/pages/myteam/get-not-approved", director, null).body().string().contains("Масла и фильтры"));
    }

    /** The steps refuse a bad e-mail, and an assistant's shop step needs the boss; a refused or failed sign-up says so and shows no done dialog. */
    @Test
    public void registrationStepsCheckTheirFields() throws Exception {
        RegistrationActivity a = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        View second = personalData(a, R.id.chooseAssistant);
        // "petrov@motul" has no dot after the @ and is refused.
        fillPersonalData(second, "89123456789", "petrov@motul");
        second.findViewById(R.id.send).performClick();
        assertEquals("Введите корректный e-mail", error(second, R.id.tilEmail));
        fill(second, R.id.tilEmail, "seller@motul.test");
        second.findViewById(R.id.send).performClick();

        View third = screen(a, ThirdRegisterFragment.class);
        fill(third, R.id.tilCountry, "Россия", R.id.tilRegion, "Москва", R.id.tilCity, "Москва",
                R.id.tilAdress, "ул. Тверская, 2", R.id.tilTitle, "Автомир", R.id.tilName, "Иван", R.id.tilFamily, "Сидоров");
        third.findViewById(R.id.send).performClick();
        // The assistant role adds a required boss field on the shop step.
        assertEquals(a.getString(R.string.error_empty), error(third, R.id.tilBoss));
        assertSame(third, screen(a, ThirdRegisterFragment.class));

        fill(third, R.id.tilBoss, "Смирнова");
        third.findViewById(R.id.send).performClick();
        // This sign-up is refused by the server; the step shows the error toast and stays put.
        waitFor(() -> "Ошибка".equals(ShadowToast.getTextOfLatestToast()));
        // Makes the server fail /auth/signup so the next send ends with the network-error toast.
        server.fail("/auth/signup", 0);
        third.findViewById(R.id.send).performClick();
        waitFor(() -> "Проверьте соединение с сетью".equals(ShadowToast.getTextOfLatestToast()));
        // Neither the refusal nor the failure opens the done dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** Log-in: empty and wrong passwords are refused, the right one stores the tokens and the user and opens the dashboard. */
    @Test
    public void logsIn() throws Exception {
        RegistrationActivity a = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        View login = screen(a, LoginFragment.class);
        fill(login, R.id.tilLogin, "seller@motul.test");
        login.findViewById(R.id.login).performClick();
        // With the password empty, checkValid stops the request and the error is set at once.
        assertEquals(a.getString(R.string.error_empty), error(login, R.id.tilPassword));
        fill(login, R.id.tilPassword, "wrong");
        login.findViewById(R.id.login).performClick();
        // The refusal arrives asynchronously, so the test waits for the error before reading it.
        waitFor(() -> error(login, R.id.tilPassword) != null);
        assertEquals("Неверный логин или пароль", error(login, R.id.tilPassword));
        // A refused login writes no token.
        assertFalse(settings().contains("token"));

        fill(login, R.id.tilPassword, "seller1");
        login.findViewById(R.id.login).performClick();
        // After a granted login, RegistrationActivity starts the dashboard and finishes.
        waitFor(a::isFinishing);
        assertEquals(DashboardActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(200, call("/user", settings().getString("token", ""), null).code());
        // The stored refresh token can be traded at /auth/login for a new grant token.
        assertTrue(auth("{refreshToken:'" + settings().getString("refresh_token", "") + "'}").has("grantToken"));
        // The stored "user" JSON parses back into User, and the List form prints without quotes.
        assertEquals("[shop_assistant]", new Gson().fromJson(settings().getString("user", ""), User.class).getRole().toString());
    }

    /** The next launch logs in with the stored token; an expired one is refreshed and the new one stored. */
    @Test
    public void nextLaunchLogsInAndRefreshesTheToken() throws Exception {
        signIn("director@motul.test", "director1");
        String old = settings().getString("token", "");
        // After signIn has stored valid tokens, they are expired so the launch must refresh them.
        server.expireTokens();
        RegistrationActivity a = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        waitFor(a::isFinishing);
        assertEquals(DashboardActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        String token = settings().getString("token", "");
        // The refreshed token replaces the old one in the settings and is accepted by /user.
        assertNotEquals(old, token);
        assertEquals(200, call("/user", token, null).code());
    }

    /** A refused refresh gives the 401 back: the stored token and user are dropped and the login screen stays. */
    @Test
    public void refusedRefreshDropsTheStoredToken() throws Exception {
        signIn("director@motul.test", "director1");
        server.expireTokens();
        // commit() writes synchronously, so the activity launched next reads the unknown refresh
        // token.
        settings().edit().putString("refresh_token", "unknown").commit();
        RegistrationActivity a = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        // Once the refresh is refused, both the token and the stored user are removed.
        waitFor(() -> !settings().contains("token"));
        assertFalse(settings().contains("user"));
        screen(a, LoginFragment.class);
        // With no token left, the activity stays on the login step instead of finishing.
        assertFalse(a.isFinishing());
    }

    /** Log-out from the menu: "no" keeps the account, "yes" clears the settings and opens registration. */
    @Test
    public void logsOut() throws Exception {
        signIn("manager@motul.test", "manager1");
        DashboardActivity d = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Opens the confirmation dialog; the dashboard does nothing until a button is pressed.
        d.findViewById(R.id.exit).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Вы действительно хотите выйти из аккаунта?!", shadowOf(dialog).getMessage().toString());
        // The negative button only closes the dialog; the token stays and the dashboard keeps
        // running.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !dialog.isShowing());
        assertTrue(settings().contains("token"));
        assertFalse(d.isFinishing());

        d.findViewById(R.id.exit).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(d::isFinishing);
        // The positive button empties every setting, not only the tokens.
        assertTrue(settings().getAll().isEmpty());
        Intent next = shadowOf(d).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
        // Launched with the logout intent, registration shows the login step and starts nothing
        // else.
        RegistrationActivity a = Robolectric.buildActivity(RegistrationActivity.class, next).setup().get();
        screen(a, LoginFragment.class);
        assertFalse(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
