/*
 * Shows one bike and the banks for its loan by chaining two GET requests: the bike details first,
 * then the bank list, which is requested only after the bike answer has parsed and been shown. One
 * progress dialog spans both requests. It is dismissed when the banks arrive, when either request
 * fails, or when the bike answer cannot be parsed. The bike's slug arrives as the "bikeslug" extra
 * and is also copied into selectedBikeSlug. A tapped bank row opens the per-bank loan screen,
 * passing that row's tag on.
 */
package in.solbetia.bikeprice;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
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

/**
 * A bike's name and price with the banks and their interest rates; a tap on a bank opens that
 * bank's loan for the bike.
 */
public class A052_LoanBikeDetailsActivity extends MainActivity {
    ProgressDialog progressDialog;
    String bikeSlug;
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a05_loan_bike_activity);
        context = this;
        progressDialog = new ProgressDialog(this);
        bikeSlug = getIntent().getStringExtra("bikeslug");
        selectedBikeSlug = bikeSlug;
        ((TextView) findViewById(R.id.heading)).setText("Select bank to see loan EMI..");
        // Starts the request chain; loadFooterHtml and the ads setup run independently of it and
        // do not wait for either answer.
        loadBikeDetails();
        loadFooterHtml();
        MobileAds.initialize(this, getString(R.string.admobAppId));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    /**
     * Click handler for a bank row: the view's tag must already be the "<bike slug>/<bank slug>"
     * string the next screen splits, and a tag that is not a String throws ClassCastException on
     * the cast.
     */
    public void loadBankBikeDetails(View v) {
        Intent mainIntent = new Intent(this, A053_LoanBikeBankDetailsActivity.class);
        mainIntent.putExtra("bikebank", (String) v.getTag());
        startActivity(mainIntent);
    }

    public void loadBikeDetails() {
        progressDialog.setMessage("Loading data..");
        progressDialog.show();
        final String url = "http://api.vendor-one.example/api/bike_details/" + bikeSlug;
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Only the first element of the "bike" array is used; an empty array or a
                    // missing mdl or img raises JSONException, handled below, while comp and prc
                    // use optString and so show as empty text instead of failing.
                    JSONObject bike = new JSONObject(response).getJSONArray("bike").getJSONObject(0);
                    ((TextView) findViewById(R.id.bikeName)).setText(bike.optString("comp") + " " + bike.getString("mdl"));
                    ((TextView) findViewById(R.id.bikePrice)).setText("₹ " + bike.optString("prc") + " EX-SHOWROOM");
                    loadImageFitWidth(bike.getString("img"), (ImageView) findViewById(R.id.bikeImage), context);
                    // The banks are fetched only once the bike is on screen, and the dialog stays
                    // open through that second request.
                    loadBanks();
                } catch (JSONException e) {
                    // The chain ends here because loadBanks is never called, so the dialog must be
                    // closed now or it would stay up.
                    dismissDialog(progressDialog);
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissDialog(progressDialog);
                showConnectionError(error, (TextView) findViewById(R.id.apiError), "BikeApp--A052--" + url);
            }
        });
        // A backoff multiplier of 1.0 keeps every attempt's timeout at timeoutSeconds seconds, for
        // up to maxRetries retries after the first try.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(timeoutSeconds * 1000, maxRetries, 1.0f));
        getRequestQueue(this).add(stringRequest);
    }

    public void loadBanks() {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://api.vendor-one.example/api/banks/", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Dismissed before parsing, so the dialog closes even when the bank JSON is bad;
                // the catch below then only shows a toast.
                dismissDialog(progressDialog);
                try {
                    JSONArray banks = new JSONArray(response);
                    // The top list takes banks 0 to 6; Math.min keeps the end in range for shorter
                    // lists. With 9 banks, 0 to 6 go here and 7 to 8 go to the second list with a
                    // native ad between, while with seven or fewer the second list and its ad are
                    // never filled.
                    showBankRecycler(banks, 0, Math.min(7, banks.length()), R.id.bankRecyclerView, bikeSlug, context);
                    if (banks.length() > 7) {
                        loadNativeAd(R.id.fl_adplaceholderBank, getString(R.string.admobNativeAdvanceId));
                        showBankRecycler(banks, 7, banks.length(), R.id.bankRecyclerView2, bikeSlug, context);
                    }
                    // The bottom ad is loaded whatever the bank count, but only on a successful
                    // parse.
                    loadNativeAd(R.id.fl_adplaceholder, getString(R.string.admobNativeAdvanceId));
                } catch (JSONException e) {
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissDialog(progressDialog);
                showConnectionError(error, (TextView) findViewById(R.id.apiError), "BikeApp--A052--banks");
            }
        });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(timeoutSeconds * 1000, maxRetries, 1.0f));
        getRequestQueue(this).add(stringRequest);
    }
}
