package in.solbetia.bikeprice;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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

/**
 * Shows two or three bikes side by side. Each slug from the "bike1", "bike2" and "bike3" extras
 * gets its own request, which fills one column of views.
 */
public class A131_CompareBikesActivity extends MainActivity
{
    Context activityContext;
    ProgressDialog progressDialog;

    // Initialize all the objects needed
    TextView bike1Name, bike1Price, bike1Onroad, bike2Name, bike2Price, bike2Onroad,  bike3Name, bike3Price, bike3Onroad, bike1NameSummary, bike2NameSummary, bike3NameSummary;
    TextView tableCarEngine, tableCarOnroad, tableCarPower, tableCarTorque,  tableBike2Engine, tableBike2Onroad;
    TextView tableBike2Power, tableBike2Torque, tableBike3Engine, tableBike3Onroad, tableBike3Power, tableBike3Torque;
    ImageView bike1Image, bike2Image, bike3Image;
    TextView mileageSummary, mileageSummary2, mileageSummary3;
    Button bike1MoreDetailsButton, bike2MoreDetailsButton, bike3MoreDetailsButton;

    /**
     * Slots 0 and 1 are always requested. Slot 2 is requested only when it is non-blank.
     */
    String[] bikeSlugs = new String[3];
    /**
     * All per-bike callbacks share this flag, so the two native ads load once, after whichever
     * response parses first.
     */
    Boolean adsLoaded = false;
    /**
     * Columns still loading; the shared dialog is dismissed when the last one has answered.
     */
    int pendingColumns = 0;

    /**
     * Load a bike's details from the API
     *
     * @param bikeSlug String bike slug
     * @param bikeName TextView bike name
     * @param bikeNameSummary TextView bike name
     * @param bikePrice TextView bike Price
     * @param bikeOnroad TextView bike onroad Price
     * @param bikeImage ImageView bike image
     * @param tableEngine TextView bike engine name
     * @param tableOnroad TextView bike onroad price
     * @param tablePower TextView bike power
     * @param tableTorque TextView bike Torque/Force
     * @param tableSummary TextView bike specifications
     * @param moreDetailsButton Button more details button
     */

