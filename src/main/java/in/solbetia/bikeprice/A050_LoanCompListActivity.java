/*
 * Lists manufacturers for the loan flow and opens A051_LoanBikeListActivity for the one tapped.
 * onCreate reads the company list stored under the key "comps" and falls back to loadComps when
 * none is stored. Both the stored content and the network response go through the inherited
 * loadBikeSections, so they render the same way.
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

public class A050_LoanCompListActivity extends MainActivity {

    RecyclerView recyclerView;
    ProgressDialog progressDialog;

    Context context;
    int errorCount=0;

    /**
     * Despite the inherited name, this passes the tapped view's String tag on as the "company"
     * extra of the loan bike list, not to a price screen.
     */
    @Override
    public void loadBikesFromCompany(View v) {
        String  company = (String) v.getTag();
        Intent mainIntent = new Intent(this, A051_LoanBikeListActivity.class);
        mainIntent.putExtra("company",company);
        startActivity(mainIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a02_comps_activity);
        context=this;

        progressDialog = new ProgressDialog(this);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        String cacheDiskContent=getCachedValue(context,"comps","http://api.vendor-one.example/api/comps/");

        // Only null triggers a network load here. Unlike the other list screens, an empty or blank
        // stored string is passed straight to loadBikeSections.
        if(cacheDiskContent==null)
            loadComps();
        else
            loadBikeSections(cacheDiskContent,context);

        loadFooterHtml();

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
        // The dialog is shown before the request is queued, and both listeners dismiss it first.
        progressDialog.show();
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                dismissDialog(progressDialog);
                // Uses the same parser as cached content, with the activity stored in context as
                // the Context.
                loadBikeSections(response,context);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissDialog(progressDialog);
                // On failure the user sees a Toast with the error message and the apiError view,
                // and a report is sent.
                Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                TextView errorText=(TextView)findViewById(R.id.apiError);
                errorText.setVisibility(View.VISIBLE);
                // The tag ends with errorCount, which this class never changes, so it always ends
                // in 0.
                sendErrorReport("https://report.vendor-two.example/api/send_error?url=BikeApp--http://api.vendor-one.example/api/comps/"+errorCount);
            }
        };
        String url = "http://api.vendor-one.example/api/comps/";
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, listener, errorListener);
        // The timeout is timeoutSeconds × 1000 ms. A multiplier of 1.0 keeps it the same across
        // the maxRetries retries.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(1000 * timeoutSeconds, maxRetries, 1.0f));
        getRequestQueue(this).add(stringRequest);
    }

}
