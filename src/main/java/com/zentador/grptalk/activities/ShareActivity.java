/*
 * Lets the user share a group call's details. The intent supplies the call and a list of HTML
 * templates, and the call's membersJson is parsed into contacts. One template is shown in a
 * WebView, picked from the memberShare and nonMemberShare flags, the member count and the selected
 * tab. The tab strip is shown only when non-member sharing is "1" and members exist, and the tab
 * listener's a callback reloads the template. The share row sends the shown template as plain text
 * through a chooser.
 */
package com.zentador.grptalk.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mobile.android.grptalk.R;
import com.zentador.grptalk.models.CallTemplate;
import com.zentador.grptalk.models.ContactEntry;
import com.zentador.grptalk.models.GroupCall;
import com.zentador.grptalk.utils.ViewUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ShareActivity extends BaseActivity implements View.OnClickListener {

    RelativeLayout shareLayout;
    TabLayout tabLayout;
    ViewPager pager;
    ProgressBar progressBar;

    TextView titleText;
    GroupCall groupCall;
    CallTemplate shareHelper;
    WebView webView;
    ImageButton backButton;

    ArrayList<CallTemplate> templates = new ArrayList<>();
    ArrayList<ContactEntry> groupMembers;
    String shareHtml = "";
    FirebaseAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().a((CharSequence)null);

        Intent intent = getIntent();
        analytics = FirebaseAnalytics.getInstance(getApplicationContext());
        Bundle params = new Bundle();
        analytics.logEvent("GroupScheduleInfoShare", params);
        // loadTemplate reads indexes 0, 1 and 2, so the list must hold at least three templates
        // for the branches that use them.
        templates = intent.getParcelableArrayListExtra("templateVos");
        groupCall = new GroupCall();
        groupCall = intent.getParcelableExtra("groupCallVo");
        // The TypeToken keeps the generic List<ContactEntry> type, which erasure would otherwise
        // drop, so Gson can build ContactEntry items.
        Type listType = new TypeToken<List<ContactEntry>>() {}.getType();
        groupMembers = new Gson().fromJson(groupCall.membersJson,listType);
        shareHelper = new CallTemplate();
        initViews();
        updateVisibility();
    }

    void initViews() {
        shareLayout = (RelativeLayout) findViewById(R.id.lyt_share);
        shareLayout.setOnClickListener(this);
        ViewUtils.applyClickEffect(shareLayout);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        pager = (ViewPager) findViewById(R.id.pager);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        titleText = (TextView) findViewById(R.id.txttittlesharedcalls);
        webView = (WebView) findViewById(R.id.webView);
        tabLayout.a(tabLayout.newTab().a("Group Members"));
        tabLayout.a(tabLayout.newTab().a("Non Members"));

        backButton = (ImageButton) findViewById(R.id.btnBack);
        backButton.setOnClickListener(this);

        tabLayout.a(new TabLayout.OnTabSelectedListener() {
            @Override
            public void a(TabLayout.Tab tab) {
                loadTemplate();
            }

            @Override
            public void b(TabLayout.Tab tab) {

            }

            @Override
            public void c(TabLayout.Tab tab) {
            }
        });

    }

    void updateVisibility() {

        // The flags are compared as the string "1" with equals called on the field, so both must
        // be non-null.
        if(groupCall.nonMemberShare.equals("1")) {
            if(groupMembers.size() > 0) {
                tabLayout.setVisibility(View.VISIBLE);
            } else {
                tabLayout.setVisibility(View.GONE);
            }
        } else {
            tabLayout.setVisibility(View.GONE);
        }
        loadTemplate();
    }


        private void loadTemplate() {
                   // A colour value of 0 is fully transparent, so the layout behind the WebView
                   // shows through.
                   webView.setBackgroundColor(0);
            WebSettings settings = webView.getSettings();
            // JavaScript is enabled for the loaded template HTML.
            settings.setJavaScriptEnabled(true);
            // Links whose URL contains the share host string open in an external viewer through
            // ACTION_VIEW, and true stops the WebView from loading them; all other links load
            // inside the WebView.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    boolean result = false;
                    if (url.contains("www.callshare.example")) {
                        result = true;
                        view.getContext().startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                    return result;
                }
            });

                // With members: if both flags are "1", tab 0 shows template 2 and other tabs show
                // template 1; member sharing only shows template 2; non-member sharing only shows
                // template 0 on tab 0, otherwise template 1. Without members, non-member sharing
                // shows template 1.
                if (groupMembers.size() > 0) {

                if(groupCall.memberShare.equals("1") && groupCall.nonMemberShare.equals("1")) {
                    titleText.setText("Share Call Details With");

                        if (tabLayout.getSelectedTabPosition() == 0) {
                            shareHtml = templates.get(2).html;
                            webView.loadDataWithBaseURL("", shareHtml, "text/html", "UTF-8", "");

                        } else {
                            shareHtml = templates.get(1).html;
                            webView.loadDataWithBaseURL("", shareHtml, "text/html", "UTF-8", "");

                        }

                } else if(groupCall.memberShare.equals("1")) {
                    titleText.setText("Share Call Details With Group Members");
                    shareHtml = templates.get(2).html;
                    webView.loadDataWithBaseURL("", shareHtml, "text/html", "UTF-8", "");

                } else if(groupCall.nonMemberShare.equals("1")) {
                    titleText.setText("Share Call Details With");

                        if (tabLayout.getSelectedTabPosition() == 0) {
                            shareHtml = templates.get(0).html;
                            webView.loadDataWithBaseURL("", shareHtml, "text/html", "UTF-8", "");

                        } else {
                            shareHtml = templates.get(1).html;
                            webView.loadDataWithBaseURL("", shareHtml, "text/html", "UTF-8", "");

                        }
                }

                } else {
                if(groupCall.memberShare.equals("1") && groupCall.nonMemberShare.equals("1")) {
                    titleText.setText("Share Call Details With Non Members ");

                    shareHtml = templates.get(1).html;
                    webView.loadDataWithBaseURL("", shareHtml, "text/html", "UTF-8", "");

                } else if(groupCall.nonMemberShare.equals("1")) {
                    titleText.setText("Share Call Details With Non Members");

                    shareHtml = templates.get(1).html;
                    webView.loadDataWithBaseURL("", shareHtml, "text/html", "UTF-8", "");

                }
             }

            // This check runs after the branches above, so when both flags are "0" it sets this
            // title and template 0 whatever the member count. Combinations that no branch matches
            // leave the title and page unchanged.
            if(groupCall.memberShare.equals("0") && groupCall.nonMemberShare.equals("0")) {
                titleText.setText("Share Call Details With Group Members");

                shareHtml = templates.get(0).html;
                webView.loadDataWithBaseURL("", shareHtml, "text/html", "UTF-8", "");

            }



        }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lyt_share : {
                try {
                    Intent share = new Intent(android.content.Intent.ACTION_SEND);
                    share.setType("text/html");
                    share.putExtra(Intent.EXTRA_SUBJECT,"GRPTALK");
                    // Html.fromHtml turns the template into styled text, and toString drops the
                    // markup, so the plain text is wrapped with a heading and blank lines.
                    share.putExtra(Intent.EXTRA_TEXT, "\n" + "Grptalk Invitation" + "\n\n" +  android.text.Html.fromHtml(shareHtml).toString() + " \n\n");
                    startActivity(Intent.createChooser(share, "choose one"));
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }break;
            // Finishes with the reverse slide animations.
            case R.id.btnBack:finish();overridePendingTransition(R.anim.move_left_in_activity,R.anim.move_right_out_activity);break;
            default:break;
        }
    }
}
