/*
 * Shows the bikes of one manufacturer, named by the "company" intent extra, and opens the details
 * screen for the bike the user taps. onCreate first looks for stored content under a key tied to
 * this company. If nothing is stored, or only blank text, it fetches the list with loadBikes.
 * Either way the JSON goes to the inherited loadCompanyBikeSections. A tap stores the bike's slug
 * in bikeSlug and then opens details, either straight away or after an interstitial ad closes, so
 * bikeSlug must be set before openDetailsActivity runs.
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

public class A041_PriceBikeListActivity extends MainActivity {

    RecyclerView recyclerView;
    ProgressDialog progressDialog;
    /**
     * company is used both in the cache key and in the request URL. bikeSlug keeps the last tapped
     * bike's tag until the details screen is opened, possibly later from the ad's close callback.
     */
    String company,bikeSlug;
    private InterstitialAd interstitialAd;
    Context context;
    /**
     * Appended to the error-report tag in loadBikes; this class never changes it.
     */
    int errorCount=0;



    @Override
    public void loadBikesFromCompany(View v) {
        // The tapped view's tag must be a String slug; any other tag type makes this cast throw
        // ClassCastException.
        bikeSlug = (String) v.getTag();
        // If the ad is still loading or failed to load, navigation goes ahead at once, so a tap is
        // never swallowed.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else{
            openDetailsActivity();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a03_bikes_activity);
        context=this;
        company = getIntent().getStringExtra("company");
        progressDialog = new ProgressDialog(this);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The URL passed here is the same one loadBikes requests, so stored content and a fresh
        // fetch describe the same list.
        String cacheDiskContent = getCachedValue(context, "model-list-"+company, "http://api.vendor-one.example/api/bikes/" + company);
        // A blank stored string counts as a miss and triggers a network load.
        if (cacheDiskContent == null || cacheDiskContent.trim().isEmpty()) {
            loadBikes();
        } else {
            loadCompanyBikeSections(cacheDiskContent, company, context);
        }
        // The footer loads whichever path filled the list.
        loadFooterHtml();


        MobileAds.initialize(this, getString(R.string.admobAppId));
        loadInterstitialAd();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    /**
     * Each call builds a new InterstitialAd and replaces the field, so only the newest ad's
     * listener can trigger navigation.
     */
    public void loadInterstitialAd() {
        MobileAds.initialize(this, getString(R.string.admobAppId));
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.admobInterstitialId));
        interstitialAd.loadAd(new AdRequest.Builder().addTestDevice("210E5AADB02AF3E881A25221C78BECBD").addTestDevice("F65E0BE01EA86EE4877EA15E9854C153").build());
        // onAdClosed is the only route to the details screen after an ad is shown; without this
        // listener the user would stay on this list after closing the ad.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                openDetailsActivity();
            }
        });
    }

    public void openDetailsActivity() {
        Intent mainIntent = new Intent(this, A042_PriceBikeDetailsActivity.class);
        // The extra key "bikeslug" must match the key A042_PriceBikeDetailsActivity reads in
        // onCreate.
        mainIntent.putExtra("bikeslug", bikeSlug);
        startActivity(mainIntent);
    }


    public void loadBikes() {
        progressDialog.setMessage("Loading data..");
        // The dialog is shown before the request is queued, and both listeners dismiss it, so it
        // closes on success and on failure.
        progressDialog.show();
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                dismissDialog(progressDialog);
                // The network response goes through the same parser as cached content, so both
                // paths render the same way.
                loadCompanyBikeSections(response, company, context);

            }

        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissDialog(progressDialog);
                TextView apiError = (TextView) findViewById(R.id.apiError);
                // The report tag joins a screen marker, the company and errorCount, e.g. company
                // "abc" and count 0 give "BikeApp--A02--abc0".
                showConnectionError(error, apiError, "BikeApp--A02--" + company + errorCount);
            }
        };

        String url = "http://api.vendor-one.example/api/bikes/" + company;
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, listener, errorListener);
        // The timeout is in milliseconds, e.g. timeoutSeconds 10 gives 10000 ms. The backoff
        // multiplier of 1.0 keeps that timeout the same for each of the maxRetries retries.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(1000 * timeoutSeconds, maxRetries, 1.0f));
        getRequestQueue(this).add(stringRequest);
    }

}
