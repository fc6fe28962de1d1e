/*
 * Shows a post-call rating screen. On creation it reads the signed-in user from the local database
 * and takes the group call and batch id from the launching intent. It then fetches rating options
 * from the API and shows them in a horizontal list. Picking a rating fills a panel of toggle
 * buttons with that rating's reasons, and the fields selectedRating and reasons hold the current
 * choice. Submit checks that a rating and at least one reason are chosen, then posts them along
 * with optional free text. When the device is offline or the server returns an unexpected HTTP
 * error, an error screen opens with request code 406 (load) or 405 (submit), and an OK result from
 * that screen repeats the step.
 */
package com.mobile.android.grptalk.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.TelebuTalkApplication;
import com.mobile.android.grptalk.adapters.RatingsAdapter;
import com.mobile.android.grptalk.database.DatabaseHelper;
import com.mobile.android.grptalk.model.GroupCall;
import com.mobile.android.grptalk.model.LoginResponse;
import com.mobile.android.grptalk.model.RatingsResponse;
import com.mobile.android.grptalk.utils.AppUtils;
import com.mobile.android.grptalk.utils.NetworkChecker;

import okhttp3.Headers;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Acts as the click listener for close and submit, and as the adapter's listener, so a tapped
 * rating reaches onRatingSelected.
 */
public class RatingActivity extends AppCompatActivity implements View.OnClickListener, RatingsAdapter.RatingClickListener {

    /**
     * Opened only in onCreate to read the user and then closed; the same helper is still passed to
     * the deactivated dialog on a 401.
     */
    DatabaseHelper preferenceHelper;
    LoginResponse userSession;
    /**
     * Parsed from the "grpcall" JSON extra; its group id is sent as GrpCallId.
     */
    public GroupCall.GroupCallDetails grpCall;

    NetworkChecker connectionChecker;

    TextView whatReasonText, ratingNameText;
    LinearLayout reasonsLayout, reasonContainer;
    Button submitButton;
    ImageView closeButton;
    EditText feedbackEdit;
    CoordinatorLayout container;
    RecyclerView imagesRecycler;

    RatingsAdapter reasonAdapter;
    /**
     * Reason list of the selected rating; it stays null until a rating is picked.
     */
    List<RatingsResponse.RatingOption.ReasonOption> reasons = null;

