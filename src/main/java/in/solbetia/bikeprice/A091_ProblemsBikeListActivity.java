/*
 * Shows the bikes of one company, taken from the "company" intent extra, and opens the problems
 * screen for a tapped bike. loadBikes fetches a JSON object with a "bikes" array, and
 * addBikeSection splits it into up to three RecyclerViews with native ads between them. A tap
 * stores the view's tag in bikeSlug. It then either shows the interstitial prepared by
 * setupInterstitialAd or calls openProblemsActivity at once. After the ad closes, its listener
 * calls openProblemsActivity, which reads bikeSlug, so that field carries the choice across the
 * ad.
 */
package in.solbetia.bikeprice;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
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

public class A091_ProblemsBikeListActivity extends MainActivity {

    RecyclerView recyclerView;
    /**
     * Replaced on each addBikeSection call, so it refers to the last section built.
     */
    BikeAdapter adapter;
    String companySlug;
    /**
     * Set on each tap and read later by openProblemsActivity, possibly only after an interstitial
     * has been shown and closed.
     */
    String bikeSlug;
    ProgressDialog progressDialog;
    /**
     * Null until setupInterstitialAd runs in onCreate; loadBikesFromCompany checks for that.
     */
    private com.google.android.gms.ads.InterstitialAd interstitialAd;
    int errorCode = 0;

