/*
 * Lists bike companies and opens the bike list for the one tapped. onCreate first asks
 * getCachedValue for data stored under "comps" and this endpoint. If nothing is cached, loadComps
 * fetches the list from the network. Either way the JSON text goes to the inherited
 * loadBikeSections, which draws the list. A tap arrives in loadBikesFromCompany, which passes the
 * tapped view's tag on as the "company" extra.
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

public class A090_ProblemsCompListActivity extends MainActivity {

    RecyclerView recyclerView;
    ProgressDialog progressDialog;
    Context context;
    int errorCode = 0;

    /**
     * Overrides the inherited click handler. The tag must be a String holding the company slug;
     * any other type makes the cast throw.
     */
    @Override
    public void loadBikesFromCompany(View view) {

        // recycler list item click
        String companySlug = (String)view.getTag();

        Intent selectBikeAct = new Intent(A090_ProblemsCompListActivity.this, A091_ProblemsBikeListActivity.class);
        selectBikeAct.putExtra("company", companySlug);
        startActivity(selectBikeAct);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.a02_comps_activity);
        context = this;
        progressDialog = new ProgressDialog(A090_ProblemsCompListActivity.this);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // A null result means nothing usable is cached, so the network fetch is needed.
        String cachedCompsJSON = getCachedValue(context, "comps", "http://app.vehicledata.example/api/comps/");

        if (cachedCompsJSON == null) {
            loadComps();
        } else {
            loadBikeSections(cachedCompsJSON, context);
        }

        // Load footer html
        loadFooterHtml();

        MobileAds.initialize(this, getString(R.string.admobAppId));
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }


    /**
     * Fetches the company list with the same timeout and retry settings as the other screens. On
     * success the dialog is dismissed before loadBikeSections draws the list. On failure the error
     * view is shown and the URL is reported with errorCode appended, which stays 0 in this class.
     */
    public void loadComps() {

        // show progress dialog
        progressDialog.setMessage("Loading data..");
        progressDialog.show();

        Request<String> stringRequest = new StringRequest(Request.Method.GET, "http://app.vehicledata.example/api/comps/",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        // Dismiss the progress dialog
                        dismissDialog(progressDialog);
                        loadBikeSections(response, context);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        dismissDialog(progressDialog);
                        TextView apiErr = findViewById(R.id.apiError);
                        apiErr.setVisibility(View.VISIBLE);
                        sendErrorReport("https://compare.catalog.example/api/send_error?url=BikeApp--http://app.vehicledata.example/api/comps/" + errorCode);
                    }
                });

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(timeoutSeconds * 1000,
                maxRetries,
                1.0F));

        getRequestQueue(this).add(stringRequest);
    }
}
