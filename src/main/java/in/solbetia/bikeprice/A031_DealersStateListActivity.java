/*
 * Shows the states where the company from the intent has dealers, two per table row, and opens the
 * city list for a tapped state. fetchDealerStates runs a plain HttpURLConnection GET on an
 * AsyncTask. onPreExecute sets the heading and shows the dialog, and doInBackground stores the
 * body in the task's result field. onPostExecute then dismisses the dialog and hands result to
 * populateStates. A failed request leaves result empty, so populateStates ends in its
 * JSONException branch, which shows the error text.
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
import android.view.ViewGroup;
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

public class A031_DealersStateListActivity extends MainActivity {
    /**
     * Company name from the "company" extra. It is used in the request path and the error reports,
     * and is passed on to the city list as "comp".
     */
    String company;
    ProgressDialog progressDialog;
    /**
     * Parses a JSON array of objects with name and state_id. The inner i++ takes the second item
     * of each pair, so 5 states give rows (0,1), (2,3) and (4), and an odd last row holds one
     * cell.
     */
    public void populateStates(String data){
        try {
            JSONArray jArray = new JSONArray(data);
            TableLayout table = (TableLayout) findViewById(R.id.gridview);
            // two states per table row
            for (int i = 0; i < jArray.length(); i++) {
                // Declared final so the click listener can read this item's state_id later; a
                // missing state_id is swallowed in the listener, and the tap does nothing.
                final JSONObject item = jArray.getJSONObject(i);
                TableRow row = new TableRow(getApplicationContext());
                row.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                TextView cell1 = new TextView(getApplicationContext());
                cell1.setText(toTitleCase(item.getString("name")));
                cell1.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                cell1.setGravity(Gravity.LEFT);
                cell1.setTextColor(Color.BLACK);
                cell1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try{
                            openCityList(item.getString("state_id"));
                        }catch (Exception e){}
                    }
                });
                cell1.setPadding(20, 20, 20, 20);
                cell1.setTextSize(18);
                row.addView(cell1);

                i++;
                // Guards the odd-length case, where the extra increment has already moved past the
                // last item.
                if(i<jArray.length()) {
                    final JSONObject item2 = jArray.getJSONObject(i);
                    TextView cell2 = new TextView(getApplicationContext());
                    cell2.setText(toTitleCase(item2.getString("name")));
                    cell2.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    cell2.setGravity(Gravity.LEFT);
                    cell2.setTextColor(Color.BLACK);
                    cell2.setPadding(20, 20, 20, 20);
                    cell2.setTextSize(18);
                    cell2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try{
                                openCityList(item2.getString("state_id"));
                            }catch (Exception e){}
                        }
                    });
                    row.addView(cell2);
                }
                table.addView(row);
            }
            if(jArray.length()!=0) {
                loadNativeAd(R.id.fl_adplaceholder, getString(R.string.admobNativeAdvanceId));
            }
            // The second ad needs more than 10 states, that is at least 6 rows; 10 states fill
            // only the first slot.
            if(jArray.length()>10){
                loadNativeAd(R.id.fl_adplaceholder2, getString(R.string.admobNativeAdvanceId));
            }
        }catch (JSONException e) {
            // On a parse failure the error text and a toast appear, and the report includes the
            // parser message. Rows added before the bad item stay in the table.
            TextView errorText = (TextView)findViewById(R.id.apiError);
            errorText.setVisibility(TextView.VISIBLE);
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            sendErrorReport("https://reports.alpha.example/api/send_error?url=BikeApp--http://api.alpha.example/bike/dealersapi/"+
                    company+"--json-parsing--"+e.getMessage());
        }
    }
    /**
     * Starts the city list with the company and the tapped state's id under the keys "comp" and
     * "stateId".
     */
    public void openCityList(String stateId){
        Intent i = new Intent(this, A032_DealersCityListActivity.class);
        i.putExtra("comp", company);
        i.putExtra("stateId", stateId);
        startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c01_tableview);
        company = getIntent().getStringExtra("company");
        progressDialog = new ProgressDialog(this);
        fetchDealerStates();
        loadFooterHtml();
        MobileAds.initialize(this,getString(R.string.admobAppId));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    /**
     * Fetches the dealer states off the main thread. executeOnExecutor with the thread pool lets
     * this task run alongside other AsyncTasks instead of queuing on the serial default executor.
     */
    public void fetchDealerStates(){
        final TextView heading = (TextView)findViewById(R.id.heading);
        new AsyncTask<Void, Void, Void>() {
            // Written in doInBackground and read in onPostExecute. AsyncTask runs onPostExecute
            // only after doInBackground returns, so the read sees the final value.
            String result="";
            @Override
            protected Void doInBackground(Void... params) {
                HttpURLConnection urlConnection = null;
                try {
                    URL url = new URL("http://api.alpha.example/bike/dealersapi/"+company);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setConnectTimeout(timeoutSeconds * 1000);
                    // Both timeouts use the same inherited seconds value converted to
                    // milliseconds.
                    urlConnection.setReadTimeout(timeoutSeconds * 1000);
                    urlConnection.setRequestMethod("GET");
                    InputStream in = urlConnection.getInputStream();
                    InputStreamReader isw = new InputStreamReader(in);
                    BufferedReader br = new BufferedReader(isw);
                    // Only the first line of the body is kept, so the JSON array must arrive on
                    // one line. Text after the first line break is dropped, and the cut text fails
                    // to parse.
                    result = br.readLine();
                    // An empty body gives no line: keep the empty response, which fails to parse.
                    if (result == null) result = "";
                } catch (SocketTimeoutException e){
                    e.printStackTrace();
                    sendErrorReport("https://reports.alpha.example/api/send_error?url=BikeApp--http://api.alpha.example/bike/dealersapi/"+
                            company+"--timeout--");
                } catch (IOException e) {
                    e.printStackTrace();
                    sendErrorReport("https://reports.alpha.example/api/send_error?url=BikeApp--http://api.alpha.example/bike/dealersapi/"+
                            company+"--IOexception--");
                } catch (Exception e){
                    e.printStackTrace();
                    sendErrorReport("https://reports.alpha.example/api/send_error?url=BikeApp--http://api.alpha.example/bike/dealersapi/"+
                            company+"--exception--"+e.getMessage());
                } finally {
                    // Runs on success and failure alike; the null check covers a failure before
                    // openConnection returned.
                    if (urlConnection != null) urlConnection.disconnect();
                }
                return null;
            }

            @Override
            protected void onCancelled(Void result) {
                super.onCancelled(result);
            }
            @Override
            protected void onPostExecute(Void param) {
                super.onPostExecute(param);
                // onPostExecute runs on the main thread, so dismissing the dialog and building
                // views here is allowed.
                dismissDialog(progressDialog);
                populateStates(result);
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
            protected void onPreExecute() {
                super.onPreExecute();
                // Runs on the main thread before doInBackground starts, so the dialog is already
                // showing when the request is sent.
                heading.setText("Select state to find Dealers..");
                progressDialog.setMessage("Loading data..");
                progressDialog.show();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }
}
