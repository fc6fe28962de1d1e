package com.mobile.android.grptalk.model;

/**
 * Web login state pushed over the websocket after a QR code is scanned, for login and logout
 * alike. isLoggedIn is "1" once the web session is logged in.
 */
public class QrLoginInfo {
    public String confRoom;
    public String isLoggedIn;
    public String qrCode;
    public String qrCodeAccessToken;
    public int osId;
}
