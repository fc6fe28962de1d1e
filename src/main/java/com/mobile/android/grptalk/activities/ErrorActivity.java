/*
 * Shows a retry screen for failed requests and reports the user's choice back to the caller, which
 * starts it with startActivityForResult and a "Name" extra. The try-again button returns
 * RESULT_OK, while leaving by Back returns the default cancelled result. With a connection and a
 * Name other than "InProgress" it shows a page-not-found message, otherwise a no-internet message.
 */
package com.mobile.android.grptalk.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.network.ConnectionUtils;
import com.mobile.android.grptalk.utils.AppUtils;
import com.mobile.android.grptalk.utils.ViewPressEffect;

public class ErrorActivity extends AppCompatActivity implements View.OnClickListener {

    Button tryAgainButton;
    TextView somethingText, oopsText;
    ImageView errorImage;
    Intent requestIntent;

    void initViews() {
        tryAgainButton = (Button) findViewById(R.id.btntryagain);
        tryAgainButton.setOnClickListener(this);
        somethingText = findViewById(R.id.txtsomething);
        oopsText = findViewById(R.id.txtoops);
        errorImage = findViewById(R.id.imgerror);
        ViewPressEffect.attachPressFeedback(tryAgainButton);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.btntryagain:
                // RESULT_OK is the only result this screen sets; callers treat it as a request to
                // repeat the failed action.
                setResult(Activity.RESULT_OK);
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestIntent = getIntent();
        setContentView(R.layout.activity_error);
        // Callers open this screen with their progress dialog still up; it would stay on their
        // screen after Back.
        AppUtils.dismissProgress();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

        initViews();

        boolean isNetwork = ConnectionUtils.isConnected();
        String name = requestIntent.getStringExtra("Name");
        // The name is compared without case and a missing name counts as not "InProgress"; for
        // example "CallhistoryIndetail" with a connection shows the page-not-found text.
        if (isNetwork && (name == null || !name.equalsIgnoreCase("InProgress"))) {
            errorImage.setImageResource(R.drawable.ic_signal_frutlation);
            oopsText.setText("Sorry, Page not found");
            somethingText.setText("We can’t find the page that are you looking for.");
        } else {
            oopsText.setText("Oops...\nNo internet connection.");
            somethingText.setText("Please check your internet settings and try again.");
            // The button label is set only in the offline case; otherwise it keeps the layout's
            // text.
            tryAgainButton.setText("Try Again");
        }

    }

}
