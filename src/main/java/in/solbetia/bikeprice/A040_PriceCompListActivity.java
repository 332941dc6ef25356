/*
 * Shows the list of companies for price comparison and opens a company's bike list when one is
 * tapped. onCreate first asks the cache for the company JSON and goes to the network through
 * loadCompanies only when the cache returns null; either way the JSON is handed to
 * loadBikeSections. A tap arrives through loadBikesFromCompany, which reads the company from the
 * tapped view's tag.
 */
package in.solbetia.bikeprice;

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

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.google.android.gms.ads.MobileAds;

public class A040_PriceCompListActivity extends MainActivity {

    RecyclerView recyclerView;
    Context context;
    ProgressDialog progressDialog;
    TextView errorView;

    /**
     * Overrides the shared handler, so taps on this screen lead to A041_PriceBikeListActivity with
     * the tag under the extra key "company".
     */
    @Override
    public void loadBikesFromCompany(View v)
    {
        String tag = (String) v.getTag();

        Intent i = new Intent(this, A041_PriceBikeListActivity.class);
        i.putExtra("company", tag);
        startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a02_comps_activity);

        context = this;
        progressDialog = new ProgressDialog(this);
        errorView = (TextView) findViewById(R.id.apiError);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // The layout manager is set before either load path runs, since a RecyclerView without one
        // lays out nothing.
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        String jsonData = getCachedValue(context, "comps", "http://app.finance-site.example/api/comps/");
        if (jsonData == null) {
            loadCompanies();
        } else {
            loadBikeSections(jsonData, context);
        }
        loadFooterHtml();
        MobileAds.initialize(this, getString(R.string.admobAppId));
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);

        return true;
    }


    public void loadCompanies() {

        // If the dialog cannot be shown, a toast gives the loading message instead, and the
        // request still goes out.
        try {

            progressDialog.setMessage("Loading data..");
            progressDialog.show();

        }catch (Exception e)
        {
            Toast.makeText(context, "Loading.. Please wait..", Toast.LENGTH_LONG).show();
        }


        Request<String> request = new StringRequest(Request.Method.GET, "http://app.finance-site.example/api/comps/",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response)
                    {

                        // Only the network path reaches this point; the response text goes to
                        // loadBikeSections as received, the same call the cache path makes in
                        // onCreate.
                        loadBikeSections(response, context);
                        dismissDialog(progressDialog);

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissDialog(progressDialog);
                        // On error the dialog is closed, and the Volley error, the error view and
                        // a tag naming this screen and endpoint are passed to showConnectionError.
                        showConnectionError(error, errorView, "BikeApp--A040_PriceCompListActivity--http://app.finance-site.example/api/comps/");

                    }
                });

        // Each attempt times out after timeoutSeconds seconds and is retried up to maxRetries
        // times; with a backoff multiplier of 1.0, Volley's default policy doubles the timeout on
        // every retry.
        request.setRetryPolicy(new DefaultRetryPolicy(timeoutSeconds * 1000, maxRetries, 1.0f));

        getRequestQueue(this).add(request);

    }

}
