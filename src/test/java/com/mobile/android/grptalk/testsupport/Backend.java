package com.mobile.android.grptalk.testsupport;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mobile.android.grptalk.TelebuTalkApplication;
import com.mobile.android.grptalk.database.DatabaseHelper;
import com.mobile.android.grptalk.model.LoginResponse;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import stubs.server.BackendServer;

/**
 * Starts the conference-call backend stand-in (stubs/server) once per JVM, and signs users up
 * through it so that screen tests can start logged in.
 */
public final class Backend {
    /** The server object lives in the system properties, as each Robolectric sandbox loads this class anew. */
    private static final String KEY = "grptalk.stub.server";
    private static final String BASE = "http://" + BackendServer.HOST + ":" + BackendServer.HTTP_PORT + "/v3.0/";

    private Backend() {
    }

    /** Starts the stand-in unless this JVM already did; first waits for other runs on this machine to let go of the ports. */
    public static void start() {
        synchronized (System.class) {
            if (System.getProperties().get(KEY) != null) {
                return;
            }
            try {
                FileChannel lock = FileChannel.open(Paths.get("/tmp/grptalk-stub.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                lock.lock(); // held, with the channel, for the JVM's life
                BackendServer server = new BackendServer();
                server.start();
                System.getProperties().put(KEY, server);
                System.getProperties().put(KEY + ".lock", lock);
            } catch (Exception e) {
                throw new IllegalStateException("the backend stand-in did not start", e);
            }
        }
    }

    /** The running server, for its state and otpFor. */
    public static BackendServer server() {
        start();
        return (BackendServer) System.getProperties().get(KEY);
    }

    /** Registers the user and validates the OTP the stand-in sent, as Signup and OTP do; returns the login reply. */
    public static LoginResponse signUp(String name, String mobile) {
        start();
        JsonObject body = new JsonObject();
        body.addProperty("MobileNumber", mobile);
        body.addProperty("UserName", name);
        body.addProperty("DeviceToken", "");
        body.addProperty("DeviceUniqueID", "test");
        body.addProperty("OsID", "2");
        request("Register", body.toString());
        Object server = System.getProperties().get(KEY);
        String otp;
        try {
            otp = (String) server.getClass().getMethod("otpFor", String.class).invoke(server, mobile);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        String reply = request("ValidateOtp?MobileNumber=" + URLEncoder.encode(mobile, StandardCharsets.UTF_8) + "&Otp=" + otp, "");
        LoginResponse login = new Gson().fromJson(reply, LoginResponse.class);
        login.setMobileNumber(mobile);
        login.setUsername(name);
        return login;
    }

    /** Saves the login in the app's preferences and database, as OTPActivity does on success. */
    public static void storeUser(LoginResponse login) {
        Context context = RuntimeEnvironment.getApplication();
        TelebuTalkApplication.getPreferences().putString("CallCOunt", "" + login.getCallsCount());
        TelebuTalkApplication.getPreferences().putString("MinimumBalance", "" + login.getMinimumBalance());
        TelebuTalkApplication.getPreferences().putString("IsPremiumUser", "" + login.getIsPremiumUser());
        TelebuTalkApplication.getPreferences().putString("BonusMinutes", "" + login.getBonusMinutes());
        TelebuTalkApplication.getPreferences().putString("MinMemberCount", "" + login.getMinMemberCount());
        TelebuTalkApplication.getPreferences().putString("MaxConcurrency", "" + login.getMaxMemberCount());
        TelebuTalkApplication.getPreferences().putString("CreditLimit", "" + login.getCreditLimit());
        TelebuTalkApplication.getPreferences().putString("UnblilledAmount", "" + login.getUnbilledAmount());
        TelebuTalkApplication.getPreferences().putString("mobileNumber", login.getMobileNumber());
        TelebuTalkApplication.getPreferences().putString("username", login.getUsername());
        DatabaseHelper db = new DatabaseHelper(context);
        db.reopenDatabase();
        db.saveUser(login);
        db.close();
    }

    /** Waits (up to 10 s) until the stand-in has served nothing for 200 ms. */
    public static void awaitIdle() {
        start();
        long end = System.currentTimeMillis() + 10000;
        Object server = System.getProperties().get(KEY);
        try {
            while (System.currentTimeMillis() < end
                    && !(Boolean) server.getClass().getMethod("idleFor", long.class).invoke(server, 200L)) {
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** POSTs JSON (or nothing) to a path of the stand-in and returns the reply text. */
    public static String request(String path, String json) {
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(BASE + path).openConnection();
            http.setRequestMethod("POST");
            http.setRequestProperty("Content-Type", "application/json");
            http.setRequestProperty("TxnID", "test");
            http.setDoOutput(true);
            try (OutputStream out = http.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream in = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream()) {
                in.transferTo(reply);
            }
            return reply.toString(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
