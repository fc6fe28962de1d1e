/*
 * Shows one of three web pages (FAQ, terms of use, about us) in a WebView, chosen by the "from"
 * extra; the FAQ address carries the stored Currency preference (default "INR") and the terms
 * address carries the "countryiso" extra. loadPage shows a progress dialog until a page finishes
 * loading. Its WebViewClient keeps every link tap from loading: a mailto link becomes an email
 * send intent, and any other link does nothing.
 */
package com.zentador.grptalk.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mobile.android.grptalk.R;
import com.zentador.grptalk.utils.AppUtils;

public class TermsOfUseActivity extends BaseActivity {
    android.support.v7.app.ActionBar actionBar;
    SharedPreferences prefs;
    String fromScreen,countryIso,pageUrl="";
    WebView webView;
    /**
     * Clears the WebView cache on each call so the page is fetched again, and enables JavaScript
     * before loading.
     */
    void loadPage(){
        webView=(WebView)findViewById(R.id.webview);
        webView.clearCache(true);
        webView.setBackgroundColor(0x000000);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(pageUrl);
        // The progress dialog stays up until onPageFinished dismisses it.
        AppUtils.showProgressDialog(TermsOfUseActivity.this,"Loading");

        // API 24 and later use the WebResourceRequest overload. Older versions use the String
        // overload.
        if (android.os.Build.VERSION.SDK_INT >= 24) {
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    AppUtils.dismissProgressDialog();
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    if (android.os.Build.VERSION.SDK_INT >= 21) {
                        if (request.getUrl().toString().startsWith("mailto:")) {
                            // Splits the link on ":" and uses the second part as the recipient,
                            // e.g. "mailto:name" gives "name"; when nothing follows the prefix a
                            // fixed fallback recipient is used.
                            String[] emailDetails = request.getUrl().toString().split(":");
                            String emailid = (emailDetails.length > 1) ? emailDetails[1] : "support@mail.example";
                            Intent emailIntent = new Intent(Intent.ACTION_SEND);
                            emailIntent.setType("application/octet-stream");
                            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailid});
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "grptalk Android");
                            emailIntent.putExtra(Intent.EXTRA_TEXT, "Hi");
                            startActivity(emailIntent);
                        }
                    }
                    // Returning true stops the WebView from loading the tapped URL, so links that
                    // are not mailto links do nothing.
                    return true;
                }
            });
        }
        else{
            webView.setWebViewClient(new WebViewClient(){
                public void onPageFinished(WebView view,String url){
                    AppUtils.dismissProgressDialog();
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url.startsWith("mailto:")) {
                        String[] emailDetails = url.split(":");
                        // Same recipient split and fallback as in the API 24+ client above.
                        String emailid = (emailDetails.length > 1) ? emailDetails[1] : "support@mail.example";
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.setType("application/octet-stream");
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ emailid });
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "grptalk Android");
                        emailIntent.putExtra(Intent.EXTRA_TEXT, "Hi");
                        startActivity(emailIntent);
                    }
                    return true;
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_of_use);
        prefs= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final Intent data=getIntent();
        fromScreen=data.getStringExtra("from");
        countryIso=data.getStringExtra("countryiso");

        actionBar =getSupportActionBar();
       // "from" is compared case-insensitively against "faqs", "terms" and "aboutus"; any other
       // value keeps the initial pageUrl.
       if(fromScreen.equalsIgnoreCase("faqs")){
            actionBar.a("FAQ");
            pageUrl="https://web.service.example/faqpage.aspx?Country="+prefs.getString("Currency", "INR");
            Log.e("uri",pageUrl);
        }
        else if(fromScreen.equalsIgnoreCase("terms")) {
            actionBar.a("Terms of use");
             pageUrl = "https://new.service.example/TermsandConditions.aspx?Country=" + countryIso;
            Log.e("uri",pageUrl);
        }
        else if(fromScreen.equalsIgnoreCase("aboutus")){
            actionBar.a("About us");
             pageUrl = "http://203.0.113.70:90/AboutUs.html";
        }
        actionBar.a(true);

        // Has to run after pageUrl is chosen above, since loadPage loads it immediately.
        loadPage();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) item triggers a back press before the default handling runs.
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
