/*
 * Lists the cities of the state given in the state extra and opens the price list for the tapped
 * city, showing an interstitial ad first when one is loaded. A tap stores the city id in the city
 * field. openPriceList then sends state and city, either at once or from the ad's onAdClosed, so
 * the field must be set before the ad closes. The interstitial is loaded in onCreate and again
 * after the city list response, each time replacing the previous InterstitialAd object.
 */
package in.solbetia.bikeprice;

import android.app.ProgressDialog;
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
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class A021_PetrolCityListActivity extends MainActivity {

    ProgressDialog progressDialog;
    /**
     * Slug from the state extra; it is added to the request path, used for the heading and passed
     * on to the price list.
     */
    String state;
    /**
     * Last tapped city id; read by openPriceList, which may run later from the interstitial's
     * close callback.
     */
    String city;
    private InterstitialAd interstitialAd;

    /**
     * With no loaded ad the price list opens at once; otherwise it opens after the ad closes,
     * through the listener set in loadInterstitialAd.
     */
    public void selectCity(String city_id) {
        city = city_id;
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            openPriceList();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c01_tableview);
        progressDialog = new ProgressDialog(this);
        //get variable
        Intent myIntent = getIntent();
        state = myIntent.getStringExtra("state");
        //initialize admob
        MobileAds.initialize(this, getString(R.string.admobAppId));

        loadCities();
        loadFooterHtml();
        loadInterstitialAd();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    public void loadInterstitialAd() {
        //initialize admob
        MobileAds.initialize(this, getString(R.string.admobAppId));
        // Each call makes a new InterstitialAd and replaces the field, so the listener that opens
        // the price list is always attached to the current ad.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.admobInterstitialId));
        interstitialAd.loadAd(new AdRequest.Builder().addTestDevice("210E5AADB02AF3E881A25221C78BECBD").addTestDevice("F65E0BE01EA86EE4877EA15E9854C153").build());
        // Closing the ad continues to the price list with the state and city held at that moment.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                openPriceList();
            }
        });
    }

    public void openPriceList() {
        Intent myIntent = new Intent(this, A022_PetrolPriceListActivity.class);
        myIntent.putExtra("state", state);
        myIntent.putExtra("city", city);
        startActivity(myIntent);
    }

    public void loadCities() {
        progressDialog.setMessage("Loading data..");
        progressDialog.show();
        // The state slug is added to the base path to request that state's cities.
        Request<String> stringRequest = new StringRequest(Request.Method.GET, "http://app3.fuelrates.example/bike/petrolapi/" + state, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONArray city_list = new JSONArray(response);
                    TableLayout table = (TableLayout) findViewById(R.id.gridview);
                    for (int k = 0; k < city_list.length(); k++) {
                        if (k == 0) {
                            TextView heading = (TextView) findViewById(R.id.heading);
                            // The heading is set only while handling the first item, so an empty
                            // array leaves it unchanged; slug tamil-nadu becomes TAMIL NADU :
                            // Latest Petrol Price before toTitleCase.
                            String headingText = state.replace("-", " ").toUpperCase() + " : Latest Petrol Price";
                            heading.setText(toTitleCase(headingText));
                        }
                        final JSONObject item = city_list.getJSONObject(k);

                        TableRow dataRow = new TableRow(A021_PetrolCityListActivity.this);
                        dataRow.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

                        TextView dataText = new TextView(A021_PetrolCityListActivity.this);
                        dataText.setText(toTitleCase(item.getString("city")));

                        // The city text gets a weight of 0.5; the empty View added after it
                        // becomes the row's second cell.
                        TableRow.LayoutParams tp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT , TableRow.LayoutParams.WRAP_CONTENT, 0.50f);
                        dataText.setLayoutParams(tp);

                        dataText.setGravity(Gravity.LEFT);
                        dataText.setTextColor(Color.BLACK);
                        dataText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // Each handler reads the id from its own final item, so a tap
                                    // selects the city of that row.
                                    selectCity(item.getString("id"));
                                } catch (Exception e) {}
                            }
                        });
                        dataText.setPadding(20, 20, 20, 20);
                        dataText.setTextSize(18);

                        View v = new View(A021_PetrolCityListActivity.this);
                        dataRow.addView(dataText);
                        dataRow.addView(v);

                        table.addView(dataRow);
                    }
                    // Same ad rule as the state list: the first placeholder for any non-empty
                    // list, and the second only for more than 10 cities.
                    if(city_list.length() != 0){
                        loadNativeAd(R.id.fl_adplaceholder, getString(R.string.admobNativeAdvanceId));
                    }
                    if(city_list.length() > 10){
                        loadNativeAd(R.id.fl_adplaceholder2, getString(R.string.admobNativeAdvanceId));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(A021_PetrolCityListActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
                // Runs after the try block, so the dialog closes and a new interstitial is
                // requested even when parsing fails.
                dismissDialog(progressDialog);
                loadInterstitialAd();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissDialog(progressDialog);
                TextView errorText = (TextView) findViewById(R.id.apiError);
                errorText.setVisibility(View.VISIBLE);
                // The report carries the state slug, so the failed request can be identified.
                sendErrorReport("https://compare.fuelrates.example/api/send_error?url=BikeApp--http://app3.fuelrates.example/bike/petrolapi/" + state);
            }
        });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(timeoutSeconds*1000, maxRetries, 1.0f));
        getRequestQueue(this).add(stringRequest);
    }
}
