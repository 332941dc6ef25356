/*
 * Builds a table of one bank's loan EMIs for one bike. The "bikebank" extra is split into the two
 * slugs. Two GETs then run one after the other, the bike details and then the bank list, and
 * showLoan parses both bodies together only once both have answered. A failure anywhere in
 * showLoan shows the error view and sends an error report. emi() is static and reads no state, so
 * it can be checked without any screen.
 */
package in.solbetia.bikeprice;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.MobileAds;

import org.json.JSONObject;

/**
 * One bank's loan for one bike: the "bikebank" extra is "<bike slug>/<bank slug>". Shows the bank,
 * its interest rate, the ex-showroom price and the monthly EMI over 12, 24 and 36 months.
 */
public class A053_LoanBikeBankDetailsActivity extends MainActivity {
    ProgressDialog progressDialog;
    String bikeSlug, bankSlug;
    Context context;
    /**
     * Loan terms in months; each one adds one EMI row, in this order.
     */
    static int[] emiMonths = {12, 24, 36};

    /**
     * Reducing-balance EMI: P * r * (1+r)^n / ((1+r)^n - 1), r the monthly rate.
     */
    public static long emi(long principal, double annualRate, int months) {
        // Converts the annual percentage to a monthly fraction: 10.25 becomes 10.25 / 12 / 100,
        // about 0.0085417.
        double r = annualRate / 12 / 100;
        // A zero rate would make the formula 0/0, so the principal is split evenly instead: 72000
        // over 12 months gives 6000.
        if (r == 0) {
            return Math.round((double) principal / months);
        }
        // f is (1+r)^n. At 10.25% over 12 months f is about 1.10746, so 72000 × 0.0085417 ×
        // 1.10746 / 0.10746 is about 6338.3, which rounds to 6338.
        double f = Math.pow(1 + r, months);
        return Math.round(principal * r * f / (f - 1));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c01_tableview);
        context = this;
        progressDialog = new ProgressDialog(this);
        // "a/b" gives [a, b]. bankSlug takes the last piece, so an extra with no slash makes both
        // slugs the whole string.
        String[] bikeBank = getIntent().getStringExtra("bikebank").split("/");
        bikeSlug = bikeBank[0];
        bankSlug = bikeBank[bikeBank.length - 1];
        loadLoanDetails();
        loadFooterHtml();
        MobileAds.initialize(this, getString(R.string.admobAppId));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    /**
     * Adds one two-cell row; the label cell gets true as its first flag and the value cell gets
     * false.
     */
    private void addRow(TableLayout table, String label, String value) {
        TableRow row = createRow(context);
        addTextCell(label, row, true, false, context);
        addTextCell(value, row, false, false, context);
        table.addView(row);
    }

    public void showLoan(String bikeResponse, String banksResponse) {
        try {
            JSONObject bike = new JSONObject(bikeResponse).getJSONArray("bike").getJSONObject(0);
            // findJsonValue is given the bank slug, the key to match it against ("slug") and the
            // key whose value to return; the rate is read the same way.
            String bankName = findJsonValue(banksResponse, bankSlug, "slug", "name");
            // parseDouble throws NumberFormatException on non-numeric text and
            // NullPointerException on null, and the catch below takes both.
            double rate = Double.parseDouble(findJsonValue(banksResponse, bankSlug, "slug", "interest_rate"));
            // parseInt accepts only plain integer text, so the price goes through normalizePrice
            // first; the int is widened to long when passed to emi.
            int price = Integer.parseInt(normalizePrice(bike.optString("prc")));
            ((TextView) findViewById(R.id.heading)).setText(bankName + " loan for " + bike.optString("comp") + " " + bike.getString("mdl"));
            TableLayout table = (TableLayout) findViewById(R.id.gridview);
            addRow(table, "Bank", bankName);
            // Appending a double uses its toString, so 10.25 shows as "10.25%" and a whole rate of
            // 10 shows as "10.0%".
            addRow(table, "Interest rate", rate + "%");
            addRow(table, "Ex-showroom price", "₹ " + priceFormat.format(price));
            for (int months : emiMonths) {
                addRow(table, "EMI for " + months + " months", "₹ " + priceFormat.format(emi(price, rate, months)) + " / month");
            }
            loadNativeAd(R.id.fl_adplaceholder, getString(R.string.admobNativeAdvanceId));
        } catch (Exception e) {
            // Any exception, whether JSON, number parsing or a missing view, ends in the error
            // view plus a report naming this screen and both slugs.
            findViewById(R.id.apiError).setVisibility(View.VISIBLE);
            sendErrorReport("https://report.vendor-two.example/api/send_error?url=BikeApp--A053--" + bikeSlug + "/" + bankSlug);
        }
    }

    public void loadLoanDetails() {
        progressDialog.setMessage("Loading data..");
        progressDialog.show();
        // One listener serves both requests. Whichever request fails closes the dialog and shows
        // the connection error, and the bank request is never sent if the bike request fails.
        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissDialog(progressDialog);
                showConnectionError(error, (TextView) findViewById(R.id.apiError), "BikeApp--A053--" + bikeSlug + "/" + bankSlug);
            }
        };
        StringRequest bikeRequest = new StringRequest(Request.Method.GET, "http://api.vendor-one.example/api/bike_details/" + bikeSlug, new Response.Listener<String>() {
            @Override
            public void onResponse(final String bikeResponse) {
                // Sent from inside the first response so both bodies are in hand for showLoan;
                // bikeResponse is final so the inner listener can capture it.
                StringRequest banksRequest = new StringRequest(Request.Method.GET, "http://api.vendor-one.example/api/banks/", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String banksResponse) {
                        // The dialog closes before showLoan, so it is gone even if showLoan fails.
                        dismissDialog(progressDialog);
                        showLoan(bikeResponse, banksResponse);
                    }
                }, errorListener);
                banksRequest.setRetryPolicy(new DefaultRetryPolicy(timeoutSeconds * 1000, maxRetries, 1.0f));
                // Passes context rather than this, because inside the listener this is the
                // anonymous listener object, not the activity.
                getRequestQueue(context).add(banksRequest);
            }
        }, errorListener);
        bikeRequest.setRetryPolicy(new DefaultRetryPolicy(timeoutSeconds * 1000, maxRetries, 1.0f));
        getRequestQueue(this).add(bikeRequest);
    }
}
