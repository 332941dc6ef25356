/*
 * Builds the home screen: it sends a notification's news_id extra on to the single-news screen,
 * sizes two image buttons to half the display width, and then chains network loads so the page
 * fills in a fixed order. loadWatchlist runs first. Whether it succeeds or fails, its callback
 * loads the second native ad, then calls loadNews and then cacheApiData, so news and caching
 * always wait for the watchlist request to finish. loadNews fills two news titles and thumbnails
 * and then loads the first native ad. The exitPending flag makes leaving take two back presses.
 */
package in.solbetia.bikeprice;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONArray;
import org.json.JSONObject;

public class A010_HomeActivity extends MainActivity {
    Context context;
    /**
     * Set by the first back press and cleared two seconds later by a posted Runnable; only a
     * second press while it is still true reaches the default back handling.
     */
    boolean exitPending = false;
    /**
     * Device ANDROID_ID, sent as the id query parameter of the watchlist request so the server
     * returns this device's list.
     */
    String androidId;

    @Override
    public void onBackPressed() {
        if (exitPending) {
            // call super
            super.onBackPressed();
        } else {
            exitPending = true;
            Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
            // Example: presses at 0 ms and 1500 ms exit; presses at 0 ms and 2500 ms only show the
            // toast twice, because the flag was reset at 2000 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitPending = false;
                }
            }, 2000);
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a01_home_activity);
        context = this;
        // Each extra is read as a String; a news_id key opens the single-news screen with its
        // value as srno, while this screen keeps building underneath.
        if (getIntent().getExtras() != null) {
            for (String key : getIntent().getExtras().keySet()) {
                String value = getIntent().getExtras().getString(key);
                if(key.equals("news_id")){
                    Intent myIntent = new Intent(this, A152_NewsSingleActivity.class);
                    myIntent.putExtra("srno", value);
                    startActivity(myIntent);
                }
            }
        }
        // Must be set before loadWatchlist is called below, because that request builds its query
        // from androidId.
        androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        checkStoragePermission();
        loadRecentLaunches(R.id.recentBikes, context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Clears the notification with id 1001 on Android O and later; any exception is
                // ignored so onCreate goes on.
                notificationManager.cancel(1001);
            } catch (Exception e) {
            }
        }

        //set button images
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Half the display width, used for both sides of a square override so each button image is
        // loaded at that size; a 1080 px wide display gives 540 x 540.
        int width = wm.getDefaultDisplay().getWidth() / 2;
        //Bargain button, set image
        ImageButton bargain = (ImageButton) findViewById(R.id.bargain);
        Glide.with(this).load(R.drawable.bargain).apply(new RequestOptions().override(width, width)).into(bargain);
        //R15 button, set image
        ImageView r15 = (ImageView) findViewById(R.id.r15);
        Glide.with(this).load(R.drawable.r15).apply(new RequestOptions().override(width, width)).into(r15);

        // Starts the request chain; loadNews and cacheApiData are not called here but from the
        // watchlist callbacks.
        loadWatchlist();

        //initialize admob
        MobileAds.initialize(this, getString(R.string.admobAppId));
        //Subscribe to all notifications
        FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.default_topic))
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    // The subscription result is not checked; the listener does nothing.
                    @Override
                    public void onComplete(Task<Void> task) {
                    }
                });
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    /**
     * Fetches a JSON array of news items and fills the two news slots only when at least two items
     * come back, so one item or none leaves them unchanged. The first native ad loads after every
     * successful response, even when parsing fails and the message is shown as a toast. A network
     * error does nothing.
     */
    public void loadNews() {
        try {
            Request<String> stringRequest = new StringRequest(Request.Method.GET, "http://app3.fuelrates.example/bikeapi/news/", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONArray myJson = new JSONArray(response);
                        if (myJson.length() >= 2) {
                            JSONObject news1 = myJson.getJSONObject(0);
                            JSONObject news2 = myJson.getJSONObject(1);
                            try {
                                // The titles come first, so they show even when a news has no image.
                                TextView newsTitle1 = (TextView) findViewById(R.id.newsTitle1);
                                TextView newsTitle2 = (TextView) findViewById(R.id.newsTitle2);
                                newsTitle1.setText(news1.getString("title"));
                                newsTitle2.setText(news2.getString("title"));
                                String news1Content = news1.getString("news");
                                // The image address is cut from the news HTML, from just after img
                                // src=' (9 characters, hence start + 9) up to the next ' alt='.
                                // For <img src='a/src/news/b.jpg' alt='x'> the result is
                                // a/src/news/b.jpg.
                                int start = news1Content.indexOf("img src='");
                                int end = news1Content.indexOf("' alt='");
                                String img1 = news1Content.substring(start + 9, end);

                                String news2Content = news2.getString("news");
                                start = news2Content.indexOf("img src='");
                                end = news2Content.indexOf("' alt='");
                                String img2 = news2Content.substring(start + 9, end);

                                // The thumbnail address swaps the /src/news/ folder for
                                // /src/news_th/, so a/src/news/b.jpg becomes a/src/news_th/b.jpg.
                                String thumb1 = img1.replace("/src/news/", "/src/news_th/");
                                String thumb2 = img2.replace("/src/news/", "/src/news_th/");
                                ImageView newsImg1 = (ImageView) findViewById(R.id.news1);
                                ImageView newsImg2 = (ImageView) findViewById(R.id.news2);
                                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                                // Thumbnails are sized to a third of the display width, for
                                // example 360 px on a 1080 px display.
                                int width = wm.getDefaultDisplay().getWidth() / 3;
                                Glide.with(getApplicationContext()).load(thumb1).apply(new RequestOptions().override(width, width)).into(newsImg1);
                                Glide.with(getApplicationContext()).load(thumb2).apply(new RequestOptions().override(width, width)).into(newsImg2);
                            } catch (Exception e) {
                            }
                        }
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    loadNativeAd(R.id.fl_adplaceholder, getString(R.string.admobNativeAdvanceId));
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
            // The timeout comes from timeoutSeconds converted to milliseconds and the retry count
            // from maxRetries; a backoff multiplier of 1.0 keeps the timeout the same on every
            // retry.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(timeoutSeconds*1000, maxRetries, 1.0f));
            getRequestQueue(this).add(stringRequest);
        } catch (Exception e) {}
    }

    public void loadWatchlist() {
        try {
            // The lookup is keyed by androidId, so it relies on onCreate having set that field
            // first.
            Request<String> stringRequest = new StringRequest(Request.Method.GET, "http://app3.fuelrates.example/bikeapi/get_watchlist//?id=" + androidId, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        TableLayout table = (TableLayout) findViewById(R.id.petrolWatchlist);
                        JSONArray watchlist = new JSONArray(response);
                        // The heading row and the visibility change happen only for a non-empty
                        // list; an empty array adds no rows and leaves the table as it was.
                        if (watchlist.length() > 0) {
                            table.setVisibility(View.VISIBLE);
                            TableRow dataRow = createRow(context);
                            addTextCell("Cities in your watchlist :", dataRow, true, false, context);
                            table.addView(dataRow);
                        }
                        for (int i = 0; i < watchlist.length(); i++) {
                            JSONObject city = watchlist.getJSONObject(i);
                            TableRow dataRow = createRow(context);
                            // Each city becomes one row of the form city : Petrol - ₹ price,
                            // passed through toTitleCase.
                            addTextCell(toTitleCase(city.getString("city") + " : Petrol - \u20B9 " + toTitleCase(city.getString("petrol"))), dataRow, false, false, context);
                            table.addView(dataRow);
                        }
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    // These calls follow the try block, so they run even when parsing fails; the
                    // error listener repeats the same three calls.
                    loadNativeAd(R.id.fl_adplaceholder2, getString(R.string.admobNativeAdvanceId));
                    loadNews();
                    cacheApiData();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // the rest of home doesn't depend on the watchlist
                    loadNativeAd(R.id.fl_adplaceholder2, getString(R.string.admobNativeAdvanceId));
                    loadNews();
                    cacheApiData();
                }
            });
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(timeoutSeconds*1000, maxRetries, 1.0f));
            getRequestQueue(this).add(stringRequest);
        } catch (Exception e) {}
    }

    /**
     * Calls getCachedValue for the petrol state list and the comps data under fixed keys and
     * discards the results; A020 reads the petrolStates key with the same address.
     */
    public void cacheApiData() {
        getCachedValue(context, "petrolStates", "http://app3.fuelrates.example/bike/petrolapi/");
        getCachedValue(context, "comps", "http://app.vehiclefinance.example/api/comps/");
    }
}
