/*
 * Lets the user tick criteria in three checkbox groups (mileage, price, cc) and turns the checked
 * ones into a comma-separated slug for the search results screen. onCreate attaches a listener to
 * each direct CheckBox child so that any toggle resets the button label. checkCheckboxes walks the
 * same groups in the same order to build the parameter. It then either shows a prompt or starts
 * A121_SearchBikeListActivity, and in both cases the label returns to normal after four seconds.
 */
package in.solbetia.bikeprice;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

public class A120_SearchActivity extends MainActivity {

    /**
     * Shared by the checkbox listeners and checkCheckboxes; it is assigned here before either can
     * run.
     */
    Button searchButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a12_search_activity);
        searchButton = (Button) findViewById(R.id.searchButton);

        LinearLayout mileageLayout = (LinearLayout) findViewById(R.id.mileageLayout);
        // Only direct CheckBox children are wired; checkboxes nested inside other layouts get no
        // listener.
        for (int i = 0; i < mileageLayout.getChildCount(); i++) {
            View v = mileageLayout.getChildAt(i);
            if (v instanceof CheckBox) {
                ((CheckBox) v).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        // Any toggle restores the normal label, which also clears the "select at
                        // least one" prompt early.
                        searchButton.setText("Search Bikes..");
                    }
                });
            }
        }

        LinearLayout priceLayout = (LinearLayout) findViewById(R.id.priceLayout);
        for (int i = 0; i < priceLayout.getChildCount(); i++) {
            View v = priceLayout.getChildAt(i);
            if (v instanceof CheckBox) {
                ((CheckBox) v).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        searchButton.setText("Search Bikes..");
                    }
                });
            }
        }

        LinearLayout ccLayout = (LinearLayout) findViewById(R.id.ccLayout);
        for (int i = 0; i < ccLayout.getChildCount(); i++) {
            View v = ccLayout.getChildAt(i);
            if (v instanceof CheckBox) {
                ((CheckBox) v).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        searchButton.setText("Search Bikes..");
                    }
                });
            }
        }

        loadFooterHtml();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    public void checkCheckboxes(View view) {
        // Grows as "name," for each checked box, in group order and then child order; for example,
        // checked ids "tag_a" and "tag_b" give "a,b,", trailing comma included.
        String param = "";
        LinearLayout mileageLayout = (LinearLayout) findViewById(R.id.mileageLayout);
        for (int i = 0; i < mileageLayout.getChildCount(); i++) {
            View v = mileageLayout.getChildAt(i);
            if (v instanceof CheckBox) {
                if (((CheckBox) v).isChecked()) {
                    // The parameter comes from the checkbox's resource entry name with "tag_"
                    // removed, not from its visible text.
                    param = param + (v.getResources().getResourceEntryName(v.getId())).replace("tag_", "") + ",";
                }
            }
        }

        LinearLayout priceLayout = (LinearLayout) findViewById(R.id.priceLayout);
        for (int i = 0; i < priceLayout.getChildCount(); i++) {
            View v = priceLayout.getChildAt(i);
            if (v instanceof CheckBox) {
                if (((CheckBox) v).isChecked()) {
                    param = param + (v.getResources().getResourceEntryName(v.getId())).replace("tag_", "") + ",";
                }
            }
        }

        LinearLayout ccLayout = (LinearLayout) findViewById(R.id.ccLayout);
        for (int i = 0; i < ccLayout.getChildCount(); i++) {
            View v = ccLayout.getChildAt(i);
            if (v instanceof CheckBox) {
                if (((CheckBox) v).isChecked()) {
                    param = param + (v.getResources().getResourceEntryName(v.getId())).replace("tag_", "") + ",";
                }
            }
        }

        // When nothing was appended, param still refers to the same "" literal, so this reference
        // comparison is true exactly in that case.
        if (param == "") {
            searchButton.setText("Please select atleast one criteria..");
            // The prompt stays for 4000 ms before the normal label returns.
            searchButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    searchButton.setText("Search Bikes..");
                }
            }, 4000);
        } else {
            // The label is set before the new screen starts and reverts 4 s later, so the normal
            // text is back when the user returns.
            searchButton.setText("Loading bikes..");
            Intent intent = new Intent(this, A121_SearchBikeListActivity.class);
            intent.putExtra("slug", param);
            startActivity(intent);
            searchButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    searchButton.setText("Search Bikes..");
                }
            }, 4000);
        }
    }
}
