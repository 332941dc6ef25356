/*
 * Lets the user pick up to three bikes by name from an autocomplete list, then opens a comparison
 * screen with their slugs. loadAllBikes fills the name-to-slug Properties and the autocomplete
 * adapter. addCompare looks up the typed name, stores its slug in the next free slot and shows
 * that slot's button. removeCompare finds a slot by its button tag and fills the gap with the last
 * slot through moveBikeSlot. bikeAdded counts the filled slots, and bikeSlots and selectedSlugs
 * are kept filled from 0 up to bikeAdded-1, which updateCompareButton and redirectCompare rely on.
 */
package in.solbetia.bikeprice;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class A130_CompareHomeActivity extends MainActivity
{
    Button[] bikeSlots;
    /**
     * Slugs in step with bikeSlots; entries never filled are null and cleared ones are "", and
     * redirectCompare passes both on.
     */
    String[] selectedSlugs;
    ProgressDialog progressDialog;
    Button compareButton;
    Button redirectButton;
    AutoCompleteTextView bikeInput;
    String[] bikeNames;
    /**
     * Maps each shown bike name to its slug; if two bikes share a name, the last slug loaded wins.
     */
    Properties bikeslugs;
    /**
     * Number of filled slots, from 0 to 3, and also the index where the next added bike goes.
     */
    int bikeAdded;
    
    public A130_CompareHomeActivity() {
        this.bikeSlots = new Button[3];
        this.bikeslugs = new Properties();
        this.selectedSlugs = new String[3];
        this.bikeAdded = 0;
    }
    
    /**
     * removeCompare passes the last filled slot as fromPos. When toPos equals fromPos, the copy
     * changes nothing and the slot is simply emptied.
     */
    public void moveBikeSlot(int toPos, int fromPos) {
        this.selectedSlugs[toPos] = this.selectedSlugs[fromPos];
        // keep the bike name as label and tag so the slot can still be removed
        this.bikeSlots[toPos].setText(this.bikeSlots[fromPos].getText());
        this.bikeSlots[toPos].setTag(this.bikeSlots[fromPos].getTag());
        this.bikeSlots[fromPos].setVisibility(View.GONE);
        this.selectedSlugs[fromPos] = "";
    }
    
    /**
     * Rejects the input if three bikes are already chosen, if the text is not exactly a loaded
     * name, or if its slug is already in a slot. Each case shows a message on compareButton for
     * three seconds.
     */
    public void addCompare(View view) {
        if (this.bikeAdded == 3) {
            Toast.makeText(A130_CompareHomeActivity.this, "Can not select more than 3 bikes", Toast.LENGTH_LONG).show();
            this.showTemporaryMessage("Maximum 3 bikes can be selected", "Add to compare");
            return;
        }
        // Only names from the loaded list have a slug to compare.
        if (this.bikeslugs.getProperty(this.bikeInput.getText().toString()) == null) {
            this.showTemporaryMessage("Please select a bike from the list", "Add to compare");
            return;
        }
        if (Arrays.asList(this.selectedSlugs).contains(this.bikeslugs.getProperty(this.bikeInput.getText().toString()))) {
            Toast.makeText(A130_CompareHomeActivity.this, "Bike Already selected", Toast.LENGTH_LONG).show();
            this.showTemporaryMessage("Bike already selected", "Add to compare");
            bikeInput.setText("");
            return;
        }
        // The label gets a "  [x]" marker, while the tag holds the typed name, which removeCompare
        // maps back to a slug.
        this.bikeSlots[this.bikeAdded].setText(this.bikeInput.getText() + "  [x]");
        this.bikeSlots[this.bikeAdded].setTag(this.bikeInput.getText());
        this.bikeSlots[this.bikeAdded].setAllCaps(false);
        this.selectedSlugs[this.bikeAdded] = this.bikeslugs.getProperty(this.bikeInput.getText().toString());
        this.bikeSlots[this.bikeAdded].setVisibility(View.VISIBLE);
        ++this.bikeAdded;
        this.showTemporaryMessage("Added.", "Add to compare");
        bikeInput.setText("");
        this.updateCompareButton();
    }
    
    /**
     * Posts the restore of placeholder 3000 ms later on the calling thread's looper.
     */
    public void showTemporaryMessage(String msg, final String placeholder) {
        compareButton.setText(msg);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                compareButton.setText(placeholder);
            }
        }, 3000L);
    }
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.a13_compare_home);
        this.progressDialog = new ProgressDialog(this);
        // Called before bikeInput is looked up. Volley posts responses to the main thread, so the
        // listener runs only after onCreate has assigned bikeInput.
        this.loadAllBikes();
        this.bikeInput = findViewById(R.id.bikeAutoComplete);
        this.redirectButton = findViewById(R.id.compareRedirectButton);
        this.redirectButton.setAllCaps(false);
        this.compareButton = findViewById(R.id.compareButton);
        this.compareButton.setAllCaps(false);
        this.bikeSlots[0] = findViewById(R.id.bike1);
        this.bikeSlots[1] = findViewById(R.id.bike2);
        this.bikeSlots[2] = findViewById(R.id.bike3);
        this.loadFooterHtml();
    }
    
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }
    
    public void loadAllBikes() {
        this.progressDialog.setMessage("Loading data..");
        this.progressDialog.show();
        final Request<String> stringRequest = new StringRequest(Request.Method.GET, "http://api-two.example/api/all_bikes/", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject obj = new JSONObject(response);
                    JSONArray result = obj.getJSONArray("bikes");
                    // Only entries with both a name and a slug are offered.
                    List<String> names = new ArrayList<>();
                    for (int i = 0; i < result.length(); ++i) {
                        try {
                            JSONObject bike = result.getJSONObject(i);
                            bikeslugs.setProperty(bike.getString("name"), bike.getString("slug"));
                            names.add(bike.getString("name"));
                        } catch (Exception ex2) {}
                    }
                    bikeNames = names.toArray(new String[0]);
                    ArrayAdapter<String> mAdapter = new ArrayAdapter<>(getApplicationContext(), android.R.layout.simple_list_item_1, bikeNames);
                    bikeInput.setAdapter(mAdapter);
                    dismissDialog(progressDialog);
                }
                catch (JSONException e) {
                    dismissDialog(progressDialog);
                    e.printStackTrace();
                    Toast.makeText(A130_CompareHomeActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissDialog(progressDialog);
                Toast.makeText(A130_CompareHomeActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                TextView tv = findViewById(R.id.apiError);
                showConnectionError(error, tv, "BikeApp------ error fetching allBikesForCompare");
            }
        });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(timeoutSeconds * 1000, maxRetries, 1.0f));
        getRequestQueue(this).add(stringRequest);
    }
    
    /**
     * With two or more bikes the button lists the slugs joined by " vs ", so slugs a and b give
     * "Compare a vs b"; with fewer than two it is hidden.
     */
    public void updateCompareButton() {
        if (this.bikeAdded >= 2) {
            this.redirectButton.setText("Compare ");
            for (int i = 0; i < this.bikeAdded; ++i) {
                if (i != this.bikeAdded - 1) {
                    this.redirectButton.setText(this.redirectButton.getText() + this.selectedSlugs[i] + " vs ");
                }
                else {
                    this.redirectButton.setText(this.redirectButton.getText() + this.selectedSlugs[i]);
                }
            }
            this.redirectButton.setVisibility(View.VISIBLE);
        }
        else {
            this.redirectButton.setVisibility(View.GONE);
        }
    }
    
    /**
     * All three slots are sent; with two bikes, bike3 is null or "", depending on whether slot 2
     * was ever filled.
     */
    public void redirectCompare(View view) {
        Intent intent = new Intent(this, A131_CompareBikesActivity.class);
        intent.putExtra("bike1", this.selectedSlugs[0]);
        intent.putExtra("bike2", this.selectedSlugs[1]);
        intent.putExtra("bike3", this.selectedSlugs[2]);
        this.startActivity(intent);
    }
    
    /**
     * Maps the tapped slot's tag name to a slug and moves the last filled slot into that place.
     * Trace: slots a, b, c and a tap on a copies c into slot 0, hides slot 2 and leaves c, b with
     * bikeAdded 2. Any exception, such as a tag with no known slug, is swallowed.
     */
    public void removeCompare(View view) {
        try {
            String slug = this.bikeslugs.getProperty(view.getTag().toString());
            for (int i = 0; i < this.bikeAdded; ++i) {
                if (slug.equals(this.selectedSlugs[i])) {
                    this.moveBikeSlot(i, this.bikeAdded - 1);
                    --this.bikeAdded;
                    this.updateCompareButton();
                }
            }
        }
        catch (Exception ex) {}
    }
}
