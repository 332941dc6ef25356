package in.solbetia.bikeprice;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches all news posts once in onCreate, builds one NewsItem per post and shows them in a
 * RecyclerView.
 */
public class A151_NewsListActivity extends MainActivity
{
    // Object initializations
    List<NewsItem> newsItems;
    NewsAdapter newsAdapter;

    /**
     * Load single newspost
     *
     * @param view View
     */
    public void loadNewsSinglePost(View view) {
        // Get news srno
        String newsSrno = view.getTag().toString();

        Intent intent = new Intent(this, A152_NewsSingleActivity.class);
        intent.putExtra("srno", newsSrno);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a150_newlist);

        // Initialize news item list
        newsItems = new ArrayList<>();

        loadNews();

        MobileAds.initialize(this, getString(R.string.admobAppId));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    public void loadNews() {
        // This try covers only building and queuing the request. The callbacks run later, outside
        // it.
        try {
            // Request url
            String api = "http://app3.vendor-two.example/bikeapi/news/";

            Response.Listener responseListener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // Convert response to JSON
                    JSONArray resultsJSON;
                    try {
                        resultsJSON = new JSONArray(response);

                        // Iterate all the news and add to the objects
                        for (int i = 0; i < resultsJSON.length(); i++) {
                            // Convert json results to JSON Object
                            JSONObject jsonResult = resultsJSON.getJSONObject(i);
                            // Get full news string
                            String news = jsonResult.getString("news");
                            // The image URL is taken between the first "img src='" and the first
                            // "' alt='", and 9 skips the opening marker. Without "' alt='" the end
                            // index is -1, substring throws, and the whole list fails through the
                            // outer catch.
                            String imageUrl = news.substring(news.indexOf("img src='") + 9, news.indexOf("' alt='"));

                            // Get news text
                            String text = "Click to view more..";
                            Spanned spanned;

                            try {
                                // API 24+ needs a mode argument, and LEGACY matches the older
                                // single-argument behaviour.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    spanned = Html.fromHtml(jsonResult.getString("news"), Html.FROM_HTML_MODE_LEGACY);
                                } else {
                                    spanned = Html.fromHtml(jsonResult.getString("news"));
                                }

                                text = spanned.toString();


                            } catch (Exception e) {

                            }

                            // The preview is at most 100 characters plus "...": 250 characters
                            // become 100 + "...", and 40 stay 40 + "...". A missing "title" or
                            // "srno" throws and aborts the whole list.
                            NewsItem newsItem = new NewsItem(imageUrl, jsonResult.getString("title"), jsonResult.getString("srno"), text.substring(0, Math.min(100, text.length())) + "...");
                            // Add to the newsitems
                            newsItems.add(newsItem);
                        }

                        // Initialize populate recyclerview
                        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

                        // Create and set new news adapter
                        newsAdapter = new NewsAdapter(newsItems, A151_NewsListActivity.this);

                        // Set View visibility
                        recyclerView.setVisibility(View.VISIBLE);

                        // set a LinearLayoutManager with default orientation
                        recyclerView.setHasFixedSize(true);
                        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext())); // Creates a vertical Layout Manager
                        recyclerView.setAdapter(newsAdapter); // Set the Adapter to recyclerView

                        // Ads load only after a successful parse.
                        loadNativeAd(R.id.fl_adplaceholder, getString(R.string.admobNativeAdvanceId));
                        loadNativeAd(R.id.fl_adplaceholder2, getString(R.string.admobNativeAdvanceId));

                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                    // Initialize Api error object
                    TextView apiError = (TextView)findViewById(R.id.apiError);
                    // On failure the recycler stays hidden.
                    showConnectionError(error, apiError, "BikeApp--NEWS--LIST--");
                }
            };

            Request request   = new StringRequest(Request.Method.GET, api, responseListener, errorListener);

            // Set retry policy
            // Backoff 1.0 doubles the timeout on each retry.
            request.setRetryPolicy(new DefaultRetryPolicy(1000 * timeoutSeconds, maxRetries, 1.0f));

            // Initiate volley network
            // Add the request to the queue
            getRequestQueue(this).add(request);

        } catch (Exception e) {
        }


    }

}
