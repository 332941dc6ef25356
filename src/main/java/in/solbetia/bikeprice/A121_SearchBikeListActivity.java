/*
 * Fetches the bikes matching a search slug from the launching intent and shows them in up to three
 * lists, with native ad slots between them. onCreate reads the slug and starts loadBikes, whose
 * POST response is split into index ranges; addBikesToList turns each range into BikeItem rows for
 * one RecyclerView. A tap on a company view stores its tag in selectedSlug, which openBikeDetails
 * passes on as "bikeslug". A failed request or an empty result goes to sendErrorReport with the
 * slug in the URL.
 */
package in.solbetia.bikeprice;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;


import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class A121_SearchBikeListActivity extends MainActivity
{
    /**
     * Set from the tapped view's tag and read by openBikeDetails, so it must be set before that
     * runs.
     */
    String selectedSlug;
    String searchSlug;
    /**
     * Appended right after the search slug in the failure report URL, so slug "sports" with 0
     * gives "...ChooseBike--sports0".
     */
    int retryCount = 0;
    Context context;
    ProgressDialog progressDialog;
    InterstitialAd interstitialAd;
    
    /**
     * Turns result entries from startPos up to but not including endPos into rows, then sets them
     * on the RecyclerView with id recylerId in place of any earlier adapter. An entry missing img,
     * comp, mdl, slug or prc shows its error as a toast and is left out, while the others still
     * load. Each good entry also goes to getCachedValue under "bike-specs-" plus its slug. An
     * empty range still makes the list visible, with no rows.
     */
    public void addBikesToList(JSONArray result, int startPos, int endPos, int recylerId) {
        List<BikeItem> items = new ArrayList<>();
        for (int i = startPos; i < endPos; i++) {
            try {
                JSONObject bike = result.getJSONObject(i);
                // Title joins company and model with a space, and the price gets a rupee prefix:
                // prc "50000" shows as "₹ 50000".
                items.add(new BikeItem(bike.getString("img"), bike.getString("comp") + " " + bike.getString("mdl"), bike.getString("slug"), "₹ " + bike.getString("prc")));
                this.getCachedValue(this.context, "bike-specs-" + bike.getString("slug"),
                        "http://api-one.example/api/bike_details/" + bike.getString("slug"));
            } catch (Exception ex) {
                Toast.makeText(this.getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        RecyclerView rv = findViewById(recylerId);
        BikeAdapter adapter = new BikeAdapter(items, getApplicationContext());
        rv.setVisibility(View.VISIBLE);
        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(adapter);
    }
    
    /**
     * The clicked view's tag must hold the bike slug. If an interstitial is loaded, it is shown
     * instead of calling openBikeDetails here.
     */
    public void loadBikesFromCompany(View view) {
        this.selectedSlug = (String) view.getTag();
        if (this.interstitialAd != null && this.interstitialAd.isLoaded()) {
            this.interstitialAd.show();
        } else {
            this.openBikeDetails();
        }
    }
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.a101_bikes_activity);
        // Set before loadBikes, because addBikesToList passes this.context on for every bike.
        this.context = this;
        this.progressDialog = new ProgressDialog(this);
        Intent intent = this.getIntent();
        this.searchSlug = intent.getStringExtra("slug");
        this.loadBikes();
        this.loadFooterHtml();
        MobileAds.initialize(this, this.getString(R.string.admobAppId));
    }
    
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }
    
    public void openBikeDetails() {
        Intent intent = new Intent(this, A042_PriceBikeDetailsActivity.class);
        intent.putExtra("bikeslug", this.selectedSlug);
        this.startActivity(intent);
    }
    
    /**
     * Puts entries 0–4 in recyclerView, 5–9 in recyclerView2 and 10 onward in recyclerView3. Trace
     * for 12 bikes: ad 1 (more than one bike), list 1 with ad 2, list 2 with ad 3, then list 3
     * with entries 10–11 and no ad 4, which needs at least 14.
     */
    public void loadBikes() {
        this.progressDialog.setMessage("Loading data..");
        this.progressDialog.show();
        Request<String> stringRequest = new StringRequest(Request.Method.POST, "http://api-two.example/choose/load_search_data_api",
                new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                dismissDialog(progressDialog);
                try {
                    JSONObject obj = new JSONObject(response);
                    JSONArray result = obj.getJSONArray("bikes");
                    if (result.length() > 1) {
                        loadNativeAd(R.id.fl_adplaceholder, getString(R.string.admobNativeAdvanceId));
                    }
                    // Zero bikes is reported but still falls through, so recyclerView becomes
                    // visible with no rows.
                    if (result.length() == 0) {
                        String errorUrl = "https://reports.example/api/send_error?url=BikeApp--ChooseBike--ZeroBikes--" + searchSlug;
                        sendErrorReport(errorUrl);
                    }
                    if (result.length() >= 5) {
                        addBikesToList(result, 0, 5, R.id.recyclerView);
                        loadNativeAd(R.id.fl_adplaceholder2, getString(R.string.admobNativeAdvanceId));
                    } else {
                        addBikesToList(result, 0, result.length(), R.id.recyclerView);
                    }
                    // For Next 5 Bikes
                    if (result.length() > 5 && result.length() >= 10) {
                        addBikesToList(result, 5, 10, R.id.recyclerView2);
                        loadNativeAd(R.id.fl_adplaceholder3, getString(R.string.admobNativeAdvanceId));
                    } else if (result.length() > 5) {
                        addBikesToList(result, 5, result.length(), R.id.recyclerView2);
                    }
                    if (result.length() > 10 && result.length() >= 14) {
                        addBikesToList(result, 10, result.length(), R.id.recyclerView3);
                        loadNativeAd(R.id.fl_adplaceholder4, getString(R.string.admobNativeAdvanceId));
                    } else if (result.length() > 10) {
                        addBikesToList(result, 10, result.length(), R.id.recyclerView3);
                    }
                    
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissDialog(progressDialog);
                TextView tv = findViewById(R.id.apiError);
                tv.setVisibility(View.VISIBLE);
                String errorUrl = "https://reports.example/api/send_error?url=BikeApp--ChooseBike--" + searchSlug +
                        retryCount;
                sendErrorReport(errorUrl);
            }
        }) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> map = new HashMap<String, String>();
                // Form fields: type is fixed to "bikes", and tags carries the slug from the
                // intent.
                map.put("type", "bikes");
                map.put("tags", searchSlug);
                return map;
            }
        };
        // Timeout is timeoutSeconds in milliseconds; in Volley's DefaultRetryPolicy a multiplier
        // of 1.0 doubles the timeout on each retry.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(timeoutSeconds * 1000,
                maxRetries, 1.0f));
        getRequestQueue(this).add(stringRequest);
    }
}
