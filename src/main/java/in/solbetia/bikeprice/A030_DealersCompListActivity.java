/*
 * Lists bike companies so the user can pick one and open its dealer states. onCreate first asks
 * the inherited cache for a stored companies response and renders it directly. Only when nothing
 * is stored does loadCompanies fetch the list, with the progress dialog shown while it waits. Both
 * paths render through the inherited loadBikeSections, and a tap on a company reaches
 * loadBikesFromCompany.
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

public class A030_DealersCompListActivity extends MainActivity {
    RecyclerView recyclerView;
    TextView headingView, errorView;
    ProgressDialog progressDialog;
    Context context;

    /**
     * Overrides the inherited handler so that a company tap opens the dealer state list. The
     * view's tag must hold the company name as a String, or the cast throws ClassCastException.
     */
    @Override
    public void loadBikesFromCompany(View v){
        String companyName = (String)v.getTag();
        Intent intent = new Intent(this, A031_DealersStateListActivity.class);
        intent.putExtra("company", companyName);
        startActivity(intent);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a02_comps_activity);
        context = this;
        progressDialog = new ProgressDialog(this);
        headingView = (TextView)findViewById(R.id.heading);
        headingView.setText("Select company to find Dealers..");
        errorView = (TextView)findViewById(R.id.apiError);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        MobileAds.initialize(this,getString(R.string.admobAppId));
        // A null result means nothing is cached, which triggers the network request; any non-null
        // string is rendered as it is, with no refresh.
        String response = this.getCachedValue(context, "comps", "http://api.beta.example/api/comps/");
        if (response == null)
            loadCompanies();
        else
            loadBikeSections(response, context);
        loadFooterHtml();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    public void loadCompanies(){
        try{
            // If showing the dialog throws, a long toast takes its place so the user still sees
            // that loading started.
            progressDialog.setMessage("Loading data..");
            progressDialog.show();
        }catch (Exception e){
            Toast.makeText(this, "Loading.. Please wait..", Toast.LENGTH_LONG).show();
        }
        StringRequest request = new StringRequest(Request.Method.GET, "http://api.beta.example/api/comps/", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The network reply takes the same rendering path as a cached response in
                // onCreate, and the dialog is dismissed afterwards.
                loadBikeSections(response, context);
                dismissDialog(progressDialog);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissDialog(progressDialog);
                // The error path hides the dialog and passes the error, the error view and a
                // report tag to the inherited helper.
                showConnectionError(error, errorView,"BikeApp--A030_PriceCompListActivity--http://api.beta.example/api/comps/");
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(timeoutSeconds*1000, maxRetries, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getRequestQueue(this).add(request);
    }
}
