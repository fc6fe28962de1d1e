/*
 * Runs the post-call rating screen. On creation it reads the stored user, takes the parcelled call
 * and batch id from the launching intent, then fetches rating options and shows them in a
 * horizontal RecyclerView through RatingAdapter. Tapping a rating makes it the only selected one
 * and builds toggle buttons for its reasons, mostly two per row. Submit checks that a rating and
 * at least one reason are picked, then posts them with the typed feedback; success finishes with
 * RESULT_OK. Failed requests go to the session-expiry or forbidden handlers, or open
 * ErrorActivity, whose result can trigger a reload or a resubmit.
 */
package com.zentador.grptalk.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mobile.android.grptalk.R;
import com.zentador.grptalk.GrpTalkApplication;
import com.zentador.grptalk.adapters.RatingAdapter;
import com.zentador.grptalk.api.ApiClient;
import com.zentador.grptalk.api.ResponseParser;
import com.zentador.grptalk.db.SessionManager;
import com.zentador.grptalk.models.GroupCall;
import com.zentador.grptalk.models.RatingItem;
import com.zentador.grptalk.models.ReasonItem;
import com.zentador.grptalk.models.UserAccount;
import com.zentador.grptalk.utils.AppUtils;
import com.zentador.grptalk.utils.ConnectionChecker;

import java.util.ArrayList;
import java.util.Map;

public class RateCallActivity extends AppCompatActivity implements View.OnClickListener,RatingAdapter.OnRatingSelectedListener {

    CoordinatorLayout rootLayout;
    RecyclerView imagesRecycler;
    RatingAdapter adapter;
    LinearLayout reasonsContainer,reasonsLayout;
    Button submitButton;
    ImageView closeButton;
    TextView whatReasonText,ratingNameText;
    EditText feedbackEdit;
    /**
     * Parcelled call from the "grpcall" extra; submitRating sends its callId, so it must be
     * present before a submit.
     */
    public GroupCall grpCall;
    ArrayList<RatingItem> ratings;
    /**
     * Reason list of the current rating, shared by reference with that RatingItem; it stays null
     * until a rating is tapped or isSelectionValid finds one, and submitRating iterates it, so it
     * must be set by then.
     */
    ArrayList<ReasonItem> reasons = null;
    String batchId;
    FirebaseAnalytics analytics;

    ConnectionChecker sessionManager;
    /**
     * Opened only briefly in onCreate to read the user, and later handed to handleSessionExpired
     * on a 401.
     */
    SessionManager dbHelper;
    RequestQueue requestQueue;
    UserAccount userProfile;
    /**
     * Overwritten by each parser; only a status equal to "true", ignoring case, counts as success.
     */
    String responseStatus,responseMessage;

