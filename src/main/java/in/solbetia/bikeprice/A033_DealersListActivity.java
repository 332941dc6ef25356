/*
 * Downloads the dealers of one company in one city and lists each dealer as a block of rows: a
 * bold name, the address with city and state, the phone numbers, the email and an empty spacer
 * row. onCreate reads the company, state and city ids from the intent extras set by
 * A032_DealersCityListActivity and starts fetchDealers. fetchDealers fetches on a background
 * thread and passes the raw text to populateDealers on the UI thread. The progress dialog is shown
 * before the request and dismissed before the rows are built, whether or not the download
 * succeeded.
 */
package in.solbetia.bikeprice;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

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

public class A033_DealersListActivity extends MainActivity {
    /**
     * Shared by fetchDealers' pre-execute and post-execute steps.
     */
    ProgressDialog progressDialog;
    /**
     * The three ids become the path segments of the dealer request, in this order.
     */
    String company;
    String stateId;
    String cityId;


    /**
     * Builds a text cell with half weight and only vertical padding. When a row is given the cell
     * is attached to it; with null the caller gets an unattached view. populateDealers uses it for
     * the spacer row, whose height comes from that padding.
     */
    public TextView createTextView(TableRow tableRow)
    {
        TextView tv = new TextView(this.getApplicationContext());
        TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 0.5f);
        tv.setLayoutParams(params);
        tv.setGravity(Gravity.LEFT);
        tv.setPadding(0,20,0,10);
        tv.setTextSize(18);
        if (tableRow != null)
            tableRow.addView(tv);