    //Data
    ArrayList<RatingsResponse.RatingOption> ratings = new ArrayList<>();
    /**
     * Set in onRatingSelected; the reason listener uses it to find the rating that receives reason
     * toggles.
     */
    RatingsResponse.RatingOption selectedRating;
    /**
     * Filled from the submit response; successStatus holds "true" or "false" as text.
     */
    String successStatus, statusMessage;
    /**
     * Taken from the "BatchId" extra and sent unchanged with the feedback.
     */
    String batchId;
    FirebaseAnalytics firebaseAnalytics;
    AppEventsLogger appEventsLogger;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Close logs a dismiss event and ends with RESULT_OK, the same result a successful
            // submit gives, so the caller cannot tell the two apart by result code.
            case R.id.btnclose:
                Bundle bundle = new Bundle();
                firebaseAnalytics.logEvent("Rating_completes_Dismiss", bundle);
                appEventsLogger.logEvent("Rating_completes_Dismiss");
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.btnsubmit:
                // Nothing is sent unless a rating and a reason are selected; validateSelection
                // shows the toast in the other cases.
                if (validateSelection()) {
                    submitFeedback();
                }
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rating);
        androidx.appcompat.widget.Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        connectionChecker = new NetworkChecker(getApplicationContext());
        firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
        appEventsLogger = AppEventsLogger.newLogger(this.getApplicationContext());
        Bundle bundle = new Bundle();
        firebaseAnalytics.logEvent("CallFeedBack", bundle);
        appEventsLogger.logEvent("CallFeedBack");
        preferenceHelper = new DatabaseHelper(getApplicationContext());
        preferenceHelper.reopenDatabase();
        // The session is read once here; its access token authorizes both API calls.
        userSession = preferenceHelper.getUser();
        preferenceHelper.close();
        Intent intent = getIntent();
        Gson gson = new Gson();
        String JSON = intent.getStringExtra("grpcall");
        // Gson returns null for a null string, so grpCall is null when the extra is missing.
        grpCall = gson.fromJson(JSON, GroupCall.GroupCallDetails.class);
        batchId = getIntent().getStringExtra("BatchId");
        // Views must exist before loading starts, because the response handler sets the adapter on
        // imagesRecycler and the error dialogs use container.
        initViews();
        loadRatingDetails();

    }

    // Back is disabled: the screen is left only by submitting or closing.
    @Override
    public void onBackPressed() {

    }

    void initViews() {
        whatReasonText = findViewById(R.id.txtwhatreason);
        reasonsLayout = findViewById(R.id.lytReasons);
        submitButton = findViewById(R.id.btnsubmit);
        submitButton.setOnClickListener(this);
        feedbackEdit = findViewById(R.id.edtfeedback);
        container = findViewById(R.id.container);
        imagesRecycler = findViewById(R.id.rcyimages);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
        imagesRecycler.setLayoutManager(layoutManager);
        reasonContainer = findViewById(R.id.lytreason);
        closeButton = findViewById(R.id.btnclose);
        closeButton.setOnClickListener(this);
        ratingNameText = findViewById(R.id.ratingname);
    }

    void loadRatingDetails() {
        // Any progress dialog still showing is dismissed before a new one is shown, since this
        // method also runs again after a retry.
        AppUtils.dismissProgress();
        AppUtils.showProgress(RatingActivity.this, "Please wait...");
        String sampleservice = "GetCallRatingDetails?";
        // The service string has no whitespace, so the replacement leaves it unchanged.
        String replaced_service = sampleservice.replaceAll("\\s+", "%20");
        // When offline, the error screen opens with code 406, and an OK result from it calls this
        // method again.
        if (connectionChecker.isConnected())
            fetchRatingDetails(replaced_service);
        else
            startActivityForResult(new Intent(this, ErrorActivity.class)
                    .putExtra("Name", "getRateCall"), 406);
    }

    void setupAdapter() {

        // The adapter gets the same ratings list and this activity as its listener, so selection
        // flags set on the list show up after notifyDataSetChanged.
        reasonAdapter = new RatingsAdapter(ratings, this, this);
        imagesRecycler.setAdapter(reasonAdapter);
        reasonAdapter.notifyDataSetChanged();
    }

    void fetchRatingDetails(String urlParams) {
        Call<RatingsResponse> call = TelebuTalkApplication.getApiService().getQrLogoutWithSuffix(userSession.getAccessToken(), urlParams);
        call.enqueue(new Callback<RatingsResponse>() {
            @Override
            public void onResponse(Call<RatingsResponse> call, Response<RatingsResponse> response) {
                AppUtils.dismissProgress();
                // A 401 shows the deactivated dialog, a 403 passes the values of the StatusMessage
                // header to the retry list, and any other error opens the error screen with code
                // 406.
                if (!response.isSuccessful()) {
                    if (response.code() == 401) {
                        AppUtils.showDeactivatedDialog(RatingActivity.this, preferenceHelper, container);
                    } else if (response.code() == 403) {
                        Headers headers = response.headers();
                        Map<String, List<String>> map = headers.toMultimap();
                        if (map != null)
                            AppUtils.showListAndRetry(RatingActivity.this, container, map.get("StatusMessage"), userSession.getAccessToken(),
                                    getResources().getString(R.string.version_name));
                    } else {
                        startActivityForResult(new Intent(RatingActivity.this, ErrorActivity.class)
                                .putExtra("Name", "getRateCall"), 406);
                    }
                } else {
                    try {
                        boolean success = response.isSuccessful();
                        response.message();
                        if (success) {
                            RatingsResponse result = response.body();
                            // New options are appended rather than replacing the old ones; the
                            // list starts empty for each activity instance.
                            ratings.addAll(result.getRatings());

                            setupAdapter();


                        }
                    } catch (Exception e) {
                        // A null body or a null ratings list throws above and is only printed,
                        // which leaves the list empty.
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void onFailure(Call<RatingsResponse> call, Throwable t) {
                // A network failure only hides the progress dialog; no retry screen is opened.
                AppUtils.dismissProgress();

            }
        });
    }

    @Override
    public void onRatingSelected(RatingsResponse.RatingOption selectedRatingModel) {
        reasonContainer.setVisibility(View.VISIBLE);
        ratingNameText.setVisibility(View.VISIBLE);
        ratingNameText.setText(selectedRatingModel.getRating());
        whatReasonText.setVisibility(View.VISIBLE);
        whatReasonText.setText(selectedRatingModel.getSelectedReason());
        // Exactly one rating stays selected: all flags are cleared, then the entry that indexOf
        // finds (by equals) is set.
        for (RatingsResponse.RatingOption model : ratings) {
            model.setSelected(false);
        }
        ratings.get(ratings.indexOf(selectedRatingModel)).setSelected(true);
        selectedRatingModel.setSelected(true);
        selectedRating = selectedRatingModel;
        // Old reason rows are removed and every reason flag is cleared, so switching ratings
        // starts with no reasons chosen.
        reasonsLayout.removeAllViews();
        reasons = ratings.get(ratings.indexOf(selectedRatingModel)).getReasons();
        for (RatingsResponse.RatingOption.ReasonOption reason : reasons) {
            reason.setSelected(false);
        }

        // Reasons are laid out two per row; a trailing unpaired reason gets its own single button.
        for (int i = 0; i < selectedRatingModel.getReasons().size(); i++) {
            View reasonLayout = getLayoutInflater().inflate(R.layout.inculed_reasons, null);
            RelativeLayout twoButtons = reasonLayout.findViewById(R.id.rlytTwoButtons);

            Button reasonButton1 = reasonLayout.findViewById(R.id.btnreason1);
            Button reasonButton2 = reasonLayout.findViewById(R.id.btnreason2);
            Button reasonButton3 = reasonLayout.findViewById(R.id.btnreason3);
            // Trace with 3 reasons: i=0 is not the last index, so reasons 0 and 1 share a row, and
            // the inner i++ plus the loop step bring i to 2, the last index, so reason 2 gets the
            // single button. With 4 reasons the rows are (0,1) and (2,3), and the single branch is
            // never taken.
            if (reasons.size() % 10 > 0 && i == (reasons.size() - 1)) {
                twoButtons.setVisibility(View.GONE);
                reasonButton3.setVisibility(View.VISIBLE);
                // The tag holds the reason object, so the click listener can find it again in
                // reasons.
                reasonButton3.setTag(reasons.get(i));
                reasonButton3.setText(reasons.get(i).getReason());
                reasonButton3.setOnClickListener(reasonClickListener);
            } else {
                twoButtons.setVisibility(View.VISIBLE);
                reasonButton3.setVisibility(View.GONE);
                reasonButton1.setText(reasons.get(i).getReason());
                reasonButton1.setTag(reasons.get(i));
                reasonButton1.setOnClickListener(reasonClickListener);
                // Consumes the second reason of the pair; the loop's own increment then moves on
                // to the next pair.
                i++;
                reasonButton2.setTag(reasons.get(i));
                reasonButton2.setText(reasons.get(i).getReason());
                reasonButton2.setOnClickListener(reasonClickListener);
            }
            reasonsLayout.addView(reasonLayout);
        }
        // Rebinds the rating list so the new selection flags are drawn.
        reasonAdapter.notifyDataSetChanged();
    }

    View.OnClickListener reasonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Button button = (Button) view;
            // Each button toggles its own look and mirrors the state onto the matching reason,
            // found by indexOf on the tag; a tag that is not found changes only the button.
            if (button.isSelected()) {
                button.setSelected(false);
                button.setBackgroundResource(R.drawable.rating_button_border);
                button.setTextColor(getResources().getColor(R.color.colorBlack));
                if (reasons.indexOf(button.getTag()) != -1)
                    reasons.get(reasons.indexOf(button.getTag())).setSelected(false);
            } else {
                button.setSelected(true);
                button.setBackgroundResource(R.drawable.btn_rating_gradient);
                button.setTextColor(getResources().getColor(R.color.colorWhite));
                if (reasons.indexOf(button.getTag()) != -1)
                    reasons.get(reasons.indexOf(button.getTag())).setSelected(true);
            }
            // Writes the reasons back onto the selected rating; selectedRating is set, because
            // reason buttons exist only after onRatingSelected.
            ratings.get(ratings.indexOf(selectedRating)).setReasons(reasons);
        }
    };

    /**
     * Returns true only when some rating is selected and at least one of the current reasons is
     * selected; otherwise it shows a toast that names what is missing.
     */
    boolean validateSelection() {
        if (ratings != null) {
            boolean hasRatingSelected = false;
            for (RatingsResponse.RatingOption rating : ratings) {
                if (rating.isSelected()) {
                    // Copies the current reason list into each selected rating before checking it.
                    rating.setReasons(reasons);
                    hasRatingSelected = true;
                }
            }
            if (hasRatingSelected) {
                boolean hasReasonSelected = false;
                // The reasons list is read only after a selected rating has been found.
                for (RatingsResponse.RatingOption.ReasonOption reason : reasons) {
                    if (reason.isSelected())
                        hasReasonSelected = true;
                }

                if (hasReasonSelected)
                    return true;
                else {
                    Toast.makeText(getApplicationContext(), "Please select reason..!", Toast.LENGTH_SHORT).show();
                    return false;
                }
            } else {
                Toast.makeText(getApplicationContext(), "Please select rating..!", Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return false;
    }

    void submitFeedback() {

        AppUtils.dismissProgress();
        AppUtils.showProgress(RatingActivity.this, "Please wait...");
        // Each selected reason overwrites reasonId, so the last selected reason in list order
        // supplies RatingId.
        String reasonId = "";
        String reasonsString = "";
        for (RatingsResponse.RatingOption.ReasonOption reason : reasons) {
            if (reason.isSelected()) {
                reasonId = String.valueOf(reason.getRatingId());
                reasonsString += reason.getSlNo() + ",";
            }
        }
        // Removes the trailing comma, so selected SlNo values 2 and 5 give "2,5," and then "2,5".
        if (reasonsString.length() > 0)
            reasonsString = reasonsString.substring(0, reasonsString.length() - 1);
        JsonObject params = new JsonObject();
        params.addProperty("RatingId", reasonId);
        params.addProperty("GrpCallId", grpCall.getGroupId());
        params.addProperty("BatchId", batchId);
        params.addProperty("Reason", reasonsString);
        params.addProperty("Feedback", feedbackEdit.getText().toString());
        // When offline, code 405 is used; an OK result reruns this method, which rebuilds the
        // params from the current selection and text.
        if (connectionChecker.isConnected()) {
            postFeedback(params);
        } else {
            startActivityForResult(new Intent(this, ErrorActivity.class)
                    .putExtra("Name", "RateCall"), 405);
        }


    }

    void postFeedback(JsonObject params) {
        Call<JsonObject> call = TelebuTalkApplication.getApiService().rateCall(userSession.getAccessToken(), params);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                AppUtils.dismissProgress();
                // Error handling matches the load call, except that the error screen uses code
                // 405.
                if (!response.isSuccessful()) {
                    if (response.code() == 401) {
                        AppUtils.showDeactivatedDialog(RatingActivity.this, preferenceHelper, container);
                    } else if (response.code() == 403) {
                        Headers headers = response.headers();
                        Map<String, List<String>> map = headers.toMultimap();
                        if (map != null)
                            AppUtils.showListAndRetry(RatingActivity.this, container, map.get("StatusMessage"), userSession.getAccessToken(),
                                    getResources().getString(R.string.version_name));
                    } else {
                        startActivityForResult(new Intent(RatingActivity.this, ErrorActivity.class)
                                .putExtra("Name", "RateCall"), 405);
                    }
                } else {
                    try {
                        JsonObject result = response.body();
                        // Success is read as a boolean and turned into text; a body without
                        // Success or Message throws inside the try and is only printed.
                        successStatus = "" + result.get("Success").getAsBoolean();
                        statusMessage = result.get("Message").getAsString();
                        // Only a true Success ends the screen; false leaves the user here with the
                        // progress dialog dismissed.
                        if (successStatus != null && successStatus.equalsIgnoreCase("true")) {
                            Bundle bundle = new Bundle();
                            firebaseAnalytics.logEvent("Rating_completed_LiveCall", bundle);
                            appEventsLogger.logEvent("Rating_completed_LiveCall");
                            Toast.makeText(RatingActivity.this, "Your grptalk call was finish successfully", Toast.LENGTH_SHORT).show();
                            setResult(RESULT_OK);
                            finish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A network failure only hides the progress dialog, and the screen stays open.
                AppUtils.dismissProgress();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK from the error screen triggers a retry; any other result leaves the
        // screen as it is.
        if (resultCode == RESULT_OK) {
            if (requestCode == 405) {
                submitFeedback();
            } else if (requestCode == 406) {
                loadRatingDetails();
            }
        }
    }
}
