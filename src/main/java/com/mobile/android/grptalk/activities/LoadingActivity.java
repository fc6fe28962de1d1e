/*
 * Registers a click listener with the process-wide FirebaseInAppMessaging instance in onCreate and
 * removes it in onDestroy. Both that listener and a data URI on the launching intent feed
 * openLink. openLink strips the app's deep-link prefix and parses the rest as key=value pairs.
 * When st is openUrl, it starts a view intent under request code 1212, and when that viewer
 * returns, onActivityResult finishes the activity.
 */
package com.mobile.android.grptalk.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.inappmessaging.FirebaseInAppMessaging;
import com.google.firebase.inappmessaging.FirebaseInAppMessagingClickListener;
import com.google.firebase.inappmessaging.model.Action;
import com.google.firebase.inappmessaging.model.InAppMessage;
import com.mobile.android.grptalk.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows a spinner until an in-app message is clicked, or acts on the link it was opened with. It
 * then opens a URL if the message's action, or that link, asks for one.
 */
public class LoadingActivity extends AppCompatActivity {

    ProgressBar progressBar;
    private FirebaseInAppMessagingClickListener clickListener;
    /**
     * Removed from the start of the link before parsing; a link without this prefix is parsed
     * whole.
     */
    String deepLinkPrefix = "grptalk://com.mobile.android.grptalk/";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1212 is the code openLink uses, so returning from the opened URL closes this screen.
        if (requestCode == 1212) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // The listener is an anonymous class tied to this activity, and unregistering it stops the
        // shared instance from calling openLink after the activity is destroyed.
        if (clickListener != null) {
            FirebaseInAppMessaging.getInstance().removeClickListener(clickListener);
            clickListener = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        clickListener = new FirebaseInAppMessagingClickListener() {
            @Override
            public void messageClicked(InAppMessage inAppMessage, Action action) {
                openLink(action.getActionUrl());
            }
        };
        FirebaseInAppMessaging.getInstance().addClickListener(clickListener);
        if (getIntent().getData() != null) {
            openLink(getIntent().getDataString());
        }
    }

    void openLink(String dpLink) {
        // Parse the deep link parameters and open the given url if asked to
        if (dpLink != null) {
            // Example: "<prefix>st=openUrl&url=abc" becomes "st=openUrl&url=abc", which splits
            // into the pairs st=openUrl and url=abc.
            dpLink = dpLink.replace(deepLinkPrefix,"");
            String[] params = dpLink.split("&");
            Map<String, String> specsMap = new HashMap<>();

            for (String param : params) {
                // The limit of 2 keeps any further '=' inside the value. Pieces without '=' are
                // dropped, and a repeated key keeps its last value.
                String[] pair = param.split("=", 2);
                if (pair.length == 2) {
                    specsMap.put(pair[0], pair[1]);
                }
            }

            // st is compared ignoring case, so "OPENURL" also matches, and a url key that is
            // missing from the map skips the intent.
            if (specsMap.containsKey("st") && "openUrl".equalsIgnoreCase(specsMap.get("st"))
                    && specsMap.get("url") != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(specsMap.get("url")));
                try {
                    startActivityForResult(intent, 1212);
                } catch (ActivityNotFoundException e) {
                    // No installed app can open this URL; the spinner is still hidden below.
                }
            }
        }

        // The spinner is hidden in every case, including a null link or a non-matching st. The
        // change goes through runOnUiThread so the view is touched on the UI thread, whichever
        // caller reached openLink.
        runOnUiThread(new Runnable() {
            public void run() {

                progressBar.setVisibility(View.GONE);
            }
        });
    }
}
