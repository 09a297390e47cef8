/*
 * Builds Retrofit proxies, each on a new OkHttp client with BASIC logging and one-minute connect,
 * read and write timeouts. createService and createServiceTerms also add an authenticator: on a
 * 401 reply it posts the stored refresh_token to /auth/login through a refreshService proxy, saves
 * the returned grantToken under "token" in the motul_settings preferences, and resends the request
 * with a Bearer header. refreshService leaves the authenticator out, so that login call cannot set
 * off another refresh. All three methods are synchronized on the class because they reassign the
 * static clientBuilder, and two of them also reset the client on the shared Retrofit.Builder.
 */
package ru.alvetor.motul.rest;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.alvetor.motul.Motul;

public class ServiceGenerator {

    /**
     * Each factory method rebuilds this. A client is fixed once build() is called, so reassigning
     * the builder later does not affect proxies made earlier.
     */
    static OkHttpClient.Builder clientBuilder;
    // The system properties point the app at another server, such as the stand-in in stubs/.
    public static final String API_BASE_URL = System.getProperty("motul.api.url", "https://api.loyalty-app.example");

    /**
     * Fixed value, unlike the two URLs beside it, which a system property can override.
     */
    public static final String API_IMAGE_URL = "https://loyalty-app.example";

    /**
     * Base URL only for createServiceTerms. The refresh login it triggers still goes to
     * API_BASE_URL through refreshService.
     */
    public static final String TERMS_URL = System.getProperty("motul.terms.url", "https://loyalty-app.example");

    /**
     * Shared by createService and refreshService. Each of them sets its own client before build(),
     * holding the class lock, so each proxy gets the client it set.
     */
    private static Retrofit.Builder builder =
            new Retrofit.Builder()
                    .baseUrl(API_BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create());

    /**
     * This client has no authenticator, so a 401 from the login call made inside authenticate
     * comes back as is rather than starting another refresh.
     */
    public static synchronized <S> S refreshService(Class<S> serviceClass) {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // BASIC logs request and response lines only, not headers, so the Authorization value is
        // not written to the log.
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

        clientBuilder = new OkHttpClient.Builder();
        clientBuilder.addInterceptor(logging);
        clientBuilder.connectTimeout(1, TimeUnit.MINUTES);
        clientBuilder.readTimeout(1, TimeUnit.MINUTES);
        clientBuilder.writeTimeout(1, TimeUnit.MINUTES);

        Retrofit retrofit = builder.client(clientBuilder.build()).build();
        return retrofit.create(serviceClass);
    }

    /**
     * Same client and refresh as createService, but on a new Retrofit.Builder with TERMS_URL,
     * which leaves the shared builder's API_BASE_URL untouched.
     */
    public static synchronized <S> S createServiceTerms(Class<S> serviceClass) {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

        clientBuilder = new OkHttpClient.Builder();
        clientBuilder.addInterceptor(logging);
        clientBuilder.connectTimeout(1, TimeUnit.MINUTES);
        clientBuilder.readTimeout(1, TimeUnit.MINUTES);
        clientBuilder.writeTimeout(1, TimeUnit.MINUTES);

        // При отказе в авторизации получает новый токен по refresh_token и повторяет запрос
        clientBuilder.authenticator(new Authenticator() {
            @Override
            public Request authenticate(Route route, Response response) throws IOException {
                // Example: a call sent with token A gets a 401. This posts {"refreshToken":"R"} to
                // /auth/login, and a reply of {"grantToken":"B"} stores B under "token" and
                // resends the same request with Authorization: Bearer B.
                JsonObject jo = new JsonObject();
                // Motul.context must be non-null by the time any 401 arrives.
                SharedPreferences sharedPreferences = Motul.context.getSharedPreferences("motul_settings",
                        Context.MODE_PRIVATE);
                // With no stored refresh_token, an empty string is sent.
                String refreshToken = sharedPreferences.getString("refresh_token", "");

                jo.addProperty("refreshToken", refreshToken);

                MotulApi motulApi = refreshService(MotulApi.class);
                RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jo.toString());
                Call<JsonObject> call = motulApi.login(requestBody);
                // execute() runs synchronously inside the failing call's chain, so an IOException
                // thrown here fails that original call.
                JsonObject authBody = call.execute().body();
                String token;
                Request newRequest;

                if (authBody != null ) {
                    if (authBody.has("grantToken")) {
                        token = authBody.get("grantToken").getAsString();

                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // Overwrites the stored access token. apply() updates memory at once and
                        // writes to disk later.
                        editor.putString("token", token);
                        editor.apply();

                        // header() replaces any existing Authorization value. The method, URL and
                        // body stay as in the failed request.
                        newRequest = response.request().newBuilder()
                                .header("Authorization", "Bearer " + token)
                                .build();
                    } else {
                        // Without a grantToken there is nothing to retry with: null gives the 401
                        // back to the caller.
                        newRequest = null;
                    }
                } else {
                    // Retrofit gives a null body for a non-2xx login reply, so a rejected refresh
                    // also ends the retry.
                    newRequest = null;
                }

                return newRequest;
            }
        });

        Retrofit newRetrofit = new Retrofit.Builder()
                .baseUrl(TERMS_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(clientBuilder.build())
                .build();

        return newRetrofit.create(serviceClass);
    }

    /**
     * Main factory: it shares the static builder with API_BASE_URL and adds the refresh
     * authenticator, so a 401 on these calls triggers a token refresh and a resend.
     */
    public static synchronized <S> S createService(Class<S> serviceClass) {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

        clientBuilder = new OkHttpClient.Builder();
        clientBuilder.addInterceptor(logging);
        clientBuilder.connectTimeout(1, TimeUnit.MINUTES);
        clientBuilder.readTimeout(1, TimeUnit.MINUTES);
        clientBuilder.writeTimeout(1, TimeUnit.MINUTES);

        // При отказе в авторизации получает новый токен по refresh_token и повторяет запрос
        clientBuilder.authenticator(new Authenticator() {
            @Override
            public Request authenticate(Route route, Response response) throws IOException {
                JsonObject jo = new JsonObject();
                SharedPreferences sharedPreferences = Motul.context.getSharedPreferences("motul_settings",
                        Context.MODE_PRIVATE);
                String refreshToken = sharedPreferences.getString("refresh_token", "");

                jo.addProperty("refreshToken", refreshToken);

                // Same refresh as in createServiceTerms: a fresh proxy without an authenticator is
                // made for each 401, and it posts to API_BASE_URL.
                MotulApi motulApi = refreshService(MotulApi.class);
                RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jo.toString());
                Call<JsonObject> call = motulApi.login(requestBody);
                JsonObject authBody = call.execute().body();
                String token;
                Request newRequest;

                if (authBody != null ) {
                    if (authBody.has("grantToken")) {
                        token = authBody.get("grantToken").getAsString();

                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("token", token);
                        editor.apply();

                        newRequest = response.request().newBuilder()
                                .header("Authorization", "Bearer " + token)
                                .build();
                    } else {
                        newRequest = null;
                    }
                } else {
                    newRequest = null;
                }

                return newRequest;
            }
        });

        Retrofit retrofit = builder.client(clientBuilder.build()).build();

        return retrofit.create(serviceClass);
    }

}
