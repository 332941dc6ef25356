/*
 * Tests the home screen and the petrol price screens against the stubs server. The areas covered
 * are the home lists and news, its buttons and back-to-exit, pushed news, the state, city and
 * price path, the watchlist, the preferences cache, the storage permission with its image folder,
 * and connection error messages. The helpers here look only at visible TextViews, so hidden views
 * never match and never appear in grid texts. The app's preferences and files persist between
 * tests in one JVM, so tests that change them either use a device id of their own or undo the
 * change in finally.
 */
package in.solbetia.bikeprice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomePetrolTest {

    @Before
    public void setUp() throws Exception {
        AppHost.boot();
    }

    /**
     * Visibility is checked only on TextViews, so the children of a hidden group are still
     * collected if they are themselves marked visible.
     */
    private static List<TextView> texts(View root, List<TextView> out) {
        if (root instanceof TextView && root.getVisibility() == View.VISIBLE) out.add((TextView) root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) texts(((ViewGroup) root).getChildAt(i), out);
        return out;
    }

    /**
     * Writes one line per visible text, each ending in a newline, so every expected string ends
     * with \n.
     */
    private static String allText(View root) {
        StringBuilder sb = new StringBuilder();
        for (TextView t : texts(root, new ArrayList<>())) sb.append(t.getText()).append('\n');
        return sb.toString();
    }

    private static String grid(Activity a) {
        return allText(a.findViewById(R.id.gridview));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static TextView withText(Activity a, String text) {
        // Returns the first visible TextView, in window order, whose text matches exactly.
        for (TextView t : texts(a.getWindow().getDecorView(), new ArrayList<>())) if (t.getText().toString().equals(text)) return t;
        throw new AssertionError("no " + text);
    }

    private static Intent launch() {
        // The launcher action, as a device would use to open the app.
        return new Intent(Intent.ACTION_MAIN);
    }

    /**
     * Taps the view and starts whatever intent the tap recorded, using the class named in that
     * intent without checking it.
     */
    private static Activity follow(Activity from, View tap) throws Exception {
        tap.performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        return AppHost.start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    private static A010_HomeActivity home() {
        A010_HomeActivity home = AppHost.start(A010_HomeActivity.class, launch());
        // Home counts as ready once the recent-bike list has rows and the second news title has
        // text; both come from network answers.
        assertTrue(AppHost.idleUntil(() -> ((RecyclerView) home.findViewById(R.id.recentBikes)).getChildCount() > 0
                && ((TextView) home.findViewById(R.id.newsTitle2)).getText().length() > 0));
        return home;
    }

    @Test
    public void homeShowsLaunchesNewsButtonsExitsOnSecondBackAndOpensPushedNews() throws Exception {
        A010_HomeActivity home = home();
        RecyclerView recent = home.findViewById(R.id.recentBikes);
        assertEquals(6, recent.getAdapter().getItemCount());
        // JVM DecimalFormat groups 193,000 where Android's ICU gives 1,93,000
        assertTrue(allText(recent.getChildAt(0)).matches("Royal Enfield Classic 350\n₹ 1?,?93,000\n"));
        assertTrue(allText(recent.getChildAt(1)).startsWith("Bajaj Pulsar NS200\n"));
        assertEquals("Bajaj Pulsar NS200 gets a new colour", text(home, R.id.newsTitle1));
        assertEquals("Royal Enfield Classic 350 launched in new trims", text(home, R.id.newsTitle2));

        // firebase: set up by the manifest's provider; home subscribed without a crash
        assertFalse(FirebaseApp.getApps(home).isEmpty());
        assertNotNull(FirebaseMessaging.getInstance());

        // every feature button opens something; "Petrol price" opens the state list
        int buttons = 0;
        for (TextView t : texts(home.getWindow().getDecorView(), new ArrayList<>())) {
            // Only Buttons count as feature buttons. Each click must record a started intent,
            // which getNextStartedActivity consumes before the next click.
            if (!(t instanceof Button)) continue;
            buttons++;
            t.performClick();
            Intent next = shadowOf(home).getNextStartedActivity();
            assertNotNull(t.getText() + " opens nothing", next);
            if (t.getText().toString().equals("Petrol price"))
                assertEquals(A020_PetrolStateListActivity.class.getName(), next.getComponent().getClassName());
        }
        // Adding a button to home or removing one changes this count.
        assertEquals(15, buttons);

        // BACK: first one warns and stays, the warning runs out after 2 s, two quick ones exit
        home.onBackPressed();
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        // idleFor moves the looper clock on by 3 s, past the warning window, so the next BACK
        // counts as a first press again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        home.onBackPressed();
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());

        // a push with news_id opens that news
        A010_HomeActivity pushed = AppHost.start(A010_HomeActivity.class, launch().putExtra("news_id", "2"));
        Intent news;
        do news = shadowOf(pushed).getNextStartedActivity(); while (news.getComponent() == null); // skip the permission request
        assertEquals(A152_NewsSingleActivity.class.getName(), news.getComponent().getClassName());
        assertEquals("2", news.getStringExtra("srno"));
    }

    @Test
    public void petrolPriceStatesCitiesAndDatedPrices() throws Exception {
        A010_HomeActivity home = AppHost.start(A010_HomeActivity.class, launch());
        Activity states = follow(home, withText(home, "Petrol price"));
        assertTrue(AppHost.idleUntil(() -> grid(states).length() > 0));
        // States come in server order, one per line.
        assertEquals("Gujarat\nMaharashtra\nKarnataka\nDelhi\n", grid(states));

        Activity cities = follow(states, withText(states, "Gujarat"));
        // The state is sent as a lowercase key, not as the name shown on screen.
        assertEquals("gujarat", cities.getIntent().getStringExtra("state"));
        assertTrue(AppHost.idleUntil(() -> grid(cities).length() > 0));
        assertEquals("Ahmedabad\nSurat\nVadodara\nRajkot\n", grid(cities));

        Activity prices = follow(cities, withText(cities, "Ahmedabad"));
        assertEquals("gujarat", prices.getIntent().getStringExtra("state"));
        // The city is sent as its numeric id in a string.
        assertEquals("101", prices.getIntent().getStringExtra("city"));
        // Waits for the oldest row, which is the last one in the table.
        assertTrue(AppHost.idleUntil(() -> grid(prices).contains("2024-06-01")));
        assertEquals("Ahmedabad : Latest Petrol Price", text(prices, R.id.heading));
        // A header of three cells comes first, then one date, petrol and diesel row per day,
        // newest first.
        assertEquals("Date\nPetrol\nDiesel\n2024-06-03\n₹ 94.44\n₹ 90.11\n2024-06-02\n₹ 94.40\n₹ 90.08\n2024-06-01\n₹ 94.31\n₹ 90.02\n",
                grid(prices));
    }

    @Test
    public void watchlistButtonsSwapAndHomeListsTheCity() throws Exception {
        // a device of its own, so other tests' watchlists don't matter
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "home-petrol-test");
        Activity prices = AppHost.start(A022_PetrolPriceListActivity.class, new Intent().putExtra("state", "gujarat").putExtra("city", "101"));
        View add = prices.findViewById(R.id.watchlistBtn), remove = prices.findViewById(R.id.watchlistRemoveBtn);
        assertTrue(AppHost.idleUntil(() -> grid(prices).contains("2024-06-01")));
        // The two buttons swap visibility, so before adding only the add button shows.
        assertEquals(View.VISIBLE, add.getVisibility());
        assertEquals(View.GONE, remove.getVisibility());
        try {
            add.performClick();
            assertTrue(AppHost.idleUntil(() -> remove.getVisibility() == View.VISIBLE));
            assertEquals(View.GONE, add.getVisibility());

            // A new home screen reads the watchlist and lists the city with its latest petrol
            // price.
            A010_HomeActivity home = home();
            assertTrue(AppHost.idleUntil(() -> allText(home.findViewById(R.id.petrolWatchlist)).contains("Ahmedabad")));
            assertEquals("Cities in your watchlist :\nAhmedabad : Petrol - ₹ 94.44\n", allText(home.findViewById(R.id.petrolWatchlist)));
        } finally {
            // Removes the city even if an assertion failed, so a later run starts with the add
            // button showing.
            remove.performClick();
            assertTrue(AppHost.idleUntil(() -> add.getVisibility() == View.VISIBLE));
            assertEquals(View.GONE, remove.getVisibility());
        }
    }

    @Test
    public void petrolStatesComeFromTheNetworkThenFromHomesCache() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        A020_PetrolStateListActivity first = AppHost.start(A020_PetrolStateListActivity.class, new Intent());
        // With no cache, the state list shows exactly one dialog while it fetches, and that dialog
        // is the progress dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Waits for both the grid and the cache entry that the answer writes.
        assertTrue(AppHost.idleUntil(() -> grid(first).contains("Gujarat")
                && app.getSharedPreferences("bikeindia", 0).contains("cache-petrolStates")));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // only the home screen's cacheApiData may fill the cache from here
        app.getSharedPreferences("bikeindia", 0).edit().clear().commit();
        // Opening home must fill the cache again by itself.
        home();
        assertTrue(AppHost.idleUntil(() -> app.getSharedPreferences("bikeindia", 0).contains("cache-petrolStates")));

        int dialogs = ShadowDialog.getShownDialogs().size();
        // With the cache filled, the grid is read without waiting and no new dialog is shown.
        A020_PetrolStateListActivity cached = AppHost.start(A020_PetrolStateListActivity.class, new Intent());
        assertEquals("Gujarat\nMaharashtra\nKarnataka\nDelhi\n", grid(cached));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void homeImagesAndStorageFolderFollowThePermission() throws Exception {
        // Removes the image folder so its creation can be observed.
        File dir = new File(MainActivity.localImageDir);
        deleteTree(dir);
        A010_HomeActivity denied = AppHost.start(A010_HomeActivity.class, launch());
        // Without the permission, home asks for write storage and does not create the folder.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(denied).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(dir.exists());
        ImageView bargain = denied.findViewById(R.id.bargain), r15 = denied.findViewById(R.id.r15);
        assertTrue(AppHost.idleUntil(() -> bargain.getDrawable() != null && r15.getDrawable() != null));
        int half = denied.getWindowManager().getDefaultDisplay().getWidth() / 2;
        // The drawable must be half the display width or 192 px wide, whichever is smaller.
        assertEquals(Math.min(half, 192), bargain.getDrawable().getIntrinsicWidth());

        // the user's answer: a refusal explains, a grant creates the folder
        denied.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Write permission is needed to lower network usage and to store images.", ShadowToast.getTextOfLatestToast());
        assertFalse(dir.exists());

        // Once the permission is granted, a new home creates the folder and makes no request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        A010_HomeActivity granted = AppHost.start(A010_HomeActivity.class, launch());
        assertTrue(dir.isDirectory());
        assertEquals(null, shadowOf(granted).getLastRequestedPermission());

        // a bike image kept in the folder is shown from there (Picasso reads its EXIF rotation)
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", new File(dir, "tvs-jupiter.jpg"));
        // A 40 by 30 file named after the bike's slug must be shown instead of the network image,
        // and those sizes prove it came from the folder.
        A041_PriceBikeListActivity bikes = AppHost.start(A041_PriceBikeListActivity.class, new Intent().putExtra("company", "tvs"));
        assertTrue(AppHost.idleUntil(() -> ((RecyclerView) bikes.findViewById(R.id.recyclerView)).getChildCount() > 0));
        View row = ((RecyclerView) bikes.findViewById(R.id.recyclerView)).getChildAt(0);
        assertTrue(allText(row).startsWith("TVS Jupiter\n"));
        ImageView image = row.findViewById(R.id.image);
        // Picasso's batches wait 200 ms on the looper clock: move it on while waiting
        assertTrue(AppHost.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            return ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 40;
        }));
        assertEquals(30, ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
        // Deletes the folder again so later tests start without it.
        deleteTree(dir);
    }

    /**
     * Deletes children first, since a directory that is not empty cannot be deleted; the results
     * of delete are ignored.
     */
    private static void deleteTree(File f) {
        if (f.isDirectory()) for (File c : f.listFiles()) deleteTree(c);
        f.delete();
    }

    @Test
    public void connectionErrorsShowTheirMessages() throws Exception {
        // Kept so the stubs server's port can be restored in finally.
        String port = System.getProperty("http.proxyPort");
        try {
            // Port 9 on loopback is closed, so every http request fails to connect.
            System.setProperty("http.proxyPort", "9");
            A020_PetrolStateListActivity states = AppHost.start(A020_PetrolStateListActivity.class, new Intent());
            assertTrue(AppHost.idleUntil(() -> states.findViewById(R.id.apiError).getVisibility() == View.VISIBLE));
            // The loading dialog must be dismissed on a connection error too.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());

            A040_PriceCompListActivity comps = AppHost.start(A040_PriceCompListActivity.class, new Intent());
            TextView error = comps.findViewById(R.id.apiError);
            assertTrue(AppHost.idleUntil(() -> error.getVisibility() == View.VISIBLE));
            assertTrue(error.getText().toString().startsWith("Cannot connect to Internet"));
            // "Click here to start again": a tap opens the home screen
            while (shadowOf(comps).getNextStartedActivity() != null) ;
            error.performClick();
            assertEquals(A010_HomeActivity.class.getName(), shadowOf(comps).getNextStartedActivity().getComponent().getClassName());

            // the bike list's loading dialog goes away with the message
            A041_PriceBikeListActivity bikes = AppHost.start(A041_PriceBikeListActivity.class, new Intent().putExtra("company", "bajaj"));
            assertTrue(AppHost.idleUntil(() -> bikes.findViewById(R.id.apiError).getVisibility() == View.VISIBLE));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        // the server answers, but not with the news asked for: the server message
        A152_NewsSingleActivity news = AppHost.start(A152_NewsSingleActivity.class, new Intent().putExtra("srno", "99"));
        TextView error = news.findViewById(R.id.apiError);
        assertTrue(AppHost.idleUntil(() -> error.getVisibility() == View.VISIBLE));
        assertTrue(error.getText().toString().startsWith("Not able to connect to Server"));
    }
}
