/*
 * Reuses the review company list and changes only the tap: the tapped view's String tag is sent as
 * "company" to the colour bike list.
 */
package in.solbetia.bikeprice;

import android.content.Intent;
import android.view.View;

/**
 * The company list for colours: the review company list whose tap opens the colour bike list.
 */
public class A070_ColorCompListActivity extends A080_ReviewsCompListActivity {

    @Override
    public void loadBikesFromCompany(View view) {
        String companyName = (String) view.getTag();
        Intent nextActivity = new Intent(this, A071_ColorBikeListActivity.class);
        nextActivity.putExtra("company", companyName);
        startActivity(nextActivity);
    }
}
