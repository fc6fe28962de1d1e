/*
 * Shows the call history of one group call and lets the user delete that history. onCreate reads
 * the GroupCall passed in the launching intent and the stored user account, binds the views, then
 * fills the header and the list from the call's history entries. The delete button asks for
 * confirmation, then deleteGroupCall sends the request through ApiClient; a status of true returns
 * the call to the caller as a result and closes the screen. Failures other than HTTP 401 or 403
 * open ErrorActivity with request code 406, and an OK result from it repeats the delete for the
 * same call.
 */
package com.zentador.grptalk.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mobile.android.grptalk.R;
import com.zentador.grptalk.GrpTalkApplication;
import com.zentador.grptalk.adapters.CallHistoryAdapter2;
import com.zentador.grptalk.network.ApiClient;
import com.zentador.grptalk.network.ResponseParser;
import com.zentador.grptalk.data.SessionManager;
import com.zentador.grptalk.models.CallHistory;
import com.zentador.grptalk.models.GroupCall;
import com.zentador.grptalk.models.UserAccount;
import com.zentador.grptalk.utils.AppUtils;
import com.zentador.grptalk.utils.ConnectionChecker;
import com.zentador.grptalk.utils.EndlessScrollListener;
import com.zentador.grptalk.utils.MessageDialog;
import com.zentador.grptalk.utils.ViewUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Handles its own clicks; onClick tells the back icon and the delete button apart by view id.
 */
public class QuickCallHistoryActivity extends AppCompatActivity implements View.OnClickListener {

    ImageView imgBack;
    RecyclerView recyclerView;
    Button btnDelete;

    CoordinatorLayout coordinator;
    ProgressBar progressBar;

    int pageSize = 10;
    /**
     * currentPage and lastPage are read only by the scroll listener in bindViews; nothing here
     * changes them, so both stay at 1.
     */
    int lastPage = 1;
    int currentPage = 1;
    int offset = 0;

    SessionManager session;

    CallHistoryAdapter2 adapter;
    /**
     * Set from the intent in onCreate and again by deleteGroupCall; it is the call sent back on
     * success and retried after ErrorActivity.
     */
    public GroupCall grpCall;
    TextView txtCallDetails;
    TextView txtQuickCall;
    TextView txtCallDuration;
    String source;
    RequestQueue requestQueue;
    ConnectionChecker connectivity;
    /**
     * status and message are written by the response listener when a non-null body is parsed, then
     * read in the same callback to choose a branch.
     */
    String status;
    String message;

    UserAccount userProfile;

    FirebaseAnalytics analytics;

    // call delete service

