/*
 * End-to-end walks from the home screen through the tool screens, using the app's stub server and
 * fixed sample data. tap() waits for a visible text and clicks it, follow() removes the recorded
 * start intent, checks its target and starts that screen, and shows() waits until given texts are
 * visible. Calls chain from the inside out, and each tap that starts a screen must be consumed by
 * one follow() or next() before the next one. The static selections on MainActivity are cleared
 * after every test.
 */
package in.solbetia.bikeprice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.*;

import java.time.Duration;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Reviews, problems, suggest, search, compare, questions, news, bargain tips. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    @Before
    public void setUp() throws Exception {
        AppHost.boot();
    }

    @After
    public void tearDown() { // A082 and A092 set these
        MainActivity.selectedBikeSlug = "";
        MainActivity.selectedCompany = "";
    }

    @Test
    public void reviewsOfACompanysBike() {
        // Read inside out: home, tap "User reviews", open the company list, tap a make, open its
        // bike list.
        var bikes = follow(tap(follow(tap(home(), "User reviews"), A080_ReviewsCompListActivity.class), "Bajaj"), A081_ReviewsBikeListActivity.class);
        var r = follow(tap(bikes, "Bajaj Pulsar 150"), A082_ReviewsActivity.class);
        assertEquals("bajaj-pulsar-150", r.getIntent().getStringExtra("bikeslug"));
        shows(r, "Reliable daily ride", "Ravi Patel wrote on 2024-05-01 08:12:00", "Good pickup and about 45 kmpl in the city.", "Anil K wrote on 2024-03-11 19:40:00");
        assertEquals("Bajaj Pulsar 150 user reviews", text(r, R.id.heading));

        // A bike with no reviews shows the error view with the fixed message instead of a list.
        var none = follow(tap(bikes, "Bajaj Dominar 400"), A082_ReviewsActivity.class);
        assertTrue(AppHost.idleUntil(() -> none.findViewById(R.id.apiError).isShown()));
        assertEquals("Sorry. No reviews found!", text(none, R.id.apiError));
    }

    @Test
    public void problemsOfACompanysBike() {
        var bikes = follow(tap(follow(tap(home(), "Problems"), A090_ProblemsCompListActivity.class), "Bajaj"), A091_ProblemsBikeListActivity.class);
        var p = follow(tap(bikes, "Bajaj Pulsar 150"), A092_ProblemsActivity.class);
        shows(p, "Clutch cable", "Suresh wrote on 2024-04-20 12:00:00", "The clutch cable snapped after 8000 km.");
        assertEquals("Bajaj Pulsar 150 Problems", text(p, R.id.heading));

        // A bike with no problem reports reuses the same error text as reviews.
        var none = follow(tap(bikes, "Bajaj CT 100"), A092_ProblemsActivity.class);
        assertTrue(AppHost.idleUntil(() -> none.findViewById(R.id.apiError).isShown()));
        assertEquals("Sorry. No reviews found!", text(none, R.id.apiError));
        // every screen's requests share one queue
        assertTrue(AppHost.volleyThreads() <= 4);
    }

    @Test
    public void suggestASegmentThenItsBikes() {
        // Choosing gender, distance and traffic shows a wait message at once and the suggestion
        // after a delay. Tapping the suggestion opens that segment's list, keyed by "catSlug".
        var s = follow(tap(home(), "Suggest a bike"), A100_SuggestBikeActivity.class);
        TextView sug = s.findViewById(R.id.bikeSuggestions);
        s.findViewById(R.id.male).performClick();
        ((Spinner) s.findViewById(R.id.kmSpinner)).setSelection(1);
        ((Spinner) s.findViewById(R.id.trafficSpinner)).setSelection(1);
        // 100 ms is enough for the wait message but not for the result, which appears by 2,600 ms.
        idle(100);
        assertTrue(sug.getText().toString().startsWith("Great. Please wait"));
        idle(2500);
        assertTrue(sug.getText().toString().contains("100-110cc bikes"));
        sug.performClick();
        var list = follow(s, A101_SuggestBikeListActivity.class);
        assertEquals("compare-100cc-110cc-bikes", list.getIntent().getStringExtra("catSlug"));
        shows(list, "Bajaj CT 100", "Bajaj Platina 100", "Bajaj Platina 110", "Hero Splendor Plus", "Hero HF Deluxe");
        assertFalse(shown(list).contains("Bajaj Pulsar 150"));
        tap(list, "Hero Splendor Plus");
        assertEquals("hero-splendor-plus", next(list, A042_PriceBikeDetailsActivity.class).getStringExtra("bikeslug"));
    }

    @Test
    public void suggestionRules() {
        var s = AppHost.start(A100_SuggestBikeActivity.class, new Intent());
        suggests(s, R.id.male, 0, 1, "Please provide all information", "");
        suggests(s, R.id.female, 4, 1, "125cc scooters", "compare-scooter-scooty-india");
        suggests(s, R.id.male, 2, 3, "125cc bikes", "compare-125cc-bikes");
        suggests(s, R.id.male, 4, 2, "150cc bikes", "compare-150cc-bikes");
        suggests(s, R.id.male, 4, 1, "200+cc bikes", "compare-200cc-220cc-bikes");
    }

    @Test
    public void searchByCheckboxesAndNoneRefused() {
        var form = follow(tap(home(), "Search bikes"), A120_SearchActivity.class);
        Button search = form.findViewById(R.id.searchButton);
        while (shadowOf(form).getNextStartedActivity() != null) { } // home's permission request
        // With nothing checked, search changes its own label and starts no screen.
        search.performClick();
        assertEquals("Please select atleast one criteria..", search.getText().toString());
        assertNull(shadowOf(form).getNextStartedActivity());
        // Checking any box restores the normal label.
        form.findViewById(R.id.tag_mileage_above_60).performClick();
        assertEquals("Search Bikes..", search.getText().toString());
        form.findViewById(R.id.tag_price_below_60k).performClick();
        search.performClick();
        var list = follow(form, A121_SearchBikeListActivity.class);
        // The selected tags are joined, each followed by a comma.
        assertEquals("mileage_above_60,price_below_60k,", list.getIntent().getStringExtra("slug"));
        shows(list, "Bajaj CT 100", "₹ 52,000", "Bajaj Platina 100", "Hero HF Deluxe");
        assertFalse(shown(list).contains("Hero Splendor Plus")); // 70 kmpl but Rs. 72,000
        tap(list, "Hero HF Deluxe");
        assertEquals("hero-hf-deluxe", next(list, A042_PriceBikeDetailsActivity.class).getStringExtra("bikeslug"));
    }

    @Test
    public void compareUpToThreeBikes() {
        // The add button fills up to three bike chips. A duplicate or a fourth bike is refused
        // with a toast, and a name not in the suggestions is refused through the button label,
        // which reverts within about 3 seconds. The compare button shows only once two bikes are
        // chosen.
        var c = follow(tap(home(), "Compare bikes"), A130_CompareHomeActivity.class);
        Button add = c.findViewById(R.id.compareButton), go = c.findViewById(R.id.compareRedirectButton);
        Button bike1 = c.findViewById(R.id.bike1), bike2 = c.findViewById(R.id.bike2), bike3 = c.findViewById(R.id.bike3);
        assertTrue(AppHost.idleUntil(() -> ((AutoCompleteTextView) c.findViewById(R.id.bikeAutoComplete)).getAdapter() != null));
        pick(c, "Bajaj Pulsar 150");
        assertEquals("Bajaj Pulsar 150  [x]", bike1.getText().toString());
        assertFalse(go.isShown());
        pick(c, "Bajaj Pulsar 150");
        assertEquals("Bike Already selected", ShadowToast.getTextOfLatestToast());
        assertEquals("Bike already selected", add.getText().toString());
        assertFalse(bike2.isShown());
        pick(c, "Hero Splendor Plus");
        assertTrue(go.isShown());
        pick(c, "Bajaj CT 100");
        assertEquals("Bajaj CT 100  [x]", bike3.getText().toString());
        pick(c, "Honda Shine");
        assertEquals("Can not select more than 3 bikes", ShadowToast.getTextOfLatestToast());
        // Tapping a chip removes that bike, and the later ones shift up one place.
        bike1.performClick();
        assertEquals("Bajaj CT 100  [x]", bike1.getText().toString());
        assertEquals("Hero Splendor Plus  [x]", bike2.getText().toString());
        assertFalse(bike3.isShown());
        pick(c, "Yamaha R15 V4"); // not in the list
        assertEquals("Please select a bike from the list", add.getText().toString());
        assertFalse(bike3.isShown());
        idle(3100);
        assertEquals("Add to compare", add.getText().toString());
        go.performClick();
        var side = follow(c, A131_CompareBikesActivity.class);
        assertEquals("bajaj-ct-100", side.getIntent().getStringExtra("bike1"));
        assertEquals("hero-splendor-plus", side.getIntent().getStringExtra("bike2"));
        // Waits for both bikes' data to load on the side-by-side screen before reading prices.
        assertTrue(AppHost.idleUntil(() -> text(side, R.id.bike1Name).equals("Bajaj CT 100") && text(side, R.id.bike2Name).equals("Hero Splendor Plus")));
        assertEquals("₹ 52,000 EX-SHOWROOM [AHMEDABAD]", text(side, R.id.bike1Price));
        assertEquals("₹ 72,000 EX-SHOWROOM [AHMEDABAD]", text(side, R.id.bike2Price));
        assertEquals("₹ 60,840", text(side, R.id.bike1Onroad));
        side.findViewById(R.id.bike1MoreDetailsButton).performClick();
        assertEquals("bajaj-ct-100", next(side, A042_PriceBikeDetailsActivity.class).getStringExtra("bikeslug"));
        assertTrue(AppHost.volleyThreads() <= 4);
    }

    @Test
    public void compareOffersOnlyBikesWithNameAndSlug() throws Exception {
        // A temporary server answers every request with this body; entries lacking either a name
        // or a slug must not be offered.
        var server = AppHost.answering("{\"bikes\":[{\"slug\":\"no-name\"},{\"name\":\"Bajaj CT 100\",\"slug\":\"bajaj-ct-100\"},{\"name\":\"No Slug\"}]}");
        try {
            var c = AppHost.start(A130_CompareHomeActivity.class, new Intent());
            var input = (AutoCompleteTextView) c.findViewById(R.id.bikeAutoComplete);
            assertTrue(AppHost.idleUntil(() -> input.getAdapter() != null));
            assertEquals(1, input.getAdapter().getCount());
            assertEquals("Bajaj CT 100", input.getAdapter().getItem(0));
        } finally {
            // stop(0) shuts down without delay, and the stub server is restarted so later tests
            // find it again.
            server.stop(0);
            AppHost.startServer();
        }
    }

    @Test
    public void askAQuestionThenSeeItUnanswered() {
        var home = home();
        var ad = follow(tap(home, "Ask a question"), A140_QueAd.class);
        ad.findViewById(R.id.askBtn).performClick();
        var ask = follow(ad, A141_QueAsk.class);
        Button send = ask.findViewById(R.id.askBtn);
        ((EditText) ask.findViewById(R.id.que)).setText("   ");
        send.performClick();
        assertEquals("Please write your question.", ShadowToast.getTextOfLatestToast());
        assertTrue(send.isEnabled());
        // The nanoTime suffix makes the question unique, so the later check cannot match an
        // earlier run's entry.
        var q = "Is the Pulsar 150 good in city traffic? " + System.nanoTime();
        ((EditText) ask.findViewById(R.id.que)).setText(q);
        send.performClick();
        assertTrue(AppHost.idleUntil(() -> ask.findViewById(R.id.success).isShown()));
        assertTrue(text(ask, R.id.success).startsWith("Sent successfully"));

        var mine = follow(tap(home, "My questions"), A142_QueAns.class);
        shows(mine, ". " + q + "\nNo answer yet.\n");
    }

    @Test
    public void newsListThenOneNews() {
        // The tapped headline's "srno" is passed on. The single-news screen also lists the other
        // headlines and loads the body into its WebView.
        var list = follow(tap(home(), "News"), A151_NewsListActivity.class);
        shows(list, "Bajaj Pulsar NS200 gets a new colour", "Petrol prices steady across Gujarat");
        var one = follow(tap(list, "Royal Enfield Classic 350 launched in new trims"), A152_NewsSingleActivity.class);
        assertEquals("2", one.getIntent().getStringExtra("srno"));
        shows(one, "Bajaj Pulsar NS200 gets a new colour", "Petrol prices steady across Gujarat");
        assertEquals("Royal Enfield Classic 350 launched in new trims", text(one, R.id.title));
        assertEquals("2024-04-02 09:00:00", text(one, R.id.timestamp));
        assertTrue(shadowOf((WebView) one.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data.contains("LED lamps and a USB charger"));
    }

    @Test
    public void bargainTips() {
        var home = home();
        home.findViewById(R.id.bargain).performClick();
        var tips = follow(home, A110_BargainActivity.class);
        shows(tips, "Tips to bargain when buying a two-wheeler", "Know the price before you walk in");
        // the footer reaches the page whole, '#' colours and all
        String footer = shadowOf((WebView) tips.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(footer.contains("color:#dfdfdf") && footer.contains("Privacy Policy"));
    }

    private static A010_HomeActivity home() {
        return AppHost.start(A010_HomeActivity.class, new Intent());
    }

    /**
     * Moves the main looper's virtual clock forward by ms, running every task that falls due.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Taps the shown TextView with exactly this text once it is there. */
    private static <A extends Activity> A tap(A a, String label) {
        // A one-element array lets the lambda hand the matched view back out. On failure, the
        // message lists every shown text.
        View[] hit = new View[1];
        assertTrue(label + " not in\n" + shown(a), AppHost.idleUntil(() -> (hit[0] = find(a.getWindow().getDecorView(),
                v -> v instanceof TextView && label.equals(((TextView) v).getText().toString()))) != null));
        hit[0].performClick();
        return a;
    }

    /**
     * Unlike RulesTest's version, a missing start fails with an assertion instead of a
     * NullPointerException.
     */
    private static Intent next(Activity from, Class<?> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * Starts exactly the screen the last click launched, carrying its extras.
     */
    private static <T extends Activity> T follow(Activity from, Class<T> expected) {
        return AppHost.start(expected, next(from, expected));
    }

    /**
     * Sets the radio button and both spinners, then waits past the suggestion delay. The text only
     * has to contain the expected phrase, but the tag must match exactly.
     */
    private static void suggests(A100_SuggestBikeActivity s, int gender, int km, int traffic, String text, String tag) {
        ((RadioButton) s.findViewById(gender)).setChecked(true);
        ((Spinner) s.findViewById(R.id.kmSpinner)).setSelection(km);
        ((Spinner) s.findViewById(R.id.trafficSpinner)).setSelection(traffic);
        idle(2500);
        TextView sug = s.findViewById(R.id.bikeSuggestions);
        assertTrue(sug.getText().toString(), sug.getText().toString().contains(text));
        assertEquals(tag, sug.getTag());
    }

    /**
     * Types the name and presses add, so the result appears in the chips, a toast or the button
     * label.
     */
    private static void pick(A130_CompareHomeActivity c, String name) {
        ((AutoCompleteTextView) c.findViewById(R.id.bikeAutoComplete)).setText(name);
        c.findViewById(R.id.compareButton).performClick();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search for the first view the predicate accepts. A view that is not VISIBLE cuts
     * off its whole subtree, so only shown views can match.
     */
    private static View find(View v, Predicate<View> p) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (p.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View hit = find(((ViewGroup) v).getChildAt(i), p);
            if (hit != null) return hit;
        }
        return null;
    }

    /** The texts of all shown TextViews, one a line. */
    private static String shown(Activity a) {
        StringBuilder sb = new StringBuilder();
        // append() returns the builder, never null, so the predicate is always false. find()
        // therefore visits every shown view, and each TextView's text is collected as a side
        // effect.
        find(a.getWindow().getDecorView(), v -> v instanceof TextView && sb.append(((TextView) v).getText()).append('\n') == null);
        return sb.toString();
    }

    private static void shows(Activity a, String... texts) {
        // Retries until every text is on screen at once; on failure, the message is the current
        // screen text.
        boolean ok = AppHost.idleUntil(() -> { for (String t : texts) if (!shown(a).contains(t)) return false; return true; });
        assertTrue(shown(a), ok);
    }
}