    /**
     * Builds BikeItems from jsn indices i up to size (exclusive) and shows them in the
     * RecyclerView with view id id. Each entry needs the string fields img, comp, mdl, slug and
     * prc. The title joins comp and mdl with a space, and the price gets the rupee sign and a
     * space in front. A bad entry shows a toast and is skipped. When i is not below size, the view
     * is shown empty.
     */
    public void addBikeSection (JSONArray jsn, int i, int size, int id) {

        List<BikeItem> itemsList = new ArrayList<>();

        for ( ; i < size; i++) {
            try {
                JSONObject bk = jsn.getJSONObject(i);

                itemsList.add( new BikeItem(bk.getString("img"), bk.getString("comp") + " " + bk.getString("mdl"), bk.getString("slug"), "₹ " + bk.getString("prc")));
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        // Recycler setup
        RecyclerView recyclerView = (RecyclerView) findViewById(id);
        adapter = new BikeAdapter(itemsList, getApplicationContext());

        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    /**
     * The tag of the tapped view must be a String holding the bike slug.
     */
    @Override
    public void loadBikesFromCompany(View view) {

        // recycler list item click
        bikeSlug = (String)view.getTag();

        // When isLoaded() returns true, show() is called and the problems screen opens later from the
        // listener's onAdClosed(). Otherwise it opens straight away.
        if (interstitialAd != null && interstitialAd.isLoaded()) {

            interstitialAd.show();

        } else {

            openProblemsActivity();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.a03_bikes_activity);

        // Get selected company name
        companySlug = getIntent().getStringExtra("company");
        // Created before loadBikes, which shows it immediately.
        progressDialog = new ProgressDialog(A091_ProblemsBikeListActivity.this);
        recyclerView = findViewById(R.id.recyclerView);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Load the data
        loadBikes();

        // Load footer html
        loadFooterHtml();

        MobileAds.initialize(this, getString(R.string.admobAppId));

        // Load interstitial ad
        setupInterstitialAd();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    /**
     * Creates one interstitial with the app's ad unit id, registers two test devices and starts
     * loading it. The listener is attached after loadAd, and only onAdClosed does anything. If
     * loading fails, isLoaded stays false and taps open the problems screen directly.
     */
    public void setupInterstitialAd() {

        MobileAds.initialize(this, getString(R.string.admobAppId));

        interstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.admobInterstitialId));
        com.google.android.gms.ads.AdRequest.Builder requestBuilder = new com.google.android.gms.ads.AdRequest.Builder();
        requestBuilder.addTestDevice("21C4927125D30D1663D56590FA1E4786");
        requestBuilder.addTestDevice("F653FC78F4D107ECE6CCA85B0154CC0C");
        interstitialAd.loadAd(requestBuilder.build());

        interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {

            @Override
            public void onAdClosed() {

                openProblemsActivity();
            }

            @Override
            public void onAdFailedToLoad(int i) {

            }

            @Override
            public void onAdLeftApplication() {

            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdLoaded() {

            }
        });
    }


    /**
     * Passes bikeSlug as the "bikeslug" extra; the value is whatever the last tap stored.
     */
    public void openProblemsActivity() {

        Intent selectBikeAct = new Intent(A091_ProblemsBikeListActivity.this, A092_ProblemsActivity.class);
        selectBikeAct.putExtra("bikeslug", bikeSlug);
        startActivity(selectBikeAct);
    }


    /**
     * Fetches the bikes for companySlug and lays out the sections once the response arrives, using
     * the shared timeout and retry settings.
     */
    public void loadBikes() {

        // show progress dialog
        progressDialog.setMessage("Loading data..");
        progressDialog.show();

        Request<String> stringRequest = new StringRequest(Request.Method.GET, "http://app.vehicledata.example/api/bikes/" + companySlug,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        // Dismiss the progress dialog
                        dismissDialog(progressDialog);

                        // The dialog is already closed at this point, so a JSON error below only
                        // produces a toast.
                        JSONObject obj;

                        try {

                            obj = new JSONObject(response);
                            // The array is split into slices of five: 0-5, 5-10 and 10 to the end.
                            // For 12 bikes: 0-5 gets ad 2, 5-10 gets ad 3, and 10-12 goes into
                            // recyclerView3 without ad 4, which needs 14 or more. With 5 or fewer
                            // bikes, the second and third sections are not touched.
                            JSONArray bikejson = obj.getJSONArray("bikes");

                            // First ad (top ad)
                            if (bikejson.length() > 1) {
                                loadNativeAd(R.id.fl_adplaceholder, getString(R.string.admobNativeAdvanceId));
                            }

                            // An empty list is reported. The code below still shows the first
                            // RecyclerView, with no items.
                            if (bikejson.length() == 0) {
                                sendErrorReport("https://compare.catalog.example/api/send_error?url=BikeApp--BikeList--ZeroBikes--" + companySlug);
                            }

                            // Add bike section to list
                            if (bikejson.length() >= 5) {

                                addBikeSection (bikejson, 0, 5, R.id.recyclerView);
                                loadNativeAd(R.id.fl_adplaceholder2, getString(R.string.admobNativeAdvanceId));

                            } else {
                                addBikeSection (bikejson, 0, bikejson.length(), R.id.recyclerView);
                            }

                            // Second
                            if (bikejson.length() > 5 && bikejson.length() >= 10) {

                                addBikeSection (bikejson, 5, 10, R.id.recyclerView2);
                                loadNativeAd(R.id.fl_adplaceholder3, getString(R.string.admobNativeAdvanceId));

                            } else if (bikejson.length() > 5) {
                                addBikeSection (bikejson, 5, bikejson.length(), R.id.recyclerView2);
                            }

                            // Third and third ad
                            if (bikejson.length() > 10 && bikejson.length() >= 14) {

                                // Takes every remaining bike, however many, not just the next
                                // five.
                                addBikeSection (bikejson, 10, bikejson.length(), R.id.recyclerView3);
                                loadNativeAd(R.id.fl_adplaceholder4, getString(R.string.admobNativeAdvanceId));

                            } else if (bikejson.length() > 10) {
                                addBikeSection (bikejson, 10, bikejson.length(), R.id.recyclerView3);
                            }

                        } catch (JSONException e) {
                            // Reached if the body is not a JSON object or has no "bikes" array.
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        dismissDialog(progressDialog);
                        TextView apiErr = findViewById(R.id.apiError);
                        apiErr.setVisibility(View.VISIBLE);
                        // This report carries only the company slug and errorCode, not the request
                        // URL.
                        sendErrorReport("https://compare.catalog.example/api/send_error?url=BikeApp--" + companySlug + errorCode);
                    }
                });

        // Keeps the per-attempt timeout fixed: a multiplier of 1.0 stops it from growing between
        // the maxRetries retries.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(timeoutSeconds * 1000,
                maxRetries,
                1.0F));

        getRequestQueue(this).add(stringRequest);
    }
}
