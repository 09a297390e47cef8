/*
 * Retrofit interface for the backend: each method maps one HTTP path and returns a Call that sends
 * nothing until it is executed or enqueued, and that can run only once. Every path starts with
 * "/", so Retrofit resolves it against the host root of the base URL that built the proxy,
 * dropping any path part. Most methods send the token string as the Authorization header exactly
 * as given, while ServiceGenerator's 401 retry writes that header as "Bearer " plus the token.
 * Replies come back as raw JsonObject or JsonArray trees, as a ResponseBody, or as a few
 * Gson-mapped models.
 */
package ru.alvetor.motul.rest;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

import ru.alvetor.motul.model.MyteamIndicator;
import ru.alvetor.motul.model.PriceMonitoringIndicator;
import ru.alvetor.motul.model.PriceMonitoringResponse;
import ru.alvetor.motul.model.User;
import ru.alvetor.motul.model.UserProfile;

public interface MotulApi {

    @GET("/pages/gifts")
    Call<JsonObject> getGifts(@Header("Authorization") String token);

    /**
     * Retrofit leaves a null subcategory or search out of the URL. The int page is always sent,
     * under the key page.
     */
    @GET("/pages/gifts/products")
    Call<JsonArray> getGiftProducts(@Header("Authorization") String token, @Query("subcategory") String subcategory,
                                    @Query("search") String search, @Query("page") int pageNumber);

    @GET("/pages/gifts/annotation")
    Call<JsonObject> getAnnotation(@Header("Authorization") String token, @Query("productId") long productId);

    @GET("/pages/gifts/cart")
    Call<JsonArray> getGiftsCart(@Header("Authorization") String token);

    /**
     * The body is a caller-built RequestBody. The raw ResponseBody should be closed once read, as
     * with every ResponseBody return here.
     */
    @POST("/pages/gifts/cart-add")
    Call<ResponseBody> addCart(@Header("Authorization") String token, @Body RequestBody data);

    @POST("/pages/gifts/cart-delete")
    Call<ResponseBody> deleteCart(@Header("Authorization") String token, @Body RequestBody data);

    @GET("/pages/gifts/delivery-areas")
    Call<JsonObject> getDeliveryAreas(@Header("Authorization") String token);

    /**
     * The area id goes in the query string, so 7 becomes ?deliveryAreaId=7.
     */
    @GET("/pages/gifts/delivery-options")
    Call<JsonObject> getDeliveryOptions(@Header("Authorization") String token, @Query("deliveryAreaId") int deliveryAreaId);

    @POST("/pages/gifts/save-delivery-option")
    Call<ResponseBody> saveDeliveryOption(@Header("Authorization") String token, @Body RequestBody body);

    @POST("/pages/gifts/save-delivery-address")
    Call<ResponseBody> saveDeliveryAddress(@Header("Authorization") String token, @Body RequestBody body);

    @POST("/pages/gifts/save-personal-data")
    Call<ResponseBody> savePersonalData(@Header("Authorization") String token, @Body RequestBody body);

    /**
     * Unlike the other save endpoints, this reply is parsed into a JsonObject.
     */
    @POST("/pages/gifts/create-order")
    Call<JsonObject> createOrder(@Header("Authorization") String token, @Body RequestBody body);

    @GET("/pages/gifts/orders-active")
    Call<JsonArray> getGiftsOrders(@Header("Authorization") String token);

    @GET("/pages/catalog")
    Call<JsonObject> getCatalogCategories(@Header("Authorization") String token);

    /**
     * The paging key here is pageNumber, not page as in getGiftProducts.
     */
    @GET("/pages/catalog/products")
    Call<JsonArray> getCatalogProducts(@Header("Authorization") String token, @Query("categoryKey") String categoryKey,
                                       @Query("pageNumber") int pageNumber);

    @GET("/pages/myteam/get-approved")
    Call<JsonArray> getTeamApproved(@Header("Authorization") String token);

    @GET("/pages/myteam/get-banned")
    Call<JsonArray> getTeamBanned(@Header("Authorization") String token);

    @GET("/pages/myteam/get-not-approved")
    Call<JsonArray> getTeamNotApproved(@Header("Authorization") String token);

    @GET("/pages/myteam/shops")
    Call<JsonArray> getShops(@Header("Authorization") String token);

    @GET("/pages/sales/terms")
    Call<JsonArray> getTerms(@Header("Authorization") String token);

    /**
     * Sends no token. The path resolves against whichever base URL built the proxy, which is
     * TERMS_URL for createServiceTerms.
     */
    @GET("/assets/html/promo-terms.html")
    Call<ResponseBody> getTermsHtml();

    @GET("/pages/sales")
    Call<JsonObject> getSales(@Header("Authorization") String token);

    @GET("/pages/sales-reports/list")
    Call<JsonArray> getSalesReports(@Header("Authorization") String token);

    @POST("/pages/sales/add")
    Call<JsonObject> addSales(@Header("Authorization") String token, @Body RequestBody body);

    @POST("/pages/sales/terms/confirm")
    Call<ResponseBody> confirmTerm(@Header("Authorization") String token, @Body RequestBody body);


    @POST("/pages/myteam/approve")
    Call<ResponseBody> approveTeamMember(@Header("Authorization") String token, @Body RequestBody body);

    @POST("/pages/myteam/disapprove")
    Call<ResponseBody> disapproveTeamMember(@Header("Authorization") String token, @Body RequestBody body);


    @GET("/user")
    Call<User> getUser(@Header("Authorization") String token);

    @GET("/pages/user")
    Call<UserProfile> getUserProfile(@Header("Authorization") String token);

    @POST("/pages/user/update")
    Call<ResponseBody> updateUserProfile(@Header("Authorization") String token, @Body RequestBody body);


    /**
     * No Authorization header; the caller supplies the whole JSON body.
     */
    @POST("/auth/signup")
    Call<ResponseBody> signup(@Body RequestBody body);

    /**
     * During a 401 retry, ServiceGenerator posts {"refreshToken": ...} here and reads grantToken
     * from the reply.
     */
    @POST("/auth/login")
    Call<JsonObject> login(@Body RequestBody body);


    @POST("/pages/price-monitoring/save-task-data")
    Call<JsonObject> savePriceMonitorTask(@Header("Authorization") String token, @Body RequestBody body);


    /**
     * Gson maps this reply into MyteamIndicator instead of a raw tree.
     */
    @GET("/indicators/myteam")
    Call<MyteamIndicator> getNotApprovedUsersNum(@Header("Authorization") String token);

    @GET("/pages/price-monitoring/init")
    Call<PriceMonitoringResponse> getPriceMonitoring(@Header("Authorization") String token);

    @GET("/indicators/price-monitoring")
    Call<PriceMonitoringIndicator> getPriceMonitoringIndicator(@Header("Authorization") String token);


}
