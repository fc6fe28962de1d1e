/*
 * Links a web session to the signed-in user by scanning a QR code, or shows a logout panel when a
 * web session already exists. onCreate reads the stored user and the IsloggedIn intent extra. With
 * "1" it shows the logout panel at once; otherwise it builds the scanner and either shows it or
 * first asks the server through fetchLoginStatus. Scans go through handleResult to requestLogin,
 * and logout goes through requestLogout; their HTTP replies and the LoginTask messages sent to
 * onMessage both close the screen on success. The qrCode field, the "webloginstate" preference and
 * logoutPending tie these paths together, and onDestroy starts a logout listener for the last
 * code.
 */
package com.mobile.android.grptalk.scanner;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.DialogFragment;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.TelebuTalkApplication;
import com.mobile.android.grptalk.activities.BaseActivity;
import com.mobile.android.grptalk.database.DatabaseHelper;
import com.mobile.android.grptalk.model.LoginLogger;
import com.mobile.android.grptalk.model.LoginResponse;
import com.mobile.android.grptalk.model.QrLoginInfo;
import com.mobile.android.grptalk.utils.AppUtils;
import com.mobile.android.grptalk.utils.CircleTransform;
import com.mobile.android.grptalk.utils.ConfirmAlertDialog;
import com.mobile.android.grptalk.utils.LoginTask;
import com.mobile.android.grptalk.utils.NetworkChecker;
import com.mobile.android.grptalk.utils.ViewPressEffect;
import com.squareup.picasso.Picasso;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class WebLoginActivity extends BaseActivity implements
        View.OnClickListener,LoginTask.Listener, ZXingScannerView.ResultHandler {
    /**
     * Built only on the scanning path in onCreate, so it stays null when the screen opens with
     * IsloggedIn "1".
     */
    private ZXingScannerView scannerView;
    private boolean flashOn;
    private boolean autoFocus;
    private ArrayList<Integer> selectedFormats;
    /**
     * Passed to startCamera in onResume; -1 is the default both on a fresh start and when
     * restoring saved state.
     */
    private int cameraId = -1;
    NetworkChecker settings;
    DatabaseHelper sessionManager;
    LoginResponse sessionData;
    String gcmToken;
    LoginLogger loginLogger;
    TextView backButton;
    RelativeLayout loginLayout,logoutLayout;
    ImageView browserImage;
    TextView locationText,osDetailsText;
    Button logoutButton;
    LoginTask loginTask;
    /**
     * Set only by startLogout and never cleared here; once true, onMessage sends every later
     * message to handleLogoutResponse.
     */
    boolean logoutPending = false;
    /**
     * The latest code, from a scan, the QrCode extra or fetchLoginStatus; requestLogin from
     * onActivityResult, requestLogout and onDestroy reuse it.
     */
    String qrCode;
    CoordinatorLayout container;
    /**
     * Filled from each server reply: the Success boolean as the text "true" or "false", plus the
     * Message field.
     */
    String successFlag, messageText;

    @Override
    public void handleResult(Result result) {
        // Trimmed before the "grpTalk" check, so surrounding whitespace in the scanned text does
        // not change the stored or sent code.
        qrCode = result.getText().trim();
        TelephonyManager manager = (TelephonyManager)getSystemService(
                getApplicationContext().TELEPHONY_SERVICE);
        String deviceToken = Settings.Secure.getString(getApplicationContext()
                .getContentResolver(), Settings.Secure.ANDROID_ID);
        UUID uuid = UUID.randomUUID();
        // Only codes containing "grpTalk" start a login; any other code just resumes the preview
        // so the next frame can be scanned.
        if (qrCode.contains("grpTalk")) {
            // The LoginTask listener is set up before the HTTP request goes out, and the code is
            // kept under "resultbarcode".
            startLogin(qrCode);
            TelebuTalkApplication.getPreferences().putString("resultbarcode", qrCode);
            // Arguments map onto the body in requestLogin: the Android ID becomes DeviceUniqueId,
            // gcmToken becomes DeviceToken and "2" becomes OsId.
            requestLogin(qrCode, sessionData.getAccessToken(),
                    deviceToken, gcmToken, "2",
                    getResources().getString(R.string.version_name), uuid.toString());
        } else {
            scannerView.resumeCameraPreview(this);
        }
    }

    /**
     * Sets the logger content to "<code>_login", for example "grpTalk42_login", then creates a
     * LoginTask with this activity as listener, so its messages reach onMessage. Because
     * logoutPending is still false at that point, they go to handleLoginResponse. Any exception is
     * printed, and loginTask then keeps its previous value.
     */
    void startLogin(String data){
        try {
            String value = data + "_" + "login";
            loginLogger.setContent(value);
            loginTask = new LoginTask(loginLogger, this);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sends QrCode, IsLoggedOut (the isLogout argument, "1" from both callers) and IsMobileLogOut
     * "0" with the session's access token. On Success true it stores "webloginstate" true and
     * closes with a slide animation. On false it shows the server's Message in a dialog and the
     * screen stays open.
     */
    void requestLogout(String qccode, String url,final String isLogout,
                       String token,String appver,String requestid){
        // Any loader still showing is dismissed first, so only the logout loader is on screen.
        AppUtils.dismissProgress();
        AppUtils.showProgress(this,getResources().getString(R.string.welogout_loader));
        JsonObject params = new JsonObject();
        params.addProperty("QrCode", qccode);
        params.addProperty("IsLoggedOut",isLogout);
        params.addProperty("IsMobileLogOut", "0");
        TelebuTalkApplication.getApiService().logoutWithQrCode
                (sessionData.getAccessToken(),params).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                AppUtils.dismissProgress();
                try {
                    JsonObject params1 = response.body();
                    // A null body or a missing Success or Message field throws here and lands in
                    // the catch below, which only prints the trace.
                    successFlag = ""+ params1.get("Success").getAsBoolean();
                    messageText = params1.get("Message").getAsString();
                    if (successFlag!=null) {
                        if (successFlag.equalsIgnoreCase("true")) {
                            TelebuTalkApplication.getPreferences().putBoolean("webloginstate", true);
                            finish();
                            overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
                        } else if (successFlag.equalsIgnoreCase("false")) {
                            AppUtils.dismissProgress();
                            final ConfirmAlertDialog confirmAlertDialog=new ConfirmAlertDialog(WebLoginActivity.this, 1, container);
                            confirmAlertDialog.setTitle(messageText).setOkText("OK").setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                                @Override
                                public void onAction(ConfirmAlertDialog dialog) {
                                    dialog.dismiss();
                                }
                            }).show();
                        }
                    }else {
                        Toast.makeText(
                                getApplicationContext(), getResources().getString(R.string.somtingwentworng),
                                Toast.LENGTH_LONG).show();
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A network failure only removes the loader; the logout panel stays as it was.
                AppUtils.dismissProgress();
            }
        });
    }

    /**
     * Posts the scanned code with device details, authorised by the session token. On Success true
     * it finishes the screen. On every error path the camera preview resumes so the user can scan
     * again: after the error dialog is closed, after an exception while reading the reply, and
     * after a network failure.
     */
    void requestLogin(final String qrcode, String url,
                      String token, String gcm,final String appver,String strverName,
                      String requestid){
        AppUtils.dismissProgress();
        AppUtils.showProgress(this,getResources().getString(R.string.welogin_loader));
        JsonObject params = new JsonObject();
        params.addProperty("QrCode", qrcode);
        params.addProperty("DeviceUniqueId",token);
        params.addProperty("DeviceToken", gcm);
        params.addProperty("OsId",appver);
        TelebuTalkApplication.getApiService().loginWithQrCode
                (sessionData.getAccessToken(),params).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                AppUtils.dismissProgress();
                try {
                    JsonObject params1 = response.body();
                    successFlag = ""+ params1.get("Success").getAsBoolean();
                    messageText = params1.get("Message").getAsString();
                    if (successFlag!=null) {
                        if (successFlag.equalsIgnoreCase("true")) {
                            // Unlike the logout and status paths, a successful login stores false
                            // under "webloginstate". A later launch without IsloggedIn "1"
                            // therefore takes the delayed fetchLoginStatus path.
                            TelebuTalkApplication.getPreferences().putBoolean("webloginstate", false);
                            finish();
                        } else if (successFlag.equalsIgnoreCase("false")) {
                            AppUtils.dismissProgress();
                            final ConfirmAlertDialog confirmAlertDialog=new ConfirmAlertDialog(WebLoginActivity.this, 1, container);
                            confirmAlertDialog.setTitle(messageText).setOkText("OK").setOnOkListener(new ConfirmAlertDialog
                                    .ButtonListener() {
                                @Override
                                public void onAction(ConfirmAlertDialog dialog) {
                                    dialog.dismiss();
                                    // The preview resumes only once the dialog is dismissed, so no
                                    // new code is read while the error is shown.
                                    scannerView.resumeCameraPreview(WebLoginActivity.this);
                                }
                            }).show();
                        }
                    }else {
                        Toast.makeText(
                                getApplicationContext(), getResources().getString(R.string.somtingwentworng),
                                Toast.LENGTH_LONG).show();
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    Toast.makeText(
                            getApplicationContext(), getResources().getString(R.string.somtingwentworng),
                            Toast.LENGTH_LONG).show();
                    // Null-checked because the scanner exists only on the scanning path.
                    if (scannerView != null)
                        scannerView.resumeCameraPreview(WebLoginActivity.this);
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                AppUtils.dismissProgress();
                Toast.makeText(
                        getApplicationContext(), getResources().getString(R.string.somtingwentworng),
                        Toast.LENGTH_LONG).show();
                if (scannerView != null)
                    scannerView.resumeCameraPreview(WebLoginActivity.this);
            }
        });
    }

    /**
     * Works like startLogin, but the content is "<code>_logout" and logoutPending is set, so later
     * onMessage calls go to handleLogoutResponse. onDestroy calls it with the last qrCode.
     */
    void startLogout(String data){
        try {
            String value = data + "_" + "logout";
            loginLogger.setContent(value);
            loginTask = new LoginTask(loginLogger, this);
            logoutPending = true;
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Null or empty URLs are skipped, leaving the layout's own image. Otherwise Picasso shows the
     * logo as a placeholder while loading, then puts the image, passed through CircleTransform,
     * into browserImage.
     */
    void loadBrandImage(String url){
        if (url!=null && !url.equalsIgnoreCase("")){
            Picasso.get().load(url)
                    .placeholder(R.drawable.ic_howit_logo)
                    .transform(new CircleTransform())
                    .into(browserImage);
        }
    }

    /**
     * Does nothing when no fragment has the tag; a fragment found under the tag is cast to
     * DialogFragment before it is dismissed.
     */
    public void dismissFragment(String tag) {
        DialogFragment fragment = (DialogFragment) getSupportFragmentManager()
            .findFragmentByTag(tag);
        if (fragment != null) {
            fragment.dismiss();
        }
    }

    /**
     * Reads the "result" object of a socket message. IsloggedIn "1" stores "webloginstate" true,
     * removes the loader and closes the screen with a slide animation; any other value leaves the
     * screen open.
     */
    public void handleLogoutResponse(String data){
        Gson parser = new Gson();
        JsonObject newParams = parser.fromJson(data, JsonObject.class);
        QrLoginInfo qrLoginStatus = parseLoginStatus(newParams.get("result").toString());
        if (qrLoginStatus.isLoggedIn.equalsIgnoreCase("1")){
            TelebuTalkApplication.getPreferences().putBoolean("webloginstate", true);
            AppUtils.dismissProgress();
            finish();
            overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
        }
    }

    /**
     * Messages of the room this screen listens to: the logout room's once startLogout has run.
     */
    @Override
    public void onMessage(String loginData) {
        Log.e("data", "login data received");
        // The handler is chosen only by logoutPending, so a message arriving after startLogout is
        // always read as a logout status.
        if (logoutPending) handleLogoutResponse(loginData); else
        handleLoginResponse(loginData);
    }

    @Override
    public void onClose(String logoutData) {
        // A closed socket is only logged; no fields or views change.
        Log.e("data", "websocket closed");
    }

    /**
     * Parses like handleLogoutResponse but leaves the progress dialog alone; IsloggedIn "1" closes
     * the screen and marks "webloginstate" true.
     */
    public void handleLoginResponse(String data){
        Gson parser = new Gson();
        JsonObject newParams = parser.fromJson(data, JsonObject.class);
        QrLoginInfo qrLoginInfo = parseLoginInfo(newParams.get("result").toString());
        if (qrLoginInfo.isLoggedIn.equalsIgnoreCase("1")){
            TelebuTalkApplication.getPreferences().putBoolean("webloginstate", true);
            finish();
            overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
        }
    }

    /**
     * IsloggedIn is read as an int and stored as text, so 1 becomes "1" for the equalsIgnoreCase
     * checks. On bad JSON or a missing key the exception is printed. The object is still returned,
     * with only the fields read before the failure filled in.
     */
    public QrLoginInfo parseLoginInfo(String data) {
        QrLoginInfo loginInfo =  new QrLoginInfo();
        try {
            JSONObject jsonInfo = new JSONObject(data);
            loginInfo.confRoom = jsonInfo.getString("conf_room");
            loginInfo.isLoggedIn = ""+jsonInfo.getInt("IsloggedIn");
            loginInfo.qrCode = jsonInfo.getString("QrCode");
            loginInfo.qrCodeAccessToken = jsonInfo.getString("QrCodeAccessToken");
            loginInfo.osId =  jsonInfo.getInt("OsId");
        }catch (Exception e){
            e.printStackTrace();
        }
        return loginInfo;
    }

    /**
     * Same field mapping as parseLoginInfo.
     */
    public QrLoginInfo parseLoginStatus(String data) {
        QrLoginInfo loginInfo =  new QrLoginInfo();
        try {
            JSONObject jsonInfo = new JSONObject(data);
            loginInfo.confRoom = jsonInfo.getString("conf_room");
            loginInfo.isLoggedIn = ""+jsonInfo.getInt("IsloggedIn");
            loginInfo.qrCode = jsonInfo.getString("QrCode");
            loginInfo.qrCodeAccessToken = jsonInfo.getString("QrCodeAccessToken");
            loginInfo.osId =  jsonInfo.getInt("OsId");
        }catch (Exception e){
            e.printStackTrace();
        }
        return loginInfo;
    }

    /**
     * Needs the layout from setContentView. This activity becomes the click listener for the back
     * and logout buttons, and both get press feedback.
     */
    void bindViews(){
        backButton = (TextView) findViewById(R.id.tv_back);
        backButton.setOnClickListener(this);
        ViewPressEffect.attachPressFeedback(backButton);
        loginLayout = (RelativeLayout)findViewById(R.id.rlytLogin);
        logoutLayout = (RelativeLayout)findViewById(R.id.rlytLogout);
        browserImage = (ImageView) findViewById(R.id.imgBrowser);
        locationText = (TextView)findViewById(R.id.txtComputerLocation);
        osDetailsText = (TextView)findViewById(R.id.txtOsDetails);
        logoutButton = (Button)findViewById(R.id.btnLogout);
        ViewPressEffect.attachPressFeedback(logoutButton);
        logoutButton.setOnClickListener(this);
        container = (CoordinatorLayout)findViewById(R.id.container);
    }

    /**
     * A null or empty selection is filled with every index of ALL_FORMATS; for n formats that is 0
     * to n-1, so all formats are accepted by default. Saved indexes are looked up by position in
     * ALL_FORMATS. The list is applied only when a scanner view exists.
     */
    public void setupFormats() {
        List<BarcodeFormat> formats = new ArrayList<>();
        if(selectedFormats == null || selectedFormats.isEmpty()){
            selectedFormats = new ArrayList<>();
            for(int i = 0; i< ZXingScannerView.ALL_FORMATS.size(); i++) {
                selectedFormats.add(i);
            }
        }
        for(int index : selectedFormats) {
            formats.add(ZXingScannerView.ALL_FORMATS.get(index));
        }
        if(scannerView != null) {
            scannerView.setFormats(formats);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // On RESULT_OK, 404 repeats the login request with the stored qrCode, 405 fetches the web
        // login status again and 406 repeats the logout. Other results and other codes are
        // ignored.
        switch (requestCode){
            case 404:
                if (resultCode==Activity.RESULT_OK){
                    UUID uuid = UUID.randomUUID();
                    final TelephonyManager manager = (TelephonyManager)getSystemService(
                            getApplicationContext().TELEPHONY_SERVICE);
                    final String deviceToken = Settings.Secure.getString(getApplicationContext()
                            .getContentResolver(), Settings.Secure.ANDROID_ID);
                    requestLogin(qrCode, sessionData.getAccessToken(),
                            deviceToken, gcmToken, "2",
                            getResources().getString(R.string.version_name), uuid.toString());
                }
                break;
            case 405:
                if (resultCode==Activity.RESULT_OK){
                    fetchLoginStatus();
                }
                break;
            case 406:
                if (resultCode==Activity.RESULT_OK){
                    UUID uuid = UUID.randomUUID();
                    requestLogout
                            (qrCode, sessionData.getAccessToken(),
                                    "1", "2", getResources().getString(R.string.version_name),String.valueOf(uuid));
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id){
            // Back uses the normal back navigation, which finishes the screen and so reaches
            // onDestroy.
            case R.id.tv_back:
                this.onBackPressed();
                break;
            // Logout sends the current qrCode with IsLoggedOut "1"; the panel closes only when the
            // server answers Success true.
            case R.id.btnLogout:
                UUID uuid = UUID.randomUUID();
                Bundle params =new Bundle();
                requestLogout(qrCode, sessionData.getAccessToken(),
                        "1", "2", getResources().getString(R.string.version_name), uuid.toString());
                break;

        }
    }

    @Override
    protected void onCreate(Bundle state) {
        // Order matters here. The layout is set, then the user and tokens are loaded, the scanner
        // is built if needed, views are bound, and only then are the panels switched.
        super.onCreate(state);
        setContentView(R.layout.activity_telebu_talk_web);
        settings = new NetworkChecker(getApplicationContext());
        sessionManager = new DatabaseHelper(getApplicationContext());
        // The database is open only long enough to read the user; sessionData supplies the access
        // token for every request on this screen.
        sessionManager.reopenDatabase();
        sessionData = sessionManager.getUser();
        sessionManager.closeDatabase();
        // The push token falls back to an empty string when none is stored.
        gcmToken = TelebuTalkApplication.getPreferences().getString("gcmtoken", "");
        loginLogger = new LoginLogger();
        // After recreation the scanner settings come from saved state. On a fresh start they are
        // flash off, autofocus on, all formats and camera -1.
        if(state != null) {
            flashOn = state.getBoolean("FLASH_STATE", false);
            autoFocus = state.getBoolean("AUTO_FOCUS_STATE", true);
            selectedFormats = state.getIntegerArrayList("SELECTED_FORMATS");
            cameraId = state.getInt("CAMERA_ID", -1);
        } else {
            flashOn = false;
            autoFocus = true;
            selectedFormats = null;
            cameraId = -1;
        }
        Intent intent = getIntent();
        // The IsloggedIn extra is required; "1" means a web session is already known, so no
        // scanner view is built.
        if (!intent.getStringExtra("IsloggedIn").equalsIgnoreCase("1")) {
            ViewGroup contentFrame = (ViewGroup) findViewById(R.id.content_frame);
            scannerView = new ZXingScannerView(this);
            setupFormats();
            contentFrame.addView(scannerView);
        }
        // Bound after the scanner is added and before either branch below changes the layouts'
        // visibility.
        bindViews();
        if (intent.getStringExtra("IsloggedIn").equalsIgnoreCase("1")) {
            qrCode = intent.getStringExtra("QrCode");
            TelebuTalkApplication.getPreferences().putString("resultbarcode", qrCode);
            // The listener for the known code starts immediately, so a logout reported over the
            // socket can close the screen.
            startLogin(qrCode);
            if (scannerView != null)
                scannerView.setVisibility(View.GONE);
            loginLayout.setVisibility(View.GONE);
            logoutLayout.setVisibility(View.VISIBLE);
            locationText.setText(""+intent.getStringExtra("Location"));
            osDetailsText.setText(""+intent.getStringExtra("OsName"));
            loadBrandImage(intent.getStringExtra("browserName"));
            // Marks the state as known, so a later launch without the extra shows the scanner
            // directly.
            TelebuTalkApplication.getPreferences().putBoolean("webloginstate", true);
        }else {
            scannerView.setVisibility(View.GONE);
            loginLayout.setVisibility(View.GONE);
            logoutLayout.setVisibility(View.GONE);
            // With the flag false, all panels stay hidden behind a loader for 3000 ms.
            // fetchLoginStatus then picks the panel. With the flag true, the scanner and login
            // panel show at once.
            if (!TelebuTalkApplication.getPreferences().getBoolean("webloginstate",false)) {
                // check the current web login state after a short delay
                Handler mHandler = new Handler(){
                    @Override
                    public void handleMessage(Message mesg) {
                        // Only message 0 triggers the check; it first dismisses the waiting loader
                        // so fetchLoginStatus can show its own.
                        if (mesg.what==0){
                            AppUtils.dismissProgress();
                            fetchLoginStatus();
                        }
                        super.handleMessage(mesg);
                    }
                };
                Message mesg = new Message();
                mesg.what=0;
                mHandler.sendMessageDelayed(mesg,3000);
                // The loader appears right away and covers the 3000 ms wait before the status
                // request starts.
                AppUtils.showProgress(this,"Please Wait...");
            }else{
                scannerView.setVisibility(View.VISIBLE);
                loginLayout.setVisibility(View.VISIBLE);
                logoutLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Whenever a qrCode is known, destroying the screen starts a logout listener through
        // startLogout, which also sets logoutPending.
        super.onDestroy();
        Log.e("out side onDestroy", "onDestroy");
        if (qrCode!=null){
            Log.e("onDestroy", "onDestroy");
            startLogout(qrCode);
        }
    }

    @Override
    protected void onPause() {
        // The camera is released on every pause, and any open scan-result or format-selector
        // dialogs are closed.
        super.onPause();
        if(scannerView != null) {
            scannerView.stopCamera();
        }
        dismissScanResults();
        dismissFormatSelector();
    }

    @Override
    public void onResume() {
        // Each time the screen returns, this activity registers as the result handler again and
        // the camera restarts with the stored camera id, flash and autofocus settings.
        super.onResume();
        if(scannerView != null) {
            scannerView.setResultHandler(this);
            scannerView.startCamera(cameraId);
            scannerView.setFlash(flashOn);
            scannerView.setAutoFocus(autoFocus);
        }
    }

    public void dismissScanResults() {
        dismissFragment("scan_results");
    }

    public void dismissFormatSelector() {
        dismissFragment("format_selector");
    }

    /**
     * Asks the server, with the session token, whether a web session exists. IsLoggedIn 1 fills
     * the logout panel from the reply and starts the login listener, while any other value shows
     * the scanner. Both outcomes store "webloginstate" true. Success false shows the server
     * message in a dialog, and its OK button only closes it.
     */
    void fetchLoginStatus(){
        AppUtils.dismissProgress();
        AppUtils.showProgress(this,"Please Wait...");
        TelebuTalkApplication.getApiService().checkWebLogin(sessionData.getAccessToken()).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                AppUtils.dismissProgress();
                try {
                    JsonObject params1 = response.body();
                    successFlag = ""+ params1.get("Success").getAsBoolean();
                    messageText = params1.get("Message").getAsString();
                    if (successFlag!=null) {
                        if (successFlag.equalsIgnoreCase("true")) {
                            // The session fields are read only when a web session is reported.
                            String status = ""+ params1.get("IsLoggedIn").getAsInt();
                            if (status.equalsIgnoreCase("1")) {
                                String scanResult = params1.get("QrCode").getAsString();
                                String browserName = params1.get("browserName").getAsString();
                                String location = params1.get("Location").getAsString();
                                String osName = params1.get("OsName").getAsString();
                                Bundle params = new Bundle();
                                // The server's QrCode replaces any earlier value, so a later
                                // logout or onDestroy uses this code.
                                qrCode = scanResult;
                                TelebuTalkApplication.getPreferences().putString("resultbarcode", qrCode);
                                startLogin(qrCode);
                                if (scannerView != null)
                                    scannerView.setVisibility(View.GONE);
                                loginLayout.setVisibility(View.GONE);
                                logoutLayout.setVisibility(View.VISIBLE);
                                locationText.setText(location);
                                osDetailsText.setText(osName);
                                loadBrandImage(browserName);
                            } else {
                                // This branch is reached on the scanning path, where the scanner
                                // view exists.
                                scannerView.setVisibility(View.VISIBLE);
                                loginLayout.setVisibility(View.VISIBLE);
                                logoutLayout.setVisibility(View.GONE);
                            }
                            // Stored true in both branches, so the next launch without the extra
                            // skips the delayed check.
                            TelebuTalkApplication.getPreferences().putBoolean("webloginstate", true);
                        } else if (successFlag.equalsIgnoreCase("false")) {
                            AppUtils.dismissProgress();
                            new AlertDialog.Builder(WebLoginActivity.this).setMessage(""+messageText).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();

                        }
                    }else {
                        Toast.makeText(
                                getApplicationContext(), getResources().getString(R.string.somtingwentworng),
                                Toast.LENGTH_LONG).show();
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A network failure only removes the loader, so the screen stays with all panels
                // hidden or as they were.
                AppUtils.dismissProgress();
            }
        });
    }
}
