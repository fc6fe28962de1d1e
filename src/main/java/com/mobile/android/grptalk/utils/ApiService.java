/*
 * Declares the app's HTTP endpoints as a Retrofit interface. Retrofit generates the
 * implementation, and each method returns a Call that the caller runs with execute or enqueue; the
 * response body is converted into the declared model or a Gson JsonObject. Most calls identify the
 * user through an accesstoken header, while the sign-up and one-time-password calls carry a TxnID
 * header instead. Fixed paths resolve against the Retrofit base URL, and the methods taking an
 * @Url suffix let the caller pick the path at run time.
 */
package com.mobile.android.grptalk.utils;

import com.google.gson.JsonObject;
import com.mobile.android.grptalk.model.ActionResponse;
import com.mobile.android.grptalk.model.CallHistoryModel;
import com.mobile.android.grptalk.model.CallStatusResponse;
import com.mobile.android.grptalk.model.ConferenceResponse;
import com.mobile.android.grptalk.model.CountryList;
import com.mobile.android.grptalk.model.GroupAdvancedSettings;
import com.mobile.android.grptalk.model.GroupCall;
import com.mobile.android.grptalk.model.LoginResponse;
import com.mobile.android.grptalk.model.ProfileResponse;
import com.mobile.android.grptalk.model.PurchaseResponse;
import com.mobile.android.grptalk.model.QuickCallListResponse;
import com.mobile.android.grptalk.model.RatingsResponse;
import com.mobile.android.grptalk.model.SimpleResponse;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;
import retrofit2.Call;

public interface ApiService {

    /**
     * Sign-up call with no access token. The request fields travel in a JsonObject built by the
     * caller, so only the server checks their names.
     */
    @POST("Register")
    Call<JsonObject> register(@Body JsonObject jsonParams, @Header("TxnID") String txnId);

    /**
     * Mobile number and code go in the query string even though this is a POST, and the reply is
     * parsed into a LoginResponse rather than a raw JsonObject.
     */
    @POST("ValidateOtp")
    Call<LoginResponse> validateOtp(
        @Query("MobileNumber") String mobileNumber,
        @Query("Otp") String otp,
        @Header("TxnID") String txnId);

    /**
     * The three device headers travel with each contact upload alongside the token; Retrofit
     * leaves out any header whose argument is null.
     */
    @POST("PhoneContactsSync")
    Call<JsonObject> syncPhoneContacts(
        @Header("accesstoken") String token,
        @Header("TxnID") String txnId,
        @Header("DeviceUniqueID") String deviceId,
        @Header("OsID") String osId,
        @Header("DeviceName") String deviceName,
        @Body JsonObject jsonParams);

    /**
     * Sends neither an access token nor a TxnID header.
     */
    @GET("GetCountries")
    Call<CountryList> getCountries();

    @POST("OtpCall")
    Call<JsonObject> sendOtpCall(@Body JsonObject jsonParams, @Header("TxnID") String txnId);

    @GET("GetProfileInformation")
    Call<ProfileResponse> getProfileInformation(@Header("accesstoken") String accessToken);

    @GET("GetAllGroupMembers")
    Call<ConferenceResponse> getAllGroupMembers(
        @Header("accesstoken") String token, @Query("groupID") String groupID);

    /**
     * Declared as Call<Object>, so the reply is parsed with no model type and the caller must
     * inspect its structure itself.
     */
    @POST("UpdateProfile")
    Call<Object> updateProfile(@Header("accesstoken") String accessToken, @Body JsonObject profileBody);

    @POST("RateCall")
    Call<JsonObject> rateCall(
        @Header("accesstoken") String accessToken,
        @Body JsonObject jsonParams);

    @POST("UpdateGroupMemberStatus")
    Call<JsonObject> updateGroupMemberStatus(
        @Header("accesstoken") String accessToken,
        @Body JsonObject jsonParams);

    @POST("UpdateGrpAdvancedSettings")
    Call<GroupAdvancedSettings> updateGrpAdvancedSettings(@Header("accesstoken") String accessToken, @Body JsonObject jsonParams);

    @POST("ProfileImage")
    Call<JsonObject> uploadProfileImage(
        @Header("accesstoken") String accessToken,
        @Body JsonObject jsonParams);

