/*
 * Shows one news article fetched by its serial number, then lists the response's recent articles
 * below it and fills three native ad slots. onCreate reads the "srno" extra and calls loadNews,
 * which sends a Volley GET and does all parsing and view setup in the response callback. The
 * recent items are appended to the shared news list, which onCreate must create before loadNews
 * runs. NewsAdapter tags each row with its serial number, and loadNewsSinglePost reads that tag to
 * open another instance of this same screen.
 */
package in.solbetia.bikeprice;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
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

public class A152_NewsSingleActivity extends MainActivity {

    /**
     * Filled only by the response callback in loadNews; onCreate creates it empty before the
     * request goes out.
     */
    List<NewsItem> news;
    NewsAdapter newsAdapter;


    /**
     * Requests the article for srno, whose value is appended to the news endpoint path. Views
     * change only after a successful response; on failure the error is shown in the apiError view.
     */
    public void loadNews(final String srno){
        try {
            Request<String> stringRequest = new StringRequest(Request.Method.GET, "http://api.example/bikeapi/news/" + srno, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        Log.e("cmd", "http://api.example/bikeapi/news/" + srno);
                        Log.e("cmd", response);

                        // The response must hold a "news" object (title, body, timestamp) and a
                        // "recent" array; if either is missing, the outer catch shows the
                        // exception message in a toast.
                        JSONObject json = new JSONObject(response);

                        JSONObject data = json.getJSONObject("news");

                        TextView titleView = findViewById(R.id.title);
                        titleView.setText(data.get("title").toString());
                        WebView webView = findViewById(R.id.webview);
                        webView.getSettings().setLoadWithOverviewMode(true);
                        webView.getSettings().setJavaScriptEnabled(true);
                        // Newlines in the stored body become <br/> so that paragraph breaks
                        // survive when it is rendered as HTML; a null base URL means relative
                        // links in the body have no base to resolve against.
                        webView.loadDataWithBaseURL(null, data.get("news").toString().replaceAll("\n","<br/>"), "text/html", "UTF-8", null);

                        TextView dateView = findViewById(R.id.timestamp);
                        dateView.setText(data.get("timestamp").toString());

                        JSONArray recent = json.getJSONArray("recent");
                        // Each recent entry is parsed in its own try block, so one malformed entry
                        // is skipped without losing the rest of the list.
                        for (int i = 0; i < recent.length(); i++) {

                            try {
                                JSONObject obj_recent = recent.getJSONObject(i);
                                String newsstring = obj_recent.getString("news");
                                String imgSrcPre ="img src='";
                                String imgSrcPost ="' alt='";

                                // Takes the text between the two markers as the thumbnail URL,
                                // e.g. "<img src='a.jpg' alt='x'>" gives "a.jpg". If either marker
                                // is absent, substring throws and this entry is dropped.
                                String imageSrc=newsstring.substring( newsstring.indexOf(imgSrcPre)+imgSrcPre.length(), newsstring.indexOf(imgSrcPost)  );
                                // Kept as the description only if HTML parsing below throws.
                                String desc = "Click to view more..";
                                try {
                                    // API 24 and later need the flags overload of fromHtml; older
                                    // versions use the single-argument form.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        desc = Html.fromHtml(obj_recent.getString("news"),
                                                Html.FROM_HTML_MODE_LEGACY).toString();
                                    } else {
                                        desc = Html.fromHtml(obj_recent.getString("news")).toString();
                                    }
                                }catch (Exception ignored){}
                                // The plain-text description is cut to at most 100 characters and
                                // always ends in "...": a 250-character text keeps its first 100,
                                // a 40-character text keeps all 40.
                                NewsItem item = new NewsItem(imageSrc, obj_recent.getString("title"), obj_recent.getString("srno"),desc.substring(0,Math.min(100, desc.length()))+"..."  );
                                news.add(item);
                            }catch (Exception ignored){}

                        }

                        //handling recycle view
                        RecyclerView recyclerView = findViewById(R.id.recyclerView);
                        // The adapter is built only after the loop, so it receives the complete
                        // list and needs no change notifications.
                        newsAdapter = new NewsAdapter(news,A152_NewsSingleActivity.this);
                        recyclerView.setVisibility(View.VISIBLE);
                        recyclerView.setHasFixedSize(true);
                        LinearLayoutManager lm = new LinearLayoutManager(getApplicationContext());
                        recyclerView.setLayoutManager(lm);
                        recyclerView.setAdapter(newsAdapter);

                        // The same ad unit id fills three separate placeholders, and only after
                        // the article has parsed.
                        loadNativeAd(R.id.fl_adplaceholder,getString(R.string.admobNativeAdvanceId));
                        loadNativeAd(R.id.fl_adplaceholder2,getString(R.string.admobNativeAdvanceId));
                        loadNativeAd(R.id.fl_adplaceholder3,getString(R.string.admobNativeAdvanceId));
                    } catch (final Exception e) {
                        Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                        Log.e("cmd", e.toString());
                        Log.e("cmd", String.valueOf(e.getMessage()));
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    TextView apiError = (TextView)findViewById(R.id.apiError);
                    // The label includes srno so the reported error identifies which article
                    // failed.
                    showConnectionError(error,apiError,"BikeApp--NEWS--SINGLE--"+srno);

                }
            });
            // The timeout in milliseconds comes from the inherited timeoutSeconds; a backoff
            // multiplier of 1.0 keeps it the same on every one of the maxRetries attempts.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(timeoutSeconds *1000, maxRetries, 1.0f));
            getRequestQueue(this).add(stringRequest);
        } catch (final Exception e) {
        }
    }

    /**
     * Reads the serial number that NewsAdapter stored as the tag on a row's image, title and
     * description views, and opens it in a new instance of this activity.
     */
    public void loadNewsSinglePost(View view){
        String clickedImageSrNo = view.getTag().toString();
        Intent i = new Intent(this,A152_NewsSingleActivity.class);
        i.putExtra("srno",clickedImageSrNo);
        startActivity(i);
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a151_single_new);

        //initialize new list
        news = new ArrayList<>();

        Intent intent = getIntent();
        final String srno = intent.getStringExtra("srno");

        // An empty serial number sends the user to the home screen and closes this one. A missing
        // extra gives null, which does not match here and is passed on to loadNews.
        if("".equals(srno)){
            Intent homeIntent = new Intent(this, A010_HomeActivity.class);
            startActivity(homeIntent);
            finish();
            return;
        }

        loadNews(srno);


        //////////////////////////ADMOB/////////////////////////

        MobileAds.initialize(this,
                getString(R.string.admobAppId));


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

}
