/*
 * Lets the user pair a web session by scanning a QR code, view an active web session, and log it
 * out. onCreate loads the user account, push token and Pusher key. It then fills the logout panel
 * from intent extras, or for a logged-out start shows the scanner or first asks the server for the
 * login status. A scanned code containing "grpTalk" is both the Pusher channel name and the login
 * payload; the server reply or the channel's Login and Logout events can close the screen. Failed
 * requests open ErrorActivity with request codes 404, 405 or 406, which onActivityResult retries
 * on RESULT_OK.
 */
package com.zentador.grptalk.scanner;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.g;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.Result;
import com.mobile.android.grptalk.R;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.Channel;
import com.pusher.client.channel.SubscriptionEventListener;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;
import com.zentador.grptalk.GrpTalkApplication;
import com.zentador.grptalk.activities.BaseActivity;
import com.zentador.grptalk.activities.ErrorActivity;
import com.zentador.grptalk.data.SessionManager;
import com.zentador.grptalk.model.UserAccount;
import com.zentador.grptalk.network.ApiClient;
import com.zentador.grptalk.network.ResponseParser;
import com.zentador.grptalk.utils.AppUtils;
import com.zentador.grptalk.utils.ConnectionChecker;
import com.zentador.grptalk.utils.ImageCircleTransform;
import com.zentador.grptalk.utils.MessageDialog;
import com.zentador.grptalk.utils.ViewUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class WebLoginActivity extends BaseActivity implements View.OnClickListener, ZXingScannerView.ResultHandler,
        SubscriptionEventListener, ConnectionEventListener {

    /**
     * Created only on a logged-out start, so it stays null when the screen opens with IsloggedIn
     * "1"; the null checks below rely on that.
     */
    private ZXingScannerView scannerView;
    private boolean flashState;
    private boolean autoFocusState;
    private ArrayList<Integer> selectedFormats;
    /**
     * Restored from the saved bundle in onCreate and passed to the scanner view in onResume.
     */
    private int cameraId = -1;
    RequestQueue requestQueue;
    SessionManager sessionStorage;
    UserAccount userSession;
    String responseStatus;
    String responseMessage;
    private Pusher pusherClient;
    private Channel pusherChannel;
    SharedPreferences prefs;
    String gcmToken;

    ImageView browserImage, backButton;
    TextView locationText, osText;
    LinearLayout logoutButton;
    RelativeLayout loginLayout, logoutLayout;
    FirebaseAnalytics analytics;
    String qrCode;
    ConnectionChecker connectionHelper;
    CoordinatorLayout rootLayout;
    ActionBar actionBar;

    /**
     * Volatile because the reconnect runnable reads it on the executor thread; once
     * unsubscribeChannel sets it, no reconnects are scheduled or run, and nothing in this class
     * sets it back to false.
     */
    volatile boolean unsubscribed = false;
    /**
     * Tracked target state: starts as CONNECTED and becomes DISCONNECTED once the reconnect limit
     * is hit.
     */
    private ConnectionState connectionState = ConnectionState.CONNECTED;
    /**
     * Also the delay in seconds of the next scheduled attempt.
     */
    private int reconnectAttempts = 0;
    private static int maxReconnectAttempts = 10;
    /**
     * Static single-thread scheduler shared by every instance of this activity, so scheduled
     * reconnects run one at a time.
     */
    private final static ScheduledExecutorService reconnectExecutor = Executors.newSingleThreadScheduledExecutor();

    // Schedules reconnect attempts with a growing delay until the attempt limit is reached.
    private void reconnectPusher() {
        // The client's state is compared with the tracked connectionState. Pairings not covered
        // below, such as a client still CONNECTING before the limit is reached, change nothing.
        ConnectionState currentState = pusherClient.a().b();
        // Equal states mean no reconnect is pending, so the counter starts over.
        if (currentState == connectionState) {
            reconnectAttempts = 0;
            return;
        } else if (connectionState == ConnectionState.CONNECTED && reconnectAttempts == maxReconnectAttempts) {

            // With attempts numbered 0 to 9 already scheduled, the eleventh disconnected report
            // gives up instead of scheduling more.
            connectionState = ConnectionState.DISCONNECTED;

        } else if (currentState == ConnectionState.DISCONNECTED && connectionState == ConnectionState.CONNECTED) {

            Runnable reconnect = new Runnable() {
                @Override
                public void run() {
                    // A reconnect that comes due after the screen unsubscribed is dropped.
                    if (!unsubscribed) {
                        pusherClient.b();
                    }
                }
            };
            // The delay equals the attempt count: the first attempt runs at once, the second after
            // one second, and the tenth after nine seconds.
            reconnectExecutor.schedule(reconnect, reconnectAttempts, TimeUnit.SECONDS);

            reconnectAttempts++;

        } else if (currentState == ConnectionState.CONNECTED && connectionState == ConnectionState.DISCONNECTED) {
            // Reached when the client comes back CONNECTED after reconnecting was given up; the
            // tracked state stays DISCONNECTED.
            pusherClient.c();
        }
    }


    @Override
    public void onConnectionStateChange(ConnectionStateChange connectionChange) {
        String message = String.format("Connection state changed from [%s] to [%s]", connectionChange.a(), connectionChange.b());
        // Connection changes drive reconnection only while this screen is still subscribed.
        if (unsubscribed == false) {
            reconnectPusher();
        }
    }


    @Override
    public void handleResult(Result result) {
        qrCode = result.a();
        // The scanned text may contain surrounding white space.
        qrCode = qrCode.trim();
        TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String androidId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        UUID uuid = UUID.randomUUID();
        // Codes without "grpTalk" resume the preview so scanning continues. A matching code
        // subscribes its channel before the login request is sent, so the channel is in place by
        // the time a reply arrives.
        if (qrCode.contains("grpTalk")) {
            subscribeChannel(qrCode);
            // By position, androidId fills deviceType, gcmToken fills gcmRegID, "2" fills WPlan,
            // the version name fills OSVersion, and a fresh UUID is the request ID.
            requestLogin(qrCode, userSession.appkey, androidId, gcmToken, "2", getResources().getString(R.string.version_name), String.valueOf(uuid));
        } else {
            scannerView.resumeCameraPreview(this);
        }
    }

    void loadBrowserImage(String imageUrl) {
        // A null or empty value is skipped, leaving the image view unchanged; otherwise Picasso
        // loads it through ImageCircleTransform.
        if (imageUrl != null && !imageUrl.equalsIgnoreCase("")) {
            Picasso.with(this)
                    .a(imageUrl)
                    .a(R.drawable.ic_default)
                    .transform(new ImageCircleTransform()).into(browserImage);
        }
    }

    @Override
    public void onEvent(String channelName, String eventName, String data) {

        final String response = data;
        // The progress dialog is dismissed for every event, including names other than Login and
        // Logout.
        AppUtils.dismissProgressDialog();
        Log.e("response", "" + response);
        if (eventName.equalsIgnoreCase("Login")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ResponseParser responseParser = new ResponseParser();
                    responseParser.parseLoginEvent(response);
                    // Only a loginState of "1" stores webloginstate true and closes the screen;
                    // any other value leaves it open.
                    if (responseParser.loginState.equalsIgnoreCase("1")) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("webloginstate", true);
                        editor.apply();
                        AppUtils.dismissProgressDialog();
                        finish();
                        overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
                    }
                }
            });

        } else if (eventName.equalsIgnoreCase("Logout")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ResponseParser responseParser = new ResponseParser();
                    responseParser.parseLogoutEvent(response);
                    String webloginstate = responseParser.loginState;
                    // A logout event closes the screen only when its state is "0"; an event with
                    // no state is ignored.
                    if (webloginstate != null && webloginstate.equalsIgnoreCase("0")) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("webloginstate", true);
                        editor.apply();
                        AppUtils.dismissProgressDialog();
                        finish();
                    }
                }
            });
        }
    }

    @Override
    public void onError(String errorMessage, String errorCode, Exception e) {
        String message = String.format("Connection error: [%s] [%s] [%s]", errorMessage, errorCode, e);
    }

    /**
     * On a "true" status the screen closes; on "false" the server message is shown. A failed
     * request opens ErrorActivity with code 406, and onActivityResult then resends the logout with
     * a new request ID.
     */
    void requestLogout(String qRCode, String appKey, String deviceType, String gcmRegID, String OSVersion, String requestID) {
        AppUtils.dismissProgressDialog();
        AppUtils.showProgressDialog(this, getResources().getString(R.string.welogout_loader));
        Response.Listener<String> responseListener = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                try {
                    ResponseParser responseParser = new ResponseParser();
                    if (response != null) {
                        Log.e("WeblogoutWeblogout", response);
                        responseParser.parseWebLogout(response);
                        responseStatus = responseParser.status;
                        responseMessage = responseParser.message;
                    }
                    // responseStatus is a field, so a null response leaves the status from an
                    // earlier request in place.
                    if (responseStatus != null) {
                        if (responseStatus.equalsIgnoreCase("true")) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("webloginstate", true);
                            editor.apply();
                            finish();
                            overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
                        } else if (responseStatus.equalsIgnoreCase("false")) {
                            AppUtils.dismissProgressDialog();
                            new MessageDialog(WebLoginActivity.this, 1, rootLayout)
                                    .setMessage(responseMessage)
                                    .setConfirmText("OK")
                                    .setConfirmClickListener(new MessageDialog.DialogButtonListener() {
                                        @Override
                                        public void onClick(MessageDialog dialog) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.somtingwentworng), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppUtils.dismissProgressDialog();
                error.printStackTrace();
                error.getStackTrace();
                // A missing networkResponse, as on a timeout or with no connection, leads to the
                // error screen just like a non-401 code; 401 goes to session-expired handling.
                if (error.networkResponse != null) {
                    Log.d("Error Response code: ", "" + error.networkResponse.statusCode);
                    if (error.networkResponse.statusCode == 401) {
                        AppUtils.handleSessionExpired(WebLoginActivity.this, sessionStorage, rootLayout);
                    } else {
                        startActivityForResult(new Intent(WebLoginActivity.this, ErrorActivity.class).putExtra("Name", "weblogin"), 406);
                    }
                } else {
                    startActivityForResult(new Intent(WebLoginActivity.this, ErrorActivity.class).putExtra("Name", "weblogin"), 406);
                }
            }
        };
        ApiClient.webLogout(qRCode, appKey, deviceType, gcmRegID, OSVersion, requestID, requestQueue, responseListener, errorListener);
    }

    /**
     * A "true" status stores webloginstate false and closes the screen. A "false" status shows the
     * server message and resumes scanning once it is dismissed. Failures open ErrorActivity with
     * code 404, which onActivityResult uses to resend the login.
     */
    void requestLogin(String qRCode, String appKey, String deviceType, String gcmRegID, String WPlan, String OSVersion, String requestID) {
        AppUtils.dismissProgressDialog();
        AppUtils.showProgressDialog(this, getResources().getString(R.string.welogin_loader));
        Response.Listener<String> responseListener = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                try {
                    ResponseParser responseParser = new ResponseParser();
                    if (response != null) {
                        Log.e("response login", response);
                        responseParser.parseWebLogin(response);
                        responseStatus = responseParser.status;
                        responseMessage = responseParser.message;
                    }
                    if (responseStatus != null) {
                        if (responseStatus.equalsIgnoreCase("true")) {
                            SharedPreferences.Editor editor = prefs.edit();
                            // Storing false makes the next logged-out start of this screen query
                            // the server after the three-second delay, instead of showing the
                            // scanner directly.
                            editor.putBoolean("webloginstate", false);
                            editor.apply();
                            finish();
                        } else if (responseStatus.equalsIgnoreCase("false")) {
                            AppUtils.dismissProgressDialog();
                            new MessageDialog(WebLoginActivity.this, 1, rootLayout)
                                    .setMessage(responseMessage)
                                    .setConfirmText("OK")
                                    .setConfirmClickListener(new MessageDialog.DialogButtonListener() {
                                        @Override
                                        public void onClick(MessageDialog dialog) {
                                            dialog.dismiss();
                                            // The preview is resumed so another code can be read
                                            // after the rejected one.
                                            scannerView.resumeCameraPreview(WebLoginActivity.this);
                                        }
                                    }).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.somtingwentworng), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppUtils.dismissProgressDialog();
                error.printStackTrace();
                error.getStackTrace();
                if (error.networkResponse != null) {
                    Log.d("Error Response code: ", "" + error.networkResponse.statusCode);
                    if (error.networkResponse.statusCode == 401) {
                        AppUtils.handleSessionExpired(WebLoginActivity.this, sessionStorage, rootLayout);
                    } else {
                        startActivityForResult(new Intent(WebLoginActivity.this, ErrorActivity.class).putExtra("Name", "weblogin"), 404);
                    }
                } else {
                    startActivityForResult(new Intent(WebLoginActivity.this, ErrorActivity.class).putExtra("Name", "weblogin"), 404);
                }
            }
        };
        ApiClient.webLogin(qRCode, appKey, deviceType, gcmRegID, WPlan, OSVersion, requestID, requestQueue, responseListener, errorListener);
    }

    /**
     * reconnectPusher runs first, so a disconnected client can be brought back before subscribing.
     * Both "Login" and "Logout" are bound to this activity, and onEvent tells them apart by name.
     * An exception is printed and can leave pusherChannel unset, which makes onDestroy skip
     * unsubscribing.
     */
    void subscribeChannel(String channelName) {
        try {
            Log.e("subscribeChanel", "" + channelName);
            reconnectPusher();
            pusherChannel = pusherClient.a(channelName);
            pusherChannel.a("Login", this);
            pusherChannel.a("Logout", this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * unsubscribed is set only after both client calls return, so if either throws, the flag stays
     * false.
     */
    void unsubscribeChannel(String channelName) {
        try {
            Log.e("unsubscribeChanel", channelName);
            pusherClient.b(channelName);
            pusherClient.c();
            unsubscribed = true;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dismissFragment(String tag) {
        // Nothing happens when no fragment carries the tag.
        g frag = (g) f().a(tag);
        if (frag != null) {
            frag.c();
        }
    }

    /**
     * Must run after setContentView; onCreate calls it before any layout visibility is changed.
     */
    void initViews() {
        backButton = findViewById(R.id.imgback);
        ViewUtils.applyClickEffect(backButton);
        backButton.setOnClickListener(this);
        loginLayout = findViewById(R.id.rlytLogin);
        logoutLayout = findViewById(R.id.rlytLogout);
        browserImage = findViewById(R.id.imgBrowser);
        locationText = findViewById(R.id.txtComputerLocation);
        osText = findViewById(R.id.txtOsDetails);
        logoutButton = findViewById(R.id.btnLogout);
        ViewUtils.applyClickEffect(logoutButton);
        logoutButton.setOnClickListener(this);
        rootLayout = findViewById(R.id.container);

    }

    public void setScanFormats() {
        List scanFormats = new ArrayList<>();
        // A null or empty selection means every format; with N entries in ALL_FORMATS, indices 0
        // to N-1 are selected and also kept for later calls.
        if (selectedFormats == null || selectedFormats.isEmpty()) {
            selectedFormats = new ArrayList<>();
            for (int i = 0; i < ZXingScannerView.ALL_FORMATS.size(); i++) {
                selectedFormats.add(i);
            }
        }
        for (int formatIndex : selectedFormats) {
            scanFormats.add(ZXingScannerView.ALL_FORMATS.get(formatIndex));
        }
        // Formats are applied only when the scanner exists; on a logged-in start none is created.
        if (scannerView != null) {
            scannerView.setFormats(scanFormats);
        }
    }

    public void closeScanResults() {
        dismissFragment("scan_results");
    }

    public void closeFormatSelector() {
        dismissFragment("format_selector");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each code retries the request that opened ErrorActivity: 404 login, 405 status check,
        // 406 logout. Any other result code does nothing.
        switch (requestCode) {
            case 404:
                if (resultCode == Activity.RESULT_OK) {
                    UUID uuid = UUID.randomUUID();
                    TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    String androidId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                    // Reuses the qrCode kept from the last scan or intent, with a fresh request
                    // ID.
                    requestLogin(qrCode, userSession.appkey, androidId, gcmToken, "2", getResources().getString(R.string.version_name), String.valueOf(uuid));
                }
                break;
            case 405:
                if (resultCode == Activity.RESULT_OK) {
                    checkLoginStatus();
                }
                break;
            case 406:
                if (resultCode == Activity.RESULT_OK) {
                    UUID uuid = UUID.randomUUID();
                    // By position, "1" fills deviceType and "2" fills gcmRegID, matching the
                    // logout button.
                    requestLogout(qrCode, userSession.appkey, "1", "2", getResources().getString(R.string.version_name), String.valueOf(uuid));
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // The logout button sends the qrCode taken from the intent or from the status response.
        switch (v.getId()) {
            case R.id.imgback:
                onBackPressed();
                break;
            case R.id.btnLogout:
                UUID uuid = UUID.randomUUID();
                requestLogout(qrCode, userSession.appkey, "1", "2", getResources().getString(R.string.version_name), String.valueOf(uuid));
                break;
        }
    }


    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_web_login);
        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        actionBar = h();
        actionBar.a("");

        connectionHelper = new ConnectionChecker(getApplicationContext());
        requestQueue = GrpTalkApplication.getInstance().getRequestQueue();
        sessionStorage = new SessionManager(getApplicationContext());
        // The account is read between open and close; its appkey is used by every request on this
        // screen.
        sessionStorage.open();
        userSession = sessionStorage.getUserAccount();
        sessionStorage.close();
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        gcmToken = prefs.getString("gcmtoken", "");

        analytics = FirebaseAnalytics.getInstance(getApplicationContext());
        Bundle bundle = new Bundle();
        analytics.logEvent("WebLogin", bundle);


        PusherOptions options = new PusherOptions();
        options.a(true);
        // A Pusher key stored in preferences takes precedence over the resource value.
        String pusherKey = prefs.getString("PusherAppKey", getResources().getString(R.string.pusher_key));
        try {
            pusherClient = new Pusher(pusherKey, options);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Listening to ConnectionState.ALL sends every state change to onConnectionStateChange.
        pusherClient.a().a(ConnectionState.ALL, this);

        // A recreated activity gets its scanner settings back from the bundle; a fresh start uses
        // flash off, autofocus on, all formats, and camera id -1.
        if (state != null) {
            flashState = state.getBoolean("FLASH_STATE", false);
            autoFocusState = state.getBoolean("AUTO_FOCUS_STATE", true);
            selectedFormats = state.getIntegerArrayList("SELECTED_FORMATS");
            cameraId = state.getInt("CAMERA_ID", -1);
        } else {
            flashState = false;
            autoFocusState = true;
            selectedFormats = null;
            cameraId = -1;
        }

        Intent intent = getIntent();
        // getStringExtra returns null for a missing extra, so callers have to pass IsloggedIn. The
        // scanner is built only when it is not "1".
        if (!(intent.getStringExtra("IsloggedIn")).equalsIgnoreCase("1")) {
            ViewGroup contentFrame = findViewById(R.id.content_frame);
            scannerView = new ZXingScannerView(this);
            setScanFormats();
            contentFrame.addView(scannerView);
        }
        initViews();

        // Logged-in start: session details come from the intent extras, and the channel named by
        // QrCode is subscribed so a Logout event can close the screen.
        if (intent.getStringExtra("IsloggedIn").equalsIgnoreCase("1")) {
            qrCode = intent.getStringExtra("QrCode");
            subscribeChannel(qrCode);
            if (scannerView != null) {
                scannerView.setVisibility(View.GONE);
            }
            loginLayout.setVisibility(View.GONE);
            logoutLayout.setVisibility(View.VISIBLE);
            locationText.setText("" + intent.getStringExtra("Location"));
            osText.setText("" + intent.getStringExtra("OsName"));
            loadBrowserImage(intent.getStringExtra("browserName"));
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("webloginstate", true);
            editor.apply();
        } else {
            // Logged-out start hides every panel until it is decided whether to show the scanner.
            scannerView.setVisibility(View.GONE);
            loginLayout.setVisibility(View.GONE);
            logoutLayout.setVisibility(View.GONE);
            // With webloginstate false, which is also the default, the server is asked for the
            // status after 3000 ms; otherwise the scanner shows at once.
            if (!prefs.getBoolean("webloginstate", false)) {
                // Created on the main thread in onCreate, so the delayed message is handled on
                // that thread.
                Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            case 0:
                                AppUtils.dismissProgressDialog();
                                checkLoginStatus();
                                break;
                        }
                        super.handleMessage(msg);
                    }
                };
                Message message = new Message();
                message.what = 0;
                handler.sendMessageDelayed(message, 3000);
                // The handler dismisses this dialog before checkLoginStatus shows its own.
                AppUtils.showProgressDialog(this, "Please Wait...");
            } else {
                scannerView.setVisibility(View.VISIBLE);
                loginLayout.setVisibility(View.VISIBLE);
                logoutLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("out side onDestroy", "onDestroy");
        // Unsubscribes only when a channel was obtained and a code is known.
        if (pusherChannel != null && qrCode != null) {
            // Unsubscribe from the channel when the activity is destroyed
            Log.e("onDestroy", "onDestroy");
            unsubscribeChannel(qrCode);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (scannerView != null) {
            scannerView.a();
        }
        // Both fragments are closed by tag; a tag that is not present is ignored.
        closeScanResults();
        closeFormatSelector();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (scannerView != null) {
            // Setting the result handler routes decoded codes to handleResult; camera id, flash
            // and autofocus come from the restored fields.
            scannerView.setResultHandler(this);
            scannerView.a(cameraId);
            scannerView.setFlash(flashState);
            scannerView.setAutoFocus(autoFocusState);
        }
    }

    /**
     * A "true" status with loginState "1" subscribes to the channel named by the returned code and
     * fills the logout panel; any other state shows the scanner. Both cases store webloginstate
     * true, and "false" shows the message in an alert. Failures use code 405.
     */
    void checkLoginStatus() {
        AppUtils.showProgressDialog(this, "Please Wait...");
        Response.Listener<String> responseListener = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                try {
                    ResponseParser responseParser = new ResponseParser();
                    // These are preset so a null response leaves them non-null for the checks
                    // below.
                    String loginstate = "", OSVersion = "", browserName = "", location = "", qrcode = "";
                    if (response != null) {
                        Log.e("response login status", response);
                        responseParser.parseWebLoginStatus(response);
                        responseStatus = responseParser.status;
                        responseMessage = responseParser.message;
                        loginstate = responseParser.loginState;
                        OSVersion = responseParser.osName;
                        browserName = responseParser.browserName;
                        location = responseParser.location;
                        qrcode = responseParser.qrCode;
                    }
                    if (responseStatus != null) {
                        if (responseStatus.equalsIgnoreCase("true")) {
                            AppUtils.dismissProgressDialog();
                            if (loginstate.equalsIgnoreCase("1")) {
                                qrCode = qrcode;
                                subscribeChannel(qrCode);
                                if (scannerView != null) {
                                    scannerView.setVisibility(View.GONE);
                                }
                                loginLayout.setVisibility(View.GONE);
                                logoutLayout.setVisibility(View.VISIBLE);
                                locationText.setText(location);
                                osText.setText(OSVersion);
                                loadBrowserImage(browserName);
                            } else {
                                scannerView.setVisibility(View.VISIBLE);
                                loginLayout.setVisibility(View.VISIBLE);
                                logoutLayout.setVisibility(View.GONE);
                            }
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("webloginstate", true);
                            editor.apply();
                        } else if (responseStatus.equalsIgnoreCase("false")) {
                            AppUtils.dismissProgressDialog();
                            new AlertDialog.Builder(WebLoginActivity.this)
                                    .b("" + responseMessage)
                                    .a("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    })
                                    .c();
                        }

                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.somtingwentworng), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppUtils.dismissProgressDialog();
                error.printStackTrace();
                error.getStackTrace();
                if (error.networkResponse != null) {
                    Log.d("Error Response code: ", "" + error.networkResponse.statusCode);
                    if (error.networkResponse.statusCode == 401) {
                        AppUtils.handleSessionExpired(WebLoginActivity.this, sessionStorage, rootLayout);
                    } else {
                        startActivityForResult(new Intent(WebLoginActivity.this, ErrorActivity.class).putExtra("Name", "weblogin"), 405);
                    }
                } else {
                    startActivityForResult(new Intent(WebLoginActivity.this, ErrorActivity.class).putExtra("Name", "weblogin"), 405);
                }
            }
        };
        // "" + 2 sends "2"; every call gets a new request ID.
        ApiClient.getWebLoginStatus(userSession.appkey, "" + 2, getResources().getString(R.string.version_name), String.valueOf(UUID.randomUUID()), requestQueue, responseListener, errorListener);
    }
}