    /**
     * Last tapped rating; reasonClickListener uses it to find which RatingItem the toggled reasons
     * belong to.
     */
    RatingItem selectedRating;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate_call);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        sessionManager = new ConnectionChecker(getApplicationContext());
        requestQueue = GrpTalkApplication.getInstance().getRequestQueue();

        analytics = FirebaseAnalytics.getInstance(getApplicationContext());
        Bundle params = new Bundle();
        // Logged with an empty parameter bundle each time the screen is created.
        analytics.logEvent("CallFeedBack", params);

        dbHelper = new SessionManager(getApplicationContext());
        // The database is opened only for this single read and closed right after; userProfile
        // then supplies the token for every request.
        dbHelper.open();
        userProfile = dbHelper.getUser();
        dbHelper.close();

        grpCall = getIntent().getParcelableExtra("grpcall");
        batchId = getIntent().getStringExtra("BatchId");

        // initViews must run before loadRatings, because the request callbacks use rootLayout, and
        // setupAdapter uses imagesRecycler.
        initViews();
        loadRatings();
        setupOptional();
    }

    void initViews() {
        whatReasonText = (TextView) findViewById(R.id.txtwhatreason);
        reasonsContainer = (LinearLayout) findViewById(R.id.lytReasons);
        submitButton = (Button) findViewById(R.id.btnsubmit);
        submitButton.setOnClickListener(this);
        feedbackEdit = (EditText) findViewById(R.id.edtfeedback);
        rootLayout = (CoordinatorLayout) findViewById(R.id.container);
        imagesRecycler = (RecyclerView) findViewById(R.id.rcyimages);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext(),LinearLayoutManager.HORIZONTAL,false);
        imagesRecycler.setLayoutManager(layoutManager);
        reasonsLayout = (LinearLayout) findViewById(R.id.lytreason);

        closeButton = (ImageView) findViewById(R.id.btnclose);
        closeButton.setOnClickListener(this);
        ratingNameText = (TextView) findViewById(R.id.ratingname);
    }

    void setupOptional() {

    }

    void loadRatings() {
        // Any progress dialog left from an earlier request is dismissed before a new one is shown;
        // both callbacks dismiss it again.
        AppUtils.dismissProgress();
        AppUtils.showProgress(this,"Please wait...");

        Response.Listener<String> successListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.dismissProgress();
                Log.d("Success Response: ",""+response);
                ResponseParser parser = new ResponseParser();

                // ratings is replaced by the parsed list, but the adapter is rebuilt only when the
                // status is "true"; otherwise the recycler keeps whatever adapter it had.
                ratings = parser.parseRatings(response);
                responseStatus = parser.status;
                responseMessage = parser.message;
                if(responseStatus != null && responseStatus.equalsIgnoreCase("true")) {
                    setupAdapter();
                }

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppUtils.dismissProgress();
                error.printStackTrace();
                error.getStackTrace();
                // Volley leaves networkResponse null when no HTTP reply arrived, such as a timeout
                // or no connection; that case goes straight to ErrorActivity.
                if(error.networkResponse != null) {
                    Log.d("Error Response code: ",""+error.networkResponse.statusCode);
                    if(error.networkResponse.statusCode == 401) {
                        AppUtils.handleSessionExpired(RateCallActivity.this,dbHelper,rootLayout);
                    } else if(error.networkResponse.statusCode == 403) {
                        // The server's StatusMessage header is forwarded; if there are no headers
                        // nothing else happens, and the progress dialog is already gone.
                        Map<String,String> headers = error.networkResponse.headers;
                        if(headers != null) {
                            AppUtils.handleForbidden(RateCallActivity.this,rootLayout,headers.get("StatusMessage"),userProfile.token,
                                    getResources().getString(R.string.version_name),requestQueue);
                        }
                    } else {
                        // Request code 406 is used here, while onActivityResult reloads when the
                        // result code, not the request code, is 406.
                        startActivityForResult(new Intent(RateCallActivity.this,ErrorActivity.class).putExtra("Name","getRateCall"), 406);
                    }
                } else {
                    startActivityForResult(new Intent(RateCallActivity.this,ErrorActivity.class).putExtra("Name","getRateCall"), 406);
                }
            }
        };

        // The token and app version name go with the request; both listeners are called back by
        // Volley on the main thread.
        ApiClient.getRateCall(userProfile.token,getResources().getString(R.string.version_name),
                requestQueue,successListener,errorListener);

    }

    /**
     * Called by RatingAdapter when a rating is tapped; it shows the rating name and its reason
     * question, then rebuilds the reason buttons.
     */
    @Override
    public void onRatingSelected(RatingItem rating) {
        reasonsLayout.setVisibility(View.VISIBLE);
        ratingNameText.setVisibility(View.VISIBLE);
        ratingNameText.setText(rating.name);
        whatReasonText.setVisibility(View.VISIBLE);
        whatReasonText.setText(rating.reasonQuestion);

        // Every flag is cleared before the tapped item is set, so at most one rating is selected;
        // isSelectionValid relies on this.
        for(RatingItem vo : ratings) {
            vo.selected = false;
        }
        // indexOf matches through equals, so the tapped item must be in ratings, or get(-1)
        // throws.
        ratings.get(ratings.indexOf(rating)).selected = true;
        rating.selected = true;
        selectedRating = rating;

        // Rows from a previously tapped rating are removed before the new reasons are laid out.
        reasonsContainer.removeAllViews();
        reasons = ratings.get(ratings.indexOf(rating)).reasons;
        // Each pass inflates one row and usually uses two reasons, because cnt is also incremented
        // inside the body. With 5 reasons the rows hold 0–1 and 2–3, and reason 4 gets the centred
        // single button.
        for(int cnt = 0;cnt < reasons.size(); cnt++) {
            // The row is inflated without a parent and attached to reasonsContainer at the end of
            // the pass.
            View view = getLayoutInflater().inflate(R.layout.inculed_reasons,null);
            RelativeLayout twoBtnLayout = (RelativeLayout) view.findViewById(R.id.rlytTwoButtons);
            Button leftBtn = (Button) view.findViewById(R.id.btnreason1);
            Button rightBtn = (Button) view.findViewById(R.id.btnreason2);
            Button centerButton = (Button) view.findViewById(R.id.btnreason3);

            // A count that is a multiple of 10 is even, so the else branch always pairs reasons;
            // other counts pair them and give a last unpaired one the centre button. For example,
            // 11 reasons give five pairs, then reason 10 alone.
            if(reasons.size() % 10 > 0) {
                if(cnt == reasons.size()-1) {
                    twoBtnLayout.setVisibility(View.GONE);
                    centerButton.setVisibility(View.VISIBLE);
                    // The tag holds the ReasonItem itself so reasonClickListener can find it in
                    // reasons.
                    centerButton.setTag(reasons.get(cnt));
                    centerButton.setText(reasons.get(cnt).name);
                    centerButton.setOnClickListener(reasonClickListener);
                } else {
                    twoBtnLayout.setVisibility(View.VISIBLE);
                    centerButton.setVisibility(View.GONE);

                    leftBtn.setText(reasons.get(cnt).name);
                    leftBtn.setTag(reasons.get(cnt));
                    leftBtn.setOnClickListener(reasonClickListener);

                    // The second reason of the pair is taken here; the loop's own increment then
                    // moves on to the next pair.
                    cnt++;
                    rightBtn.setTag(reasons.get(cnt));
                    rightBtn.setText(reasons.get(cnt).name);
                    rightBtn.setOnClickListener(reasonClickListener);
                }
            } else {
                twoBtnLayout.setVisibility(View.VISIBLE);
                centerButton.setVisibility(View.GONE);

                leftBtn.setText(reasons.get(cnt).name);
                leftBtn.setTag(reasons.get(cnt));
                leftBtn.setOnClickListener(reasonClickListener);

                cnt++;
                rightBtn.setTag(reasons.get(cnt));
                rightBtn.setText(reasons.get(cnt).name);
                rightBtn.setOnClickListener(reasonClickListener);
            }

            reasonsContainer.addView(view);
        }
        // The adapter is redrawn so the new selection flags show; it exists by now because ratings
        // can only be tapped through it.
        adapter.notifyDataSetChanged();

    }

    /**
     * Toggles a reason button: its selected state, background and text colour flip together, and
     * the matching ReasonItem.selected flag is set to the same value.
     */
    View.OnClickListener reasonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Button button = (Button) v;
            if(button.isSelected()) {
                button.setSelected(false);
                button.setBackgroundResource(R.drawable.rating_button_border);
                button.setTextColor(getResources().getColor(R.color.colorBlack));

                Object vo = button.getTag();
                // The tag is the same ReasonItem object held in reasons, so indexOf finds it.
                reasons.get(reasons.indexOf(vo)).selected = false;
            } else {
                button.setSelected(true);
                button.setBackgroundResource(R.drawable.btn_rating_gradient);
                button.setTextColor(getResources().getColor(R.color.colorWhite));

                Object vo = button.getTag();
                reasons.get(reasons.indexOf(vo)).selected = true;
            }
            // Writes the list back into the selected rating; because reasons was taken from that
            // rating, this is the same list reference.
            ratings.get(ratings.indexOf(selectedRating)).reasons = reasons;
        }
    };

    /**
     * Builds a new RatingAdapter over the freshly parsed ratings on each successful load.
     */
    void setupAdapter() {
        adapter = new RatingAdapter(ratings,this,this);
        imagesRecycler.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After ErrorActivity returns RESULT_OK for request 405, the submit is retried with the
        // same selection. A result code of 406 reloads the ratings instead.
        if(resultCode == RESULT_OK) {
            if(requestCode == 405) {
                submitRating();
            }
        } else if(resultCode == 406) {
            loadRatings();
        }
    }

    /**
     * Left empty, so the back key does nothing; the screen closes only through the close button or
     * a successful submit.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnsubmit : {
                // An invalid selection shows a toast from isSelectionValid, and then the ratings
                // are fetched again; if ratings was never loaded, there is no toast, only the
                // reload.
                if(isSelectionValid()) {
                    submitRating();
                } else {
                    loadRatings();
                }
            }break;
            case R.id.btnclose : {
                Bundle params = new Bundle();
                // Closing without rating logs its own event but returns RESULT_OK, the same result
                // as a completed rating.
                analytics.logEvent("Rating_completes_Dismiss", params);
                setResult(RESULT_OK);
                finish();
            }break;
            default:break;
        }
    }

    void submitRating() {
        AppUtils.dismissProgress();
        AppUtils.showProgress(this,"Please wait...");

        Response.Listener<String> successListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.dismissProgress();
                Log.d("Success Response: ",""+response);
                ResponseParser parser = new ResponseParser();

                // Only the parser's status and message are used; any value returned by
                // parseRateCall is ignored.
                parser.parseRateCall(response);
                responseStatus = parser.status;
                responseMessage = parser.message;
                // On any other status the progress dialog is dismissed and the screen stays open
                // with nothing shown.
                if(responseStatus != null && responseStatus.equalsIgnoreCase("true")) {
                    Bundle params = new Bundle();
                    analytics.logEvent("Rating_completed_LiveCall", params);
                    Toast.makeText(RateCallActivity.this,"Your grptalk call was finish successfully",Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                }

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppUtils.dismissProgress();
                error.printStackTrace();
                error.getStackTrace();
                if(error.networkResponse != null) {
                    Log.d("Error Response code: ",""+error.networkResponse.statusCode);
                    if(error.networkResponse.statusCode == 401) {
                        AppUtils.handleSessionExpired(RateCallActivity.this,dbHelper,rootLayout);
                    } else if(error.networkResponse.statusCode == 403) {
                        Map<String,String> headers = error.networkResponse.headers;
                        if(headers != null) {
                            AppUtils.handleForbidden(RateCallActivity.this,rootLayout,headers.get("StatusMessage"),userProfile.token,
                                    getResources().getString(R.string.version_name),requestQueue);
                        }
                    } else {
                        // Request code 405 matches the resubmit branch in onActivityResult.
                        startActivityForResult(new Intent(RateCallActivity.this,ErrorActivity.class).putExtra("Name","RateCall"), 405);
                    }
                } else {
                    startActivityForResult(new Intent(RateCallActivity.this,ErrorActivity.class).putExtra("Name","RateCall"), 405);
                }
            }
        };

        // The comments of selected reasons are joined with commas and the trailing one is cut, so
        // "A" and "B" become "A,B". keyIds is overwritten on each match, so with reasons 3 and 7
        // selected it ends as "7".
        String comments = "";
        String keyIds = "";
        // reasons was last set by isSelectionValid on the submit path; on a retry from
        // onActivityResult it keeps its earlier value.
        for(ReasonItem vo : reasons) {
            if(vo.selected) {
                keyIds = String.valueOf(vo.keyId);
                comments = comments+vo.comment+",";
            }
        }
        if(comments.length() > 0) {
            comments = comments.substring(0,comments.length()-1);
        }

        // The feedback text is sent as typed and may be empty.
        ApiClient.rateCall(keyIds,grpCall.callId,batchId,comments,feedbackEdit.getText().toString(),
                userProfile.token,getResources().getString(R.string.version_name),requestQueue,successListener,errorListener);
    }

    // Validates selection
    boolean isSelectionValid() {
        // Returns true only when ratings is loaded, some rating is selected and that rating has at
        // least one selected reason. It also points reasons at that rating's list, which
        // submitRating reads next.
        boolean isValid = false;

        // If ratings is still null, the method returns false without a toast.
        if(ratings != null) {
            boolean isRatingSelected = false;
            boolean isReasonSelected = false;
            // There is no break, so the last selected rating wins; onRatingSelected keeps only one
            // selected.
            for(RatingItem vo : ratings) {
                if(vo.selected) {
                    isRatingSelected=true;
                    reasons = vo.reasons;
                }
            }
            if(isRatingSelected) {
                for (ReasonItem vo : reasons) {
                    if(vo.selected) {
                        isReasonSelected = true;
                        break;
                    }
                }
                if(isReasonSelected) {
                    isValid = true;
                } else {
                    Toast.makeText(getApplicationContext(),"Please select reason..!", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getApplicationContext(),"Please select rating..!", Toast.LENGTH_SHORT).show();
            }
        }

        return isValid;
    }
}
