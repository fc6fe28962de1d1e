/*
 * Shows the invitation text for a group call as an HTML template in a WebView and shares it as
 * plain text through the system chooser. onCreate reads the template list from the
 * "groupDetaillVo" extra and the call details from the "grpcall" JSON extra, including the
 * participant contacts. It then adds two tabs. updateTabVisibility shows those tabs only when
 * non-members are allowed and contacts exist. loadShareContent picks a template from isOnlyDialIn,
 * isAllowNonMembers, the contact count and the selected tab. It stores the pick in shareHtml,
 * which the share button sends.
 */
package com.mobile.android.grptalk.activities;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.model.ConferenceResponse;
import com.mobile.android.grptalk.model.Contact;
import com.mobile.android.grptalk.model.GroupCall;
import com.mobile.android.grptalk.utils.ViewPressEffect;

import java.util.ArrayList;
import java.util.List;

public class ShareActivity extends AppCompatActivity implements View.OnClickListener{
    TabLayout tabLayout;
    WebView webView;
    Button shareButton;
    TextView titleText,backText;
    /**
     * Holds the template currently shown; the share button sends this value, so it stays empty
     * until loadShareContent picks a template.
     */
    String shareHtml="";
    /**
     * Templates are used by position: 0 for group members on non-dial-in calls, 1 for non-members,
     * and 2 for group members on dial-in-only calls. The list must be at least as long as the
     * highest index the call's flags reach.
     */
    List<ConferenceResponse.GroupShareItem> htmlPages=new ArrayList<>();
    ArrayList<Contact> contacts;
    GroupCall.GroupCallDetails callInfo;
    FirebaseAnalytics firebaseAnalytics;
    AppEventsLogger appEventsLogger;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_contact);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        Intent intent= getIntent();
        firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
        appEventsLogger = AppEventsLogger.newLogger(getApplicationContext());
        Bundle bundle =new Bundle();
        firebaseAnalytics.logEvent("GroupScheduleInfoShare",bundle);
        appEventsLogger.logEvent("GroupScheduleInfoShare");
          htmlPages = (List<ConferenceResponse.GroupShareItem>) intent.getSerializableExtra("groupDetaillVo");
          callInfo = new GroupCall().new GroupCallDetails();
          callInfo=new Gson().fromJson(intent.getStringExtra("grpcall"),GroupCall.GroupCallDetails.class);
          // participants is a JSON string; it is parsed into a list of Contact, and its size
          // drives both tab visibility and template choice.
          contacts=new Gson().fromJson(callInfo.participants,new TypeToken<List<Contact>>(){}.getType());
        initViews();
        updateTabVisibility();

    }

    void initViews() {
        backText = findViewById(R.id.tv_back);
        backText.setOnClickListener(this);
        ViewPressEffect.attachPressFeedback(backText);
        tabLayout=findViewById(R.id.tabLayout);
        webView=findViewById(R.id.webView);
        shareButton=findViewById(R.id.btnshare);
        shareButton.setOnClickListener(this);
        ViewPressEffect.attachPressFeedback(shareButton);
        titleText=findViewById(R.id.txttittlesharedcalls);
                tabLayout.addTab(tabLayout.newTab().setText("Group Members"));
                tabLayout.addTab(tabLayout.newTab().setText("Non Members"));
                // Each newly selected tab reloads the template; reselecting or unselecting does
                // nothing.
                tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        loadShareContent();
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {

                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {

                    }
                });
    }

    void updateTabVisibility() {
        // Example: isAllowNonMembers "1" with two contacts shows the tabs. With "0", or with an
        // empty contact list, the tabs are hidden and the selected tab stays 0.
        tabLayout.setVisibility(callInfo.isAllowNonMembers.equals("1") && contacts.size() > 0 ? View.VISIBLE : View.GONE);
        loadShareContent();

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){

            case R.id.btnshare:
                try {
                    Bundle bundle = new Bundle();
                    firebaseAnalytics.logEvent("GrpDetails_share_screen_share", bundle);
                    appEventsLogger.logEvent("GrpDetails_share_screen_share");
                    Intent shareIntent = new Intent("android.intent.action.SEND");
                    shareIntent.setType("text/html");
                    shareIntent.putExtra("android.intent.extra.SUBJECT", "GRPTALK");
                    // Html.fromHtml turns the template into plain text, which is wrapped in blank
                    // lines under a "Grptalk Invitation" header.
                    shareIntent.putExtra("android.intent.extra.TEXT", "\n" + "Grptalk Invitation" + "\n\n" + Html.fromHtml(shareHtml).toString() + " " + "\n\n");
                    startActivity(Intent.createChooser(shareIntent, "choose one"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.tv_back:
                finish();
                overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
                break;
        }
    }
    /**
     * Links whose URL contains the call hub host open in an outside viewer; returning false lets
     * the WebView load any other link itself.
     */
    private void loadShareContent() {
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.contains("www.callhub.example")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    view.getContext().startActivity(intent);
                    return true;
                }
                return false;
            }
        });
        // Example with contacts on a dial-in-only call that allows non-members: tab 0 loads
        // template 2 and tab 1 loads template 1. On a non-dial-in call that allows non-members,
        // tab 0 loads template 0 and tab 1 loads template 1.
        if (contacts.size() > 0) {
            if (callInfo.isOnlyDialIn.equals("1") && callInfo.isAllowNonMembers.equals("1")) {
                titleText.setText("Share Call Details With");
                shareHtml=tabLayout.getSelectedTabPosition()!=0?htmlPages.get(1).getTemplateContent():htmlPages.get(2).getTemplateContent();
                // The HTML is loaded with an empty base URL as UTF-8 text.
                webView.loadDataWithBaseURL("", shareHtml, "text/html", "UTF-8", "");
            } else if (!callInfo.isOnlyDialIn.equals("1")) {
                if (callInfo.isAllowNonMembers.equals("1")) {
                    titleText.setText("Share Call Details With");
                    shareHtml=tabLayout.getSelectedTabPosition()==0?htmlPages.get(0).getTemplateContent():htmlPages.get(1).getTemplateContent();
                    webView.loadDataWithBaseURL("", shareHtml, "text/html", "UTF-8", "");
                }
            } else {
                titleText.setText("Share Call Details With Group Members");
                shareHtml=htmlPages.get(2).getTemplateContent();
                webView.loadDataWithBaseURL("", shareHtml, "text/html", "UTF-8", "");
            }
        } else {
            if (callInfo.isOnlyDialIn.equals("1") && callInfo.isAllowNonMembers.equals("1")) {
                titleText.setText("Share Call Details With Non Members ");
                shareHtml=htmlPages.get(1).getTemplateContent();
                webView.loadDataWithBaseURL("", shareHtml, "text/html", "UTF-8", "");
            }
            else if (callInfo.isAllowNonMembers.equals("1")) { // Share Call to Non Members
                titleText.setText("Share Call Details With Non Members");
                shareHtml=htmlPages.get(1).getTemplateContent();
                webView.loadDataWithBaseURL("", shareHtml, "text/html", "UTF-8", "");
            }
        }
        // This check runs after the branches above and overrides their choice. When both flags are
        // "0", template 0 is always shown, even if a branch such as the one for contacts on a
        // non-dial-in call loaded nothing.
        if (callInfo.isOnlyDialIn.equals("0") && callInfo.isAllowNonMembers.equals("0")) { // Share Call to Group Member
            titleText.setText("Share Call Details With Group Members");
            shareHtml=htmlPages.get(0).getTemplateContent();
            webView.loadDataWithBaseURL("", shareHtml, "text/html", "UTF-8", "");
        }
    }
}
