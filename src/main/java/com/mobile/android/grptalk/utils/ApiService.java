package com.mobile.android.grptalk.utils;

import com.google.c.m;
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

import g.b.a_2;
import g.b.f_2;
import g.b.i;
import g.b.o;
import g.b.t;
import g.b.x;
import g.b_2;

/**
 * Methods are declared only. Every request detail lives in the annotation strings, so
 * "accesstoken", "TxnID" and each path must keep their exact spelling, case and any trailing '?'.
 */
public interface ApiService {

    /**
     * Register, ValidateOtp, OtpCall and CheckUserConfirmation take a TxnID but no access token.
     * ValidateOtp is the call that returns a LoginResponse.
     */
    @o(a = "Register")
    b_2<m> register(@a_2 m jsonParams, @i(a = "TxnID") String txnId);

    @o(a = "ValidateOtp")
    b_2<LoginResponse> validateOtp(
        @t(a = "MobileNumber") String mobileNumber,
        @t(a = "Otp") String otp,
        @i(a = "TxnID") String txnId);

    @o(a = "PhoneContactsSync")
    b_2<m> syncPhoneContacts(
        @i(a = "accesstoken") String token,
        @i(a = "TxnID") String txnId,
        @i(a = "DeviceUniqueID") String deviceId,
        @i(a = "OsID") String osId,
        @i(a = "DeviceName") String deviceName,
        @a_2 m jsonParams);

    /**
     * This is the only call with no arguments, so no token or TxnID is passed.
     */
    @f_2(a = "GetCountries")
    b_2<CountryList> getCountries();

    @o(a = "OtpCall")
    b_2<m> sendOtpCall(@a_2 m jsonParams, @i(a = "TxnID") String txnId);

    @f_2(a = "GetProfileInformation")
    b_2<ProfileResponse> getProfileInformation(@i(a = "accesstoken") String accessToken);

    @f_2(a = "GetAllGroupMembers")
    b_2<ConferenceResponse> getAllGroupMembers(
        @i(a = "accesstoken") String token, @t(a = "groupID") String groupID);

    @o(a = "UpdateProfile")
    b_2<Object> updateProfile(@i(a = "accesstoken") String accessToken, @a_2 m profileBody);

    @o(a = "RateCall")
    b_2<m> rateCall(
        @i(a = "accesstoken") String accessToken,
        @a_2 m jsonParams);

    @o(a = "UpdateGroupMemberStatus")
    b_2<m> updateGroupMemberStatus(
        @i(a = "accesstoken") String accessToken,
        @a_2 m jsonParams);

    @o(a = "UpdateGrpAdvancedSettings")
    b_2<GroupAdvancedSettings> updateGrpAdvancedSettings(@i(a = "accesstoken") String accessToken, @a_2 m jsonParams);

    @o(a = "ProfileImage")
    b_2<m> uploadProfileImage(
        @i(a = "accesstoken") String accessToken,
        @a_2 m jsonParams);

    @f_2(a = "CheckWebLogin")
    b_2<m> checkWebLogin(@i(a = "accesstoken") String accessToken);

    @f_2(a = "InAppPurchaseHistory")
    b_2<PurchaseResponse> getInAppPurchaseHistory(@i(a = "accesstoken") String accessToken);

    /**
     * The paging values are plain ints. Nothing here bounds them, so callers choose both.
     */
    @o(a = "quickDialHistory?")
    b_2<QuickCallListResponse> getQuickDialHistory(@i(a = "accesstoken") String accessToken, @t(a = "PageNumber") int pageNumber, @t(a = "PageSize") int pageSize);

    @o(a = "GetReportsByBatchIDNew?")
    b_2<ActionResponse> getReportsByBatchId(@i(a = "accesstoken") String accessToken, @t(a = "ConferenceID") int conferenceId, @t(a = "BatchID") String batchID, @t(a = "PageNumber") int pageNumber, @t(a = "PageSize") int pageSize, @t(a = "SearchText") String searchText);

    @o(a = "CheckUserConfirmation")
    b_2<m> checkUserConfirmation(@a_2 m jsonParams, @i(a = "TxnID") String txnId);

    /**
     * These annotations carry no path string, so the suffix argument is the only per-call part of
     * the address.
     */
    @o
    b_2<m> postBodyWithSuffix(@i(a = "accesstoken") String accessToken, @x String suffix
        , @a_2 m postQuickCallBody);

    @f_2
    b_2<m> getImageWithSuffix(@i(a = "accesstoken") String accessToken, @x String suffix);

    @o(a = "SendEmailReportOfGroup?")
    b_2<SimpleResponse> sendGroupReportEmail(@i(a = "accesstoken") String accessToken, @a_2 m jsonParams);

    @f_2
    b_2<CallHistoryModel> fetchReportWithSuffix(@i(a = "accesstoken") String accessToken, @x String suffix);

    @o(a = "CreateQuickCall?")
    b_2<m> createQuickCall(@i(a = "accesstoken") String accessToken, @a_2 m jsonParams);

    @f_2
    b_2<m> getQuickCallWithSuffix(@i(a = "accesstoken") String accessToken, @x String suffix);

    @o(a = "QrCodeLogin?")
    b_2<m> loginWithQrCode(@i(a = "accesstoken") String accessToken, @a_2 m jsonParams);

    @f_2
    b_2<CallStatusResponse> getQrLoginWithSuffix(@i(a = "accesstoken") String accessToken, @x String suffix);

    @o(a = "QrCodeLogout?")
    b_2<m> logoutWithQrCode(@i(a = "accesstoken") String accessToken, @a_2 m jsonParams);

    @f_2
    b_2<RatingsResponse> getQrLogoutWithSuffix(@i(a = "accesstoken") String accessToken, @x String suffix);

    @f_2
    b_2<GroupCall> getWithSuffix(@i(a = "accesstoken") String accessToken, @x String suffix);

    @o
    b_2<m> uploadWithSuffix(@i(a = "accesstoken") String accessToken, @a_2 m jsonParams, @x String suffix);

    @o
    b_2<m> postWithSuffix(@i(a = "accesstoken") String accessToken, @a_2 m jsonParams, @x String suffix);

    @o
    b_2<m> sendWithSuffix(@i(a = "accesstoken") String accessToken, @a_2 m jsonParams, @x String suffix);

    /**
     * Unlike the other calls that take a TxnID, this one takes it last, after the body and the
     * suffix.
     */
    @o
    b_2<m> postWithSuffixAndTxn(@i(a = "accesstoken") String accessToken, @a_2 m jsonParams, @x String suffix, @i(a = "TxnID") String txnId);

    @o
    b_2<m> submitWithSuffix(@i(a = "accesstoken") String accessToken, @a_2 m jsonParams, @x String suffix);

    @f_2
    b_2<m> getSTsWithSuffix(@i(a = "accesstoken") String accessToken, @x String suffix);

    @f_2
    b_2<m> fetchWithSuffix(@i(a = "accesstoken") String accessToken, @x String suffix);
}