    public void deleteGroupCall(GroupCall group) {
        // Stored so that a retry from onActivityResult deletes this same call.
        grpCall = group;
        AppUtils.dismissProgressDialog();
        AppUtils.showProgressDialog(this, getResources().getString(R.string.delting_grptalk_loader));

        // Branches on the parsed status: true returns the call to the caller, false shows the
        // server's message, and a missing status falls through to the unauthorized check and then
        // to a toast.
        Response.Listener<String> responseBlock = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                AppUtils.dismissProgressDialog();
                try {
                    if (response!= null) {

                        ResponseParser parser = new ResponseParser();
                        parser.parse(response);
                        status = parser.status;
                        message = parser.message;
                    }
                    // A status that is neither true nor false matches no branch, so nothing is
                    // shown.
                    if (status != null) {
                        if (status.equalsIgnoreCase("true")) {

                            // -1 is RESULT_OK; the caller receives the deleted call under the key
                            // grpcall, and finish closes this screen.
                            setResult(-1, new Intent().putExtra("grpcall",group));
                            finish();

                        } else if (status.equalsIgnoreCase("false")) {
                            // The message comes from the parser, with a generic text when the
                            // server sent none.
                            new MessageDialog(QuickCallHistoryActivity.this, 1, coordinator)
                                    .setMessage(message != null ? message: "Something went wrong.")
                                    .setPositiveText("ok").setPositiveListener(new MessageDialog.DialogButtonListener() {
                                @Override
                                public void onButtonClick(MessageDialog dialog) {
                                    dialog.dismiss();
                                }
                            }).show();

                        }
                    } else if(response != null && response.equalsIgnoreCase("unauthorized")){
                        // Reached only when no status was parsed and the raw body is the word
                        // unauthorized, compared ignoring case.
                        AppUtils.handleUnauthorized(QuickCallHistoryActivity.this, session, coordinator);
                    }else {
                        // Any other body gets a toast whose text depends on whether the device
                        // reports a connection.
                        if (connectivity.isConnected()) {
                            Toast.makeText(getApplicationContext(),
                                    getResources().getString(R.string.somtingwentworng), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), "You don't have internet conncetion.",
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                } catch (Exception e) {
                    // Exceptions from parsing or building dialogs are only logged; the progress
                    // dialog was already dismissed above.
                    e.printStackTrace();
                }
            }
        };

        // Runs when Volley reports a failure; the HTTP status code, when there is a network
        // response, picks the handling.
        Response.ErrorListener errorBlock = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                AppUtils.dismissProgressDialog();
                volleyError.printStackTrace();
                volleyError.getStackTrace();
                if (volleyError.networkResponse!= null) {
                    Log.d("Error Response code: ", "" + volleyError.networkResponse.statusCode);
                    if (volleyError.networkResponse.statusCode == 401) {
                        AppUtils.handleUnauthorized(QuickCallHistoryActivity.this, session, coordinator);

                    } else if (volleyError.networkResponse.statusCode == 403) {
                        // The StatusMessage header is handed to handleForbidden; with null headers
                        // a 403 only dismisses the progress dialog.
                        Map<String, String> headers = volleyError.networkResponse.headers;

                        if (headers != null) {
                            AppUtils.handleForbidden(QuickCallHistoryActivity.this, coordinator, headers.get("StatusMessage"), userProfile.accessToken, getResources().getString(R.string.version_name), requestQueue);
                        }

                    } else {
                        // Any other status code, and errors with no network response below, open
                        // ErrorActivity with request code 406, which onActivityResult treats as a
                        // retry request.
                        startActivityForResult(new Intent(QuickCallHistoryActivity.this, ErrorActivity.class).putExtra("Name", "GrpCallDetail"), 406);
                    }
                } else {
                    startActivityForResult(new Intent(QuickCallHistoryActivity.this, ErrorActivity.class).putExtra("Name", "GrpCallDetail"), 406);
                }
            }
        };
        // The request carries the call id, the stored access token and the app's version name
        // string; the two listeners above receive the outcome.
        ApiClient.deleteCallHistory(group.id, userProfile.accessToken, getResources().getString(R.string.version_name), requestQueue, responseBlock, errorBlock);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_call_history);
        connectivity = new ConnectionChecker(getApplicationContext());
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        source = getIntent().getStringExtra("from");
        requestQueue = GrpTalkApplication.getInstance().getRequestQueue();
        // grpCall must be present in the intent, since showCallDetails reads its fields without a
        // null check.
        grpCall = getIntent().getParcelableExtra("grpcall");
        // The session is opened only to read the account and closed right after; userProfile
        // supplies the access token for every later request.
        session = new SessionManager(getApplicationContext());
        session.open();
        userProfile = session.getUserAccount();
        session.close();

        analytics= FirebaseAnalytics.getInstance(getApplicationContext());
        Bundle bundle = new Bundle();
        // Logs this event with an empty bundle on every creation of the activity.
        analytics.logEvent("QuickCall_History_InDetail", bundle);

        // bindViews must run first, because showCallDetails writes into the views it finds.
        bindViews();
        showCallDetails();
    }

    /**
     * Opens the detail screen for one entry, passing that entry and the current grpCall.
     */
    public void openHistoryDetail(CallHistory item, List<CallHistory> mgroupDetail) {
        Intent i = new Intent(this, QuickCallHistoryIndetail.class);
        i.putExtra("historyVo", item);
        i.putExtra("grpcall", grpCall);
        startActivity(i);
    }

    void bindViews() {

        imgBack = (ImageView) findViewById(R.id.imgback);
        imgBack.setOnClickListener(this);
        ViewUtils.styleIcon(imgBack);
        coordinator= (CoordinatorLayout)findViewById(R.id.container);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        txtCallDetails = (TextView) findViewById(R.id.txtCallDetails);
        txtQuickCall = (TextView) findViewById(R.id.txtquickcall);
        txtCallDuration = (TextView) findViewById(R.id.txtcallduration);
        btnDelete = (Button) findViewById(R.id.btndelete);
        btnDelete.setOnClickListener(this);
        // The same layout manager is given to the recycler view and to the scroll listener.
        final LinearLayoutManager layoutManager;
        layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView.a(new EndlessScrollListener(layoutManager) {
            @Override
            protected void loadMoreItems() {
                // Only clears the activity's isLoading flag, once, when currentPage has reached
                // lastPage; with both at 1 the first call does this.
                if (currentPage >= lastPage && QuickCallHistoryActivity.this.isLoading) {
                    QuickCallHistoryActivity.this.isLoading = false;
                    LinearLayoutManager llm = (LinearLayoutManager)recyclerView.getLayoutManager();
                }
            }

            @Override
            public boolean isLastPage()
            {
                // With both pages at 1 this returns false.
                return currentPage < lastPage;
            }

            @Override
            public boolean isLoading() {
                // Always reports not loading; the activity's isLoading field is not consulted
                // here.
                return false;
            }

        });

    }

    /**
     * Starts true and is only ever set false by loadMoreItems above.
     */
    private boolean isLoading = true;

    void showCallDetails() {
        txtQuickCall.setText(grpCall.name);
        // With an empty history the header texts stay unset and no adapter is attached, so the
        // list stays blank.
        if (grpCall.callHistory.size() > 0) {
            Date date = AppUtils.parseDate(grpCall.callHistory.get(0).callDate);
            // For example, a memberCount of 5 gives "5 Members  |  Last call on " followed by the
            // formatted date of the first history entry.
            txtCallDetails.setText(grpCall.callHistory.get(0).memberCount + " Members" + "  |  " + "Last call on " + AppUtils.formatDate(date));
            txtCallDuration.setText(grpCall.callHistory.get(0).callDuration);
            setupAdapter();
        }
    }

    void setupAdapter() {
        // The adapter shows grpCall.callHistory, the same list the header reads its first entry
        // from.
        adapter = new CallHistoryAdapter2(grpCall.callHistory, this, this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 406 from ErrorActivity is handled; RESULT_OK retries the delete for
        // grpCall and any other result leaves the screen as it is.
        switch (requestCode) {
            case 406:
                if (resultCode == RESULT_OK) {
                    deleteGroupCall(grpCall);
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.imgback:
                // No result is set on this path, so the caller gets RESULT_CANCELED.
                onBackPressed();

                break;
            case R.id.btndelete:
                // Delete dismisses the dialog and then starts the request; Cancel only dismisses.
                // This dialog gets null where the response dialogs pass the coordinator layout.
                new MessageDialog(this, 2, null)
                        .setMessage("All grptalk history of this group will be deleted")
                        .setPositiveText("Delete")
                        .setNegativeText("Cancel")
                        .setPositiveListener(new MessageDialog.DialogButtonListener() {
                            @Override
                            public void onButtonClick(MessageDialog dialog) {
                                dialog.dismiss();
                                deleteGroupCall(grpCall);
                            }
                        })
                        .setNegativeListener(new MessageDialog.DialogButtonListener() {
                            @Override
                            public void onButtonClick(MessageDialog dialog) {
                                dialog.dismiss();
                            }
                        })

                        .show();
                break;

        }
    }
}
