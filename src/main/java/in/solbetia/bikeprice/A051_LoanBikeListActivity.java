/*
 * Reuses the price bike list and changes only the tap, which opens the loan details screen with
 * the inherited bikeSlug passed as the "bikeslug" extra.
 */
package in.solbetia.bikeprice;

import android.content.Intent;

/**
 * The bikes of one company for a loan: the price bike list whose tap opens the loan details.
 */
public class A051_LoanBikeListActivity extends A041_PriceBikeListActivity {

    @Override
    public void openDetailsActivity() {
        Intent mainIntent = new Intent(this, A052_LoanBikeDetailsActivity.class);
        mainIntent.putExtra("bikeslug", bikeSlug);
        startActivity(mainIntent);
    }
}
