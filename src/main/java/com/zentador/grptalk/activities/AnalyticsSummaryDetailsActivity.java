/*
 * Shows the breakdown behind one summary type passed in the intent as summarytype ("1", "2" or
 * "3"), along with fromdate and todate. Types 1 and 2 get a horizontal strip of sub-summary
 * choices built locally, and tapping one fetches its rows. Type 3 skips the strip and fetches
 * scheduled rows once. Each fetch shows a progress dialog and sends the period, auth key and app
 * version through ApiClient on the shared Volley queue. ResponseParser reads the reply, and a true
 * status fills the vertical list or shows the no-data text. Failures show a non-cancelable dialog
 * whose Retry repeats the same fetch.
 */
package com.zentador.grptalk.activities;

import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mobile.android.grptalk.R;
import com.zentador.grptalk.GrpTalkApplication;
import com.zentador.grptalk.adapters.SubSummaryAdapter;
import com.zentador.grptalk.adapters.SummaryAdapter;
import com.zentador.grptalk.database.SessionManager;
import com.zentador.grptalk.models.ScheduledResponse;
import com.zentador.grptalk.models.SubSummaryItem;
import com.zentador.grptalk.models.SummaryItem;
import com.zentador.grptalk.models.SummaryResponse;
import com.zentador.grptalk.models.UserAccount;
import com.zentador.grptalk.network.ApiClient;
import com.zentador.grptalk.network.ResponseParser;
import com.zentador.grptalk.utils.AppUtils;
import com.zentador.grptalk.utils.ConnectionChecker;
import com.zentador.grptalk.utils.MessageDialog;

import java.util.ArrayList;

/*
AnalyticsSummaryDetailsActivity is for highlight summary details like dialin and dialout
* */

public class AnalyticsSummaryDetailsActivity extends AppCompatActivity implements View.OnClickListener, SubSummaryAdapter.SubSummaryListener, SummaryAdapter.SummaryListener {
    //object declaration
    RequestQueue requestQueue;
    /**
     * Consulted only by the error listeners, which choose between two branches based on
     * connectivity.
     */
    ConnectionChecker networkHelper;
    SessionManager dbHelper;
    /**
     * Read once in onCreate; every fetch sends its authKey.
     */
    UserAccount userInfo;

    /**
     * Filled once by loadSubSummaries, and its order defines selectedIndex. It stays empty for
     * type 3.
     */
    ArrayList<SubSummaryItem> subSummaryItems = new ArrayList<>();
    /**
     * Each list is replaced, never appended to: summaryItems by successful detail or account
     * fetches, scheduledItems by loadScheduledSummary.
     */
    ArrayList<SummaryItem> summaryItems = new ArrayList<>(), scheduledItems = new ArrayList<>();
    SummaryResponse summaryResponse;
    /**
     * Holds the parseScheduled result of loadAccountSummary; only its items field is read.
     */
    ScheduledResponse detailsResponse;

    /**
     * summaryType, fromDate and toDate come from the intent in onCreate and are sent unchanged by
     * every fetch. responseStatus and responseMessage keep the last parser result.
     */
    String summaryType, fromDate, toDate, responseStatus, responseMessage;

    ImageView backButton;
    /**
     * Passed to every MessageDialog as its third argument.
     */
    CoordinatorLayout rootLayout;

    //summry items declaration
    RecyclerView subSummaryList, summaryList;
    SubSummaryAdapter subSummaryAdapter;
    SummaryAdapter summaryAdapter;

    /**
     * Starts at 0, which matches the item that onCreate loads by default for both types 1 and 2. A
     * tap sets it from indexOf, which gives -1 for an item not in the list.
     */
    public int selectedIndex;

    //noDataText is used when there is no data
    TextView summaryTypeText, noDataText;



