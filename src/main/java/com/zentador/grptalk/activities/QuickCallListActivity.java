/*
 * Shows the signed-in user's quick call history as a paged list, from which a call can be
 * restarted, deleted, opened in its own history screen, or turned into a group. onCreate reads the
 * user account from the session, wires the views and requests page one. Each successful page is
 * appended to callList, which updateView and refreshAndScroll render, and the endless scroll
 * listener asks for further pages until currentPage passes totalPages. startCall, deleteCall and
 * fetchHistory each send a Volley request through ApiClient and store their arguments in fields
 * first, so onActivityResult can repeat the request when ErrorActivity returns RESULT_OK for
 * request code 405, 406 or 404.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.mobile.android.grptalk.R;
import com.zentador.grptalk.GrpTalkApplication;
import com.zentador.grptalk.adapters.GrpCallAdapter;
import com.zentador.grptalk.api.ApiClient;
import com.zentador.grptalk.api.ResponseParser;
import com.zentador.grptalk.database.SessionManager;
import com.zentador.grptalk.models.GroupCall;
import com.zentador.grptalk.models.UserAccount;
import com.zentador.grptalk.utils.AppUtils;
import com.zentador.grptalk.utils.ConnectionChecker;
import com.zentador.grptalk.utils.EndlessScrollListener;
import com.zentador.grptalk.utils.MessageDialog;
import com.zentador.grptalk.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The activity is its own click listener, and the only click it handles is the back button's.
 */
public class QuickCallListActivity extends AppCompatActivity implements View.OnClickListener {
    ImageView backButton;
    ProgressBar progressBar;
    RecyclerView recyclerView;
    GrpCallAdapter adapter;
    CoordinatorLayout coordinatorLayout;
    LinearLayout emptyView;
    /**
     * Rows asked for per request, and also the divisor used to turn the server's total count into
     * totalPages.
     */
    int pageSize = 10;
    /**
     * One-based page number sent with the next history request; it is advanced only after a page
     * arrives successfully.
     */
    int currentPage = 1;
    /**
     * Starts at 1 so that a scroll-triggered load is allowed before the first reply has given a
     * real count.
     */
    int totalPages = 1;
    ArrayList<GroupCall> callList = new ArrayList<>();
    ConnectionChecker connectivity;
    UserAccount userData;
    RequestQueue requestQueue;
    /**
     * The fetch pair holds the history reply; the response pair is shared by the start and delete
     * replies.
     */
    String fetchStatus, fetchMessage, responseStatus, responseMessage;
    FirebaseAnalytics analytics;
    /**
     * Kept so that onActivityResult can repeat a failed start or delete with the same arguments.
     */
    String callId, callerId, mode;
    GroupCall selectedCall;
    SessionManager session;
    /**
     * True means no page request is in flight: onLoadMore clears it before fetching, and both
     * history callbacks set it back.
     */
    private boolean loading = true;
    /**
     * Index to scroll to after a page is appended; it is set to the last row before the next page
     * is requested.
     */
    int scrollPosition = 0;

    /**
     * Uses the stored callerId and mode "0", which makes startGroupCall send "False" as its third
     * flag.
     */
    public void startCall(GroupCall grpcall) {
        startCall(grpcall, this.callerId, "0");
    }