    @GET("CheckWebLogin")
    Call<JsonObject> checkWebLogin(@Header("accesstoken") String accessToken);

    @GET("InAppPurchaseHistory")
    Call<PurchaseResponse> getInAppPurchaseHistory(@Header("accesstoken") String accessToken);

    /**
     * PageNumber and PageSize are ints, so both are always written to the query string.
     */
    @POST("quickDialHistory?")
    Call<QuickCallListResponse> getQuickDialHistory(@Header("accesstoken") String accessToken, @Query("PageNumber") int pageNumber, @Query("PageSize") int pageSize);

    /**
     * SearchText is a String, so passing null drops it from the query, while the four other values
     * are always sent.
     */
    @POST("GetReportsByBatchIDNew?")
    Call<ActionResponse> getReportsByBatchId(@Header("accesstoken") String accessToken, @Query("ConferenceID") int conferenceId, @Query("BatchID") String batchID, @Query("PageNumber") int pageNumber, @Query("PageSize") int pageSize, @Query("SearchText") String searchText);

    @POST("CheckUserConfirmation")
    Call<JsonObject> checkUserConfirmation(@Body JsonObject jsonParams, @Header("TxnID") String txnId);

    @POST
    Call<JsonObject> postBodyWithSuffix(@Header("accesstoken") String accessToken, @Url String suffix
        , @Body JsonObject postQuickCallBody);

    @GET
    Call<JsonObject> getImageWithSuffix(@Header("accesstoken") String accessToken, @Url String suffix);

    @POST("SendEmailReportOfGroup?")
    Call<SimpleResponse> sendGroupReportEmail(@Header("accesstoken") String accessToken, @Body JsonObject jsonParams);

    @GET
    Call<CallHistoryModel> fetchReportWithSuffix(@Header("accesstoken") String accessToken, @Url String suffix);

    @POST("CreateQuickCall?")
    Call<JsonObject> createQuickCall(@Header("accesstoken") String accessToken, @Body JsonObject jsonParams);

    @GET
    Call<JsonObject> getQuickCallWithSuffix(@Header("accesstoken") String accessToken, @Url String suffix);

    @POST("QrCodeLogin?")
    Call<JsonObject> loginWithQrCode(@Header("accesstoken") String accessToken, @Body JsonObject jsonParams);

    /**
     * The suffix methods differ only in HTTP verb and declared response type, so the method chosen
     * fixes how the reply is parsed, whatever path is passed.
     */
    @GET
    Call<CallStatusResponse> getQrLoginWithSuffix(@Header("accesstoken") String accessToken, @Url String suffix);

    @POST("QrCodeLogout?")
    Call<JsonObject> logoutWithQrCode(@Header("accesstoken") String accessToken, @Body JsonObject jsonParams);

    @GET
    Call<RatingsResponse> getQrLogoutWithSuffix(@Header("accesstoken") String accessToken, @Url String suffix);

    @GET
    Call<GroupCall> getWithSuffix(@Header("accesstoken") String accessToken, @Url String suffix);

    @POST
    Call<JsonObject> uploadWithSuffix(@Header("accesstoken") String accessToken, @Body JsonObject jsonParams, @Url String suffix);

    @POST
    Call<JsonObject> postWithSuffix(@Header("accesstoken") String accessToken, @Body JsonObject jsonParams, @Url String suffix);

    @POST
    Call<JsonObject> sendWithSuffix(@Header("accesstoken") String accessToken, @Body JsonObject jsonParams, @Url String suffix);

    /**
     * The only suffix call that sends a TxnID header as well as the access token.
     */
    @POST
    Call<JsonObject> postWithSuffixAndTxn(@Header("accesstoken") String accessToken, @Body JsonObject jsonParams, @Url String suffix, @Header("TxnID") String txnId);

    @POST
    Call<JsonObject> submitWithSuffix(@Header("accesstoken") String accessToken, @Body JsonObject jsonParams, @Url String suffix);

    @GET
    Call<JsonObject> getSTsWithSuffix(@Header("accesstoken") String accessToken, @Url String suffix);

    @GET
    Call<JsonObject> fetchWithSuffix(@Header("accesstoken") String accessToken, @Url String suffix);
}
