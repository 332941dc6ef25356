/*
 * Shows a fixed layout with two native ad slots and the shared footer, and posts a rating popup 25
 * seconds after creation that onStop cancels.
 */
package in.solbetia.bikeprice;

import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;

import com.google.android.gms.ads.MobileAds;

public class A110_BargainActivity extends MainActivity {

    final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a11_bargain_activity);
        final MainActivity activity = this;
        MobileAds.initialize(this, getString(R.string.admobAppId));
        loadNativeAd(R.id.fl_adplaceholder, getString(R.string.admobNativeAdvanceId));
        loadNativeAd(R.id.fl_adplaceholder2, getString(R.string.admobNativeAdvanceId));
        loadFooterHtml();
        // Runs after 25000 ms unless onStop has removed it.
        handler.postDelayed(new Runnable() {
            public void run() {
                showRatingPopup(activity, R.id.mainView);
            }
        }, 25000);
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
        // A null token clears all pending runnables, so the popup never appears once the screen is
        // stopped.
        handler.removeCallbacksAndMessages(null);
    }
}
