/*
 * Shows the available colors of one bike model as images in a list, with the model's name in the
 * heading, and offers a rating popup after a delay. onCreate reads the slug from the intent,
 * publishes it in MainActivity.selectedBikeSlug, and starts two independent requests.
 * loadBikeColors fills the list and the native ad slots, while loadDetails fills the heading texts
 * and MainActivity.selectedCompany. Both requests show the same progressDialog, and their
 * responses may arrive in either order. The delayed popup is posted on handler, and onStop clears
 * it so it does not fire if the activity stops before the delay ends.
 */
package in.solbetia.bikeprice;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class A072_ColorsActivity extends MainActivity {
    RecyclerView recyclerView;
    String bikeSlug;
    ProgressDialog progressDialog;
    int retryCount = 0;
    /**
     * Created when the activity is constructed on the main thread, so the posted popup runnable
     * runs on that thread and can touch views.
     */
    final Handler handler = new Handler();

    private void loadDetails() {
        progressDialog.setMessage("Loading Data..");
        progressDialog.show();

        final String url = "http://app.motordata.example/api/bike_details/" + bikeSlug;

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject bikeObj = new JSONObject(response);
                            // The response must hold a bike array, and only its first entry is
                            // used; an empty array or a missing key throws into the catch below.
                            JSONObject bikeDetails = bikeObj.getJSONArray("bike").getJSONObject(0);

                            ((TextView) findViewById(R.id.linkTitle)).setText("More info about " + bikeDetails.getString("mdl"));
                            // optString yields an empty string when comp is absent, but the
                            // getString call on the next statement then throws, so the heading
                            // stays unchanged while the link title has already been set.
                            MainActivity.selectedCompany = bikeDetails.optString("comp");

                            String msg = bikeDetails.getString("comp") + " " + bikeDetails.getString("mdl") + " Available colors..";
                            ((TextView) findViewById(R.id.heading)).setText(msg);

                        } catch (Exception e) {
                            // Any parse failure is shown as a toast with the exception message
                            // instead of escaping the callback.
                            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissDialog(progressDialog);
                        TextView errorTextView = (TextView) findViewById(R.id.apiError);
                        // The failure display is left to showConnectionError, which gets the
                        // error, the error view, and a report tag built from the screen name, the
                        // request URL and retryCount.
                        showConnectionError(error, errorTextView, "BikeApp--A072--LoadComp--" + "http://app.motordata.example/api/bike_details/" + bikeSlug + retryCount);
                    }
                });

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(MainActivity.timeoutSeconds * 1000, MainActivity.maxRetries, 1.0F));
        getRequestQueue(A072_ColorsActivity.this).add(stringRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a07_colors_activity);

        bikeSlug = getIntent().getStringExtra("bikeslug");
        // Stored in a static field of MainActivity so other code can read the current model after
        // this screen.
        MainActivity.selectedBikeSlug = bikeSlug;
        progressDialog = new ProgressDialog(this);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        loadBikeColors();
        loadDetails();

        loadFooterHtml();

        //ADMOB
        MobileAds.initialize(this, getString(R.string.admobAppId));

        // Captured because inside the Runnable, this refers to the Runnable, not the activity.
        final A072_ColorsActivity self = this;
        // Fires 15000 ms, or 15 seconds, after creation and passes the root view id to
        // showRatingPopup.
        handler.postDelayed(new Runnable(){
            @Override
            public void run(){
                self.showRatingPopup(self, R.id.mainView);
            }
        }, 15000);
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
        // A null token removes every pending callback and message on this handler, which cancels
        // the rating popup. It is not posted again on restart, because only onCreate posts it.
        handler.removeCallbacksAndMessages(null);
    }

    public void loadBikeColors() {

        progressDialog.setMessage("Loading data..");
        progressDialog.show();

        List<ColorItem> colorItems = new ArrayList<ColorItem>();

        final String url = "http://app3.rateportal.example/api/colors/" +bikeSlug;
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String dir = jsonObject.getString("dir");
                            JSONArray colorsArray = jsonObject.getJSONArray("colors");

                            for(int i=0; i<colorsArray.length(); i++) {

                                // File names that begin with th- or m- are skipped; the test is
                                // case-sensitive and runs before any lowercasing.
                                if (colorsArray.getString(i).startsWith("th-") || colorsArray.getString(i).startsWith("m-")) continue;

                                // The image URL uses the raw file name, and the label is derived
                                // from it. For pearl-red.jpg, lowercasing and replacing hyphens
                                // gives pearl red.jpg, dropping .jpg gives pearl red, and
                                // toTitleCase formats that.
                                ColorItem item = new ColorItem(
                                    "https://cdn.rateportal.example/" + dir + "/" + colorsArray.getString(i),
                                    toTitleCase(colorsArray.getString(i).toLowerCase().replace('-', ' ').replace(".jpg", ""))
                                );
                                colorItems.add(item);
                            }


                            ColorAdapter adapter = new ColorAdapter(colorItems, getApplicationContext());
                            recyclerView.setAdapter(adapter);

                            // One color fills the first ad slot; three or more, since the test is
                            // size greater than 2, also fill the second.
                            if (colorItems.size() > 0) {
                                loadNativeAd(R.id.fl_adplaceholder, getString(R.string.admobNativeAdvanceId));
                            }
                            if (colorItems.size() > 2) {
                                loadNativeAd(R.id.fl_adplaceholder2, getString(R.string.admobNativeAdvanceId));
                            }

                            dismissDialog(progressDialog);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            dismissDialog(progressDialog);
                            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissDialog(progressDialog);
                        ((TextView) findViewById(R.id.apiError)).setVisibility(View.VISIBLE);
                        sendErrorReport("https://compare.rateportal.example/api/send_error?url=BikeApp--"+url + retryCount);
                    }
                });

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(MainActivity.timeoutSeconds * 1000, MainActivity.maxRetries, 1.0F));
        getRequestQueue(A072_ColorsActivity.this).add(stringRequest);
    }
}
