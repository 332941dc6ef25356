/*
 * Shows fuel prices for the state and city passed in the launching intent, and lets the user add
 * or remove that city from a watchlist tied to the device's Android ID. onCreate starts separate
 * Volley requests for the price table and the watchlist check, and also calls loadFooterHtml. The
 * Volley requests use the inherited timeout and retry settings and the inherited request queue.
 * Their responses arrive later on the main thread, and only then touch views, so the two watchlist
 * buttons must already be looked up by that time. A rating popup is scheduled on the shared
 * handler and cancelled in onStop.
 */
package in.solbetia.bikeprice;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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

public class A022_PetrolPriceListActivity extends MainActivity {
    ProgressDialog progressDialog;
    /**
     * Read once from the intent extras in onCreate; state and city together form the price request
     * path, while only city goes into the watchlist requests.
     */
    String state, city;
    /**
     * Per-device identifier sent as the id query parameter, so a watchlist entry belongs to one
     * device and one city.
     */
    String androidId;
    /**
     * Only one of the pair is meant to be visible at a time; each watchlist callback flips both
     * together.
     */
    Button addButton, removeButton;
    /**
     * Holds the delayed rating popup so that onStop can remove it before it runs.
     */
    final Handler handler = new Handler();

    /**
     * Appends the column titles as a row of the table; loadPetrolPrices calls it on each
     * successful response before adding the data rows, so the titles sit above the date, petrol
     * and diesel cells built per item.
     */
    private void addHeaderRow(TableLayout tableLayout){
        TableRow row = new TableRow(this);
        row.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.MATCH_PARENT));
        TextView label_date = new TextView(this);
        label_date.setText("Date");
        label_date.setTextColor(Color.BLACK);
        label_date.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        label_date.setGravity(Gravity.LEFT);
        label_date.setPadding(10, 10, 10, 10);
        label_date.setTextSize(22);
        TextView label_petrol = new TextView(this);
        label_petrol.setText("Petrol");
        label_petrol.setTextColor(Color.BLACK);
        label_petrol.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        label_petrol.setGravity(Gravity.LEFT);
        label_petrol.setPadding(10, 10, 10, 10);
        label_petrol.setTextSize(18);
        TextView label_diesel = new TextView(this);
        label_diesel.setText("Diesel");
        label_diesel.setTextColor(Color.BLACK);
        label_diesel.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        label_diesel.setGravity(Gravity.LEFT);
        label_diesel.setPadding(10, 10, 10, 10);
        label_diesel.setTextSize(18);
        row.addView(label_date);
        row.addView(label_petrol);
        row.addView(label_diesel);
        tableLayout.addView(row);
    }
    /**
     * Click handler for the add button. It sends the add request and treats a body of exactly 1 as
     * success, swapping the buttons and showing a toast; any other integer shows the retry
     * message. A non-numeric body throws NumberFormatException, which the inner catch swallows. A
     * network error reaches an empty listener. In both of those cases nothing on screen changes.
     */
    public void addWatchlist(View v){
        try {
            StringRequest request = new StringRequest(Request.Method.GET, "http://api.alpha.example/bikeapi/watchlist/add/" + city + "/?id=" + androidId,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                if(Integer.parseInt(response)==1){
                                    addButton.setVisibility(Button.GONE);
                                    removeButton.setVisibility(Button.VISIBLE);
                                    Toast.makeText(getApplicationContext(), "Added!", Toast.LENGTH_LONG).show();
                                }
                                else {
                                    Toast.makeText(getApplicationContext(), "There is some problem with editing Watchlist. Please try again.", Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {}
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
            // timeoutSeconds and maxRetries come from MainActivity; the timeout is passed in
            // milliseconds, so a value of 10 gives 10000 ms per attempt.
            request.setRetryPolicy(new DefaultRetryPolicy(timeoutSeconds * 1000, maxRetries, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            getRequestQueue(this).add(request);
        }catch (Exception e){}
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a022_petrol_city);
        progressDialog = new ProgressDialog(this);
        state = getIntent().getStringExtra("state");
        city = getIntent().getStringExtra("city");
        androidId = Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
        // The buttons are looked up before checkWatchlist starts, because its response callback
        // sets their visibility.
        addButton = (Button)findViewById(R.id.watchlistBtn);
        removeButton = (Button)findViewById(R.id.watchlistRemoveBtn);

        // Tints the button backgrounds in place: orange-red for remove and bright green for add.
        removeButton.getBackground().setColorFilter(Color.rgb(255, 69, 0), PorterDuff.Mode.SRC_ATOP);
        addButton.getBackground().setColorFilter(Color.rgb(124, 252, 0), PorterDuff.Mode.SRC_ATOP);
        // These requests are not ordered relative to each other; each callback updates only its
        // own views.
        loadPetrolPrices();
        loadFooterHtml();
        checkWatchlist();
        final Context activity = this;
        // After 20000 ms the popup is shown against the mainView container, unless onStop has
        // removed the callback first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showRatingPopup(activity, R.id.mainView);
            }
        }, 20000);
        MobileAds.initialize(this,getString(R.string.admobAppId));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Passing null removes every pending Runnable on this handler, so leaving the screen
        // within the first 20 seconds cancels the rating popup. In this class the popup is posted
        // only in onCreate, so a restart does not schedule it again.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Sets the starting button state from the server: a reply of 0 shows add and a reply of 1
     * shows remove. Any other number leaves both buttons as the layout defined them. A non-numeric
     * body or a network error is ignored the same way.
     */
    public void checkWatchlist(){
        try {
            StringRequest request = new StringRequest(Request.Method.GET, "http://api.alpha.example/bikeapi/check_watchlist/" + city +"/?id=" + androidId,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                if(Integer.parseInt(response)==0){
                                    addButton.setVisibility(Button.VISIBLE);
                                    removeButton.setVisibility(Button.GONE);
                                }
                                else if(Integer.parseInt(response)==1){
                                    addButton.setVisibility(Button.GONE);
                                    removeButton.setVisibility(Button.VISIBLE);
                                }
                            } catch (Exception e) {}
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
            request.setRetryPolicy(new DefaultRetryPolicy(timeoutSeconds * 1000, maxRetries, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            getRequestQueue(this).add(request);
        }catch (Exception e){}
    }

    /**
     * Shows the progress dialog, fetches the price list for state and city, and builds the table
     * from a JSON array of objects with city, date, petrol and diesel strings. Both the success
     * and the error path dismiss the dialog before doing anything else.
     */
    public void loadPetrolPrices(){
        progressDialog.setMessage("Loading data..");
        progressDialog.show();
        StringRequest request = new StringRequest(Request.Method.GET, "http://api.alpha.example/bike/petrolapi/"+
                state+"/"+city, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                dismissDialog(progressDialog);
                try{
                    // A body that is not a JSON array, or an item missing one of the keys, throws
                    // JSONException. Rows already added stay in the table, and the message is
                    // shown as a toast.
                    JSONArray jArray = new JSONArray(response);
                    TableLayout table = (TableLayout) findViewById(R.id.gridview);
                    // The header row is added even for an empty array, in which case the table
                    // holds only the titles.
                    addHeaderRow(table);
                    for (int i=0; i < jArray.length(); i++) {
                        JSONObject item = jArray.getJSONObject(i);
                        // Only the first item's city feeds the heading: for "some-city" the text
                        // before title-casing is "SOME CITY : Latest Petrol Price".
                        if(i==0){
                            TextView heading = (TextView)findViewById(R.id.heading);
                            heading.setText(toTitleCase(item.getString("city").replace("-"," ").toUpperCase()+" : Latest Petrol Price"));
                        }
                        TableRow row = new TableRow(A022_PetrolPriceListActivity.this);
                        row.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));

                        TextView date = new TextView(A022_PetrolPriceListActivity.this);
                        date.setText(toTitleCase(item.getString("date")));
                        // Each of the three cells gets weight 0.5, so they share the row width
                        // equally.
                        date.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f));
                        date.setGravity(Gravity.LEFT);
                        date.setTextColor(Color.BLACK);
                        date.setPadding(20, 20, 20, 20);
                        date.setTextSize(18);
                        row.addView(date);

                        TextView petrolPrice = new TextView(A022_PetrolPriceListActivity.this);
                        // Puts the rupee sign and a space in front of the value as received; no
                        // number formatting is done.
                        petrolPrice.setText("\u20B9 "+toTitleCase(item.getString("petrol")));
                        petrolPrice.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f));
                        petrolPrice.setGravity(Gravity.LEFT);
                        petrolPrice.setTextColor(Color.BLACK);
                        petrolPrice.setPadding(20, 20, 20, 20);
                        petrolPrice.setTextSize(18);
                        row.addView(petrolPrice);

                        TextView dieselPrice = new TextView(A022_PetrolPriceListActivity.this);
                        dieselPrice.setText("\u20B9 "+toTitleCase(item.getString("diesel")));
                        dieselPrice.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f));
                        dieselPrice.setGravity(Gravity.LEFT);
                        dieselPrice.setTextColor(Color.BLACK);
                        dieselPrice.setPadding(20, 20, 20, 20);
                        dieselPrice.setTextSize(18);
                        row.addView(dieselPrice);

                        table.addView(row);
                    }
                    // One ad slot is filled for any non-empty list, and the second only with at
                    // least 10 items: 9 items fill one slot and 10 fill both.
                    if(jArray.length()!=0){
                        loadNativeAd(R.id.fl_adplaceholder, getString(R.string.admobNativeAdvanceId));
                    }
                    if(jArray.length()>9){
                        loadNativeAd(R.id.fl_adplaceholder2, getString(R.string.admobNativeAdvanceId));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(A022_PetrolPriceListActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissDialog(progressDialog);
                // On a network failure the table stays empty and the hidden error text is made
                // visible. The failed request path is then passed to the inherited
                // sendErrorReport.
                TextView errorText = (TextView)findViewById(R.id.apiError);
                errorText.setVisibility(TextView.VISIBLE);
                sendErrorReport("https://reports.alpha.example/api/send_error?url=BikeApp--http://api.alpha.example/bike/petrolapi/"+
                        state+"/"+city);
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(timeoutSeconds * 1000, maxRetries, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getRequestQueue(this).add(request);
    }

    /**
     * Click handler for the remove button and the mirror of addWatchlist. A reply of 1 shows add
     * again and hides remove, and other integers show the retry toast. Parse errors and network
     * errors change nothing.
     */
    public void removeWatchlist(View v){
        try {
            StringRequest request = new StringRequest(Request.Method.GET, "http://api.alpha.example/bikeapi/watchlist/delete/"+city +"/?id=" + androidId,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                if(Integer.parseInt(response)==1){
                                    addButton.setVisibility(Button.VISIBLE);
                                    removeButton.setVisibility(Button.GONE);
                                    Toast.makeText(getApplicationContext(), "Removed!", Toast.LENGTH_LONG).show();
                                }
                                else {
                                    Toast.makeText(getApplicationContext(), "There is some problem with editing Watchlist. Please try again.", Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {}
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
            request.setRetryPolicy(new DefaultRetryPolicy(timeoutSeconds * 1000, maxRetries, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            getRequestQueue(this).add(request);
        }catch (Exception e){}
    }
}
