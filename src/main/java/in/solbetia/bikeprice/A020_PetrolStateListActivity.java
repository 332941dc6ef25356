/*
 * Shows petrol prices by state as a list of tappable rows, and a tap opens the city list for that
 * state's slug. onCreate first asks getCachedValue for the petrolStates entry and calls loadStates
 * over the network only when that returns null. Both paths end in showStates, which builds the
 * rows from the same JSON array. A progress dialog covers the network request; on failure an error
 * view is shown and an error report is sent.
 */
package in.solbetia.bikeprice;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.MobileAds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class A020_PetrolStateListActivity extends MainActivity {

    ProgressDialog progressDialog;
    Context context;

    /**
     * Expects a JSON array of objects with state and slug fields. Each row's click handler keeps
     * its own item, so a tap opens that row's slug. A malformed response shows the parse message
     * as a toast, and any rows added before the error stay.
     */
    public void showStates(String api_response) {
        try {
            JSONArray myJson = new JSONArray(api_response);
            TableLayout table = (TableLayout) findViewById(R.id.gridview);
            TextView heading = (TextView) findViewById(R.id.heading);
            heading.setText("Latest Petrol Price..");
            for (int k = 0; k < myJson.length(); k++) {
                final JSONObject item = myJson.getJSONObject(k);

                TableRow dataRow = new TableRow(this);
                dataRow.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

                TextView dataText = new TextView(this);
                dataText.setText(toTitleCase(item.getString("state")));
                dataText.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT , TableRow.LayoutParams.WRAP_CONTENT));
                dataText.setGravity(Gravity.LEFT);
                dataText.setTextColor(Color.BLACK);
                dataText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            openCityList(item.getString("slug"));
                        } catch (Exception e) {}
                    }
                });
                dataText.setPadding(20, 20, 20, 20);
                dataText.setTextSize(18);

                dataRow.addView(dataText);

                table.addView(dataRow);
            }
            // Ads depend on list length: none for an empty list, the first placeholder for 1 to 10
            // states, and both for more than 10, so 12 states fill both.
            if(myJson.length() != 0){
                loadNativeAd(R.id.fl_adplaceholder, getString(R.string.admobNativeAdvanceId));
            }
            if(myJson.length() > 10){
                loadNativeAd(R.id.fl_adplaceholder2, getString(R.string.admobNativeAdvanceId));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public void openCityList(String state) {
        Intent myIntent = new Intent(this, A021_PetrolCityListActivity.class);
        myIntent.putExtra("state", state);
        startActivity(myIntent);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c01_tableview);
        context = this;
        progressDialog = new ProgressDialog(this);
        //initialize admob
        MobileAds.initialize(this, getString(R.string.admobAppId));
        // Uses the same key and address the home screen passes to getCachedValue; a non-null
        // result is shown directly, with no progress dialog or request.
        String apiResult = getCachedValue(context, "petrolStates", "http://app3.fuelrates.example/bike/petrolapi/");
        if (apiResult == null) {
            loadStates();
        } else {
            showStates(apiResult);
        }
        // Runs right after the list is shown or requested, without waiting for the request to
        // finish.
        loadFooterHtml();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    /**
     * The dialog is dismissed before the response is handled, in both the success and the error
     * listener.
     */
    public void loadStates() {
        progressDialog.setMessage("Loading data..");
        progressDialog.show();
        Request<String> stringRequest = new StringRequest(Request.Method.GET, "http://app3.fuelrates.example/bike/petrolapi/", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                dismissDialog(progressDialog);
                showStates(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissDialog(progressDialog);
                TextView errorText = (TextView) findViewById(R.id.apiError);
                errorText.setVisibility(View.VISIBLE);
                // The report names this screen and the request that failed.
                sendErrorReport("https://compare.fuelrates.example/api/send_error?url=BikeApp--petrol--statelist--http://app3.fuelrates.example/bike/petrolapi/");

            }
        });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(timeoutSeconds*1000, maxRetries, 1.0f));
        getRequestQueue(this).add(stringRequest);
    }
}
