/*
 * Shows one of four help or legal web pages in a WebView, picked by the "from" intent extra, under
 * a matching toolbar title. onCreate reads the extras and sets the title and the url field, then
 * calls setUpWebView, which loads that url and shows a progress dialog that onPageFinished
 * dismisses. Link taps inside the page are intercepted: a mailto link becomes a send intent, and
 * no tapped link is opened in the WebView itself. The back image and the toolbar home item both
 * call onBackPressed.
 */
package com.mobile.android.grptalk.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.utils.AppUtils;

public class TermsOfUseActivity extends BaseActivity implements View.OnClickListener {

    WebView webView;
    /**
     * url is filled in by onCreate and read by setUpWebView, so it must be set before setUpWebView
     * runs.
     */
    String url = "", fromSource, countryIso;

    private TextView titleView;
    private ImageView backButton;

    void setUpWebView() {
        webView = (WebView) findViewById(R.id.webview);
        // Passing true also clears the disk cache, so each visit fetches the page again instead of
        // showing a stored copy.
        webView.clearCache(true);
        // A transparent background lets the activity's own background show through while the page
        // is still blank.
        webView.setBackgroundColor(Color.TRANSPARENT);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.loadUrl(url);
        // The dialog stays up until onPageFinished in the client attached below calls
        // dismissProgress.
        AppUtils.showProgress(TermsOfUseActivity.this, "Please wait...");
        // The WebResourceRequest overload of shouldOverrideUrlLoading exists only from Nougat,
        // so older devices get the String overload below; both branches handle links the same way.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    AppUtils.dismissProgress();
                }

                // Returning true for every URL means the WebView never follows a tapped link
                // itself; only mailto links lead anywhere, as a send intent.
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && request.getUrl().toString().startsWith("mailto:")) {
                        String mailto = request.getUrl().toString();
                        // Splitting on ':' separates the scheme from the address. For example,
                        // "mailto:a@b" gives ["mailto", "a@b"], so element 1 is used. A bare
                        // "mailto:" gives a single element, because split drops trailing empty
                        // strings, so the default address stays.
                        String emailURI[] = mailto.split(":");
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        String emailAddress = "hello@confer.example";
                        if (emailURI.length > 1) {
                            emailAddress = emailURI[1];
                        }
                        // With this generic MIME type, the chooser can offer any app that accepts
                        // ACTION_SEND, not just mail apps.
                        emailIntent.setType("application/octet-stream");
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Confer Android");
                        emailIntent.putExtra(Intent.EXTRA_TEXT, "Hi");
                        startActivity(emailIntent);
                    }
                    return true;
                }
            });
        } else {
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url.startsWith("mailto:")) {
                        String emailURI[] = url.split(":");
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);

                        String emailAddress = "hello@confer.example";
                        if (emailURI.length > 1) {
                            emailAddress = emailURI[1];
                        }
                        emailIntent.setType("application/octet-stream");
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Confer Android");
                        emailIntent.putExtra(Intent.EXTRA_TEXT, "Hi");
                        startActivity(emailIntent);
                    }

                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    AppUtils.dismissProgress();
                }
            });

        }
    }

    @Override
    public void onClick(View view) {
        // Only the back image is wired to this listener; clicks from any other view id fall
        // through and do nothing.
        switch (view.getId()) {
            case R.id.img_back:
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_of_use);
        Toolbar myChildToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myChildToolbar);

        titleView = (TextView) findViewById(R.id.title);
        backButton = (ImageView) findViewById(R.id.img_back);
        backButton.setOnClickListener(this);

        // Only API 19 and above get the window flag change; older versions keep the default window
        // layout.
        if (android.os.Build.VERSION.SDK_INT < 19) {
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        Intent intent = getIntent();
        fromSource = intent.getStringExtra("from");
        countryIso = intent.getStringExtra("countryiso");
        // The "from" extra picks both the title and the page URL; the match ignores case, so
        // "FAQS" and "faqs" pick the same page.
        if (fromSource.equalsIgnoreCase("faqs")) {
            titleView.setText("FAQ");
            url = "https://web.confer.example/faq-app.html";
        } else if (fromSource.equalsIgnoreCase("terms")) {
            titleView.setText("Terms of use");
            url = "https://web.confer.example/TermsConditions-app.html";
            Log.e("uri", url);
        } else if (fromSource.equalsIgnoreCase("aboutus")) {
            titleView.setText("About us");
            url = "https://web.confer.example/AboutUs.aspx";
        } else if (fromSource.equalsIgnoreCase("userguide")) {
            titleView.setText("User Guide");
            url = "https://web.confer.example/slider.aspx";
        }
        // This runs last, so the url chosen above is the one loaded.
        setUpWebView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle arrow click here
        if (item.getItemId() == android.R.id.home) {
            // The home item is the toolbar's up arrow; the event still goes on to the superclass,
            // and its result is returned.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