    /**
     * The sub-summary strip scrolls horizontally. The summary list uses the single-argument
     * LinearLayoutManager, which lays out vertically.
     */
    private void initViews() {
        backButton = (ImageView) findViewById(R.id.imgback);
        backButton.setOnClickListener(this);

        summaryList = (RecyclerView) findViewById(R.id.rcySummary);

        subSummaryList = (RecyclerView) findViewById(R.id.rcySubSummaries);

        summaryTypeText = (TextView) findViewById(R.id.txt_summary_type);

        subSummaryList.setLayoutManager(new LinearLayoutManager(AnalyticsSummaryDetailsActivity.this, LinearLayoutManager.HORIZONTAL, false));
        summaryList.setLayoutManager(new LinearLayoutManager(AnalyticsSummaryDetailsActivity.this));

        rootLayout = (CoordinatorLayout) findViewById(R.id.container);

        noDataText = (TextView) findViewById(R.id.txtnodata);
    }
    //summary title
    private void setSummaryTitle() {
        // Any value other than "1" or "2" falls through to "Group Admin", so type "3" shows that
        // title.
        summaryTypeText.setText(summaryType.equals("1") ? "My Account" : summaryType.equals("2") ? "Sub Accounts" : "Group Admin");
    }

    /**
     * Items are added in display order, and each code is later sent as the type argument. For type
     * 1, Dial In sends "2", Dial Out "1" and Schedulled Calls "3". For type 2, Quota sends "1" and
     * Pool "2".
     */
    private void loadSubSummaries() {


        if (summaryType.equals("1")) {

            SubSummaryItem item = new SubSummaryItem();
            item.name= "Dial In";
            item.code = "2";
            subSummaryItems.add(item);

            item = new SubSummaryItem();
            item.name= "Dial Out";
            item.code = "1";
            subSummaryItems.add(item);

            item = new SubSummaryItem();
            item.name= "Schedulled Calls";
            item.code = "3";
            subSummaryItems.add(item);
        } else if (summaryType.equals("2")) {

            SubSummaryItem item = new SubSummaryItem();
            item.name= "Quota";
            item.code = "1";
            subSummaryItems.add(item);


            item = new SubSummaryItem();
            item.name= "Pool";
            item.code = "2";
            subSummaryItems.add(item);

        }

        // This activity is passed twice and implements SubSummaryListener, so strip taps come back
        // to onSubSummaryClick.
        subSummaryAdapter = new SubSummaryAdapter(subSummaryItems, this, this);
        subSummaryList.setAdapter(subSummaryAdapter);
    }


    @Override
    public void onSubSummaryClick(SubSummaryItem item) {

        if (item.name.equals("Quota") || item.name.equals("Pool")) {
            loadAccountSummary(""+item.code);
        } else
        loadSummaryDetails(""+item.code);

        selectedIndex = subSummaryItems.indexOf(item);
        subSummaryAdapter.g();
    }

    @Override
    public void onSummaryClick(SummaryItem item) {

    }

