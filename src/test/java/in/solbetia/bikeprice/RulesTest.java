/*
 * Tests that drive the app's screens under Robolectric through AppHost, plus a few checks of pure
 * helper methods. Each test starts activities, moves the main looper's virtual clock, clicks views
 * and reads back the Intents the activity shadows record. The static MainActivity.ratingPopupShown
 * flag and the "bikeindia" preferences outlive a single activity, so tests that depend on them
 * reset them first. next() removes the oldest recorded start, so each click that starts a screen
 * must be matched by exactly one next() before the next such click, or intents pair up with the
 * wrong click.
 */
package in.solbetia.bikeprice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.os.Looper;
import android.view.*;
import android.widget.*;
import androidx.recyclerview.widget.RecyclerView;
import java.time.Duration;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rating popup, the menu and links, ads without fill, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Store page prefix expected by store(); only a prefix match is checked, so query parameters
     * the app appends still pass.
     */
    static final String STORE = "https://play.google.com/store/apps/details?id=com.example.bikeprice";

    /**
     * Runs before every test, so each one begins from the setup AppHost.boot() performs.
     */
    @Before
    public void setUp() throws Exception {
        AppHost.boot();
    }

    /**
     * Depth-first search for the first TextView whose text equals the given text exactly. Hidden
     * views are searched too. The result is null when nothing matches, so a caller's
     * performClick() then fails with a NullPointerException.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        // The instanceof test sits in the loop condition, so leaf views skip the loop entirely.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /**
     * Removes and returns the oldest start recorded by the shadow, or null when none is left.
     */
    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Fails with a NullPointerException if nothing was started or the intent has no component.
     */
    private static Intent next(Activity a, Class<?> screen) {
        Intent i = next(a);
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return i;
    }

    /**
     * A store link must be a VIEW intent whose data begins with the given URL; the actual data
     * string is the failure message.
     */
    private static void store(Activity a, String url) {
        Intent i = next(a);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertTrue(i.getDataString(), i.getDataString().startsWith(url));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Item counts of the three section lists. A list that is not VISIBLE or has no adapter counts
     * as 0, so {4, 0, 0} means only the first section is showing.
     */
    private static int[] rows(Activity a) {
        int[] n = new int[3], ids = {R.id.recyclerView, R.id.recyclerView2, R.id.recyclerView3};
        for (int i = 0; i < 3; i++) {
            RecyclerView rv = a.findViewById(ids[i]);
            n[i] = rv.getVisibility() != View.VISIBLE || rv.getAdapter() == null ? 0 : rv.getAdapter().getItemCount();
        }
        return n;
    }

    /**
     * An ad slot passes only if its FrameLayout has no child views, meaning no ad view was ever
     * attached.
     */
    private static void noAds(Activity a, int... slots) {
        for (int id : slots) assertEquals(0, ((FrameLayout) a.findViewById(id)).getChildCount());
    }

    /**
     * Starts the details screen and fails unless the bike name loads with the expected make prefix
     * within idleUntil's limit.
     */
    private static A042_PriceBikeDetailsActivity details(Intent i) {
        A042_PriceBikeDetailsActivity d = AppHost.start(A042_PriceBikeDetailsActivity.class, i);
        assertTrue(AppHost.idleUntil(() -> text(d, R.id.bikeName).startsWith("Bajaj ")));
        return d;
    }

    /**
     * Clears the static flag so the popup may show again, then starts the bargain screen. If
     * lastShown is non-zero, the stored time is backdated after onCreate but before the delayed
     * check reads it. Idling 26 seconds passes the delay, which the first test places between 20
     * and 26 seconds; 0 keeps whatever is already stored.
     */
    private static A110_BargainActivity bargainAfterDelay(long lastShown) {
        MainActivity.ratingPopupShown = false;
        A110_BargainActivity b = AppHost.start(A110_BargainActivity.class, new Intent());
        if (lastShown != 0) prefs(b).edit().putLong("lastshown32", lastShown).commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(26));
        return b;
    }

    /**
     * Both conditions are required: the popup must be visible and the main view gone.
     */
    private static boolean popupShown(Activity a) {
        return a.findViewById(R.id.ratingMainPopupScreen).getVisibility() == View.VISIBLE
                && a.findViewById(R.id.mainView).getVisibility() == View.GONE;
    }

    /**
     * The same preferences file and mode the app uses, so writes here are what the app reads.
     */
    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("bikeindia", Context.MODE_PRIVATE);
    }

    /**
     * Starting from cleared preferences, the popup is still hidden at 20 seconds and shown by 26.
     * Rating 3 swaps to the low-rating popup, and its feedback button opens a chooser around a
     * SEND mail and finishes the screen.
     */
    @Test
    public void ratingPopupAfterDelayLeadsLowRatingToFeedbackMail() {
        MainActivity.ratingPopupShown = false;
        prefs(RuntimeEnvironment.getApplication()).edit().clear().commit();
        A010_HomeActivity home = AppHost.start(A010_HomeActivity.class, new Intent());
        home.findViewById(R.id.bargain).performClick();
        A110_BargainActivity b = AppHost.start(A110_BargainActivity.class, next(home, A110_BargainActivity.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertFalse(popupShown(b));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(popupShown(b));
        // Star buttons are found by their tag; "3" counts as a low rating here.
        b.findViewById(R.id.ratingMainPopupScreen).findViewWithTag("3").performClick();
        assertFalse(popupShown(b));
        View low = b.findViewById(R.id.ratingLowPopupScreen);
        assertEquals(View.VISIBLE, low.getVisibility());
        find(low, "Send feedback").performClick();
        Intent mail = next(b).getParcelableExtra(Intent.EXTRA_INTENT); // inside the chooser
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("feedback@appvendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(b.isFinishing());
    }

    /**
     * Checks the popup's timing and opt-out rules across several starts.
     */
    @Test
    public void ratingPopupOncePerThreeDaysNeverAfterOptOutHighRatingOpensStore() {
        prefs(RuntimeEnvironment.getApplication()).edit().clear().commit();
        A110_BargainActivity b = bargainAfterDelay(0);
        assertTrue(popupShown(b));
        // Four days before the stored show time; 4 * 24 * 3600 * 1000 = 345,600,000 ms. The 4L
        // keeps the product in long arithmetic, and a four-day gap is past the three-day hold.
        long old = prefs(b).getLong("lastshown32", 0) - 4L * 24 * 3600 * 1000;
        assertFalse(popupShown(bargainAfterDelay(0))); // shown just now: held back 3 days

        // Backdating lastshown32 by four days lets the popup show again.
        b = bargainAfterDelay(old);
        assertTrue(popupShown(b));
        // "Never show" stores nevershowrating32 = 1 and hides the popup at once.
        find(b.findViewById(R.id.ratingMainPopupScreen), "Never show").performClick();
        assertEquals(1, prefs(b).getInt("nevershowrating32", 0));
        assertFalse(popupShown(b));
        // With the opt-out stored, even a backdated time shows nothing.
        assertFalse(popupShown(bargainAfterDelay(old)));

        prefs(b).edit().remove("nevershowrating32").commit();
        b = bargainAfterDelay(old);
        // Rating 4 opens the store page and also records the opt-out, then the main view returns.
        b.findViewById(R.id.ratingMainPopupScreen).findViewWithTag("4").performClick();
        store(b, STORE);
        assertEquals(1, prefs(b).getInt("nevershowrating32", 0));
        assertEquals(View.VISIBLE, b.findViewById(R.id.mainView).getVisibility());
        // Resets the static flag so later tests do not inherit a shown popup.
        MainActivity.ratingPopupShown = false;
    }

    @Test
    public void optionsMenuBikeLinksAndHomeStoreLinks() {
        A042_PriceBikeDetailsActivity d = details(new Intent().putExtra("bikeslug", "bajaj-pulsar-150"));
        // Each options-menu id paired with the screen it must start.
        Object[][] menu = {{R.id.menu_price, A040_PriceCompListActivity.class}, {R.id.menu_compare, A130_CompareHomeActivity.class},
                {R.id.menu_review, A080_ReviewsCompListActivity.class}, {R.id.menu_loan, A050_LoanCompListActivity.class},
                {R.id.menu_petrol, A020_PetrolStateListActivity.class}, {R.id.menu_dealer, A030_DealersCompListActivity.class}};
        // Each menu click is followed by next(), so every recorded intent is checked against the
        // menu item that produced it.
        for (Object[] m : menu) {
            shadowOf(d).clickMenuItem((Integer) m[0]);
            next(d, (Class<?>) m[1]);
        }
        shadowOf(d).clickMenuItem(R.id.menu_home);
        // Home must clear the task, so the flags are compared as the exact pair.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next(d, A010_HomeActivity.class).getFlags());
        shadowOf(d).clickMenuItem(R.id.menu_rate);
        store(d, STORE);

        assertEquals("More info about Pulsar 150", text(d, R.id.linkTitle));
        // The link buttons share a parent with the title; the cast is needed because getParent()
        // returns a ViewParent.
        View links = (View) d.findViewById(R.id.linkTitle).getParent();
        Object[][] link = {{"Price & specs", A042_PriceBikeDetailsActivity.class}, {"Colours", A072_ColorsActivity.class},
                {"User reviews", A082_ReviewsActivity.class}, {"Problems", A092_ProblemsActivity.class},
                {"Loan EMI", A052_LoanBikeDetailsActivity.class}, {"Dealers", A031_DealersStateListActivity.class}};
        // Dealers links pass the capitalised make under "company"; every other link passes the
        // bike's slug under "bikeslug".
        for (Object[] l : link) {
            find(links, (String) l[0]).performClick();
            Intent i = next(d, (Class<?>) l[1]);
            boolean dealers = "Dealers".equals(l[0]);
            assertEquals(dealers ? "Bajaj" : "bajaj-pulsar-150", i.getStringExtra(dealers ? "company" : "bikeslug"));
        }

        // The home screen's two store links; only the developer-page prefix is fixed for "More
        // apps".
        A010_HomeActivity h = AppHost.start(A010_HomeActivity.class, new Intent());
        find(h.getWindow().getDecorView(), "Bike insurance").performClick();
        store(h, "https://play.google.com/store/apps/details?id=com.example.bikeinsurance");
        find(h.getWindow().getDecorView(), "More apps").performClick();
        store(h, "https://play.google.com/store/apps/dev?id=");
    }

    @Test
    public void adsWithoutFillLeaveSlotsEmptyAndListTapGoesStraightToDetails() {
        // With no ad fill, the slots stay empty, and tapping a row's name starts the details
        // screen directly with no screen in between.
        A041_PriceBikeListActivity list = AppHost.start(A041_PriceBikeListActivity.class, new Intent().putExtra("company", "bajaj"));
        RecyclerView rv = list.findViewById(R.id.recyclerView);
        assertTrue(AppHost.idleUntil(() -> rv.getChildCount() > 0));
        View name = rv.getChildAt(0).findViewById(R.id.name);
        name.performClick();
        Intent i = next(list, A042_PriceBikeDetailsActivity.class);
        // The name view's tag carries the slug that is handed on as "bikeslug".
        assertEquals(name.getTag(), i.getStringExtra("bikeslug"));
        noAds(list, R.id.fl_adplaceholder, R.id.fl_adplaceholder2, R.id.fl_adplaceholder3, R.id.fl_adplaceholder4);
        A042_PriceBikeDetailsActivity d = details(i);
        noAds(d, R.id.fl_adplaceholder, R.id.fl_adplaceholder2, R.id.fl_adplaceholder4, R.id.fl_adplaceholderBank);
    }

    @Test
    public void priceSlugTitleAndJsonHelpers() {
        // normalizePrice keeps the first number and drops its commas, e.g. "Rs. 1,05,000 -
        // 1,20,000" gives "105000". toSlug folds accents, lowercases and maps each space to a
        // hyphen, so two spaces give two hyphens. toTitleCase keeps the spacing and returns null
        // for null.
        MainActivity m = AppHost.start(A110_BargainActivity.class, new Intent());
        assertEquals("105000", m.normalizePrice("Rs. 1,05,000 - 1,20,000"));
        assertEquals("80000", m.normalizePrice("80000 to 90000"));
        assertEquals("72000", m.normalizePrice("Approx Rs. 72,000"));
        assertEquals("52000", m.normalizePrice("52,000 Discontinued"));
        assertEquals("cafe-racer", MainActivity.toSlug("Café Racer"));
        assertEquals("royal--enfield", MainActivity.toSlug("Royal  Enfield"));
        assertEquals("Hello  World", MainActivity.toTitleCase("hELLO  wORLD"));
        assertNull(MainActivity.toTitleCase(null));
        // findJsonValue scans the array for the entry whose "name" matches and returns its
        // "city_id" as a string, even when the value is a JSON number (102). It returns null when
        // no entry matches or when the input is an object rather than an array.
        String cities = "[{\"name\":\"Ahmedabad\",\"city_id\":\"101\"},{\"name\":\"Surat\",\"city_id\":102}]";
        assertEquals("102", m.findJsonValue(cities, "Surat", "name", "city_id"));
        assertNull(m.findJsonValue(cities, "Pune", "name", "city_id"));
        assertNull(m.findJsonValue("{\"name\":\"Surat\"}", "Surat", "name", "city_id"));
    }

    /**
     * Builds a JSON array of n copies of item with '#' replaced by the index; for example,
     * items(2, "{\"comp\":\"Make #\"}") gives [{"comp":"Make 0"},{"comp":"Make 1"}].
     */
    private static String items(int n, String item) {
        StringBuilder s = new StringBuilder("[");
        for (int i = 0; i < n; i++) s.append(i > 0 ? "," : "").append(item.replace("#", String.valueOf(i)));
        return s.append("]").toString();
    }

    /**
     * Companies fill sections of 6, 6 and the rest; bikes fill sections of 5, 5 and the rest.
     */
    @Test
    public void listSectionsSplitSixSixRestAndFiveFiveRest() {
        A040_PriceCompListActivity comps = AppHost.start(A040_PriceCompListActivity.class, new Intent());
        assertTrue(AppHost.idleUntil(() -> rows(comps)[2] == 1)); // 13 companies: 6/6/1
        // Reloading with 14 companies gives 6 + 6 + 2.
        comps.loadBikeSections(items(14, "{\"comp\":\"Make #\"}"), comps);
        assertArrayEquals(new int[]{6, 6, 2}, rows(comps));

        A041_PriceBikeListActivity bikes = AppHost.start(A041_PriceBikeListActivity.class, new Intent().putExtra("company", "bajaj"));
        assertTrue(AppHost.idleUntil(() -> rows(bikes)[2] == 1)); // 11 Bajaj bikes: 5/5/1
        // Fourteen bikes give 5 + 5 + 4.
        bikes.loadCompanyBikeSections("{\"bikes\":" + items(14,
                "{\"img\":\"b#.jpg\",\"comp\":\"Make\",\"mdl\":\"M#\",\"slug\":\"make-m#\",\"prc\":\"5#,000\"}") + "}", "make", bikes);
        assertArrayEquals(new int[]{5, 5, 4}, rows(bikes));

        // A make with only four bikes fills just the first section; the other two stay hidden and
        // count 0.
        A041_PriceBikeListActivity hero = AppHost.start(A041_PriceBikeListActivity.class, new Intent().putExtra("company", "hero"));
        assertTrue(AppHost.idleUntil(() -> rows(hero)[0] == 4));
        assertArrayEquals(new int[]{4, 0, 0}, rows(hero));
    }

    /**
     * Reducing-balance EMI: with r = 12 / 12 / 100 = 0.01 and n = 12, 100000 · 0.01 · 1.01^12 /
     * (1.01^12 − 1) ≈ 8884.88, which rounds to 8885. A zero rate falls back to straight division:
     * 120000 / 12 = 10000.
     */
    @Test
    public void emiReducingBalanceAndZeroRate() {
        assertEquals(8885, A053_LoanBikeBankDetailsActivity.emi(100000, 12, 12));
        assertEquals(10000, A053_LoanBikeBankDetailsActivity.emi(120000, 0, 12));
    }
}
