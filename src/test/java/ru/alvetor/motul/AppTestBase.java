package ru.alvetor.motul;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import apistub.ApiServer;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app under Robolectric against the stand-in API server of stubs/, fresh for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static final ApiServer server = startServer();

    static ApiServer startServer() {
        try {
            ApiServer s = ApiServer.start(0);
            String url = "http://127.0.0.1:" + s.port();
            System.setProperty("motul.api.url", url);
            System.setProperty("motul.terms.url", url);
            return s;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Before
    public void resetServer() {
        server.reset();
    }

    /** The activities of one test stay registered on the default bus; the next test gets a new bus. */
    @After
    public void resetBus() throws Exception {
        Field field = EventBus.class.getDeclaredField("defaultInstance");
        field.setAccessible(true);
        field.set(null, null);
    }

    static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("motul_settings", Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the condition holds: the app's replies come back on it. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Calls the stand-in server as the stored user: a GET, or a POST of the given JSON. */
    static JsonElement api(String path, String json) throws IOException {
        Request.Builder r = new Request.Builder().url(System.getProperty("motul.api.url") + path)
                .header("Authorization", "Bearer " + settings().getString("token", ""));
        if (json != null) r.post(RequestBody.create(MediaType.parse("application/json"), json));
        return new JsonParser().parse(new OkHttpClient().newCall(r.build()).execute().body().string());
    }

    /** The text of a TextView, or of the field of a TextInputLayout. */
    static String text(View v, int id) {
        View view = v.findViewById(id);
        return (view instanceof TextInputLayout ? ((TextInputLayout) view).getEditText() : (TextView) view).getText().toString();
    }

    /** Logs in on the server as the login screen does and stores what it stores. */
    static void signIn(String login, String password) throws IOException {
        OkHttpClient client = new OkHttpClient();
        JsonObject body = new JsonObject();
        body.addProperty("login", login);
        body.addProperty("password", password);
        String url = System.getProperty("motul.api.url");
        JsonObject tokens = new Gson().fromJson(client.newCall(new Request.Builder().url(url + "/auth/login")
                .post(RequestBody.create(MediaType.parse("application/json"), body.toString())).build())
                .execute().body().string(), JsonObject.class);
        String token = tokens.get("grantToken").getAsString();
        String user = client.newCall(new Request.Builder().url(url + "/user")
                .header("Authorization", "Bearer " + token).build()).execute().body().string();
        settings().edit().putString("token", token).putString("refresh_token", tokens.get("refreshToken").getAsString())
                .putString("user", user).commit();
    }
}