    //loadSummaryDetails loads the summary details for the selected sub summary type
    void loadSummaryDetails(final String type) {

        AppUtils.dismissProgress();
        AppUtils.showProgress(AnalyticsSummaryDetailsActivity.this, "Please wait...");

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.dismissProgress();
                Log.d("Success Response: ", "" + response);

                ResponseParser parser = new ResponseParser();
                // The parser fills status and message while parsing, so the two reads below depend
                // on this call running first.
                summaryResponse = parser.parseSummary(response);

                responseStatus = parser.status;
                responseMessage = parser.message;


                // The status is compared ignoring case, so "TRUE" also passes. A null or any other
                // value skips the redraw.
                if (responseStatus != null && responseStatus.equalsIgnoreCase("true")) {

                    summaryItems = summaryResponse.items;
                    showSummaryList(type);
                }

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppUtils.dismissProgress();
                error.printStackTrace();
                error.getStackTrace();

                if (error.networkResponse != null)
                    Log.d("Error Response code: ", "" + error.networkResponse.statusCode);


                // Both branches show the same Retry/Cancel dialog with the same message. Only the
                // connected branch wraps show() in try/catch, printing an exception there instead
                // of throwing it.
                if (networkHelper.isConnected()) {
                    MessageDialog messageDialog = new MessageDialog(AnalyticsSummaryDetailsActivity.this, 2, rootLayout)
                            .setMessage(AnalyticsSummaryDetailsActivity.this.getResources().getString(R.string.somtingwentworng))
                            .setPositiveText("Retry")
                            .setNegativeText("Cancel")
                            .setNegativeClickListener(new MessageDialog.DialogButtonListener() {
                                @Override
                                public void onClick(MessageDialog dialog) {
                                    dialog.dismiss();

                                }
                            }).setPositiveClickListener(new MessageDialog.DialogButtonListener() {
                                @Override
                                public void onClick(MessageDialog dialog) {
                                    // The positive button sends the request again; the negative
                                    // one only closes the dialog.
                                    dialog.dismiss();
                                    loadSummaryDetails(type);
                                }
                            });
                    // Not cancelable, so the user must press Retry or Cancel to leave it.
                    messageDialog.setCancelable(false);

                    try {
                        messageDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    MessageDialog messageDialog = new MessageDialog(AnalyticsSummaryDetailsActivity.this, 2, rootLayout)
                            .setMessage(AnalyticsSummaryDetailsActivity.this.getResources().getString(R.string.somtingwentworng))
                            .setPositiveText("Retry")
                            .setNegativeText("Cancel")
                            .setNegativeClickListener(new MessageDialog.DialogButtonListener() {
                                @Override
                                public void onClick(MessageDialog dialog) {
                                    dialog.dismiss();

                                }
                            }).setPositiveClickListener(new MessageDialog.DialogButtonListener() {
                                @Override
                                public void onClick(MessageDialog dialog) {
                                    dialog.dismiss();
                                    loadSummaryDetails(type);
                                }
                            });
                    messageDialog.setCancelable(false);
                    messageDialog.show();
                }
            }
        };
        //getting Summar details using ApiClient.fetchSummaryDetails
        ApiClient.fetchSummaryDetails(fromDate, toDate, userInfo.authKey, type, "ASC", getResources().getString(R.string.version_name), requestQueue, responseListener, errorListener);


    }

    /**
     * An empty result hides the title and the list and shows noDataText. A non-empty one builds a
     * new SummaryAdapter with the given type and makes the title and list visible again. Either
     * way, each response fully replaces what the previous one displayed.
     */
    void showSummaryList(String type) {

        if (summaryItems.size() == 0) {
            noDataText.setVisibility(View.VISIBLE);
            summaryTypeText.setVisibility(View.GONE);
            summaryList.setVisibility(View.GONE);
        } else {
            summaryList.setVisibility(View.VISIBLE);
            summaryAdapter = new SummaryAdapter(type, summaryItems, AnalyticsSummaryDetailsActivity.this, this);
            summaryList.setAdapter(summaryAdapter);

            summaryTypeText.setVisibility(View.VISIBLE);
            noDataText.setVisibility(View.GONE);
        }
    }

    /**
     * Follows the same flow as loadSummaryDetails, but uses ApiClient.fetchAccountSummary and
     * parseScheduled. Its items also go into summaryItems and through showSummaryList, so both
     * fetches share one list view and one adapter field. Retry calls this method again with the
     * same type.
     */
    void loadAccountSummary(final String type) {

        AppUtils.dismissProgress();
        AppUtils.showProgress(AnalyticsSummaryDetailsActivity.this, "Please wait...");

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.dismissProgress();
                Log.d("Success Response: ", "" + response);

                ResponseParser parser = new ResponseParser();
                // Status and message are read from the parser after this parse, exactly as in
                // loadSummaryDetails.
                detailsResponse = parser.parseScheduled(response);

                responseStatus = parser.status;
                responseMessage = parser.message;


                if (responseStatus != null && responseStatus.equalsIgnoreCase("true")) {

                    summaryItems = detailsResponse.items;
                    showSummaryList(type);
                }

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppUtils.dismissProgress();
                error.printStackTrace();
                error.getStackTrace();

                if (error.networkResponse != null)
                    Log.d("Error Response code: ", "" + error.networkResponse.statusCode);


                if (networkHelper.isConnected()) {
                    MessageDialog messageDialog = new MessageDialog(AnalyticsSummaryDetailsActivity.this, 2, rootLayout)
                            .setMessage(AnalyticsSummaryDetailsActivity.this.getResources().getString(R.string.somtingwentworng))
                            .setPositiveText("Retry")
                            .setNegativeText("Cancel")
                            .setNegativeClickListener(new MessageDialog.DialogButtonListener() {
                                @Override
                                public void onClick(MessageDialog dialog) {
                                    dialog.dismiss();

                                }
                            }).setPositiveClickListener(new MessageDialog.DialogButtonListener() {
                                @Override
                                public void onClick(MessageDialog dialog) {
                                    dialog.dismiss();
                                    loadAccountSummary(type);
                                }
                            });
                    messageDialog.setCancelable(false);

                    try {
                        messageDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    MessageDialog messageDialog = new MessageDialog(AnalyticsSummaryDetailsActivity.this, 2, rootLayout)
                            .setMessage(AnalyticsSummaryDetailsActivity.this.getResources().getString(R.string.somtingwentworng))
                            .setPositiveText("Retry")
                            .setNegativeText("Cancel")
                            .setNegativeClickListener(new MessageDialog.DialogButtonListener() {
                                @Override
                                public void onClick(MessageDialog dialog) {
                                    dialog.dismiss();

                                }
                            }).setPositiveClickListener(new MessageDialog.DialogButtonListener() {
                                @Override
                                public void onClick(MessageDialog dialog) {
                                    dialog.dismiss();
                                    loadAccountSummary(type);
                                }
                            });
                    messageDialog.setCancelable(false);
                    messageDialog.show();
                }
            }
        };

        // The type is "1" for Quota or "2" for Pool, and the period, auth key and version are the
        // same as in the other fetches.
        ApiClient.fetchAccountSummary(fromDate, toDate, userInfo.authKey, type, "ASC", getResources().getString(R.string.version_name), requestQueue, responseListener, errorListener);


    }

    /**
     * Mirrors showSummaryList, but reads scheduledItems and passes an empty type string to
     * SummaryAdapter.
     */
    void showScheduledList() {

        if (scheduledItems.size() == 0) {
            noDataText.setVisibility(View.VISIBLE);
            summaryTypeText.setVisibility(View.GONE);
            summaryList.setVisibility(View.GONE);
        } else {
            summaryList.setVisibility(View.VISIBLE);
            summaryAdapter = new SummaryAdapter("", scheduledItems, AnalyticsSummaryDetailsActivity.this, this);
            summaryList.setAdapter(summaryAdapter);

            summaryTypeText.setVisibility(View.VISIBLE);
            noDataText.setVisibility(View.GONE);
        }
    }

    /**
     * Called only for summary type 3 at startup and by its own Retry. parseSummaryItems returns
     * the list directly, and it is assigned before the status check, so a non-true status still
     * replaces scheduledItems even though nothing is redrawn.
     */
    void loadScheduledSummary() {

        AppUtils.dismissProgress();
        AppUtils.showProgress(AnalyticsSummaryDetailsActivity.this, "Please wait...");

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.dismissProgress();
                Log.d("Success Response: ", "" + response);

                ResponseParser parser = new ResponseParser();
                scheduledItems = parser.parseSummaryItems(response);

                responseStatus = parser.status;
                responseMessage = parser.message;


                if (responseStatus != null && responseStatus.equalsIgnoreCase("true")) {

                    showScheduledList();
                }

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppUtils.dismissProgress();
                error.printStackTrace();
                error.getStackTrace();

                if (error.networkResponse != null)
                    Log.d("Error Response code: ", "" + error.networkResponse.statusCode);


                if (networkHelper.isConnected()) {
                    MessageDialog messageDialog = new MessageDialog(AnalyticsSummaryDetailsActivity.this, 2, rootLayout)
                            .setMessage(AnalyticsSummaryDetailsActivity.this.getResources().getString(R.string.somtingwentworng))
                            .setPositiveText("Retry")
                            .setNegativeText("Cancel")
                            .setNegativeClickListener(new MessageDialog.DialogButtonListener() {
                                @Override
                                public void onClick(MessageDialog dialog) {
                                    dialog.dismiss();

                                }
                            }).setPositiveClickListener(new MessageDialog.DialogButtonListener() {
                                @Override
                                public void onClick(MessageDialog dialog) {
                                    dialog.dismiss();
                                    loadScheduledSummary();
                                }
                            });
                    messageDialog.setCancelable(false);

                    try {
                        messageDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    MessageDialog messageDialog = new MessageDialog(AnalyticsSummaryDetailsActivity.this, 2, rootLayout)
                            .setMessage(AnalyticsSummaryDetailsActivity.this.getResources().getString(R.string.somtingwentworng))
                            .setPositiveText("Retry")
                            .setNegativeText("Cancel")
                            .setNegativeClickListener(new MessageDialog.DialogButtonListener() {
                                @Override
                                public void onClick(MessageDialog dialog) {
                                    dialog.dismiss();

                                }
                            }).setPositiveClickListener(new MessageDialog.DialogButtonListener() {
                                @Override
                                public void onClick(MessageDialog dialog) {
                                    dialog.dismiss();
                                    loadScheduledSummary();
                                }
                            });
                    messageDialog.setCancelable(false);
                    messageDialog.show();
                }
            }
        };

        // Unlike fetchSummaryDetails and fetchAccountSummary, this call passes no type argument.
        ApiClient.fetchScheduledSummary(fromDate, toDate, userInfo.authKey, "ASC", getResources().getString(R.string.version_name), requestQueue, responseListener, errorListener);


    }
    //onclick method for back button
    @Override
    public void onClick(View v) {

        // initViews registers only the back button with this listener.
        switch (v.getId()) {

            case R.id.imgback:
                onBackPressed();
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analytics_summary_details);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The network checker, queue and account must be ready before the first fetch below, which
        // uses requestQueue and userInfo.authKey.
        networkHelper = new ConnectionChecker(getApplicationContext());
        requestQueue = GrpTalkApplication.getInstance().getRequestQueue();

        dbHelper = new SessionManager(getApplicationContext());
        dbHelper.open();
        userInfo = dbHelper.getUserAccount();
        dbHelper.close();

        // The caller must supply all three extras. summaryType is compared with equals right away,
        // and the dates are sent exactly as given.
        summaryType = getIntent().getStringExtra("summarytype");
        fromDate = getIntent().getStringExtra("fromdate");
        toDate = getIntent().getStringExtra("todate");

        // Must run before setSummaryTitle and the loads, because they use the views found there.
        initViews();

        setSummaryTitle();

        //Account conditions based onClick methods
        if (summaryType.equals("1")) {

            // The default fetch matches item 0 of the strip: Dial In with code "2" here, and Quota
            // with code "1" in the next branch. This agrees with selectedIndex starting at 0.
            loadSubSummaries();
            loadSummaryDetails("2"); // Dial In as default
        } else if (summaryType.equals("2")) {

            loadSubSummaries();
            loadAccountSummary("1");// Quota as defaault
        } else if (summaryType.equals("3")) {

            // Type 3 builds no strip, so subSummaryAdapter stays null and the scheduled list is
            // fetched once. Any other type loads nothing and shows only the title.
            loadScheduledSummary();
        }
    }
}
