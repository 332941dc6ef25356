/*
 * Lists bike companies and, on a tap, opens the review bike list for the tapped company. onCreate
 * shows cached company JSON through loadBikeSections when a cached value exists. Otherwise it
 * requests the companies endpoint and hands the response to the same method. The company name
 * travels to the next screen as the company extra, which A081_ReviewsBikeListActivity reads in its
 * onCreate.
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

import com.google.android.gms.ads.MobileAds;

public class A080_ReviewsCompListActivity extends MainActivity {
    RecyclerView recyclerView;
    Context context;
    ProgressDialog progressDialog;
    int retryCount = 0;

    @Override
    public void loadBikesFromCompany(View view) {
        // The tapped view's tag holds the company name; no ad is shown here, so the next screen
        // opens at once.
        String companyName = (String) view.getTag();

        Intent nextActivity = new Intent(this, A081_ReviewsBikeListActivity.class);
        nextActivity.putExtra("company", companyName);
        startActivity(nextActivity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a02_comps_activity);
        context = this;
        progressDialog = new ProgressDialog(this);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        String cachedComps = getCachedValue(context, "comps", "http://app.motordata.example/api/comps/");
        // Only null triggers a network load; unlike the bike list screens, an empty or blank
        // cached string goes straight to loadBikeSections.
        if (cachedComps == null) {
            loadComps();
        } else {
            loadBikeSections(cachedComps, context);
        }

        loadFooterHtml();

        //ADMOB
        MobileAds.initialize(this, getString(R.string.admobAppId));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    public void loadComps() {

        progressDialog.setMessage("Loading data..");
        progressDialog.show();

        final String url = "http://app.motordata.example/api/comps/";
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The dialog is dismissed before the response is processed, so it is
                        // already closed even if loadBikeSections throws.
                        dismissDialog(progressDialog);
                        loadBikeSections(response, context);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissDialog(progressDialog);
                        ((TextView) findViewById(R.id.apiError)).setVisibility(View.VISIBLE);
                        // The report tag is the request URL followed by retryCount.
                        sendErrorReport("https://compare.rateportal.example/api/send_error?url=BikeApp--"+url + retryCount);
                    }
                });

        // Seconds are converted to milliseconds, for example 10 becomes 10000 ms, and a backoff of
        // 1.0 keeps that timeout unchanged between retries.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(MainActivity.timeoutSeconds * 1000, MainActivity.maxRetries, 1.0F));
        getRequestQueue(A080_ReviewsCompListActivity.this).add(stringRequest);
    }
}