    public void loadBikeDetails(String bikeSlug, TextView bikeName, TextView bikeNameSummary, TextView bikePrice, TextView bikeOnroad, ImageView bikeImage,  TextView tableEngine, TextView tableOnroad, TextView tablePower, TextView tableTorque, TextView tableSummary, Button moreDetailsButton) {
        // Show loader dialog
        progressDialog.setMessage("Loading data..");
        // Every column shares this one dialog, so it stays until the last request has answered.
        progressDialog.show();
        pendingColumns++;
        // The slug is appended without encoding. A null slug is appended as the text "null".
        String url = "http://app.vendor-one.example/api/bike_details/" + bikeSlug;

        // Request a string response from the provided URL.
        Response.Listener responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // A missing "bike" array, an empty array, or a missing "mdl" or "img" throws
                // JSONException. The catch below then dismisses the dialog and shows a toast.
                // Views already filled stay visible.
                try {
                    // Convert response to JSON
                    JSONObject responseObject   = new JSONObject(response);
                    // Only the first element of the array under "bike" is used.
                    JSONArray bikeArray = responseObject.getJSONArray("bike");

                    // Assign response object
                    JSONObject jsonResponse = bikeArray.getJSONObject(0);

                    // Set bike name
                    bikeName.setText(jsonResponse.optString("comp") + " " +  jsonResponse.getString("mdl"));
                    bikeName.setVisibility(View.VISIBLE);

                    // Set bike name
                    bikeNameSummary.setText(jsonResponse.optString("comp") + " " +  jsonResponse.getString("mdl"));
                    bikeNameSummary.setVisibility(View.VISIBLE);

                    // Set more details button
                    moreDetailsButton.setTag(jsonResponse.optString("slug"));
                    moreDetailsButton.setText(jsonResponse.getString("mdl") + " : Reviews, Problems, Colors, Loan EMI");
                    moreDetailsButton.setAllCaps(false);
                    moreDetailsButton.setVisibility(View.VISIBLE);

                    // Set engine summary details
                    try {
                        tableEngine.setText(jsonResponse.getString("cc") + "cc, " + jsonResponse.getString("et"));
                        tableEngine.setVisibility(View.VISIBLE);

                        // Set power
                        tablePower.setText(jsonResponse.getString("bhp"));
                        tablePower.setVisibility(View.VISIBLE);

                        // Set torque
                        tableTorque.setText(jsonResponse.getString("tor"));
                        tableTorque.setVisibility(View.VISIBLE);


                        // Set mileage summary
                        String summary = "";

                        // Top speed
                        summary += "Top speed : " + jsonResponse.getString("ts") + " kmph.\n";

                        // Mileage summary
                        summary += "Mileage / Average : " + jsonResponse.getString("mil") + " kmpl.\n";

                        // 0-60
                        summary += "0-60 KM : " + jsonResponse.getString("acc") + " seconds.\n";

                        // Dimensions
                        summary += "Dimensions [HxWxL] : " + jsonResponse.getString("hei") + "x" + jsonResponse.getString("wid") + "x" + jsonResponse.getString("len") +" in mm.\n";

                        tableSummary.setText(summary);
                        tableSummary.setVisibility(View.VISIBLE);
                    }catch (Exception e) {
                        // Unable to load data
                    }

                    // Set img
                    loadImage(jsonResponse.getString("img"), bikeImage, activityContext);
                    bikeImage.setVisibility(View.VISIBLE);

                    // Set bike price
                    String price = normalizePrice(jsonResponse.optString("prc"));

                    // Apply formatting on price
                    try {
                        // Convert to int
                        int basePrice = Integer.parseInt(price);

                        // Format thousand seperator
                        DecimalFormat formatter = new DecimalFormat("##,##,##,###");
                        price =  formatter.format(Integer.parseInt(price));
                        bikePrice.setText("₹ " + price + " EX-SHOWROOM [AHMEDABAD]");
                        bikePrice.setVisibility(View.VISIBLE);

                        // Add RTO charges
                        int onroadPrice = (basePrice + (17 * basePrice / 100));

                        bikeOnroad.setText("₹ " + formatter.format(onroadPrice));
                        bikeOnroad.setVisibility(View.VISIBLE);

                        // Onroad Price
                        tableOnroad.setText("Approx Onroad Price ₹ " +  formatter.format(onroadPrice) + " : Starting Price, Base model");
                        tableOnroad.setVisibility(View.VISIBLE);
                    }catch (Exception e) {
                        e.printStackTrace();
                        // On a parse failure the on-road views are left untouched.
                        Toast.makeText(A131_CompareBikesActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                        bikePrice.setText("₹ " + price + " EX-SHOWROOM [AHMEDABAD]");
                    }

                    // Dismiss loader dialog
                    if (--pendingColumns == 0) dismissDialog(progressDialog);

                    // Load Native ads
                    if(!adsLoaded) {
                        // The flag is set before loading, so responses that arrive later skip this
                        // block.
                        adsLoaded = true;
                        loadNativeAd(R.id.fl_adplaceholder, getString(R.string.admobNativeAdvanceId));
                        loadNativeAd(R.id.fl_adplaceholder2, getString(R.string.admobNativeAdvanceId));
                    }

                } catch (JSONException e) {

                    // Dismiss loader dialog
                    if (--pendingColumns == 0) dismissDialog(progressDialog);

                    e.printStackTrace();
                    Toast.makeText(A131_CompareBikesActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Dismiss loader dialog
                if (--pendingColumns == 0) dismissDialog(progressDialog);

                Toast.makeText(A131_CompareBikesActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                // Every column reports its failure into this same apiError view.
                TextView apiError = (TextView)findViewById(R.id.apiError);
                showConnectionError(error, apiError, "BikeApp------ error fetching allBikesForCompare");

            }
        };

        Request request    = new StringRequest(Request.Method.GET, url, responseListener, errorListener);

        // Set retry policy
        request.setRetryPolicy(new DefaultRetryPolicy(1000 * timeoutSeconds, maxRetries, 1.0f));
        getRequestQueue(this).add(request);
    }

    /**
     * More details button on click Event
     *
     * @param view View
     */
    public void loadMoreDetails(View view) {
        // A view without a tag makes toString throw, which ends in the generic toast.
        try {
            String bikeSlug = view.getTag().toString();
            Intent intent   = new Intent(this, A042_PriceBikeDetailsActivity.class);
            intent.putExtra("bikeslug", bikeSlug);
            startActivity(intent);
        }catch (Exception e) {
            Toast.makeText(this.getApplicationContext(), "There is something wrong. Please try again.", Toast.LENGTH_LONG).show();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a13_bike_price_spes_activity);

        // Set activity context
        activityContext = this;

        // Create new progress Dialog
        progressDialog  = new ProgressDialog(this);

        // Get intent extras
        bikeSlugs[0] = getIntent().getStringExtra("bike1");
        // A missing extra is null. Bikes 1 and 2 are still requested with it.
        bikeSlugs[1] = getIntent().getStringExtra("bike2");
        bikeSlugs[2] = getIntent().getStringExtra("bike3");

        // Get the ids of all objects - elements
        bike1Name    = (TextView)findViewById(R.id.bike1Name);
        bike1NameSummary    = (TextView)findViewById(R.id.bike1NameSummary);
        bike2NameSummary    = (TextView)findViewById(R.id.bike2NameSummary);
        bike3NameSummary    = (TextView)findViewById(R.id.bike3NameSummary);

        bike1Price   = (TextView)findViewById(R.id.bike1Price);
        bike1Onroad  = (TextView)findViewById(R.id.bike1Onroad);
        bike1Image   = (ImageView) findViewById(R.id.bike1Image);

        bike2Name    = (TextView)findViewById(R.id.bike2Name);
        bike2Price   = (TextView)findViewById(R.id.bike2Price);
        bike2Onroad  = (TextView)findViewById(R.id.bike2Onroad);
        bike2Image   = (ImageView) findViewById(R.id.bike2Image);

        bike3Name    = (TextView)findViewById(R.id.bike3Name);
        bike3Price   = (TextView)findViewById(R.id.bike3Price);
        bike3Onroad  = (TextView)findViewById(R.id.bike3Onroad);
        bike3Image   = (ImageView) findViewById(R.id.bike3Image);

        // The tableCar* views form the first column and receive bike 1's data.
        tableCarEngine = (TextView)findViewById(R.id.tableCarEngine);
        tableCarOnroad = (TextView)findViewById(R.id.tableCarOnroad);
        tableCarPower  = (TextView)findViewById(R.id.tableCarPower);
        tableCarTorque = (TextView)findViewById(R.id.tableCarTorque);

        tableBike2Engine = (TextView)findViewById(R.id.tableBike2Engine);
        tableBike2Onroad = (TextView)findViewById(R.id.tableBike2Onroad);
        tableBike2Power  = (TextView)findViewById(R.id.tableBike2Power);
        tableBike2Torque = (TextView)findViewById(R.id.tableBike2Torque);

        tableBike3Engine = (TextView)findViewById(R.id.tableBike3Engine);
        tableBike3Onroad = (TextView)findViewById(R.id.tableBike3Onroad);
        tableBike3Power  = (TextView)findViewById(R.id.tableBike3Power);
        tableBike3Torque = (TextView)findViewById(R.id.tableBike3Torque);

        // TableMileage summary
        mileageSummary  = (TextView)findViewById(R.id.mileageSummary);
        mileageSummary2 = (TextView)findViewById(R.id.mileageSummary2);
        mileageSummary3 = (TextView)findViewById(R.id.mileageSummary3);

        // Initialize buttons
        bike1MoreDetailsButton = (Button)findViewById(R.id.bike1MoreDetailsButton);
        bike2MoreDetailsButton = (Button)findViewById(R.id.bike2MoreDetailsButton);
        bike3MoreDetailsButton = (Button)findViewById(R.id.bike3MoreDetailsButton);

        // Load both the bikes details from the API
        loadBikeDetails(bikeSlugs[0], bike1Name, bike1NameSummary, bike1Price, bike1Onroad, bike1Image, tableCarEngine, tableCarOnroad, tableCarPower, tableCarTorque, mileageSummary, bike1MoreDetailsButton);

        // Update bike2
        loadBikeDetails(bikeSlugs[1], bike2Name, bike2NameSummary, bike2Price, bike2Onroad, bike2Image, tableBike2Engine, tableBike2Onroad, tableBike2Power, tableBike2Torque, mileageSummary2, bike2MoreDetailsButton);

        // The requests above only queue work. Their responses run on the main thread after
        // onCreate returns.
        loadFooterHtml();

        // Initialize Admob
        MobileAds.initialize(this, getString(R.string.admobAppId));

        // Initialize 3rd bike
        try {
            // The third bike is optional. When its slug is null or whitespace, the column 3 views
            // keep their layout defaults.
            if(bikeSlugs[2] != null && !bikeSlugs[2].trim().equals("")) {
                // Load bike 3
                loadBikeDetails(bikeSlugs[2], bike3Name, bike3NameSummary, bike3Price, bike3Onroad, bike3Image, tableBike3Engine, tableBike3Onroad, tableBike3Power, tableBike3Torque, mileageSummary3, bike3MoreDetailsButton);
            }

        } catch (Exception e) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

}
