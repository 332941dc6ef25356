/*
 * Fetches the cities of one state that have dealers for a company, shows them two per row as
 * tappable names, and on a tap opens the dealer list for that city, sometimes after an
 * interstitial ad. onCreate reads the company and state from the launching intent, starts
 * fetchCities and loads the interstitial. fetchCities downloads the JSON on a background thread
 * and hands the text to populateCityList on the UI thread. The chosen city is kept in cityId, so
 * openDealersList can forward it whether selectCity calls it directly or the ad's close callback
 * calls it later.
 */
package in.solbetia.bikeprice;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class A032_DealersCityListActivity extends MainActivity {
    /**
     * Shown in fetchCities' onPreExecute and dismissed in onPostExecute, so it stays up for the
     * whole download.
     */
    ProgressDialog progressDialog;
    /**
     * Company and state come from the intent extras "comp" and "stateId" and form the request
     * path; cityId is set by selectCity, and all three are passed on to A033_DealersListActivity.
     */
    String company;
    String stateId;
    String cityId;
    /**
     * Created in loadInterstitialAd; selectCity shows it only once it has loaded, and otherwise
     * goes straight to the dealer list.
     */
    private InterstitialAd interstitialAd;

    /**
     * Expects a JSON array of city objects, each with "name" and "city_id". A body that is not an
     * array, such as the empty text left after a failed download, lands in the catch and is shown
     * as a toast.
     */
    public void populateCityList(String response) {
        try {

            JSONArray data = new JSONArray(response);
            final TableLayout tableView = findViewById(R.id.gridview);
            for (int i = 0; i < data.length(); i++) {
                // The heading is replaced only when at least one city arrived; an empty array
                // leaves the loading text in place.
                if (i == 0)
                {
                    TextView heading = findViewById(R.id.heading);
                    heading.setText("Select city to find Dealers");
                }
                final JSONObject city = data.getJSONObject(i);

                TableRow tableRow = new TableRow(this.getApplicationContext());
                TableLayout.LayoutParams tableRowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
                tableRow.setLayoutParams(tableRowParams);

                TextView tv;
                TableRow.LayoutParams params;

                tv = new TextView(this.getApplicationContext());
                tv.setText(toTitleCase(city.getString("name")));
                params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 0.5f);
                tv.setLayoutParams(params);
                tv.setGravity(Gravity.LEFT);
                tv.setTextColor(Color.BLACK);
                // Captures this iteration's city object, so each label sends its own id; if
                // "city_id" is missing, the exception is swallowed and the tap does nothing.
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            selectCity(city.getString("city_id"));

                        } catch (Exception e)
                        {
                        }
                    }
                });
                tv.setPadding(20,20,20,20);
                tv.setTextSize(18);
                tableRow.addView(tv);

                // Empty view between the two columns; it is added even when the row ends up
                // holding one city.
                tableRow.addView(new View(this.getApplicationContext()));

                // second city in the same row
                if (i+1 < data.length()) {
                    // Advancing i here consumes the partner city, so together with the loop's own
                    // i++ each pass handles two entries: five cities give rows (0,1), (2,3) and
                    // (4).
                    i++;
                    final JSONObject nextCity = data.getJSONObject(i);

                    tv = new TextView(this.getApplicationContext());
                    tv.setText(toTitleCase(nextCity.getString("name")));
                    params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 0.5f);
                    tv.setLayoutParams(params);
                    tv.setGravity(Gravity.LEFT);
                    tv.setTextColor(Color.BLACK);
                    tv.setPadding(20,20,20,20);
                    tv.setTextSize(18);
                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                selectCity(nextCity.getString("city_id"));

                            } catch (Exception e)
                            {
                            }
                        }
                    });
                    tableRow.addView(tv);

                }
                tableView.addView(tableRow);
            }


            // The first native ad slot is filled whenever there is any city; the second only with
            // more than ten cities, which means at least six rows.
            if (data.length() != 0)
            {
                loadNativeAd(R.id.fl_adplaceholder,getString(R.string.admobNativeAdvanceId));
            }


            if (data.length() > 10)
            {
                loadNativeAd(R.id.fl_adplaceholder2,getString(R.string.admobNativeAdvanceId));

            }

        } catch (JSONException e) {
            // Rows added before a bad entry stay on screen, while the ad loads below are skipped
            // because the throw jumps past them.
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    public void selectCity(String city_id)
    {
        // Stored before the ad is shown, because the ad's close callback opens the dealer list
        // later and reads cityId at that point.
        cityId = city_id;
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
        else{
            openDealersList();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c01_tableview);

        progressDialog = new ProgressDialog(this);

        company = getIntent().getStringExtra("comp");
        stateId = getIntent().getStringExtra("stateId");

        fetchCities();

        loadFooterHtml();
        MobileAds.initialize(this, getString(R.string.admobAppId));
        // Loaded at start so it can arrive before the user taps a city; while it is still loading,
        // selectCity bypasses it.
        loadInterstitialAd();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);

        return true;
    }

    public void loadInterstitialAd()
    {

        MobileAds.initialize(this,getString(R.string.admobAppId));
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.admobInterstitialId));

        AdRequest adRequest = new AdRequest.Builder().addTestDevice("21C4927125D30D1663D56590FA1E4786").addTestDevice("F653FC78F4D107ECE6CCA85B0154CC0C").build();
        interstitialAd.loadAd(adRequest);
        // Only onAdClosed acts: closing the ad continues to the dealer list, so a tap that showed
        // the ad still ends there. A failed load leaves isLoaded false, and selectCity then skips
        // the ad.
        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdFailedToLoad(int i) {
            }

            @Override
            public void onAdClosed() {
                openDealersList();
            }

        });
    }


    /**
     * Passes the three ids under the keys that A033_DealersListActivity reads in its onCreate.
     */
    public void openDealersList()
    {
        Intent i = new Intent(this, A033_DealersListActivity.class);
        i.putExtra("comp",company);
        i.putExtra("stateId",stateId);
        i.putExtra("cityId",cityId);
        startActivity(i);
    }


    public void fetchCities()
    {
        final TextView heading = findViewById(R.id.heading);
        new AsyncTask<Void, Void, Void>() {
            // Written on the background thread and read in onPostExecute. It keeps its empty
            // initial value when any exception is caught, so populateCityList still runs and
            // reports the parse failure.
            String response = "";
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                heading.setText("Select state to find Dealers..");
                progressDialog.setMessage("Loading data..");
                progressDialog.show();

            }

            @Override
            protected Void doInBackground(Void... voids) {

                HttpURLConnection urlConnection = null;
                try {
                    URL url = new URL("http://app3.catalog-site.example/bike/dealersapi/" + company + "/" + stateId);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setConnectTimeout(timeoutSeconds * 1000);
                    urlConnection.setReadTimeout(timeoutSeconds * 1000);

                    urlConnection.setRequestMethod("GET");

                    InputStream in = urlConnection.getInputStream();
                    InputStreamReader inputStreamReader = new InputStreamReader(in);
                    BufferedReader reader = new BufferedReader(inputStreamReader);
                    // Only the first line is read, so the whole JSON must arrive on one line.
                    response = reader.readLine();
                    // An empty body gives no line: keep the empty response, which fails to parse.
                    if (response == null) response = "";

                }catch (SocketTimeoutException e) {
                    // Timeouts are caught before the IOException branch because
                    // SocketTimeoutException is a subclass of it; each branch reports the request
                    // path with its own tag.
                    e.printStackTrace();
                    sendErrorReport("https://compare.catalog-site.example/api/send_error?url=BikeApp--http://app3.catalog-site.example/bike/dealersapi/" + company + "/" + stateId + "--timeout--");
                }catch (IOException e) {
                    e.printStackTrace();
                    sendErrorReport("https://compare.catalog-site.example/api/send_error?url=BikeApp--http://app3.catalog-site.example/bike/dealersapi/" + company + "/" + stateId + "--IOexception--");
                } catch (Exception e) {
                    e.printStackTrace();
                    sendErrorReport("https://compare.catalog-site.example/api/send_error?url=BikeApp--http://app3.catalog-site.example/bike/dealersapi/" + company + "/" + stateId + "--exception--" + e.getMessage());
                } finally {
                    // Runs on success and failure alike; the null check covers failures before
                    // openConnection returned.
                    if (urlConnection != null) urlConnection.disconnect();
                }


                return null;
            }

            @Override
            protected void onProgressUpdate(Void... values) {
                super.onProgressUpdate(values);
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
            }

            @Override
            protected void onCancelled(Void aVoid) {
                super.onCancelled(aVoid);
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // The dialog is dismissed before any rows are built, including after a failed
                // download.
                dismissDialog(progressDialog);
                populateCityList(response);

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);

    }

}
