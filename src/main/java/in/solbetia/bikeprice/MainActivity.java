/*
 * Base activity holding helpers shared by the app's screens: image loading with an on-device file
 * cache, text and price formatting, JSON lookups, Volley requests whose callbacks fill
 * RecyclerViews, spinners and price views, native ad placement, a timed rating prompt, and click
 * handlers that open other screens. Every Volley request goes through the one static queue with
 * the same retry policy. Their callbacks find their target views by id, so the current layout must
 * contain the ids a method uses. State shared between screens sits in static fields (selected bike
 * slug and company, rating prompt flags). The on-road price flow keeps its state in instance
 * fields: setPriceViews prepares it, getCityForOnRoadPrice lists states, loadDealerCities lists
 * cities for the chosen state, and a second tap calls loadOnRoadPrice.
 */
package in.solbetia.bikeprice;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Matches any char that is not an ASCII letter, digit, underscore or hyphen; toSlug deletes
     * these after normalization, which also removes the combining accent marks that NFD splits off
     * letters.
     */
    private static final Pattern nonSlugCharPattern = Pattern.compile("[^\\w-]");
    /**
     * Matches one whitespace char; toSlug turns each into a hyphen, so two spaces in a row give
     * two hyphens.
     */
    private static final Pattern whitespacePattern = Pattern.compile("[\\s]");

    /**
     * Prefix for image names that contain no '/'; loadImage and loadImageFitWidth append the bare
     * file name to it.
     */
    public static String imageBaseUrl = "https://cdn.appvendor.example/src/img/";
    /**
     * Endpoint read by loadRecentLaunches; the same text is also the base of the report sent when
     * that load fails.
     */
    public String recentLaunchUrl = "http://api.appvendor.example/bikeapi/get_recent_launch";
    /**
     * Used by every Volley request here as DefaultRetryPolicy(15000 ms, 3 retries, multiplier
     * 1.0). Volley adds timeout times multiplier on each retry, so the four attempts wait 15, 30,
     * 60 and 120 s, up to 225 s before an error listener runs.
     */
    static int timeoutSeconds=15, maxRetries=3;
    /**
     * The app's one request queue, made from the application context on first use, so its
     * dispatcher threads start once and hold no activity.
     */
    static RequestQueue requestQueue;

    /**
     * Synchronized so two threads making the first call build only one queue; later calls return
     * that same queue whatever context they pass.
     */
    public static synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }
    /**
     * Static, so once the prompt has been shown it stays suppressed for the rest of the process on
     * every screen of this class, before the stored three-day gap is even checked.
     */
    static boolean ratingPopupShown=false;
    /**
     * Id of the scroll view hidden while the rating prompt is up; showRatingPopup stores it and
     * the close, never-show and rating handlers make that view visible again. Static, so a handler
     * sees the id from the last call of any instance.
     */
    static int ratingScrollViewId;
    /**
     * Company passed on by loadDealersBikeLink; empty until some screen sets it.
     */
    static String selectedCompany="";
    /**
     * Slug read by the BikeLink handlers and by loadOnRoadPrice; while still empty those extras
     * and request paths carry an empty slug.
     */
    static String selectedBikeSlug="";

    /**
     * Preferences file that holds the rating flags and the response cache written by
     * getCachedValue.
     */
    static String prefsName = "bikeindia";
    /**
     * Holds 1 once the user opts out or gives a high rating; showRatingPopup then returns without
     * showing anything.
     */
    static String neverShowRatingKey = "nevershowrating32";
    /**
     * Holds the epoch millis at which the prompt was last shown; zero or absent means it has never
     * been shown.
     */
    static String lastRatingShownKey = "lastshown32";
    /**
     * Gap between prompts in days; showRatingPopup multiplies it in int arithmetic (3 days gives
     * 259,200,000 ms), which fits an int only for values up to 24.
     */
    static int ratingIntervalDays =3;


    /**
     * Folder under the external storage root for cached images; with imageFolderName it forms
     * localImageDir.
     */
    public static String appFolderName="India Bikes";
    public static String imageFolderName="img";
    /**
     * Built once when the class loads; it ends with a separator so a file name can be appended
     * directly, as in root + "/India Bikes/img/" + name.
     */
    public static String localImageDir = Environment.getExternalStorageDirectory() + File.separator + appFolderName + File.separator + imageFolderName + File.separator;

    /**
     * Shows an image given as a bare file name or a base64 data URL. A bare name is loaded from
     * localImageDir when that file exists; otherwise it is downloaded from imageBaseUrl and, once
     * shown, written to that file so the next call loads it locally. A name holding '/' is decoded
     * as base64 straight into the view.
     */
    public static void loadImage(final String imgName, final ImageView imageView, final Context context){
        // Fallback size, used only if the display lookup below throws.
        int wd=100, ht=0;
        try {
            Display display = ((android.view.WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // A quarter of the screen width, e.g. 1080 px gives 270; a height of 0 tells Picasso
            // to keep the aspect ratio from the width.
            wd = Math.round(display.getWidth()/4);
            ht = Math.round((0)*wd);
        } catch (Exception ex){}

        // A data URL carries '/' in its "data:image/" prefix while a bare file name has none, so
        // this one check picks the branch.
        if(imgName.indexOf('/')==-1){
            final File file = new File(localImageDir + imgName);

            if(file.exists()){
                RequestCreator imgReq = Picasso.get().load(file);
                imgReq.placeholder(R.drawable.loading);
                imgReq.resize(wd, ht);
                // Keeps images narrower than the target at their own size instead of enlarging
                // them.
                imgReq.onlyScaleDown();
                imgReq.into(imageView);
                Log.e("cmd", "loaded local file : " + imgName);
            } else {
                Log.e("cmd", "downloading file : " + imgName);
                String url = imageBaseUrl + (imgName);
                RequestCreator imgReq = Picasso.get().load(url);
                imgReq.placeholder(R.drawable.loading);
                imgReq.resize(wd, ht);
                imgReq.onlyScaleDown();
                // The callback lets the local copy be written only after a download has succeeded.
                imgReq.into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        // Save the downloaded image locally once it is shown
                        Handler handler = new Handler();
                        // Runs 100 ms later on the calling thread's handler and reads whatever
                        // drawable the view holds at that moment.
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                Log.e("cmd", imgName);
                                BitmapDrawable bitmapDrawable = ((BitmapDrawable) imageView.getDrawable());
                                Bitmap bitmap = bitmapDrawable.getBitmap();

                                // Re-encodes the shown bitmap as JPEG at quality 100, so the saved
                                // copy has the already scaled size; try-with-resources closes the
                                // stream, and a failed write only prints a trace, so the next call
                                // downloads the image again.
                                try (FileOutputStream out = new FileOutputStream(file)) {
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                    out.flush();
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 100);


                    }

                    @Override
                    public void onError(Exception e) {
                    }
                });

            }
        } else {
            // Strips the listed data-URL prefixes so that only the base64 payload reaches the
            // decoder.
            String imgb64 = imgName.replace("data:image/jpg;base64","").replace("data:image/png;base64,","").replace("data:image/jpeg;base64,","");

            byte[] decodedString = Base64.decode(imgb64, Base64.DEFAULT);
            // decodeByteArray returns null for bytes that are not a supported image, which leaves
            // the view without an image.
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            imageView.setImageBitmap(decodedByte);
        }
    }

    /**
     * Same two input forms as loadImage but at half the screen width, with no local file cache and
     * no onlyScaleDown, so a smaller source is enlarged to fill the width.
     */
    public static void loadImageFitWidth(final String imgName, final ImageView imageView, final Context context){
        // 400 by 288 is used only when the display lookup throws; otherwise the height becomes 0
        // and follows the aspect ratio.
        int wd=400, ht=288;
        try {
            Display display = ((android.view.WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            wd = Math.round(display.getWidth()/2);
            ht = Math.round((0)*wd);
        } catch (Exception ex){}

        if(imgName.indexOf('/')==-1){
            String url = imageBaseUrl + (imgName);
            RequestCreator imgReq = Picasso.get().load(url);
            imgReq.placeholder(R.drawable.loading);
            imgReq.resize(wd, ht);
            imgReq.into(imageView);
        } else {
            String imgb64 = imgName.replace("data:image/jpg;base64","").replace("data:image/png;base64,","").replace("data:image/jpeg;base64,","");

            byte[] decodedString = Base64.decode(imgb64, Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            imageView.setImageBitmap(decodedByte);
        }
    }

    /**
     * Loads a full URL as given at a quarter of the screen width, without the local file cache or
     * the base64 branch.
     */
    public static void loadImageDirect(final String imgUrl, final ImageView imageView, final Context context){
        int wd=100, ht=0;
        try {
            Display display = ((android.view.WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            wd = Math.round(display.getWidth()/4);
            ht = Math.round((0)*wd);
        } catch (Exception ex){}

        RequestCreator imgReq = Picasso.get().load(imgUrl);
        imgReq.placeholder(R.drawable.loading);
        imgReq.resize(wd, ht);
        imgReq.onlyScaleDown();
        imgReq.into(imageView);
    }

    /**
     * Shared formatter for the list prices in loadRecentLaunches, fed the integers that
     * normalizePrice yields.
     */
    protected DecimalFormat priceFormat = new DecimalFormat("##,##,##,###");

    /**
     * Example: "Royal Enfield" becomes "Royal-Enfield" and then "royal-enfield"; "Café" is split
     * by NFD into "Cafe" plus a combining accent, which the delete pass drops, giving "cafe".
     * Whitespace must become hyphens before that pass, or the spaces would be deleted and words
     * joined. Locale.ENGLISH keeps the lowercasing the same on every device locale.
     */
    public static String toSlug(String input) {
        String withoutSpace = whitespacePattern.matcher(input).replaceAll("-");
        String normalized = Normalizer.normalize(withoutSpace, Normalizer.Form.NFD);
        String slug = nonSlugCharPattern.matcher(normalized).replaceAll("");
        return slug.toLowerCase(Locale.ENGLISH);
    }


    /**
     * Capitalizes the first char after the start or any whitespace and lowercases the rest, e.g.
     * "hONDA sHINE" gives "Honda Shine". Null returns null and an empty string comes back empty.
     * Hyphens are not whitespace, so "royal-enfield" gives "Royal-enfield".
     */
    public static String toTitleCase(String text) {
        if (text == null) {
            return null;
        }
        // True at the start and after each whitespace char; cleared once the next non-whitespace
        // char has been capitalized.
        boolean capitalizeNext = true;
        StringBuilder stringBuilder = new StringBuilder(text);
        int length = text.length();
        int index = 0;
        while (index < length) {
            char c = stringBuilder.charAt(index);
            if (!Character.isWhitespace(c)) {
                if (capitalizeNext) {
                    stringBuilder.setCharAt(index, Character.toTitleCase(c));
                    capitalizeNext = false;
                    index++;
                } else {
                    stringBuilder.setCharAt(index, Character.toLowerCase(c));
                    index++;
                }
            } else {
                capitalizeNext = true;
                index++;
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Click handler that opens A140_QueAd.
     */
    public void AskQue(View v) {
        this.openActivity(A140_QueAd.class);
    }

    /**
     * Hides both rating panels and shows again the scroll view hidden by showRatingPopup; the two
     * try blocks are separate so a layout lacking a panel still gets its scroll view back.
     */
    public void closeMainRatingScreen(View v) {
        try {
            LinearLayoutCompat ratingMainPopupScreen = (LinearLayoutCompat)findViewById(R.id.ratingMainPopupScreen);
            ratingMainPopupScreen.setVisibility(View.GONE);
            LinearLayoutCompat ratingLowPopupScreen = (LinearLayoutCompat)findViewById(R.id.ratingLowPopupScreen);
            ratingLowPopupScreen.setVisibility(View.GONE);
        } catch (Exception ex){}

        try {
            NestedScrollView priceScrollView = (NestedScrollView) findViewById(ratingScrollViewId);
            priceScrollView.setVisibility(View.VISIBLE);
        } catch (Exception ex){}
    }

    /**
     * New full-width row with 10 px top padding; the caller adds cells and attaches it to a table.
     */
    public TableRow createRow(Context context) {
        TableRow tableRow = new TableRow(context);
        TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
        tableRow.setLayoutParams(layoutParams);
        tableRow.setPadding(0, 10, 0, 0);
        return tableRow;
    }

    /**
     * Empty cell of weight 0.5, so two cells in one row split the width evenly; with a null row
     * the view is returned unattached for the caller to place.
     */
    public TextView createValueCell(TableRow tableRow, Context context) {
        TextView textView = new TextView(context);
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 0.5F);
        textView.setLayoutParams(layoutParams);
        textView.setGravity(Gravity.LEFT);
        textView.setTextColor(Color.BLACK);
        textView.setPadding(0, 20, 0, 10);
        textView.setTextSize(18.0F);
        if (tableRow != null)
            tableRow.addView(textView);
        return textView;
    }

    /**
     * Text cell for table screens; bold and copyOnClick are unboxed, so neither may be null. With
     * copyOnClick true, a tap copies the cell's text to the clipboard and shows a toast. A null
     * row returns the view unattached.
     */
    public TextView addTextCell(String text, TableRow tableRow, Boolean bold, Boolean copyOnClick, final Context context) {
        final TextView textView = new TextView(context);
        if (bold)
            textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        textView.setText(text);
        textView.setTextColor(Color.BLACK);
        textView.setLinksClickable(true);
        final TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 0.5F);
        textView.setLayoutParams(layoutParams);
        textView.setGravity(Gravity.LEFT);
        textView.setPadding(10, 10, 10, 10);
        textView.setTextSize(18.0F);
        if (copyOnClick) {
        textView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            ((ClipboardManager)MainActivity.this.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("contect", textView.getText()));
            Toast.makeText(context, "Copied to clipboard.", Toast.LENGTH_LONG).show();
          }
        });
        }
        if (tableRow != null)
            tableRow.addView(textView);
        return textView;
    }

    /**
     * Per-screen selection for the on-road price flow; the raw state and city JSON arrays are kept
     * so findJsonValue can map spinner names back to ids.
     */
    String stateListJson, selectedStateName, selectedStateId, selectedCityId, cityListJson, selectedCityName;

    /**
     * Views written by loadOnRoadPrice's callback; set through setPriceViews before a price
     * response arrives.
     */
    TextView exShowroomPriceView, onRoadPriceView, startingPriceView;

    /**
     * Returns the answer last stored under key (null when none) and asks url again in the
     * background, storing a successful answer under key for the next call.
     */
    public String getCachedValue(Context context, final String key, String url){
        final SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        Request<String> stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Stores the raw response under "cache-" + key; apply writes to disk in the
                // background.
                prefs.edit().putString("cache-" + key, response).apply();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(timeoutSeconds*1000, maxRetries, 1.0f));
        getRequestQueue(context).add(stringRequest);
        // This read runs right after enqueueing, before any response, so the first call for a key
        // returns null and a later call returns what an earlier request fetched; a failed request
        // leaves the old value in place.
        return prefs.getString("cache-" + key, null);
    }

    /**
     * Reduces a price text to the digits of its low end. Example: "Rs. 1,05,000 to 1,20,000" is
     * lowercased, loses its commas, "rs", dot and spaces to become "105000to120000", "to" turns it
     * into "105000-120000", and the split keeps "105000". The result can still hold other chars,
     * so callers parse it inside a try.
     */
    public String normalizePrice(String pricestr){
        pricestr = pricestr.toLowerCase().replace(",", "");
        pricestr = pricestr.toLowerCase().replace("rs", "");
        pricestr = pricestr.toLowerCase().replace(".", "");
        pricestr = pricestr.toLowerCase().replace(" ", "");
        pricestr = pricestr.toLowerCase().replace("approx", "");
        pricestr = pricestr.toLowerCase().replace("discontinued", "");
        pricestr = pricestr.toLowerCase().replace("to", "-");
        // Keeps the text before the first hyphen; an input such as "-500" yields an empty string.
        if(pricestr.indexOf('-')!=-1){
            pricestr = pricestr.split("-")[0];
        }
        return pricestr;
    }

    /**
     * Returns the result field of the first object whose key field, as a string, equals search: in
     * [{"name":"Goa","state_id":"10"}], looking up "Goa" by "name" for "state_id" gives "10". No
     * match, input that is not a JSON array, or a missing field gives null.
     */
    public String findJsonValue(String jsonString, String search, String key, String result){
        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            for(int i = 0; i<jsonArray.length(); i++){
                JSONObject obj = jsonArray.getJSONObject(i);
                if(obj.get(key).toString().equals(search)){
                    search = obj.get(result).toString();
                    return search;
                }
            }
        } catch (Exception ex){
            return null;
        }

        return null;
    }

    /**
     * Starts the given activity class with no extras; most click handlers below are built on it.
     */
    public void openActivity(Class className){
        Intent i = new Intent(this, className);
        startActivity(i);
    }

    /**
     * Sets the recycler to a vertical linear layout, then fetches recent launches and fills it
     * asynchronously; network and parse failures are passed to sendErrorReport.
     */
    public void loadRecentLaunches(int recyclerViewId, final Context context){
        final RecyclerView recyclerView = (RecyclerView)findViewById(recyclerViewId);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        final List<BikeItem> bikeItems = new ArrayList<>();
        Request<String> stringRequest = new StringRequest(Request.Method.GET, recentLaunchUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    for(int i =0; i < jsonArray.length(); i++){
                        JSONObject jsonObject=jsonArray.getJSONObject(i);
                        // Kept when prc is missing or normalizePrice cannot reduce it to an
                        // integer.
                        String price = "Not available";
                        try {
                            // e.g. prc "Rs. 95,000" becomes "95000" through normalizePrice and is
                            // shown with grouping commas after a rupee sign.
                            price = "₹ " + priceFormat.format(Integer.parseInt(normalizePrice(jsonObject.getString("prc"))));
                        } catch (Exception ex){}
                        // A missing img, comp, mdl or slug throws JSONException, which ends the
                        // loop at that element.
                        BikeItem bikeItem = new BikeItem(jsonObject.getString("img"), jsonObject.getString("comp") + " " + jsonObject.getString("mdl"), jsonObject.getString("slug"), price);
                        bikeItems.add(bikeItem);
                        // The adapter is replaced after every item, so the list already shows the
                        // items parsed before a failing element.
                        BikeAdapter adapter = new BikeAdapter(bikeItems, context);
                        recyclerView.setAdapter(adapter);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Parse failures get their own suffix so they differ from the network failure
                    // report below.
                    sendErrorReport(recentLaunchUrl + "--json-exception");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                sendErrorReport(recentLaunchUrl);
            }
        });

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(timeoutSeconds*1000, maxRetries, 1.0f));
        getRequestQueue(this).add(stringRequest);
    }

    /**
     * Requests one native ad for the ad unit adId; when it loads, native_large is inflated, filled
     * by populateNativeAd and made the only child of the FrameLayout placementId. Load failures
     * and setup exceptions are ignored, leaving the placeholder as it was.
     */
    public void loadNativeAd(int placementId, String adId){
        try {
            AdLoader.Builder builder = new AdLoader.Builder(this, adId);

            builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                @Override
                public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                    FrameLayout frameLayout = (FrameLayout) findViewById(placementId);
                    UnifiedNativeAdView adView = (UnifiedNativeAdView) getLayoutInflater()
                            .inflate(R.layout.native_large, null);
                    populateNativeAd(unifiedNativeAd, adView);
                    // Removing earlier children keeps a single ad in the placeholder when this
                    // runs again for the same id.
                    frameLayout.removeAllViews();
                    frameLayout.addView(adView);
                }

            });

            AdLoader adLoader = builder.withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                }
            }).withNativeAdOptions(new NativeAdOptions.Builder().build()).build();

            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
            // Devices registered here receive test ads from the SDK instead of live ones.
            adRequestBuilder.addTestDevice("21C4927125D30D1663D56590FA1E4786");
            adRequestBuilder.addTestDevice("F653FC78F4D107ECE6CCA85B0154CC0C");
            adLoader.loadAd(adRequestBuilder.build());
        } catch (Exception ex){

        }
    }

    /**
     * Dismisses only a non-null, showing dialog; exceptions from dismiss are swallowed, so it can
     * be called whatever state the dialog is in.
     */
    public void dismissDialog(ProgressDialog dialog) {
        try {
            if ((dialog != null) && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Shows the rating prompt only if it has not been shown in this process, the user has not
     * opted out, and at least ratingIntervalDays have passed since the stored timestamp. When all
     * checks pass it records the current time, remembers priceScrollViewId, shows the main panel
     * and hides that scroll view.
     */
    public void showRatingPopup(Context context, int priceScrollViewId){
        try {
            if (ratingPopupShown == true) {
                return;
            }
            SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            int neverShowRating = prefs.getInt(neverShowRatingKey, 0);
            if (neverShowRating == 1) {
                return;
            }

            // Zero means the prompt was never shown, so the first prompt skips the gap check.
            if (prefs.getLong(lastRatingShownKey, 0) != 0) {
                long ratingInterval = prefs.getLong(lastRatingShownKey, 0);
                // Example: if it was last shown at time T, every call before T + 259,200,000 ms
                // (three days) returns here.
                if (System.currentTimeMillis() < (ratingInterval + ratingIntervalDays * 24 * 60 * 60 * 1000)) {
                    return;
                }
            }

            // The timestamp is written when the prompt is shown, so the next gap starts now even
            // if the user ignores it.
            SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
            editor.putLong(lastRatingShownKey, System.currentTimeMillis());
            editor.apply();

            ratingScrollViewId = priceScrollViewId;
            // An exception anywhere in this gating block falls through to the display steps below.
            ratingPopupShown = true;
        } catch (Exception ex){
        }

        try {
            LinearLayoutCompat ratingMainPopupScreen = (LinearLayoutCompat) findViewById(R.id.ratingMainPopupScreen);
            ratingMainPopupScreen.setVisibility(View.VISIBLE);
        } catch (Exception ex){
        }

        // Hiding the scroll view leaves the prompt as the visible content; the closing handlers
        // reverse this through ratingScrollViewId.
        try {
            NestedScrollView priceScrollView = (NestedScrollView) findViewById(ratingScrollViewId);
            priceScrollView.setVisibility(View.GONE);
        } catch (Exception ex){
            // Unlike the other steps, a missing scroll view is shown to the user as a toast with
            // the exception text.
            Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Must run before a loadOnRoadPrice response arrives, since that callback writes into these
     * three views; it also resets the selected state, city and their JSON lists to empty strings.
     */
    public void setPriceViews(TextView exShowRoomP, TextView onRoadP, TextView startingP){
        exShowroomPriceView = exShowRoomP;
        onRoadPriceView = onRoadP;
        startingPriceView = startingP;
        selectedCityName = "";
        selectedCityId = "";
        selectedStateName = "";
        selectedStateId = "";
        stateListJson = "";
        cityListJson = "";
    }


    /**
     * Makes the error view visible with an English and Hindi message: a connectivity message for
     * network, no-connection and timeout errors, and a server message for any other error. In both
     * cases it then reports the failure.
     */
    public void showConnectionError(VolleyError error, TextView errorTextView, String action) {
        errorTextView.setVisibility(View.VISIBLE);
        if((error instanceof NetworkError)
                || (error instanceof NoConnectionError)
                || (error instanceof TimeoutError)){
            errorTextView.setText("Cannot connect to Internet...Please check your connection! \n\n" +
                    "Click here to start again. \n\n " + "इंटरनेट से कनेक्ट नहीं किया जा सकता ... कृपया अपना कनेक्शन जांचें!\n\n"
                    + "फिर से शुरू करने के लिए यहां क्लिक करें।");
        } else {
            errorTextView.setText("Not able to connect to Server. Please check your internet connection or try again later. \n\nClick here to start again. \n\n " + "सर्वर से कनेक्ट करने में सक्षम नहीं है। कृपया अपना इंटरनेट कनेक्शन जांचें या बाद में पुनः प्रयास करें। \n\n" +
                    "फिर से शुरू करने के लिए यहां क्लिक करें।");
        }
        // The action is appended to the report so each report names the step that failed.
        sendErrorReport("https://compare.appvendor.example/api/send_error?url=BikeApp--" + action);
    }

    /**
     * Registers each asset view with adView, fills the assets the ad supplies and hides the
     * missing ones; the headline is always filled.
     */
    public void populateNativeAd(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {

        // The media view is registered so the SDK can render the ad's main image or video into it.
        adView.setMediaView((MediaView) adView.findViewById(R.id.ad_media));

        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setStoreView(adView.findViewById(R.id.ad_store));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        // INVISIBLE keeps the view's layout space, so the card's shape stays the same when an
        // optional asset is missing.
        if (nativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }

        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        // Unlike the other assets, a missing icon uses GONE, so its space collapses.
        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(
                    nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getPrice() == null) {
            adView.getPriceView().setVisibility(View.INVISIBLE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
        }

        if (nativeAd.getStore() == null) {
            adView.getStoreView().setVisibility(View.INVISIBLE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
        }

        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adView.getStarRatingView())
                    .setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.INVISIBLE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        adView.setNativeAd(nativeAd);
    }

    /**
     * Fetches a JSON array of bikes with img, name and slug and shows them with empty prices; the
     * adapter is set once after every element parses, so one malformed element leaves the list
     * unchanged. Network errors are ignored.
     */
    public void loadBikeListFromUrl(String url, int recyclerViewId, final Context context){
        final List<BikeItem> bikeItems = new ArrayList<>();
        final RecyclerView recyclerView = (RecyclerView)findViewById(recyclerViewId);
        Request<String> stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    for(int i =0; i < jsonArray.length() ; i++){
                        JSONObject jsonObject=jsonArray.getJSONObject(i);
                        BikeItem bikeItem = new BikeItem(jsonObject.getString("img"), jsonObject.getString("name"), jsonObject.getString("slug"), "");
                        bikeItems.add(bikeItem);
                    }
                    BikeAdapter adapter = new BikeAdapter(bikeItems, context);
                    recyclerView.setAdapter(adapter);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(timeoutSeconds*1000, maxRetries, 1.0f));
        getRequestQueue(this).add(stringRequest);
    }

    /**
     * Spreads a company array over three recyclers (indices 0 to 6, 6 to 12, 12 to the end) with
     * ads between. Example, length 14: first list 0 to 6 with the second ad, second list 6 to 12
     * with the third ad, third list 12 to 14 with no fourth ad. Length 4: only the first list,
     * holding 0 to 4, plus the first ad.
     */
    public void loadBikeSections(String response, final Context context){
        try {
            JSONArray jsonArray = new JSONArray(response);
            if (jsonArray.length() > 1) {
                loadNativeAd(R.id.fl_adplaceholder, getString(R.string.admobNativeAdvanceId));
            }

            // Only a full first block of six earns the second ad slot; a shorter array fills one
            // partial list.
            if(jsonArray.length()>=6) {
                showModelRecycler(jsonArray, 0, 6, R.id.recyclerView, context);
                loadNativeAd(R.id.fl_adplaceholder2, getString(R.string.admobNativeAdvanceId));
            } else {
                showModelRecycler(jsonArray, 0, jsonArray.length(), R.id.recyclerView, context);
            }

            if(jsonArray.length()>6 && jsonArray.length()>=12) {
                showModelRecycler(jsonArray, 6, 12, R.id.recyclerView2, context);
                loadNativeAd(R.id.fl_adplaceholder3, getString(R.string.admobNativeAdvanceId));
            } else if(jsonArray.length()>6){
                showModelRecycler(jsonArray, 6, jsonArray.length(), R.id.recyclerView2, context);
            }

            // The third list takes all remaining items however many there are; its ad appears only
            // when at least four items follow index 12.
            if(jsonArray.length()>12 && jsonArray.length()>=16) {
                showModelRecycler(jsonArray, 12, jsonArray.length(), R.id.recyclerView3, context);
                loadNativeAd(R.id.fl_adplaceholder4, getString(R.string.admobNativeAdvanceId));
            } else if(jsonArray.length()>12){
                showModelRecycler(jsonArray, 12, jsonArray.length(), R.id.recyclerView3, context);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Requests prices for selectedBikeSlug in the given state and city and fills the three price
     * views from the first array element. An empty array or any parse failure leaves the views
     * unchanged, and setPriceViews must have supplied the views first.
     */
    public void loadOnRoadPrice(String stateId, final String cityId){
        Log.e("", "http://api.appvendor.example/bikeapi/onroad/" + selectedBikeSlug + "/" + stateId + "/" + cityId);
        Request<String> stringRequest = new StringRequest(Request.Method.GET, "http://api.appvendor.example/bikeapi/onroad/" + selectedBikeSlug + "/" + stateId + "/" + cityId, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONArray jsonArray = new JSONArray(response);

                    if(jsonArray.length() == 0){
                        return;
                    }

                    JSONObject jsonObject = jsonArray.getJSONObject(0);

                    // Only a number text is accepted; a JSON null reads back as the text "null",
                    // which is why that value is checked.
                    if(!jsonObject.get("exshowroom_price").toString().trim().equals("")
                            && !jsonObject.get("exshowroom_price").toString().trim().equals("null")
                            && !jsonObject.get("exshowroom_price").equals(null)
                            ){
                        // A value that is not an integer throws here and jumps to the catch, which
                        // also skips the on-road branch below.
                        int priceInt = Integer.parseInt(jsonObject.get("exshowroom_price").toString().trim());
                        DecimalFormat df = new DecimalFormat("##,##,##,###");
                        String price = df.format(Integer.parseInt(jsonObject.get("exshowroom_price").toString().trim()));
                        exShowroomPriceView.setText("₹ " + price + " EX-SHOWROOM ["+ selectedCityName +"]");
                        int priceIntEstimated = priceInt;
                        // Estimated on-road price is ex-showroom plus 17%, floored: 80,000 gives
                        // 80,000 * 17 / 100 = 13,600, so 93,600.
                        priceIntEstimated += (priceIntEstimated * 17)/100;
                        onRoadPriceView.setText("₹ " + df.format(priceIntEstimated));
                        startingPriceView.setText("Approx Onroad Price ₹ " + df.format(priceIntEstimated) + " : Starting Price, Base model");
                    }


                    // Runs after the ex-showroom branch, so when both prices exist this branch's
                    // texts replace the estimates.
                    if(!jsonObject.get("onroad_price").toString().trim().equals("")
                            && !jsonObject.get("onroad_price").toString().trim().equals("null")
                            && !jsonObject.get("onroad_price").equals(null)){
                        int priceInt = Integer.parseInt(jsonObject.get("onroad_price").toString().trim());
                        // Ex-showroom is derived as on-road minus 18%, floored: 100,000 gives
                        // 18,000, so 82,000. The int product holds for prices below about 119
                        // million.
                        int priceEx = (priceInt*18)/100;
                        DecimalFormat df = new DecimalFormat("##,##,##,###");
                        String price = df.format(priceInt - priceEx);
                        exShowroomPriceView.setText("₹ " + price + " EX-SHOWROOM ["+ selectedCityName +"]");
                        onRoadPriceView.setText("₹ " + df.format(priceInt));
                        startingPriceView.setText("Approx Onroad Price ₹ " + df.format(priceInt) + " : Starting Price, Base model");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });


        stringRequest.setRetryPolicy(new DefaultRetryPolicy(timeoutSeconds*1000, maxRetries, 1.0f));
        getRequestQueue(this).add(stringRequest);
    }

    /**
     * Same layout as loadBikeSections, read from the "bikes" array of an object and cut into
     * blocks of five: 0 to 5, 5 to 10, then 10 to the end, the fourth ad needing at least 14
     * bikes. Example, length 12: 0 to 5 with the second ad, 5 to 10 with the third, 10 to 12
     * without the fourth.
     */
    public void loadCompanyBikeSections(String response, String company, final Context context){
        try {
            JSONObject responseObject = new JSONObject(response);
            JSONArray jsonArray =  responseObject.getJSONArray("bikes");
            if (jsonArray.length() > 1) {
                loadNativeAd(R.id.fl_adplaceholder, getString(R.string.admobNativeAdvanceId));
            }

            // An empty list is reported with the company name so each brand's report can be told
            // apart.
            if(jsonArray.length()==0){
                sendErrorReport("https://compare.appvendor.example/api/send_error?url=BikeApp--BikeList--ZeroBikes--" + company);
            }

            if(jsonArray.length()>=5) {
                showBikeRecycler(jsonArray, 0, 5, R.id.recyclerView, context);
                loadNativeAd(R.id.fl_adplaceholder2, getString(R.string.admobNativeAdvanceId));
            } else {
                showBikeRecycler(jsonArray, 0, jsonArray.length(), R.id.recyclerView, context);
            }

            if(jsonArray.length()>5 && jsonArray.length() >=10) {
                showBikeRecycler(jsonArray, 5, 10, R.id.recyclerView2, context);
                loadNativeAd(R.id.fl_adplaceholder3, getString(R.string.admobNativeAdvanceId));
            } else if(jsonArray.length()>5){
                showBikeRecycler(jsonArray, 5, jsonArray.length(), R.id.recyclerView2, context);
            }

            if(jsonArray.length()>10 && jsonArray.length() >=14) {
                showBikeRecycler(jsonArray, 10, jsonArray.length(), R.id.recyclerView3, context);
                loadNativeAd(R.id.fl_adplaceholder4, getString(R.string.admobNativeAdvanceId));
            } else if(jsonArray.length()>10){
                showBikeRecycler(jsonArray, 10, jsonArray.length(), R.id.recyclerView3, context);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Builds items for indices from startFrom up to endTo and shows them in a vertical list. For
     * each bike it also warms the cache with its spec JSON under "bike-specs-" + slug through
     * getCachedValue, whose return value is not used here. An index past the array end or a bad
     * element shows a toast and is skipped.
     */
    public void showBikeRecycler(JSONArray jsonArray, int startFrom, int endTo, int recId, final Context context){
        List<BikeItem> bikeItems = new ArrayList<>();
        for(int i=startFrom; i<endTo; i++){
            try {
                JSONObject jsonObject=jsonArray.getJSONObject(i);
                // The price is the raw prc text after a rupee sign, without normalizePrice.
                BikeItem bikeItem = new BikeItem(jsonObject.getString("img"), jsonObject.getString("comp") + " " + jsonObject.getString("mdl"), jsonObject.getString("slug"), "₹ " + jsonObject.getString("prc"));
                bikeItems.add(bikeItem);
                getCachedValue(context, "bike-specs-" + jsonObject.getString("slug"), "http://app.financevendor.example/api/bike_details/" + jsonObject.getString("slug"));
            } catch (Exception ex){
                Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        RecyclerView recyclerView = (RecyclerView)findViewById(recId);
        BikeAdapter adapter = new BikeAdapter(bikeItems, context);
        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Same pattern for lenders: name, a logo URL built from the slug, "<rate>% interest rate"
     * (rate "9.5" shows "9.5% interest rate"), and a link of interestType + "/" + slug.
     */
    public void showBankRecycler(JSONArray jsonArray, int startFrom, int endTo, int recId, String interestType, Context context){
        List<BankItem> bankItems = new ArrayList<>();
        for(int i=startFrom; i<endTo; i++){
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                BankItem bankItem = new BankItem(jsonObject.getString("name"), "http://app.financevendor.example/i/banks/" + jsonObject.getString("slug") + ".jpg"
                        , jsonObject.getString("interest_rate") + "% interest rate", interestType +  "/" + jsonObject.getString("slug"));
                bankItems.add(bankItem);
            } catch (Exception ex){
                Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        RecyclerView recyclerView = (RecyclerView)findViewById(recId);
        BankAdapter adapter = new BankAdapter(bankItems, context);
        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Fetches the city list for stateId, fills citySpinner and preselects its first city; the JSON
     * is kept in cityListJson so names can be mapped back to ids.
     */
    public void loadDealerCities(String stateId){
        final Spinner citySpinnerObject = (Spinner)findViewById(R.id.citySpinner);
        Request<String> stringRequest = new StringRequest(Request.Method.GET, "http://api.appvendor.example/bike/dealersapi//Bajaj/" + stateId, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    cityListJson = response;
                    JSONArray jsonArray =  new JSONArray(response);
                    String[] nameList = new String[jsonArray.length()];
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        nameList[i] = obj.get("name").toString();
                        // The first city becomes the default, so saving without touching the
                        // spinner still has a city id; an empty list leaves the previous city
                        // selected.
                        if(i==0){
                            selectedCityName = obj.get("name").toString();
                            selectedCityId = findJsonValue(cityListJson, selectedCityName, "name", "city_id");
                        }
                    }
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.style_spinner, nameList);
                    adapter.setDropDownViewResource(R.layout.style_spinner);
                    citySpinnerObject.setAdapter(adapter);
                    citySpinnerObject.setVisibility(View.VISIBLE);

                    // Each pick maps the shown name back to its city_id through cityListJson; two
                    // cities with the same name both map to the first one's id.
                    citySpinnerObject.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            try {
                                String cityName = parent.getItemAtPosition(position).toString();
                                String cityId = findJsonValue(cityListJson, cityName, "name", "city_id");
                                selectedCityName = cityName;
                                selectedCityId = cityId;
                            } catch (Exception ex){
                                Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                } catch (Exception ex){
                    Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(timeoutSeconds*1000, maxRetries, 1.0f));
        getRequestQueue(this).add(stringRequest);
    }

    /**
     * Builds company items for indices from startFrom up to endTo: name, a slug from toSlug and a
     * logo URL from that slug. It also warms the cache with each company's model list under
     * "model-list-" + slug. A bad element shows a toast and is skipped.
     */
    public void showModelRecycler(JSONArray jsonArray, int startFrom, int endTo, int recId, Context context){
        List<CompanyItem> companyItems = new ArrayList<>();
        for(int i=startFrom; i<endTo; i++){
            try {
                JSONObject jsonObject=jsonArray.getJSONObject(i);
                CompanyItem companyItem = new CompanyItem(jsonObject.getString("comp"), toSlug(jsonObject.getString("comp")), "http://app.financevendor.example/i/bikes/" + toSlug(jsonObject.getString("comp")) + ".jpg");
                companyItems.add(companyItem);
                getCachedValue(context, "model-list-" + toSlug(jsonObject.getString("comp")), "http://app.financevendor.example/api/bikes/" + toSlug(jsonObject.getString("comp")));
            } catch (Exception ex){
                Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        RecyclerView recyclerView = (RecyclerView)findViewById(recId);
        CompanyAdapter adapter = new CompanyAdapter(companyItems, context);

        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Sends a GET to errorUrl, which carries the whole report, and ignores the outcome; the shared
     * retry policy can send it again after a timeout, and an exception while queueing is
     * swallowed.
     */
    public void sendErrorReport(String errorUrl){
        try {
            Request<String> stringRequest = new StringRequest(Request.Method.GET, errorUrl, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });

            stringRequest.setRetryPolicy(new DefaultRetryPolicy(timeoutSeconds*1000, maxRetries, 1.0f));
            getRequestQueue(this).add(stringRequest);
        } catch (Exception ex){
        }
    }

    /**
     * Toggles between picking and saving a location. In picking mode it fetches the state list,
     * fills the state spinner, preselects its first state and labels the button "Save". In saving
     * mode it hides both spinners, restores the label and loads prices for the selected state and
     * city.
     */
    public void getCityForOnRoadPrice(View view){
        final Spinner stateSpinnerObject = (Spinner)findViewById(R.id.stateSpinner);
        final Button changeCityBtn = (Button) findViewById(R.id.changeCityBtn);
        // The button text holds the toggle state: "change city" in any case starts picking,
        // anything else saves.
        if(changeCityBtn.getText().toString().toLowerCase().equals("change city")){
            Request<String> stringRequest = new StringRequest(Request.Method.GET, "http://api.appvendor.example/bike/dealersapi//Bajaj", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        stateListJson = response;
                        JSONArray jsonArray =  new JSONArray(response);
                        String[] nameList = new String[jsonArray.length()];
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj = jsonArray.getJSONObject(i);
                            nameList[i] = obj.get("name").toString();
                            if(i==0){
                                selectedStateName = obj.get("name").toString();
                                selectedStateId = findJsonValue(stateListJson, selectedStateName, "name", "state_id");
                            }
                        }
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.style_spinner, nameList);
                        adapter.setDropDownViewResource(R.layout.style_spinner);
                        stateSpinnerObject.setAdapter(adapter);
                        stateSpinnerObject.setVisibility(View.VISIBLE);

                        stateSpinnerObject.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                String stateName = parent.getItemAtPosition(position).toString();
                                String stateId = findJsonValue(stateListJson, stateName, "name", "state_id");
                                selectedStateName = stateName;
                                selectedStateId = stateId;
                                // Choosing a state reloads the city list, whose first entry then
                                // becomes the selected city.
                                loadDealerCities(stateId);
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });

                        // The label switches only after the states arrive, so a failed request
                        // leaves "Change City" and another tap retries.
                        changeCityBtn.setText("Save");
                    } catch (Exception ex){
                        Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(timeoutSeconds*1000, maxRetries, 1.0f));
            getRequestQueue(this).add(stringRequest);
        } else {
            changeCityBtn.setText("Change City");
            stateSpinnerObject.setVisibility(View.GONE);
            Spinner citySpinner = (Spinner) findViewById(R.id.citySpinner);
            citySpinner.setVisibility(View.GONE);
            // Uses the ids chosen through the spinners, or the empty strings from setPriceViews if
            // no list was ever loaded.
            loadOnRoadPrice(selectedStateId, selectedCityId);
        }
    }

    /**
     * Creates localImageDir with any missing parents; an existing folder counts as success. The
     * outcome is only logged, and callers learn nothing of it.
     */
    public void createImageFolder() {
        File folder = new File(localImageDir);
        boolean success = true;
        if (!folder.exists()) {
            success = folder.mkdirs();
        }
        if (success) {
            Log.e("cmd", "folder created");
        } else {
            Log.e("cmd", "error creating folder created : " + folder.getAbsolutePath());
        }
    }

    /**
     * On API 23 and above, write permission is checked at run time: if granted, the folder is made
     * and true returned; if not, the permission is requested with code 1 and false returned, and
     * onRequestPermissionsResult makes the folder on a grant. Below API 23 the manifest grant is
     * enough.
     */
    public boolean checkStoragePermission() {
        boolean isPermissionGranted = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.e("cmd","Permission is granted");
                createImageFolder();
                return true;
            } else {

                Log.e("cmd", "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        }
        else {
            Log.e("cmd","Permission is granted");
            createImageFolder();
            return true;
        }
    }

    /**
     * Closes the prompt like closeMainRatingScreen and also stores the opt-out flag; the flag
     * write shares a try with the panel lookups, so a missing panel skips it.
     */
    public void neverShowMainRatingScreen(View v) {
        try {
            LinearLayoutCompat ratingMainPopupScreen = (LinearLayoutCompat) findViewById(R.id.ratingMainPopupScreen);
            ratingMainPopupScreen.setVisibility(View.GONE);

            LinearLayoutCompat ratingLowPopupScreen = (LinearLayoutCompat) findViewById(R.id.ratingLowPopupScreen);
            ratingLowPopupScreen.setVisibility(View.GONE);
            SharedPreferences.Editor editor = getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
            editor.putInt(neverShowRatingKey, 1);
            editor.apply();
        } catch (Exception ex){}

        try {
            NestedScrollView priceScrollView = (NestedScrollView)findViewById(ratingScrollViewId);
            priceScrollView.setVisibility(View.VISIBLE);
        } catch (Exception ex){}
    }

    /**
     * Opens this app's store page; NEW_TASK with CLEAR_TASK starts it in a fresh task, clearing
     * any task it would join.
     */
    public void redirectTorate(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.bikeprice"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * The handlers from here on each open one screen; those ending in BikeLink pass
     * selectedBikeSlug as the "bikeslug" extra.
     */
    public void loadBargain(View v) {
        this.openActivity(A110_BargainActivity.class);
    }

    /**
     * The clicked view's tag must be the bike slug as a String; any other tag type throws
     * ClassCastException.
     */
    public void loadBikesFromCompany(View view) {
        String bikeSlug = (String)view.getTag();
        Intent intent = new Intent(this, A042_PriceBikeDetailsActivity.class);
        intent.putExtra("bikeslug", bikeSlug);
        startActivity(intent);
    }

    public void loadChoose(View v) {
        this.openActivity(A120_SearchActivity.class);
    }

    public void loadColors(View v) {
        this.openActivity(A070_ColorCompListActivity.class);
    }

    /**
     * Passes the static selectedBikeSlug, so a bike screen must have set it before this link is
     * used.
     */
    public void loadColorsBikeLink(View view) {
        Intent intent = new Intent(this, A072_ColorsActivity.class);
        intent.putExtra("bikeslug", selectedBikeSlug);
        startActivity(intent);
    }

    public void loadCompare(View v) {
        this.openActivity(A130_CompareHomeActivity.class);
    }

    public void loadDealers(View v) {
        this.openActivity(A030_DealersCompListActivity.class);
    }

    /**
     * Passes the static selectedCompany as the "company" extra.
     */
    public void loadDealersBikeLink(View view) {
        Intent intent = new Intent(this, A031_DealersStateListActivity.class);
        intent.putExtra("company", selectedCompany);
        startActivity(intent);
    }

    /**
     * Opens a mail chooser with a feedback address, a subject and an English and Hindi body, then
     * finishes this activity. If starting it throws, a toast says no mail client is installed. The
     * rating panels are hidden in both cases.
     */
    public void loadEmailIntent(View view) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setData(Uri.parse("mailto:"));
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@appvendor.example" });
            intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback on Bike Price App");
            intent.putExtra(Intent.EXTRA_TEXT, "Please explain what we could improve. \n\n कृपया बताएं कि हम क्या सुधार कर सकते हैं। \n\n\n ");
            startActivity(Intent.createChooser(intent, "Send mail..."));
            finish();
        } catch (Exception exception) {
            Toast.makeText(this.getApplicationContext(), "There is no email client installed.", Toast.LENGTH_SHORT).show();
        }
        ((LinearLayoutCompat)this.findViewById(R.id.ratingMainPopupScreen)).setVisibility(View.GONE);
        ((LinearLayoutCompat)this.findViewById(R.id.ratingLowPopupScreen)).setVisibility(View.GONE);
    }

    public void loadHome(View v) {
        this.openActivity(A010_HomeActivity.class);
    }

    /**
     * Opens an external store listing in this app's own task, unlike redirectTorate.
     */
    public void loadInsurance(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.bikeinsurance"));
        startActivity(intent);
    }

    public void loadLoan(View v) {
        this.openActivity(A050_LoanCompListActivity.class);
    }

    public void loadLoanBikeLink(View view) {
        Intent intent = new Intent(this, A052_LoanBikeDetailsActivity.class);
        intent.putExtra("bikeslug", selectedBikeSlug);
        startActivity(intent);
    }

    public void loadNewsList(View v) {
        this.openActivity(A151_NewsListActivity.class);
    }

    public void loadPetrolPrice(View v) {
        this.openActivity(A020_PetrolStateListActivity.class);
    }

    public void loadPlayHomepage(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID"));
        startActivity(intent);
    }

    public void loadProblems(View v) {
        this.openActivity(A090_ProblemsCompListActivity.class);
    }

    public void loadProblemsBikeLink(View view) {
        Intent intent = new Intent(this, A092_ProblemsActivity.class);
        intent.putExtra("bikeslug", selectedBikeSlug);
        startActivity(intent);
    }

    /**
     * The view's tag holds the chosen star count. A count of three or less swaps the main panel
     * for the low-rating panel and returns. A higher count, or a tag that is missing or not a
     * number, opens the store page, hides both panels, restores the scroll view and stores the
     * opt-out flag. Example: tag "2" shows the low panel, tag "5" opens the store.
     */
    public void loadRating(View view) {
        try {
            if (Integer.parseInt(view.getTag().toString()) <= 3) {
                ((LinearLayoutCompat)this.findViewById(R.id.ratingMainPopupScreen)).setVisibility(View.GONE);
                ((LinearLayoutCompat)this.findViewById(R.id.ratingLowPopupScreen)).setVisibility(View.VISIBLE);
                return;
            }
        } catch (Exception exception) {}
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.bikeprice"));
        startActivity(intent);
        try {
            ((LinearLayoutCompat)this.findViewById(R.id.ratingMainPopupScreen)).setVisibility(View.GONE);
            ((LinearLayoutCompat)this.findViewById(R.id.ratingLowPopupScreen)).setVisibility(View.GONE);
            ((NestedScrollView)this.findViewById(ratingScrollViewId)).setVisibility(View.VISIBLE);
            // A high rating sets the same opt-out flag as never-show, so showRatingPopup stops
            // prompting.
            SharedPreferences.Editor editor = getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
            editor.putInt(neverShowRatingKey, 1);
            editor.apply();
            return;
        } catch (Exception exception) {
            return;
        }
    }

    public void loadReviews(View v) {
        this.openActivity(A080_ReviewsCompListActivity.class);
    }

    public void loadReviewsBikeLink(View view) {
        Intent intent = new Intent(this, A082_ReviewsActivity.class);
        intent.putExtra("bikeslug", selectedBikeSlug);
        startActivity(intent);
    }

    public void loadSpecs(View v) {
        this.openActivity(A040_PriceCompListActivity.class);
    }

    public void loadSpecsBikeLink(View view) {
        Intent intent = new Intent(this, A042_PriceBikeDetailsActivity.class);
        intent.putExtra("bikeslug", selectedBikeSlug);
        startActivity(intent);
    }

    public void loadSugg(View v) {
        this.openActivity(A100_SuggestBikeActivity.class);
    }

    /**
     * Loads the fixed footer HTML into the webview; a layout without that view makes the lookup
     * fail, and the exception is swallowed.
     */
    public void loadFooterHtml(){
        try {
            WebView myWebView = (WebView) findViewById(R.id.webview);
            String footerHtml = "<hr style='color:#dfdfdf;background-color:#dfdfdf;margin-top:50px'/><div style='text-align:center; padding-top:50px'>\n<h5>All of our bike related apps :) </h5>\n<div style='clear:both'>&nbsp;</div>\n<div style='width:100%'><a href='https://play.google.com/store/apps/details?id=com.example.financeapp'>\n<img src='https://cdn.appvendor.example/src/ad/bike-loan.jpeg' style='width: 50%; border:10px dotted #dddddd'><br/>\n<b>Bike Loans / Finance App</b></a></div>\n<div style='clear:both'>&nbsp;</div>\n<div style='clear:both'>&nbsp;</div>\n<div style='width:100%'><a href='https://play.google.com/store/apps/details?id=com.example.bikeinsurance'>\n<img src='https://cdn.appvendor.example/src/ad/insurance.png' style='width: 50%; border:10px dotted #dddddd'><br/>\n<b>Bike Insurance / Valuation Calculator</b></a></div>\n<div style='clear:both'>&nbsp;</div>\n<div style='clear:both'>&nbsp;</div>\n<div style='width:100%'><a href='https://play.google.com/store/apps/details?id=com.example.wallpapers'>\n<img src='https://compare.appvendor.example/src/bikes/bajaj/pulsar-200-ns/m-Pulsar-200-ns-HD-Mobile.jpg' style='width: 50%; border:10px dotted #dddddd'><br/>\n<b>Bike Wallpapers App</b></a></div>\n<div style='clear:both'>&nbsp;</div>\n<div style='clear:both'>&nbsp;</div>\n<div style='width:100%'><a href='https://play.google.com/store/apps/details?id=com.example.bikestatus'>\n<img src='https://cdn.appvendor.example/src/ad/bike-status.jpg' style='width: 50%; border:10px dotted #dddddd'><br/>\n<b>Bike WhatsApp Status App<br/> [Eng, हिंदी]</b></a></div>\n<div style='clear:both'>&nbsp;</div>\n<br/><a href='http://www.appvendor.example/privacy_policy.html'>Privacy Policy</a><br/>\n</div>\n";
            // With a base URL the HTML is not read as a data: URL, so its '#' colours don't cut it.
            myWebView.loadDataWithBaseURL(null, footerHtml, "text/html", "UTF-8", null);
        } catch (Exception ex){

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setupViews runs after the platform's creation step and does nothing in this class.
        setupViews();
    }

    /**
     * Maps menu ids to screens; home uses NEW_TASK with CLEAR_TASK so it becomes the only activity
     * in the task. Unknown ids go straight to the superclass, and a handled id starts its intent
     * and then still returns the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        Intent i = null;
        if (itemId == R.id.menu_home) {
            i = new Intent(getApplicationContext(), A010_HomeActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        } else if (itemId == R.id.menu_price) {
            i = new Intent(getApplicationContext(), A040_PriceCompListActivity.class);

        } else if (itemId == R.id.menu_compare) {
            i = new Intent(getApplicationContext(), A130_CompareHomeActivity.class);

        } else if (itemId == R.id.menu_review) {
            i = new Intent(getApplicationContext(), A080_ReviewsCompListActivity.class);

        } else if (itemId == R.id.menu_loan) {
            i = new Intent(getApplicationContext(), A050_LoanCompListActivity.class);

        } else if (itemId == R.id.menu_petrol) {
            i = new Intent(getApplicationContext(), A020_PetrolStateListActivity.class);

        } else if (itemId == R.id.menu_dealer) {
            i = new Intent(getApplicationContext(), A030_DealersCompListActivity.class);

        } else if (itemId == R.id.menu_rate) {
            i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.bikeprice"));

        } else {
            return super.onOptionsItemSelected(item);
        }
        startActivity(i);
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked and the request code is ignored.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.e("cmd", "Permission: " + permissions[0] + "was " + grantResults[0]);
            // Creates the folder now, since checkStoragePermission returned false before the
            // grant.
            createImageFolder();
            return;
        }
        try {
            // After a denial only this toast appears; loadImage's file writes then fail, so each
            // image is downloaded again.
            Toast.makeText(getApplicationContext(), "Write permission is needed to lower network usage and to store images.", Toast.LENGTH_LONG).show();
        } catch (Exception ex){

        }
    }
    /**
     * Click handler that opens A142_QueAns.
     */
    public void redirectAns(View v) {
        openActivity(A142_QueAns.class);
    }
    /**
     * Called from onCreate after super.onCreate; empty in this class.
     */
    public void setupViews() {
    }

}