    /**
     * Status "1" marks the call as started and hands it to InProgressActivity, closing this
     * screen. Any other non-null status shows the server message, and confirming it returns to
     * HomeActivity. A reply with no status only hides the progress dialog.
     */
    public void startCall(final GroupCall grpcall, String callerId, String mode) {
        this.selectedCall = grpcall;
        this.callerId = callerId;
        this.mode = mode;
        AppUtils.showProgressDialog(this, "Initializing Quicktalk...");
        Response.Listener<String> Listner = new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                AppUtils.hideProgressDialog();
                try {
                    ResponseParser responseParser = new ResponseParser();
                    responseParser.parseStartCallResponse(s);
                    responseStatus = responseParser.status;
                    responseMessage = responseParser.message;

                    if (responseStatus != null) {
                        if (responseStatus.equalsIgnoreCase("1")) {
                            // The status is set before serialising, so InProgressActivity receives
                            // the call already in the started state.
                            grpcall.callStatus = "1";
                            Intent in = new Intent(QuickCallListActivity.this, InProgressActivity.class);
                            Gson gson = new Gson();
                            // The call travels as JSON text here, whereas openHistory and
                            // openCreateGroup put the object itself into the intent.
                            in.putExtra("grpcall", gson.toJson(grpcall));
                            in.putExtra("from", "Startnow");
                            startActivity(in);
                            // Finishing here means Back from the in-progress screen does not
                            // return to this list.
                            finish();
                            overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
                        } else {
                            MessageDialog md = new MessageDialog(QuickCallListActivity.this, 1, coordinatorLayout);
                            md.setMessage(responseMessage).setConfirmText("Ok").setConfirmClickListener(new MessageDialog.DialogButtonListener() {
                                @Override
                                public void onButtonClick(MessageDialog dialog) {
                                    dialog.dismiss();
                                    Intent intent = new Intent(QuickCallListActivity.this, HomeActivity.class);
                                    // CLEAR_TOP reuses a HomeActivity already in the task and
                                    // removes the activities above it.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    finish();
                                }
                            }).show();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                AppUtils.hideProgressDialog();
                e.printStackTrace();
                e.getStackTrace();
                // networkResponse is null when no HTTP reply arrived, as with a timeout or no
                // connection, so such failures also open the error screen.
                if (e.networkResponse != null) {
                    Log.d("Error Response code: ", e.networkResponse.statusCode + "");
                    // A 401 means the auth token was refused, so the expired-session handling runs
                    // instead of a retry.
                    if (e.networkResponse.statusCode == 401) {
                        AppUtils.showSessionExpired(QuickCallListActivity.this, session, coordinatorLayout);

                    } else {
                        // Request code 405 makes onActivityResult call startCall again with the
                        // stored call, callerId and mode.
                        startActivityForResult(new Intent(QuickCallListActivity.this, ErrorActivity.class).putExtra("Name", "StartGroupCall"), 405);
                    }
                } else {
                    startActivityForResult(new Intent(QuickCallListActivity.this, ErrorActivity.class).putExtra("Name", "StartGroupCall"), 405);
                }

            }
        };
        // A new random UUID is sent with every start request.
        UUID uuid = UUID.randomUUID();
        String appversion = getResources().getString(R.string.version_name);
        // Mode "0" sends "False" as the third flag and any other mode sends "True"; the second
        // flag is always "True".
        if (mode.equalsIgnoreCase("0")) {
            ApiClient.startGroupCall(grpcall.grpCallId, "True", "False", userData.authToken, String.valueOf(uuid), "", callerId, appversion, requestQueue, Listner, errorListener);
        } else {
            ApiClient.startGroupCall(grpcall.grpCallId, "True", "True", userData.authToken, String.valueOf(uuid), "", callerId, appversion, requestQueue, Listner, errorListener);
        }
    }

    /**
     * Opens the history screen for one call with request code 108; on RESULT_OK, onActivityResult
     * removes the returned call from this list.
     */
    public void openHistory(GroupCall group, List<GroupCall> list) {
        Intent intent = new Intent(this, QuickCallHistoryActivity.class);
        intent.putExtra("grpcall", group);

        startActivityForResult(intent, 108);
        overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
    }

    /**
     * The id and item are stored first so that request code 406 can repeat this delete. Any open
     * progress dialog is hidden before a new one is shown, so two never stack.
     */
    public void deleteCall(String id, final GroupCall item) {
        this.selectedCall = item;
        this.callId = id;
        AppUtils.hideProgressDialog();
        AppUtils.showProgressDialog(this, getResources().getString(R.string.delting_grptalk_loader));
        Response.Listener<String> Listner = new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                AppUtils.hideProgressDialog();
                try {
                    if (s != null) {
                        ResponseParser responseParser = new ResponseParser();
                        responseParser.parseDeleteResponse(s);
                        responseStatus = responseParser.status;
                        responseMessage = responseParser.message;
                    }
                    if (responseStatus != null) {
                        // "true" removes the item and re-renders; removing the last row makes
                        // updateView show the empty view instead.
                        if (responseStatus.equalsIgnoreCase("true")) {
                            callList.remove(item);
                            adapter.g();
                            updateView();
                        } else if (responseStatus.equalsIgnoreCase("false")) {
                            // The server message is shown when present, and a fixed fallback text
                            // otherwise.
                            new MessageDialog(QuickCallListActivity.this, 1, coordinatorLayout).setMessage((responseMessage != null) ? responseMessage : "Something went wrong.").setConfirmText("ok").setConfirmClickListener(new MessageDialog.DialogButtonListener() {
                                @Override
                                public void onButtonClick(MessageDialog dialog) {
                                    dialog.dismiss();
                                }
                            }).show();
                        }
                    } else if (s != null && s.equalsIgnoreCase("unauthorized")) {
                        AppUtils.showSessionExpired(QuickCallListActivity.this, session, coordinatorLayout);
                    } else if (connectivity.isConnectedToInternet()) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.somtingwentworng), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "You don't have internet conncetion.", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                AppUtils.hideProgressDialog();
                e.printStackTrace();
                e.getStackTrace();
                if (e.networkResponse != null) {
                    Log.d("Error Response code: ", e.networkResponse.statusCode + "");
                    if (e.networkResponse.statusCode == 401) {
                        AppUtils.showSessionExpired(QuickCallListActivity.this, session, coordinatorLayout);
                    } else if (e.networkResponse.statusCode == 403) {
                        Map<String, String> errorMap = e.networkResponse.headers;
                        if (errorMap != null) {
                            AppUtils.showAccessDenied(QuickCallListActivity.this, coordinatorLayout, errorMap.get("StatusMessage"), userData.authToken, getResources().getString(R.string.version_name), requestQueue);
                        }
                    } else {
                        // Request code 406 makes onActivityResult call deleteCall again with the
                        // stored callId and selectedCall.
                        startActivityForResult(new Intent(QuickCallListActivity.this, ErrorActivity.class).putExtra("Name", "GrpCallDetail"), 406);
                    }
                } else {
                    startActivityForResult(new Intent(QuickCallListActivity.this, ErrorActivity.class).putExtra("Name", "GrpCallDetail"), 406);
                }
            }
        };
        ApiClient.deleteGroupCall(id, userData.authToken, getResources().getString(R.string.version_name), requestQueue, Listner, errorListener);
    }

    /**
     * this method is called to fetch histories with page
     *
     * @param ifFirstTime this parameter is checked to show progressbar.
     */

    void fetchHistory(boolean ifFirstTime) {
        // The first load blocks with a dialog, while later pages show only the inline progress
        // bar.
        if (ifFirstTime) {
            AppUtils.hideProgressDialog();
            AppUtils.showProgressDialog(this, getResources().getString(R.string.fetchingrepoeets));
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }
        Response.Listener<String> Listner = new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                AppUtils.hideProgressDialog();
                // loading is reset before parsing so that a parse exception does not stop further
                // page loads.
                loading = true;
                try {
                    ResponseParser responseParser = new ResponseParser();
                    ArrayList<GroupCall> list = new ArrayList<>();
                    if (s != null) {
                        progressBar.setVisibility(View.GONE);
                        Log.e("response", s);
                        list = responseParser.parseQuickCallHistory(s, userData.userId);
                        fetchStatus = responseParser.status;
                        fetchMessage = responseParser.message;
                    }
                    if (fetchStatus != null) {
                        if (fetchStatus.equalsIgnoreCase("true")) {
                            callList.addAll(list);
                            // Ceiling division of the total count by the page size: a count of 23
                            // gives 2 + 1 = 3 pages, 20 gives 2 + 0 = 2, and 0 gives 0.
                            totalPages = (int) (responseParser.totalCount / pageSize) + ((responseParser.totalCount % pageSize) > 0 ? 1 : 0);
                            updateView();
                            // This runs after updateView so that it acts on the adapter updateView
                            // has just set.
                            refreshAndScroll();
                            // Incremented only on success, so a failed page is asked for again on
                            // the next attempt.
                            currentPage++;
                        } else {
                            // A non-"true" status adds nothing, but it still switches between the
                            // list and the empty view.
                            updateView();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.somtingwentworng), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                AppUtils.hideProgressDialog();
                e.printStackTrace();
                // The error path also resets loading; without it, no further page could be
                // requested after one failure.
                loading = true;
                e.getStackTrace();
                progressBar.setVisibility(View.GONE);
                if (e.networkResponse != null) {
                    Log.d("Error Response code: ", e.networkResponse.statusCode + "");
                    if (e.networkResponse.statusCode == 401) {
                        AppUtils.showSessionExpired(QuickCallListActivity.this, session, coordinatorLayout);
                    } else {
                        // Request code 404 calls fetchHistory(true) again, which asks for the same
                        // currentPage.
                        startActivityForResult(new Intent(QuickCallListActivity.this, ErrorActivity.class).putExtra("Name", "quickcallhistory"), 404);
                    }
                } else {
                    startActivityForResult(new Intent(QuickCallListActivity.this, ErrorActivity.class).putExtra("Name", "quickcallhistory"), 404);
                }
            }
        };
        UUID uuid = UUID.randomUUID();
        String appversion = getResources().getString(R.string.version_name);
        // The page number and page size sent here are the same fields that onLoadMore and
        // totalPages rely on.
        ApiClient.getQuickCallHistory(userData.authToken, appversion, String.valueOf(uuid), currentPage, pageSize, requestQueue, Listner, errorListener);
    }

    /**
     * Passes the call and its members to CreateGroupActivity as a plain start, with no result
     * handled here.
     */
    public void openCreateGroup(GroupCall group) {
        Intent intent = new Intent(this, CreateGroupActivity.class);
        intent.putExtra("from", "quickcallhistory");
        intent.putExtra("members", group.members);
        intent.putExtra("grpcall", group);
        startActivity(intent);
        overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
    }

    /**
     * Deletes at once using the call's own grpCallId as the id.
     */
    public void confirmDelete(GroupCall group) {
        deleteCall(group.grpCallId, group);
    }

    void initViews() {
        backButton = (ImageView) findViewById(R.id.imgback);
        backButton.setOnClickListener(this);
        ViewUtils.applyClickEffect(backButton);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.container);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        emptyView = (LinearLayout) findViewById(R.id.noquickcall);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Adds the scroll listener to RecyclerView
        recyclerView.a(new EndlessScrollListener(mLayoutManager) {
            @Override
            protected void onLoadMore() {
                if (totalPages < currentPage)
                    return;
                if (loading) {
                    loading = false;
                    fetchHistory(false);
                    LinearLayoutManager mLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    // With 10 rows shown this is 9, so after the next page is appended the list
                    // returns to the row the user had reached.
                    scrollPosition = callList.size() - 1;
                }
            }

            @Override
            public boolean isLastPage() {
                // Uses the same test as onLoadMore: it is the last page once currentPage is
                // greater than totalPages.
                return !(totalPages >= currentPage);
            }

            @Override
            public boolean isLoading() {
                return false;
            }
        });
    }

    /**
     * A new adapter is built over the same callList each time, and it is only created while the
     * list is non-empty.
     */
    void updateView() {
        if (callList.size() > 0) {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            adapter = new GrpCallAdapter(callList, this, this);
            recyclerView.setAdapter(adapter);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    void refreshAndScroll() {
        adapter.g();
        // The scroll only happens when the index lies inside the list; scrollPosition starts at 0,
        // so the first page stays at the top.
        if (scrollPosition >= 0 && scrollPosition < callList.size()) {
            recyclerView.b(scrollPosition);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 108: {
                if (resultCode == RESULT_OK) {
                    // Matches by grpCallId rather than by object, because the returned call is a
                    // separate copy from the intent; if several rows share the id, the last one
                    // found is removed.
                    selectedCall = data.getParcelableExtra("grpcall");
                    GroupCall deletedcall = null;
                    for (GroupCall item : callList) {
                        if (item.grpCallId.equals(selectedCall.grpCallId)) {
                            deletedcall = item;
                        }
                    }
                    if (deletedcall != null) {
                        callList.remove(deletedcall);
                    }
                    adapter.g();
                    updateView();
                }
                break;
            }
            // A retry from the history error screen reloads with the blocking dialog.
            case 404: {
                if (resultCode == RESULT_OK) {
                    fetchHistory(true);
                }
                break;
            }
            // Repeats the start with the arguments stored by the failed call.
            case 405: {
                if (resultCode == RESULT_OK) {
                    startCall(selectedCall, callerId, mode);
                }
                break;
            }
            // Repeats the delete with the id and item stored by the failed call.
            case 406: {
                if (resultCode == RESULT_OK) {
                    deleteCall(callId, selectedCall);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgback:
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_call);
        connectivity = new ConnectionChecker(getApplicationContext());
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        requestQueue = GrpTalkApplication.getInstance().getRequestQueue();
        session = new SessionManager(getApplicationContext());
        // The session is opened only to read the account and is closed again straight away.
        session.open();
        userData = session.getUserAccount();
        session.close();
        analytics = FirebaseAnalytics.getInstance(getApplicationContext());
        Bundle baerBundle = new Bundle();
        // Logs a screen event with an empty parameter bundle.
        analytics.logEvent("QuickCall_History_list", baerBundle);
        initViews();
        // initViews must run first, because the reply handlers use the progress bar, the recycler
        // view and the empty view.
        fetchHistory(true);
    }




}
