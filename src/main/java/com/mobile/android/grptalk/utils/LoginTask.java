/*
 * Opens a websocket to the websocket_url string resource followed by the logger's content, and
 * forwards each text message to a Listener. All of it happens in the constructor: the URI is
 * built, the client is created and connect is called. connect starts the connection without
 * waiting for it. Messages are parsed as JSON and passed on in re-serialized form, and a close is
 * reported with its reason.
 */
package com.mobile.android.grptalk.utils;

import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;

import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.TelebuTalkApplication;
import com.mobile.android.grptalk.model.LoginLogger;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

public class LoginTask {
    WebSocketClient client;
    URI uri;
    LoginLogger conference;
    Listener listener;

    public LoginTask(final LoginLogger conference, final Listener listener) {
        this.conference = conference;
        this.listener = listener;

        try {
            // If the combined string isn't a valid URI, the constructor returns early with client
            // left null and no connection opened.
            uri = new URI(TelebuTalkApplication.getContext().getString(R.string.websocket_url) + conference.getContent());
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }

        client = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake serverHandshake) {
                Log.i("Websocket", "Opened");
            }

            @Override
            public void onMessage(String message) {
                Log.i("Websocket", message);
                JSONObject json;
                try {
                    // Text that doesn't parse is logged and dropped, so the listener only ever
                    // receives valid JSON objects.
                    json = new JSONObject(message);
                    if (listener != null) {
                        listener.onMessage(json.toString());
                    }
                } catch (Throwable t) {
                    Log.e("My App", "Could not parse malformed JSON: \"" + message + "\"");
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                Log.i("Websocket", "Closed " + reason);
                listener.onClose(reason);
            }

            @Override
            public void onError(Exception ex) {
                Log.i("Websocket", "Error " + ex.getMessage());
            }

        };
        client.connect();
    }

    public  interface Listener {
        void onMessage(String message);
        void onClose(String reason);
    }

}