        return tv;
    }

    /**
     * Expects a JSON object whose "dealers" array holds objects with title, dname, address, city,
     * state, phone, mobile and email. Any missing key or malformed body, including the empty text
     * left by a failed fetch, throws into the catch, and dealers added before that point stay
     * listed.
     */
    public void populateDealers(String response) {
        try {

            JSONObject jsonResponse = new JSONObject(response);
            JSONArray data = jsonResponse.getJSONArray("dealers");
            TextView tv;
            TableRow tableRow;
            TableLayout.LayoutParams tableRowParams;
            final TableLayout tableView = findViewById(R.id.gridview);

            // An empty list shows the apiError view with a hint and clears the heading; the loop
            // and both ad loads are then skipped.
            if (data.length() == 0)
            {
                tv = (TextView)findViewById(R.id.apiError);
                tv.setText("No dealers found in this city. Please go back to select other nearest city.");
                tv.setVisibility(View.VISIBLE);

                ((TextView) findViewById(R.id.heading)).setText("");
            }
            for (int i = 0; i < data.length(); i++) {
                final JSONObject dealer = data.getJSONObject(i);

                // The heading comes from the first dealer's title alone: hyphens become spaces and
                // the text is upper-cased before title-casing, so a title "east-delhi" reaches
                // toTitleCase as "EAST DELHI".
                if (i==0){
                    String headingData = dealer.getString("title").replace("-", " ");
                    headingData = toTitleCase(headingData.toUpperCase());
                    ((TextView) findViewById(R.id.heading)).setText(headingData);
                }
                tableRow = new TableRow(this.getApplicationContext());
                tableRowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
                tableRow.setLayoutParams(tableRowParams);

                TableRow.LayoutParams params;

                tv = new TextView(this.getApplicationContext());

                // The name row is bold, so each dealer block starts visibly; the rows after it use
                // the regular face.
                String dealerName = toTitleCase(dealer.getString("dname"));

                tv.setText(dealerName);
                params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 0.5f);
                tv.setLayoutParams(params);
                tv.setGravity(Gravity.LEFT);
                tv.setTextColor(Color.BLACK);
                tv.setPadding(20, 20, 20, 20);
                tv.setTextSize(18);
                tv.setTypeface(null, Typeface.BOLD);

                tableRow.addView(tv);
                tableView.addView(tableRow);


                tableRow = new TableRow(this.getApplicationContext());
                tableRowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
                tableRow.setLayoutParams(tableRowParams);

                // Address, city and state are joined with commas and title-cased together as one
                // string.
                String address = toTitleCase(dealer.getString("address") + ", " + dealer.getString("city") + ", " + dealer.getString("state"));

                tv = new TextView(this.getApplicationContext());
                tv.setText(address);
                params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 0.5f);
                tv.setLayoutParams(params);
                tv.setGravity(Gravity.LEFT);
                tv.setTextColor(Color.BLACK);
                tv.setPadding(20, 20, 20, 20);
                tv.setTextSize(18);

                tableRow.addView(tv);
                tableView.addView(tableRow);



                tableRow = new TableRow(this.getApplicationContext());
                tableRowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
                tableRow.setLayoutParams(tableRowParams);

                // Phone and mobile are shown side by side, separated by a comma and without
                // title-casing.
                String phone = dealer.getString("phone") + ", " + dealer.getString("mobile");

                tv = new TextView(this.getApplicationContext());
                tv.setText(phone);
                params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 0.5f);
                tv.setLayoutParams(params);
                tv.setGravity(Gravity.LEFT);
                tv.setTextColor(Color.BLACK);
                tv.setPadding(20, 20, 20, 20);
                tv.setTextSize(18);

                tableRow.addView(tv);
                tableView.addView(tableRow);




                tableRow = new TableRow(this.getApplicationContext());
                tableRowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
                tableRow.setLayoutParams(tableRowParams);

                // The email is shown exactly as returned, without title-casing.
                String email = dealer.getString("email");

                tv = new TextView(this.getApplicationContext());
                tv.setText(email);
                params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 0.5f);
                tv.setLayoutParams(params);
                tv.setGravity(Gravity.LEFT);
                tv.setTextColor(Color.BLACK);
                tv.setPadding(20, 20, 20, 20);
                tv.setTextSize(18);
                tableRow.addView(tv);
                tableView.addView(tableRow);


                // spacer row between dealers
                tableRow = new TableRow(this.getApplicationContext());
                tableRowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
                tableRow.setLayoutParams(tableRowParams);
                // The spacer cell has no text, so its height comes only from createTextView's top
                // and bottom padding.
                createTextView(tableRow);
                tableView.addView(tableRow);

            }

            // The first ad slot needs at least one dealer. The second needs more than three
            // dealers, which means at least twenty rows, since each dealer adds five.
            if (data.length() != 0)
            {
                loadNativeAd(R.id.fl_adplaceholder,getString(R.string.admobNativeAdvanceId));
            }


            if (data.length() > 3)
            {
                loadNativeAd(R.id.fl_adplaceholder2,getString(R.string.admobNativeAdvanceId));

            }


        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c01_tableview);

        progressDialog = new ProgressDialog(this);

        company = getIntent().getStringExtra("comp");
        stateId = getIntent().getStringExtra("stateId");
        // cityId is the extra added by A032_DealersCityListActivity.openDealersList.
        cityId = getIntent().getStringExtra("cityId");

        fetchDealers();

        loadFooterHtml();
        MobileAds.initialize(this, getString(R.string.admobAppId));
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);

        return true;
    }



    public void fetchDealers()
    {

        new AsyncTask<Void, Void, Void>() {
            // Stays empty if the request throws, so populateDealers still runs and shows the JSON
            // error as a toast.
            String response = "";
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog.setMessage("Loading data..");
                progressDialog.show();

            }

            @Override
            protected Void doInBackground(Void... voids) {

                HttpURLConnection urlConnection = null;
                try {
                    // Same endpoint as the city list, with the city id appended as a third
                    // segment.
                    URL url = new URL("http://app3.catalog-site.example/bike/dealersapi/" + company + "/" + stateId + "/" + cityId);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setConnectTimeout(timeoutSeconds * 1000);
                    urlConnection.setReadTimeout(timeoutSeconds * 1000);

                    urlConnection.setRequestMethod("GET");

                    InputStream in = urlConnection.getInputStream();
                    InputStreamReader inputStreamReader = new InputStreamReader(in);
                    BufferedReader reader = new BufferedReader(inputStreamReader);
                    // The body is taken from its first line only.
                    response = reader.readLine();
                    // An empty body gives no line: keep the empty response, which fails to parse.
                    if (response == null) response = "";
                }catch (SocketTimeoutException e) {
                    // Each catch reports the full request path with a tag naming the kind of
                    // failure; the generic branch also adds the exception message.
                    e.printStackTrace();

                    sendErrorReport("https://compare.catalog-site.example/api/send_error?url=BikeApp--http://app3.catalog-site.example/bike/dealersapi/" + company + "/" + stateId + "/" + cityId + "--timeout--");
                }catch (IOException e) {
                    e.printStackTrace();
                    sendErrorReport("https://compare.catalog-site.example/api/send_error?url=BikeApp--http://app3.catalog-site.example/bike/dealersapi/" + company + "/" + stateId + "/" + cityId + "--IOexception--");
                } catch (Exception e) {
                    e.printStackTrace();
                    sendErrorReport("https://compare.catalog-site.example/api/send_error?url=BikeApp--http://app3.catalog-site.example/bike/dealersapi/" + company + "/" + stateId + "/" + cityId + "--exception--" + e.getMessage());
                } finally {
                    // The null check covers failures that happen before openConnection returned.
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

                // Dismissed first, so the dialog is gone even when populateDealers only shows an
                // error.
                dismissDialog(progressDialog);
                populateDealers(response);

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);

    }

}
