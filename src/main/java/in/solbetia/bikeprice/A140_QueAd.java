package in.solbetia.bikeprice;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

/**
 * Entry screen for asking a question. The ad button is disabled at creation, and nothing in this
 * class enables it again.
 */
public class A140_QueAd extends MainActivity
{
    Button adButton;

    private void disableAdButton() {
        adButton.setEnabled(false);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a140_que_ad);

        // Initialize Objects
        adButton = (Button)findViewById(R.id.adBtn);

        // Disable button and show loader
        disableAdButton();
        adButton.setText("Please wait..");

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    /**
     * Redirect to ask page
     *
     * @param view View
     */
    public void redirectAskPage(View view) {
        // Redirect to question ask page
        Intent intent = new Intent(this, A141_QueAsk.class);
        startActivity(intent);
    }

    /**
     * Rewarded ad button click; no ad is available
     *
     * @param view View
     */
    public void showRewardedAd(View view) {
        // Disable button
        disableAdButton();
        Toast.makeText(this, "Ad not available. Try in couple of seconds.", Toast.LENGTH_LONG).show();
    }

}
