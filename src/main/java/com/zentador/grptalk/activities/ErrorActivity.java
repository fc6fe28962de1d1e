/*
 * Shows a retry screen for failed requests; callers start it for a result and put their own name
 * in the "Name" extra. onCreate picks one of two messages from the connectivity state and that
 * extra. The retry button is the only path that returns RESULT_OK, which callers such as
 * CallHistoryIndetailactivity treat as a cue to repeat their request.
 */
package com.zentador.grptalk.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.e;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobile.android.grptalk.R;
import com.zentador.grptalk.receivers.ConnectivityReceiver;
import com.zentador.grptalk.utils.ViewUtils;

public class ErrorActivity extends e implements View.OnClickListener {
    Button retryButton;
    Intent launchIntent;
    TextView subtitleText, titleText;
    ImageView errorImage;

    void initViews() {
        retryButton = (Button) findViewById(R.id.btntryagain);
        retryButton.setOnClickListener(this);

        subtitleText = (TextView) findViewById(R.id.txtsomething);
        titleText = (TextView) findViewById(R.id.txtoops);
        errorImage = (ImageView) findViewById(R.id.imgerror);
        ViewUtils.styleView(retryButton);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.btntryagain:
                // Leaving by back instead keeps the default RESULT_CANCELED, so the caller does
                // not retry.
                setResult(RESULT_OK);
                finish();
                break;


            default:
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        launchIntent = getIntent();
        setContentView(R.layout.activity_error);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        a(toolbar);
        initViews();
        boolean isConnected = ConnectivityReceiver.isConnected();
        String from = launchIntent.getStringExtra("Name");
        // A null Name counts as not "InProgress", and the match ignores case. When connected, such
        // callers get the fluctuation text with no retry button; otherwise the offline text with
        // "TRY AGAIN" is shown.
        if (isConnected && (from == null || !from.equalsIgnoreCase("InProgress"))) {

            errorImage.setImageResource(R.drawable.ic_signal_frutlation);
            titleText.setText("INTERNET FLUCTUATION DETECTED");
            subtitleText.setText("There seems to be a problem with your Internet.\nPlease check your settings and try again.");
            retryButton.setVisibility(View.GONE);

        } else {

            titleText.setText("Poor or no internet connection.");
            subtitleText.setText("Please check your settings and try again.");
            retryButton.setText("TRY AGAIN");
        }

    }

}
