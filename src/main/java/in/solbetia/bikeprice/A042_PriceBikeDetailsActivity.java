/*
 * Shows the specs and price of one bike, named by the "bikeslug" intent extra, followed by lender
 * banks, a features block and a list of other bikes. Each section triggers the next one. onCreate
 * leads to bike details (from cache or network), then showBikeDetails, then banks (from cache or
 * network), then showBanks, then loadFeatures, which finally loads the other-bikes list. A parse
 * failure at any stage therefore stops every later section. progressDialog is shared by the
 * details and banks requests. A Handler posts a rating popup after 25 seconds, and onStop cancels
 * it.
 */
package in.solbetia.bikeprice;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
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

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class A042_PriceBikeDetailsActivity extends MainActivity {
    /**
     * Shown only by loadBikeDetails; the listeners of both loadBikeDetails and loadBanks call
     * dismissDialog on it.
     */
    ProgressDialog progressDialog;
    String bikeSlug;
    TextView bikeName, bikePrice, bikeOnroad, tableEngine, tablePower, tableTorque, tableOnroad;
    ImageView bikeImage;
    /**
     * Given a layout manager in onCreate. Its rows are filled by loadBikeListFromUrl, which
     * receives the same view id.
     */
    RecyclerView otherBikesList;


    Context context;
    /**
     * Appended to the details and banks error-report tags respectively; this class never changes
     * them.
     */
    int detailsErrorCount=0,banksErrorCount=0;
    /**
     * Built during construction on the main thread, so the delayed rating runnable runs on the UI
     * thread.
     */
    final Handler handler = new Handler();


    /**
     * Expects a JSON array and uses only the "features" field of its first element, shown as HTML
     * in the features WebView.
     */
    private void loadFeatures() {
        final WebView content = (WebView) findViewById(R.id.features);
        String url = "http://data.vendor-two.example/api/features/" + bikeSlug;
        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONArray features = new JSONArray(response);
                            if (features.length() > 0) {
                                JSONObject object = features.getJSONObject(0);
                                // Hyphens in the slug become spaces before title-casing, e.g.
                                // "abc-150" becomes "abc 150" before toTitleCase.
                                String heading = "<h4>Features " + toTitleCase(bikeSlug.replace("-", " ")) + " : </h4>";
                                heading += object.get("features").toString();
                                content.loadDataWithBaseURL(null, heading, "text/html", "UTF-8", null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The other-bikes list loads after a parsed response, an empty array or a
                        // JSON error. The error listener does the same, so that last section is
                        // requested once the features step ends.
                        loadBikeListFromUrl("http://api.vendor-one.example/api/other_bikes/"+bikeSlug,R.id.recyclerViewOtherCars,context);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loadBikeListFromUrl("http://api.vendor-one.example/api/other_bikes/"+bikeSlug,R.id.recyclerViewOtherCars,context);
                    }
                });
        request.setRetryPolicy(new DefaultRetryPolicy(1000 * timeoutSeconds, maxRetries, 1f));
        getRequestQueue(this).add(request);
    }


    /**
     * Step one of the chain: fetches the bike's specs and hands them to showBikeDetails, which
     * starts the later sections.
     */
    private void loadBikeDetails() {
        progressDialog.setMessage("Loading Data..");
        progressDialog.show();
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // showBikeDetails runs before the dismiss, so parsing and the start of the banks
                // step happen while the dialog is still visible.
                showBikeDetails(response);
                dismissDialog(progressDialog);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissDialog(progressDialog);
                TextView apiError = (TextView) findViewById(R.id.apiError);
                showConnectionError(error,apiError,"BikeApp--A042--http://api.vendor-one.example/api/bike_details/" + bikeSlug+detailsErrorCount);
            }
        };
        String url = "http://api.vendor-one.example/api/bike_details/" + bikeSlug;
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, listener, errorListener);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(1000 * timeoutSeconds, maxRetries, 1.0f));
        getRequestQueue(this).add(stringRequest);
    }

    /**
     * Unlike loadBikeDetails it does not show the dialog itself; it only calls dismissDialog on
     * the shared one when it ends.
     */
    private void loadBanks() {
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                showBanks(response, context);
                dismissDialog(progressDialog);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissDialog(progressDialog);
                TextView apiError = (TextView) findViewById(R.id.apiError);
                // This handler reveals the apiError view and sends its own report instead of
                // calling showConnectionError as the details request does.
                apiError.setVisibility(View.VISIBLE);
                sendErrorReport("https://report.vendor-two.example/api/send_error?url=BikeApp--A03--http://api.vendor-one.example/api/banks/"+banksErrorCount);
            }
        };
        String url = "http://api.vendor-one.example/api/banks/";
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, listener, errorListener);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(1000 * timeoutSeconds, maxRetries, 1.0f));
        getRequestQueue(this).add(stringRequest);
    }

    /**
     * Fills two bank lists split at index 7. For example, 5 banks put rows 0-4 in the first list
     * and nothing else; 10 banks put rows 0-6 in the first list, add a native ad, and put rows 7-9
     * in the second list. Exactly 7 banks fill the first list and load the ad, but leave the
     * second list empty.
     */
    public void showBanks(String response, Context context) {
        try {
            JSONArray banks = new JSONArray(response);

            if (banks.length() < 7) {
                showBankRecycler(banks, 0, banks.length(), R.id.bankRecyclerView,bikeSlug, context);
            } else {
                showBankRecycler(banks, 0, 7, R.id.bankRecyclerView, bikeSlug, context);
                loadNativeAd(R.id.fl_adplaceholderBank, getString(R.string.admobNativeAdvanceId));
            }
            if (banks.length() > 7) {
                showBankRecycler(banks, 7, banks.length(), R.id.bankRecyclerView2, bikeSlug, context);
            }
            // Features, and after them the other bikes, are requested only when the banks JSON
            // parsed; a JSONException skips both.
            loadFeatures();
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public void showBikeDetails(String response) {
        try {
            JSONObject object = new JSONObject(response);
            // Requires a "bike" array with at least one element. A missing key or an empty array
            // throws JSONException, and the outer catch then skips everything below, including
            // banks.
            JSONObject bike = object.getJSONArray("bike").getJSONObject(0);
            TextView noLongerAvailable = (TextView) findViewById(R.id.discontinued);
            // optString gives an empty string when "prc" is absent, so a missing price simply
            // hides the discontinued label.
            if (bike.optString("prc").toLowerCase().contains("discontinued")) {
                noLongerAvailable.setVisibility(View.VISIBLE);
            } else {
                noLongerAvailable.setVisibility(View.GONE);
            }
            bikeName.setText(bike.optString("comp") + " " + bike.getString("mdl"));
            // Records the manufacturer in the inherited selectedCompany field.
            selectedCompany=bike.optString("comp");
            // getString throws on the first missing key. This inner catch then ignores the rest of
            // the spec text while still letting the image, price and banks steps run.
            try {

                tableEngine.setText(bike.getString("cc") + "cc, " + bike.getString("et"));
                tablePower.setText("Generates maximum power of : " + bike.getString("bhp"));
                tableTorque.setText("Generates maximum Torque of : " + bike.getString("tor"));
                String s = "Top speed : " + bike.getString("ts") + " kmph.\n";
                s += "Mileage / Average : " + bike.getString("mil") + " kmpl.\n";
                s += "0-60 KM : " + bike.getString("acc") + " seconds.\n";
                s += "Dimentions [HxWxL] : " + bike.getString("hei") + "x" + bike.getString("wid") + "x" + bike.getString("len") + " in mm.\n";
                ((TextView) findViewById(R.id.mileageSummary)).setText(s);
                s = "Tank Capacity : " + bike.getString("tank") + " litres. (Reserve " + bike.getString("rev") + ") \n";
                s += "Front Tyre - " + bike.getString("ft") + "\nRear Tyre - " + bike.getString("rt") + "\n";
                s += "Front Brake - " + bike.getString("fb") + "\nRear Brake - " + bike.getString("rb") + "\n";
                s += "Front Suspension - " + bike.getString("fs") + "\nRear Suspension - " + bike.getString("rs");
                ((TextView) findViewById(R.id.tyreSummary)).setText(s);
            } catch (Exception e) {
            }
            // Same idea as the block above: a missing "mdl" leaves the link title unchanged
            // without stopping later steps.
            try {
                ((TextView) findViewById(R.id.linkTitle)).setText("More info about " + bike.getString("mdl"));
            } catch (Exception e) {
            }
            // "img" is read with getString outside any inner try, so a missing image key jumps to
            // the outer catch and skips price, ads and banks.
            loadImageFitWidth(bike.getString("img"), bikeImage, context);
            String price = normalizePrice(bike.optString("prc"));
            try {
                // parseInt throws NumberFormatException for non-numeric text. The catch below then
                // shows the normalized price as raw text and leaves both on-road views unchanged.
                int basePrice = Integer.parseInt(price);
                DecimalFormat formatter = new DecimalFormat("##,##,##,###");
                // With this pattern, 125000 is shown as "125,000".
                price = formatter.format(Integer.parseInt(price));
                bikePrice.setText("₹ " + price + " EX-SHOWROOM [AHMEDABAD]");
                // approximate on-road price: ex-showroom plus 17%
                basePrice = basePrice + (basePrice * 17 / 100);
                bikeOnroad.setText("₹ " + formatter.format(basePrice));
                tableOnroad.setText("Approx Onroad Price ₹ " + formatter.format(basePrice) + " : Starting Price, Base model");
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                bikePrice.setText("₹ " + price + " EX-SHOWROOM [AHMEDABAD]");
            }
            loadNativeAd(R.id.fl_adplaceholder, getString(R.string.admobNativeAdvanceId));
            loadNativeAd(R.id.fl_adplaceholder2, getString(R.string.admobNativeAdvanceId));
            loadNativeAd(R.id.fl_adplaceholder4, getString(R.string.admobNativeAdvanceId));
            // Bank data is stored under the single key "banks", so every bike screen shares the
            // same cached list.
            String cacheDiskContent = getCachedValue(context, "banks", "http://api.vendor-one.example/api/banks/");
            if (cacheDiskContent == null || cacheDiskContent.trim().isEmpty()) {
                loadBanks();
            } else {
                showBanks(cacheDiskContent, context);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view's tag is a bank identifier, passed on to the loan details screen as the "bikebank"
     * extra.
     */
    public void loadBankBikeDetails(View v) {
        String bikeBank = (String) v.getTag();
        Intent mainIntent = new Intent(this, A053_LoanBikeBankDetailsActivity.class);
        mainIntent.putExtra("bikebank", bikeBank);
        startActivity(mainIntent);
    }

    /**
     * Opens another instance of this same screen for the tapped similar bike, stacked on top of
     * the current one.
     */
    @Override
    public void loadBikesFromCompany(View v) {
        String bikeSlug = (String) v.getTag();
        Intent mainIntent = new Intent(this, A042_PriceBikeDetailsActivity.class);
        mainIntent.putExtra("bikeslug", bikeSlug);
        startActivity(mainIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a09_bike_price_spes_activity);

        context = this;
        progressDialog = new ProgressDialog(this);

        bikeSlug = getIntent().getStringExtra("bikeslug");
        // Copies the slug into the inherited selectedBikeSlug field, where inherited code can read
        // it.
        selectedBikeSlug=bikeSlug;
        bikeName = (TextView) findViewById(R.id.bikeName);
        bikePrice = (TextView) findViewById(R.id.bikePrice);
        bikeOnroad = (TextView) findViewById(R.id.bikeOnroad);
        bikeImage = (ImageView) findViewById(R.id.bikeImage);
        tableEngine = (TextView) findViewById(R.id.tableCarEngine);
        tableOnroad = (TextView) findViewById(R.id.tableCarOnroad);
        tablePower = (TextView) findViewById(R.id.tableCarPower);
        tableTorque = (TextView) findViewById(R.id.tableCarTorque);


        otherBikesList = (RecyclerView) findViewById(R.id.recyclerViewOtherCars);
        otherBikesList.setHasFixedSize(true);
        otherBikesList.setLayoutManager(new LinearLayoutManager(this));

        // Passes the price views to inherited code before any price text is set by
        // showBikeDetails.
        setPriceViews(bikePrice, bikeOnroad, tableOnroad);

        // Stored content is keyed per bike, so each slug has its own cached specs.
        String cacheDiskContent = getCachedValue(context, "bike-specs-"+bikeSlug, "http://api.vendor-one.example/api/bike_details/" + bikeSlug );
        if (cacheDiskContent == null || cacheDiskContent.trim().isEmpty()) {
            loadBikeDetails();
        } else {
            showBikeDetails(cacheDiskContent);
        }
        loadFooterHtml();
        // The delay is 25000 ms, i.e. 25 seconds after creation. This is the only place the popup
        // is scheduled.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showRatingPopup(context,R.id.mainView);
            }
        }, 25000);
        MobileAds.initialize(this, getString(R.string.admobAppId));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    protected void onStop(){
        super.onStop();
        // Clears every pending callback, so the rating popup never appears after the screen is
        // stopped. It is not scheduled again on return, because posting happens only in onCreate.
        handler.removeCallbacksAndMessages(null);
    }
}
