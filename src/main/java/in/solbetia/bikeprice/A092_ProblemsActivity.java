/*
 * Fetches the problem reports for one bike from a web endpoint and shows them in up to four
 * RecyclerViews, with native ad slots between them. onCreate reads the bike slug from the intent
 * and creates the progress dialog. It then calls loadBikeProblems, whose Volley callback fills the
 * heading and image and hands slices of the "reviews" array to populateRecycler. A 25-second
 * delayed runnable shows the rating popup, and onStop clears it from the shared handler.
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

public class A092_ProblemsActivity extends MainActivity {


    /**
     * Set up in onCreate, but populateRecycler looks the same view up again by id and gives it a
     * new layout manager and adapter.
     */
    RecyclerView recyclerView;

    ProgressDialog progressDialog;
    /**
     * Comes from the "bikeslug" intent extra and is used in the request URL and the error report;
     * if the extra is absent, string concatenation inserts "null".
     */
    String bikeSlug;
    /**
     * Holds the activity itself, so the anonymous response listener can pass it to
     * loadImageFitWidth.
     */
    Context context;
    /**
     * Created with the activity, so it posts to the thread that built it; it holds only the
     * delayed rating-popup runnable.
     */
    final Handler handler = new Handler();

    //This method is used to Adapt the Review objects with Recycler View Items
    public void populateRecycler(JSONArray bikearray, int start, int end, int layoutid) {

        List<ReviewItem> reviews = new ArrayList<ReviewItem>();
        for (int i = start; i < end; i++) {
            try {
                JSONObject item = bikearray.getJSONObject(i);
                reviews.add(new ReviewItem(item.getString("user"), item.getString("title"), item.getString("timestamp"), item.getString("problem")));
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        RecyclerView rv = (RecyclerView) findViewById(layoutid);
        rv.setVisibility(View.VISIBLE);
        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(new ReviewAdapter(reviews, getApplicationContext()));

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a08_reviews_problem_activity);
        context = this;
        // A final reference so the anonymous Runnable below can pass this activity to
        // showRatingPopup.
        final MainActivity activity = this;
        bikeSlug = getIntent().getStringExtra("bikeslug");
        // Publishes the slug through a static field on MainActivity, shared by every instance.
        MainActivity.selectedBikeSlug = bikeSlug;
        // Must exist before loadBikeProblems, which calls show() on it.
        progressDialog = new ProgressDialog(this);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The request is asynchronous, so the footer and ad setup below run before any response
        // arrives.
        loadBikeProblems();
        loadFooterHtml();
        MobileAds.initialize(this, getString(R.string.admobAppId));

        // The popup fires 25000 ms (25 s) after creation unless onStop removes it first.
        handler.postDelayed(new Runnable() {
            public void run() {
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
        // A null token makes removeCallbacksAndMessages drop every pending runnable, so the popup
        // cannot appear after the screen is left.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Shows the dialog, sends a GET for this bike's problems and handles the result on the main
     * thread. It needs progressDialog and bikeSlug to be set first.
     */
    public void loadBikeProblems() {

        progressDialog.setMessage("Loading data..");
        progressDialog.show();

        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://app3.catalog.example/bikeapi/problems/" + bikeSlug,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject reader = new JSONObject(response);
                            // A missing "bike" object, or a missing "comp", "mdl" or "img" key
                            // below, throws JSONException, which ends in the outer catch with a
                            // toast.
                            JSONObject bikeObject = reader.getJSONObject("bike");

                            TextView title = (TextView) findViewById(R.id.heading);
                            title.setText(bikeObject.getString("comp") + " " + bikeObject.getString("mdl") + " Problems");


                            ImageView img = (ImageView) findViewById(R.id.image);
                            MainActivity.loadImageFitWidth(bikeObject.getString("img"), img, context);
                            // optString gives an empty string for a missing key instead of
                            // throwing, unlike the getString calls above.
                            MainActivity.selectedCompany = bikeObject.optString("comp");
                            JSONArray probarray = reader.getJSONArray("reviews");
                            // Any exception here, such as a missing linkTitle view, is swallowed
                            // so that the lists below still load.
                            try {
                                TextView linkTitle = (TextView) findViewById(R.id.linkTitle);
                                linkTitle.setText("More info about " + bikeObject.getString("mdl"));
                            } catch (Exception e) {
                            }

                            //Breaking review array into parts and showing as mixed RecyclerView list
                            if (probarray.length() >= 4) {
                                // A full first slice of four also fills ad slot 2.
                                populateRecycler(probarray, 0, 4, R.id.recyclerView);
                                loadNativeAd(R.id.fl_adplaceholder2, getString(R.string.admobNativeAdvanceId));
                            } else {
                                populateRecycler(probarray, 0, probarray.length(), R.id.recyclerView);
                            }
                            // Worked example with 10 problems: recyclerView gets 0–3 with ad 2,
                            // recyclerView2 gets 4–7 with ad 3, recyclerView3 gets 8–9 with no ad,
                            // and recyclerView4 gets range 12–10, which is empty but made visible.
                            if (probarray.length() > 4 && probarray.length() >= 8) {
                                populateRecycler(probarray, 4, 8, R.id.recyclerView2);
                                loadNativeAd(R.id.fl_adplaceholder3, getString(R.string.admobNativeAdvanceId));
                            } else {
                                populateRecycler(probarray, 4, probarray.length(), R.id.recyclerView2);
                            }
                            if (probarray.length() > 8 && probarray.length() >= 12) {
                                populateRecycler(probarray, 8, 12, R.id.recyclerView3);
                                loadNativeAd(R.id.fl_adplaceholder4, getString(R.string.admobNativeAdvanceId));
                            } else {
                                populateRecycler(probarray, 8, probarray.length(), R.id.recyclerView3);
                            }
                            // Both branches fill recyclerView4 from index 12 to the end; only the
                            // ad differs, and it needs at least 15 problems.
                            if (probarray.length() > 12 && probarray.length() > 14) {
                                populateRecycler(probarray, 12, probarray.length(), R.id.recyclerView4);
                                loadNativeAd(R.id.fl_adplaceholder5, getString(R.string.admobNativeAdvanceId));
                            } else {
                                populateRecycler(probarray, 12, probarray.length(), R.id.recyclerView4);
                            }


                            // The top ad loads only when at least one problem exists; otherwise
                            // the error text is shown and appended to the heading.
                            if (probarray.length() > 0) {
                                loadNativeAd(R.id.fl_adplaceholder, getString(R.string.admobNativeAdvanceId));
                            } else {
                                TextView apiError = (TextView) findViewById(R.id.apiError);
                                apiError.setText("Sorry. No reviews found!");
                                apiError.setVisibility(View.VISIBLE);
                                Toast.makeText(getApplicationContext(), "No reviews found!", Toast.LENGTH_LONG).show();

                                title.setText(bikeObject.getString("comp") + " " + bikeObject.getString("mdl") + " Problems" +
                                        "\n\n" + "No reviews found!");
                            }
                            // The dialog is dismissed on the success path here and on the
                            // JSONException path in the catch below.
                            dismissDialog(progressDialog);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            dismissDialog(progressDialog);
                            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // The error view is made visible with no text set here, so it shows whatever the
                // layout holds. The failing URL is then reported to the error endpoint.
                dismissDialog(progressDialog);
                TextView apiError = (TextView) findViewById(R.id.apiError);
                apiError.setVisibility(View.VISIBLE);
                sendErrorReport("https://compare.catalog.example/api/send_error?url=BikeApp--http://app3.catalog.example/bikeapi/problems/" + bikeSlug);
            }


        });

        // timeoutSeconds and maxRetries come from MainActivity. Volley adds timeout × multiplier
        // on each retry, so a multiplier of 1 doubles the timeout each time.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(timeoutSeconds * 1000, maxRetries, 1f));

        // Add the request to the RequestQueue.
        getRequestQueue(this).add(stringRequest);
    }


}
