/*
 * Lists the bikes in one category, fetched by the "catSlug" intent extra, across up to three
 * RecyclerViews with native ads between them. While the lists are filled, it asks getCachedValue
 * for each bike's details. A tap stores the bike's slug in selectedSlug and then either shows a
 * loaded interstitial, whose onAdClosed opens the detail screen, or opens it at once. Both paths
 * read selectedSlug, so it must be set before either runs. A rating popup is posted for 15 seconds
 * after creation and cleared in onStop.
 */
package in.solbetia.bikeprice;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class A101_SuggestBikeListActivity extends MainActivity {

    ProgressDialog progressDialog;
    String catSlug;
    InterstitialAd interstitialAd;
    /**
     * Written on each tap and read by openBikeDetails, which may run later from the interstitial's
     * close callback.
     */
    String selectedSlug;
    /**
     * Starts at 0 and is appended to the error-report URL.
     */
    int retryCount = 0;
    Context context;
    final Handler handler = new Handler();

    //This method is used to Adapt the Bike objects with Recycler View Items
    public void populateRecycler(JSONArray bikeArray, int start, int end, int resourceId) {

        List<BikeItem> bikes = new ArrayList<BikeItem>();
        for (int i = start; i < end; i++) {
            try {
                JSONObject item = bikeArray.getJSONObject(i);
                bikes.add(new BikeItem(item.getString("img"), item.getString("comp") + " " + item.getString("mdl"), item.getString("slug"), "₹ " + item.getString("prc")));
                // Calls getCachedValue once per listed bike, under key "bike-specs-<slug>" with
                // that bike's details URL.
                getCachedValue(context, "bike-specs-" + item.getString("slug"), "http://app.finance.example/api/bike_details/" + item.getString("slug"));
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        RecyclerView rv = (RecyclerView) findViewById(resourceId);
        BikeAdapter ba = new BikeAdapter(bikes, getApplicationContext());

        rv.setVisibility(View.VISIBLE);

        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(ba);

    }


    //This is the main function that hits the api via Volley nework library
    //and process the response JSON to pass on to the recyclerView
    public void loadCategoryBikes(final String slugName) {
        progressDialog.setMessage("Loading data..");
        progressDialog.show();

        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://app3.catalog.example/api/get_category/" + slugName,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Dismissed before parsing, so a malformed response still closes the
                        // dialog.
                        dismissDialog(progressDialog);
                        JSONArray bikearray = null;

                        try {
                            JSONObject reader = new JSONObject(response);
                            bikearray = reader.getJSONArray("bikes");

                            // The top ad needs at least two bikes.
                            if (bikearray.length() > 1) {
                                loadNativeAd(R.id.fl_adplaceholder, getString(R.string.admobNativeAdvanceId));
                            }
                            // An empty category is reported, then populateRecycler(0, 0) shows an
                            // empty first list.
                            if (bikearray.length() == 0) {
                                sendErrorReport("https://compare.catalog.example/api/send_error?url=BikeApp--Category--ZeroBikes--" + slugName);
                            }
                            //Breaking bike items into parts and laoding to RecyclerView
                            if (bikearray.length() >= 5) {
                                populateRecycler(bikearray, 0, 5, R.id.recyclerView);
                                loadNativeAd(R.id.fl_adplaceholder2, getString(R.string.admobNativeAdvanceId));
                            } else {
                                populateRecycler(bikearray, 0, bikearray.length(), R.id.recyclerView);
                            }
                            // Worked example with 12 bikes: recyclerView gets 0–4 with ad 2,
                            // recyclerView2 gets 5–9 with ad 3, and recyclerView3 gets 10–11
                            // without ad 4, which needs 14 or more. Unlike the problems screen,
                            // later lists are touched only when items exist for them.
                            if (bikearray.length() > 5 && bikearray.length() >= 10) {
                                populateRecycler(bikearray, 5, 10, R.id.recyclerView2);
                                loadNativeAd(R.id.fl_adplaceholder3, getString(R.string.admobNativeAdvanceId));
                            } else if (bikearray.length() > 5) {
                                populateRecycler(bikearray, 5, bikearray.length(), R.id.recyclerView2);
                            }

                            if (bikearray.length() > 10 && bikearray.length() >= 14) {
                                // Both branches fill recyclerView3 from index 10 to the end; only
                                // the ad depends on having at least 14 bikes.
                                populateRecycler(bikearray, 10, bikearray.length(), R.id.recyclerView3);
                                loadNativeAd(R.id.fl_adplaceholder4, getString(R.string.admobNativeAdvanceId));
                            } else if (bikearray.length() > 10) {
                                populateRecycler(bikearray, 10, bikearray.length(), R.id.recyclerView3);
                            }

                        } catch (JSONException e) {

                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                dismissDialog(progressDialog);
                TextView apiError = (TextView) findViewById(R.id.apiError);
                apiError.setVisibility(View.VISIBLE);
                // Slug and retryCount are joined with no separator, so a slug "x" yields
                // "...BikeApp--x0".
                sendErrorReport("https://compare.catalog.example/api/send_error?url=BikeApp--" + slugName + retryCount);

            }
        });

        // Same timeout and retry settings as the other requests; a multiplier of 1 doubles the
        // timeout on each retry.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(timeoutSeconds * 1000, maxRetries, 1f));
        // Add the request to the RequestQueue.
        getRequestQueue(this).add(stringRequest);


    }

    @Override
    public void loadBikesFromCompany(View view) {
        // The tapped view's tag must be a String; any other type throws ClassCastException here.
        selectedSlug = (String) view.getTag();

        // When the ad branch is taken, details open from the listener's onAdClosed() callback rather than
        // here.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            openBikeDetails();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a101_bikes_activity);
        // Set before loadCategoryBikes because populateRecycler passes it to getCachedValue.
        context = this;
        final MainActivity activity = this;
        // Must exist before loadCategoryBikes calls show() on it.
        progressDialog = new ProgressDialog(this);
        catSlug = getIntent().getStringExtra("catSlug");
        loadCategoryBikes(catSlug);
        loadFooterHtml();

        // The rating popup comes after 15000 ms here, sooner than on the other screens.
        handler.postDelayed(new Runnable() {
            public void run() {
                showRatingPopup(activity, R.id.mainView);
            }
        }, 15000);

        MobileAds.initialize(this, getString(R.string.admobAppId));
        setupInterstitialAd();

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
        // Removes every pending runnable on the handler, including the rating popup.
        handler.removeCallbacksAndMessages(null);
    }


    /**
     * Creates the interstitial, sets its unit id, and loads it with a request that registers two
     * test devices. The ad loads asynchronously, so isLoaded() stays false until it arrives, and
     * taps before then skip the ad.
     */
    public void setupInterstitialAd() {
        MobileAds.initialize(this, getString(R.string.admobAppId));

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.admobInterstitialId));

        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        adRequestBuilder.addTestDevice("21C4927125D30D1663D56590FA1E4786");
        adRequestBuilder.addTestDevice("F653FC78F4D107ECE6CCA85B0154CC0C");
        AdRequest adRequest = adRequestBuilder.build();
        interstitialAd.loadAd(adRequest);

        // Only onAdClosed acts; if loading fails, isLoaded() stays false and taps open the details
        // directly.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                openBikeDetails();
            }

            public void onAdLeftApplication() {
            }

            public void onAdOpened() {
            }

            public void onAdLoaded() {
            }

            public void onAdFailedToLoad(int errorCode) {
            }
        });
    }

    /**
     * Starts the detail screen with selectedSlug as the "bikeslug" extra; if no tap has set it
     * yet, the extra is null.
     */
    public void openBikeDetails() {
        Intent intent = new Intent(this, A042_PriceBikeDetailsActivity.class);
        intent.putExtra("bikeslug", selectedSlug);
        startActivity(intent);
    }
}
