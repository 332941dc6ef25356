/*
 * Shows one company's bike models for the reviews flow and, when a model is tapped, opens
 * A082_ReviewsActivity for it, sometimes after an interstitial ad. The company comes from the
 * company extra set by the company list screen. The list is filled from a cached JSON string when
 * a non-blank one exists, otherwise from a network request whose response takes the same
 * loadCompanyBikeSections path. bikeSlug is state shared between the tap handler and
 * openReviewsActivity, which may run directly or later from the ad's close callback.
 */
package in.solbetia.bikeprice;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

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

public class A081_ReviewsBikeListActivity extends MainActivity {
    RecyclerView recyclerView;
    String companyName;
    String bikeSlug;
    /**
     * Refers to the activity so the Volley listeners below can pass it on; inside them, this would
     * be the listener.
     */
    Context context;
    ProgressDialog progressDialog;

    private InterstitialAd interstitialAd;
    int retryCount = 0;

    @Override
    public void loadBikesFromCompany(View view) {
        // Saved to the field before any ad is shown, because openReviewsActivity may only run
        // later from onAdClosed.
        bikeSlug = (String) view.getTag();

        // If the ad is ready, it is shown and navigation waits for onAdClosed; otherwise,
        // including while the ad is still loading or after it failed, the reviews screen opens
        // straight away.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            openReviewsActivity();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a03_bikes_activity);
        context = this;
        companyName = getIntent().getStringExtra("company");
        progressDialog = new ProgressDialog(context);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        String bikeListCache = getCachedValue(context, "model-list-"+companyName, "http://app.motordata.example/api/bikes/"+companyName);
        // Null and whitespace-only cache values both fall back to the network request.
        if (bikeListCache == null || bikeListCache.trim().isEmpty()) {
            loadBikes();
        } else {
            loadCompanyBikeSections(bikeListCache, companyName, context);
        }

        loadFooterHtml();

        //ADMOB
        MobileAds.initialize(this, getString(R.string.admobAppId));
        loadInterstitialAd();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    public void loadInterstitialAd() {
        MobileAds.initialize(this, getString(R.string.admobAppId));
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.admobInterstitialId));
        interstitialAd.loadAd(new AdRequest.Builder().addTestDevice("210E5AADB02AF3E881A25221C78BECBD").addTestDevice("F65E0BE01EA86EE4877EA15E9854C153").build());

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Because the tap handler skips openReviewsActivity when it shows the ad, this
                // callback moves the user on, reading bikeSlug as set by the latest tap.
                openReviewsActivity();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {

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

    public void openReviewsActivity() {
        Intent nextActivity = new Intent(this, A082_ReviewsActivity.class);
        nextActivity.putExtra("bikeslug", bikeSlug);
        startActivity(nextActivity);
    }

    public void loadBikes() {

        progressDialog.setMessage("Loading data..");
        progressDialog.show();

        final String url = "http://app.motordata.example/api/bikes/" + companyName;
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Dismissed first, so the dialog is closed before the list is built from
                        // the response.
                        dismissDialog(progressDialog);
                        loadCompanyBikeSections(response, companyName, context);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissDialog(progressDialog);
                        ((TextView) findViewById(R.id.apiError)).setVisibility(View.VISIBLE);
                        // Shows the error view and reports the request URL with retryCount
                        // appended.
                        sendErrorReport("https://compare.rateportal.example/api/send_error?url=BikeApp--"+url + retryCount);
                    }
                });

        // With a timeoutSeconds of 10, each attempt waits 10000 ms, and the 1.0 multiplier keeps
        // that wait across all maxRetries retries.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(MainActivity.timeoutSeconds * 1000, MainActivity.maxRetries, 1.0F));
        getRequestQueue(A081_ReviewsBikeListActivity.this).add(stringRequest);
    }
}
