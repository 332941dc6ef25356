/*
 * Shows user reviews for one bike, identified by the "bikeslug" intent extra. onCreate stores the
 * slug, prepares the progress dialog and the first list, then calls loadBikeReviews.
 * loadBikeReviews fetches a JSON object holding a "bike" object and a "reviews" array over Volley.
 * The response handler fills in the heading and image, then passes slices of the array to
 * addReviewSection, so each slice lands in its own RecyclerView with native ads between them. A
 * rating popup is posted on the shared handler to run 25 seconds after creation, and onStop
 * cancels it.
 */
package in.solbetia.bikeprice;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class A082_ReviewsActivity extends MainActivity {

    RecyclerView recyclerView;
    ProgressDialog progressDialog;
    String bikeSlug;
    /**
     * Appended to the error report URL; nothing in this class changes it from 0.
     */
    int errorCode = 0;
    /**
     * Holds the delayed rating-popup task; onStop clears it by removing all of its callbacks and
     * messages.
     */
    final Handler handler = new Handler();
    Context context;
    /**
     * Inside the Runnable in onCreate, this refers to the Runnable, so this field supplies the
     * activity to showRatingPopup.
     */
    private A082_ReviewsActivity activity = this;  // For rate dialog

    /**
     * Builds ReviewItems from reviewsjson indices i up to size (exclusive) and attaches them to
     * the RecyclerView with view id id. Each entry needs the string fields vname, title, timestamp
     * and review. An entry missing one shows the exception message in a toast and is skipped, so
     * the list can be shorter than size minus i. When i is not below size the list is empty, but
     * the view is still made visible with an empty adapter.
     */
    public void addReviewSection (JSONArray reviewsjson, int i, int size, int id) {

        List<ReviewItem> itemsList = new ArrayList<>();

        for ( ; i < size; i++) {
            try {

                JSONObject rv = reviewsjson.getJSONObject(i);
                itemsList.add(new ReviewItem(rv.getString("vname"), rv.getString("title"), rv.getString("timestamp"), rv.getString("review")));
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        // Recycler setup
        RecyclerView recyclerView = findViewById(id);
        ReviewAdapter adapter = new ReviewAdapter(itemsList, getApplicationContext());

        // These calls act on the view found by id, which hides the recyclerView field; a new
        // layout manager is set on every call.
        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.a08_reviews_problem_activity);
        context = this;

        // Get selected bike name
        bikeSlug = getIntent().getStringExtra("bikeslug");

        // Store the selected bike slug
        selectedBikeSlug = bikeSlug;

        // The dialog must exist before loadBikeReviews runs, because that method shows it straight
        // away.
        progressDialog = new ProgressDialog(A082_ReviewsActivity.this);
        recyclerView = findViewById(R.id.recyclerView);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        MobileAds.initialize(this, getString(R.string.admobAppId));

        // Load the data
        loadBikeReviews();

        // Load footer html
        loadFooterHtml();

        // Rate dialog
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 25000 ms after onCreate unless onStop clears the handler first. Only
                // onCreate posts it, so a popup cancelled by onStop is not scheduled again when
                // the activity comes back.
                showRatingPopup(activity, R.id.mainView);
            }
        }, 25000);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }


    @Override
    protected void onStop() {

        super.onStop();
        // Drops the pending rating popup so it cannot run while the activity is stopped.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Sends one GET to the review endpoint for bikeSlug and shows the progress dialog until a
     * listener dismisses it. Parsing and all section layout happen in the success listener; a
     * network failure goes to the error listener instead.
     */
    public void loadBikeReviews() {

        // show progress dialog
        progressDialog.setMessage("Loading data..");
        progressDialog.show();
        // Looked up once and kept final so both the no-reviews branch and the error listener can
        // use it.
        final TextView apiErr = findViewById(R.id.apiError);

        Request<String> stringRequest = new StringRequest(Request.Method.GET, "http://app3.catalog.example/bikeapi/review/" + bikeSlug,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        // The outer catch covers parsing the body and reading bike, reviews and
                        // the heading fields. A failure there leaves the lists unfilled and only
                        // shows a toast.
                        try {

                            JSONObject obj = new JSONObject(response);

                            JSONObject json_bike = obj.getJSONObject("bike");
                            JSONArray reviewsjson;
                            TextView tvHeading = findViewById(R.id.heading);
                            tvHeading.setText( json_bike.getString("comp") + " " + json_bike.getString("mdl") + " user reviews");

                            // Set image
                            ImageView ivMain = findViewById(R.id.image);

                            loadImageFitWidth(json_bike.getString("img"), ivMain, context);

                            // Reviews
                            reviewsjson = obj.getJSONArray("reviews");
                            // Saved in an inherited field so other code in the app can read it.
                            selectedCompany = json_bike.getString("comp");

                            // Errors while setting the link title are ignored so the reviews still
                            // load.
                            try {
                                TextView linkTitle = findViewById(R.id.linkTitle);
                                linkTitle.setText("More info about " + json_bike.getString("mdl"));
                            } catch (Exception ee) {

                            }

                            // Splits the reviews into slices of four: 0-4, 4-8, 8-12 and 12 to the
                            // end, each in its own RecyclerView, with an ad after a full slice.
                            // For 10 reviews: 0-4 gets ad 2, 4-8 gets ad 3, and 8-10 goes into
                            // recyclerView3 without ad 4. recyclerView4 gets the empty range 12-10
                            // but is still shown.
                            try {

                                if (reviewsjson.length() >= 4) {

                                    addReviewSection(reviewsjson, 0, 4, R.id.recyclerView);
                                    loadNativeAd(R.id.fl_adplaceholder2, getString(R.string.admobNativeAdvanceId));

                                } else {
                                    addReviewSection(reviewsjson, 0, reviewsjson.length(), R.id.recyclerView);
                                }

                                // Second
                                if (reviewsjson.length() > 4 && reviewsjson.length() >= 8) {

                                    addReviewSection(reviewsjson, 4, 8, R.id.recyclerView2);
                                    loadNativeAd(R.id.fl_adplaceholder3, getString(R.string.admobNativeAdvanceId));

                                } else {
                                    addReviewSection(reviewsjson, 4, reviewsjson.length(), R.id.recyclerView2);
                                }

                                // Third and third ad
                                if (reviewsjson.length() > 8 && reviewsjson.length() >= 12) {

                                    addReviewSection(reviewsjson, 8, 12, R.id.recyclerView3);
                                    loadNativeAd(R.id.fl_adplaceholder4, getString(R.string.admobNativeAdvanceId));

                                } else {
                                    addReviewSection(reviewsjson, 8, reviewsjson.length(), R.id.recyclerView3);
                                }

                                // Fourth
                                if (reviewsjson.length() > 12 && reviewsjson.length() > 14) {

                                    // The last slice takes every remaining review and gets ad 5
                                    // only when there are 15 or more. With exactly 14, the else
                                    // branch shows reviews 12 and 13 without that ad.
                                    addReviewSection(reviewsjson, 12, reviewsjson.length(), R.id.recyclerView4);
                                    loadNativeAd(R.id.fl_adplaceholder5, getString(R.string.admobNativeAdvanceId));

                                } else {
                                    addReviewSection(reviewsjson, 12, reviewsjson.length(), R.id.recyclerView4);
                                }

                                // First ad (top ad)
                                if (reviewsjson.length() > 0) {
                                    // The top ad needs at least one review. With none, the error
                                    // text, a toast and a rewritten heading explain the empty
                                    // screen instead.
                                    loadNativeAd(R.id.fl_adplaceholder, getString(R.string.admobNativeAdvanceId));
                                } else {
                                    apiErr.setText("Sorry. No reviews found!");
                                    apiErr.setVisibility(View.VISIBLE);
                                    Toast.makeText(getApplicationContext(), "No reviews found!", Toast.LENGTH_LONG).show();
                                    tvHeading.setText( json_bike.getString("comp") + " " + json_bike.getString("mdl") + " user reviews\n\n" + "No reviews found!");
                                }

                                // Reached only if every section was built without a JSONException;
                                // each catch block dismisses the dialog itself.
                                dismissDialog(progressDialog);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                dismissDialog(progressDialog);
                                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            dismissDialog(progressDialog);
                            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }


                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        dismissDialog(progressDialog);
                        apiErr.setVisibility(View.VISIBLE);
                        // errorCode is added directly after the slug, with no separator.
                        sendErrorReport("https://compare.catalog.example/api/send_error?url=BikeApp--http://app3.catalog.example/bikeapi/review/" + bikeSlug + errorCode);
                    }
                });

        // Uses the inherited timeoutSeconds, converted to milliseconds, as the per-attempt
        // timeout, with maxRetries retries. A backoff multiplier of 1.0 keeps the timeout the same
        // on every retry.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(timeoutSeconds * 1000,
                maxRetries,
                1.0F));

        // The request runs on the queue returned by getRequestQueue, and its result comes back
        // through the listeners above.
        getRequestQueue(this).add(stringRequest);
    }
}
