/*
 * Drives the catalog screens end to end against the stubs server. Each test taps real views,
 * checks the Intent the tapped screen started, then starts that Intent as the next activity.
 * Network answers arrive asynchronously, so every read of a list or table first waits in
 * AppHost.idleUntil. The expected texts are the stub data seen through the app's formatting, so a
 * change on either side must be mirrored in these assertions.
 */
package in.solbetia.bikeprice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Dealers, price & specs, on-road price in a city, loan EMI, colours. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so the proxy points at the stubs server again even if a previous
        // test redirected it.
        AppHost.boot();
    }

    @Test
    public void dealersCompanyStateCityList() {
        Activity comps = fromHome("Dealers", A030_DealersCompListActivity.class);
        // Row 0 is the first company in the stub order, and tapping its name must send that
        // company's slug as "company".
        TextView bajaj = row(comps, R.id.recyclerView, 0, R.id.name);
        assertEquals("Bajaj", bajaj.getText().toString());
        bajaj.performClick();
        A031_DealersStateListActivity states = follow(comps, A031_DealersStateListActivity.class, "company", "bajaj");
        cell(states, "Gujarat").performClick();
        // The state list sends its choice as "stateId" and passes the company on under a different
        // key, "comp".
        A032_DealersCityListActivity cities = follow(states, A032_DealersCityListActivity.class, "stateId", "1", "comp", "bajaj");
        cell(cities, "Ahmedabad").performClick();
        A033_DealersListActivity dealers = follow(cities, A033_DealersListActivity.class,
                "comp", "bajaj", "stateId", "1", "cityId", "101");
        // Ten texts are the dealer table's text cells in layout order. The first six are one
        // dealer's name, address, phones, email and an empty cell, followed by the next dealer's
        // name.
        assertTrue(AppHost.idleUntil(() -> texts(dealers.findViewById(R.id.gridview)).size() == 10));
        List<String> rows = texts(dealers.findViewById(R.id.gridview));
        assertEquals("Bajaj Dealers In Ahmedabad", text(dealers, R.id.heading));
        assertEquals(List.of("Shree Bajaj Motors", "12 Ashram Road, Navrangpura, Ahmedabad, Gujarat",
                "079-26401234, 9825012345", "sales@shreebajaj.example", "", "Sabarmati Bajaj"), rows.subList(0, 6));
    }

    @Test
    public void dealersNoneInCityShowsMessage() {
        // City 103 has no dealers in the stubs, so the message goes to the error view while the
        // heading and table stay empty.
        Intent i = new Intent().putExtra("comp", "bajaj").putExtra("stateId", "1").putExtra("cityId", "103");
        A033_DealersListActivity dealers = AppHost.start(A033_DealersListActivity.class, i);
        TextView error = dealers.findViewById(R.id.apiError);
        assertTrue(AppHost.idleUntil(() -> error.getVisibility() == View.VISIBLE));
        assertTrue(error.getText().toString().startsWith("No dealers found in this city."));
        assertEquals("", text(dealers, R.id.heading));
        assertTrue(texts(dealers.findViewById(R.id.gridview)).isEmpty());
    }

    @Test
    public void dealersEmptyAnswerShowsTheErrorWithoutACrash() throws Exception {
        // Every request in this block gets an empty 200 body, so any JSON parse fails at the first
        // character.
        HttpServer empty = AppHost.answering("");
        try {
            A031_DealersStateListActivity states = AppHost.start(A031_DealersStateListActivity.class, new Intent().putExtra("company", "bajaj"));
            // The state list reports the failure in its error view, while the city and dealer
            // lists report it as a toast carrying the JSON parser's message.
            assertTrue(AppHost.idleUntil(() -> states.findViewById(R.id.apiError).getVisibility() == View.VISIBLE));
            for (Class<? extends Activity> screen : List.of(A032_DealersCityListActivity.class, A033_DealersListActivity.class)) {
                // The toast count is taken before each start, so only a toast from this screen
                // makes the wait succeed.
                int toasts = ShadowToast.shownToastCount();
                AppHost.start(screen, new Intent().putExtra("comp", "bajaj").putExtra("stateId", "1").putExtra("cityId", "101"));
                assertTrue(AppHost.idleUntil(() -> ShadowToast.shownToastCount() > toasts));
                assertTrue(ShadowToast.getTextOfLatestToast().startsWith("End of input"));
            }
        } finally {
            empty.stop(0);
            // Points the proxy back at the stubs server even when an assertion above fails.
            AppHost.startServer();
        }
    }

    @Test
    public void priceAndSpecsOfBike() {
        Activity comps = fromHome("Price & specs", A040_PriceCompListActivity.class);
        row(comps, R.id.recyclerView, 0, R.id.name).performClick();
        A041_PriceBikeListActivity bikes = follow(comps, A041_PriceBikeListActivity.class, "company", "bajaj");
        // Row 4 is the bike the rest of the test opens; row 0 is used only to check price
        // formatting with grouping.
        TextView pulsar = row(bikes, R.id.recyclerView, 4, R.id.name);
        assertEquals("Bajaj Pulsar 150", pulsar.getText().toString());
        assertEquals("₹ 52,000", row(bikes, R.id.recyclerView, 0, R.id.price).getText().toString());
        pulsar.performClick();
        A042_PriceBikeDetailsActivity details = follow(bikes, A042_PriceBikeDetailsActivity.class, "bikeslug", "bajaj-pulsar-150");
        TextView bank = row(details, R.id.bankRecyclerView, 0, R.id.bankName);
        assertEquals("Bajaj Pulsar 150", text(details, R.id.bikeName));
        assertEquals("₹ 105,000 EX-SHOWROOM [AHMEDABAD]", text(details, R.id.bikePrice));
        assertEquals("₹ 122,850", text(details, R.id.bikeOnroad));
        assertEquals("149cc, Single cylinder, 4-stroke, air cooled", text(details, R.id.tableCarEngine));
        assertTrue(text(details, R.id.mileageSummary).contains("Mileage / Average : 48 kmpl."));
        assertTrue(text(details, R.id.tyreSummary).contains("Rear Tyre - 130/70-17"));
        assertEquals("State Bank of India", bank.getText().toString());
        assertEquals("9.5% interest rate", row(details, R.id.bankRecyclerView, 0, R.id.bankInt).getText().toString());
        // Nine banks in the stubs: the first list holds seven and the second holds the other two.
        assertEquals(List.of(7, 2), List.of(count(details, R.id.bankRecyclerView), count(details, R.id.bankRecyclerView2)));
        WebView features = details.findViewById(R.id.features);
        // The feature HTML is loaded into the WebView later, so the test waits until the shadow
        // has recorded a loadDataWithBaseURL call.
        assertTrue(AppHost.idleUntil(() -> shadowOf(features).getLastLoadDataWithBaseURL() != null));
        assertTrue(shadowOf(features).getLastLoadDataWithBaseURL().data.contains("Features Bajaj Pulsar 150 : </h4><ul><li>149 cc motorcycle engine"));
        assertEquals("Bajaj CT 100", row(details, R.id.recyclerViewOtherCars, 0, R.id.name).getText().toString());
        assertEquals(10, count(details, R.id.recyclerViewOtherCars));
        bank.performClick();
        // A bank tapped on the price details also leads to the loan screen, with "<bike>/<bank>"
        // in a single extra.
        follow(details, A053_LoanBikeBankDetailsActivity.class, "bikebank", "bajaj-pulsar-150/sbi");
    }

    @Test
    public void onRoadPriceInChosenCity() {
        A042_PriceBikeDetailsActivity details = AppHost.start(A042_PriceBikeDetailsActivity.class,
                new Intent().putExtra("bikeslug", "bajaj-pulsar-150"));
        assertTrue(AppHost.idleUntil(() -> text(details, R.id.bikeOnroad).equals("₹ 122,850")));
        TextView button = details.findViewById(R.id.changeCityBtn);
        Spinner states = details.findViewById(R.id.stateSpinner);
        Spinner cities = details.findViewById(R.id.citySpinner);
        // The first tap turns the button into Save and fills the state and city spinners from the
        // network.
        button.performClick();
        assertTrue(AppHost.idleUntil(() -> cities.getVisibility() == View.VISIBLE && cities.getCount() > 0));
        assertEquals("Save", button.getText().toString());
        assertEquals(2, states.getCount());
        assertEquals("Gujarat", states.getItemAtPosition(0));
        assertEquals(4, cities.getCount());
        assertEquals("Ahmedabad", cities.getSelectedItem());
        // The second tap saves the choice, hides both spinners and fetches the price for that city
        // again.
        button.performClick();
        assertEquals("Change City", button.getText().toString());
        assertEquals(View.GONE, states.getVisibility());
        assertEquals(View.GONE, cities.getVisibility());
        // Gujarat's rate is 12%: 105000 + 12600
        assertTrue(AppHost.idleUntil(() -> text(details, R.id.bikeOnroad).equals("₹ 117,600")));
        // with the server's on-road price, ex-showroom is taken as 18% below it: 117600 - 21168
        assertEquals("₹ 96,432 EX-SHOWROOM [Ahmedabad]", text(details, R.id.bikePrice));
    }

    @Test
    public void loanEmiForBikeAndBank() {
        Activity comps = fromHome("Loan EMI", A050_LoanCompListActivity.class);
        // Row 1 is the second company in the stub order.
        TextView hero = row(comps, R.id.recyclerView, 1, R.id.name);
        assertEquals("Hero", hero.getText().toString());
        hero.performClick();
        A051_LoanBikeListActivity bikes = follow(comps, A051_LoanBikeListActivity.class, "company", "hero");
        row(bikes, R.id.recyclerView, 0, R.id.name).performClick();
        // The loan bike list sends the same "bikeslug" extra as the price bike list it extends.
        A052_LoanBikeDetailsActivity bike = follow(bikes, A052_LoanBikeDetailsActivity.class, "bikeslug", "hero-splendor-plus");
        TextView hdfc = row(bike, R.id.bankRecyclerView, 1, R.id.bankName);
        assertEquals("Hero Splendor Plus", text(bike, R.id.bikeName));
        assertTrue(text(bike, R.id.bikePrice).contains("72,000"));
        assertEquals("HDFC Bank", hdfc.getText().toString());
        assertEquals("10.25% interest rate", row(bike, R.id.bankRecyclerView, 1, R.id.bankInt).getText().toString());
        // Counts across both lists, since this test does not check where the split falls.
        assertEquals(9, count(bike, R.id.bankRecyclerView) + count(bike, R.id.bankRecyclerView2));
        hdfc.performClick();
        A053_LoanBikeBankDetailsActivity loan = follow(bike, A053_LoanBikeBankDetailsActivity.class, "bikebank", "hero-splendor-plus/hdfc");
        // Twelve texts are six label and value rows: bank, rate, price and the three EMI terms.
        assertTrue(AppHost.idleUntil(() -> texts(loan.findViewById(R.id.gridview)).size() == 12));
        assertEquals("HDFC Bank loan for Hero Splendor Plus", text(loan, R.id.heading));
        // reducing-balance EMI on 72000 at 10.25% a year
        assertEquals(List.of("Bank", "HDFC Bank", "Interest rate", "10.25%", "Ex-showroom price", "₹ 72,000",
                "EMI for 12 months", "₹ 6,338 / month", "EMI for 24 months", "₹ 3,331 / month",
                "EMI for 36 months", "₹ 2,332 / month"), texts(loan.findViewById(R.id.gridview)));
    }

    @Test
    public void coloursOfBike() {
        Activity comps = fromHome("Colours", A070_ColorCompListActivity.class);
        row(comps, R.id.recyclerView, 0, R.id.name).performClick();
        A071_ColorBikeListActivity bikes = follow(comps, A071_ColorBikeListActivity.class, "company", "bajaj");
        row(bikes, R.id.recyclerView, 0, R.id.name).performClick();
        A072_ColorsActivity colours = follow(bikes, A072_ColorsActivity.class, "bikeslug", "bajaj-ct-100");
        RecyclerView list = colours.findViewById(R.id.recyclerView);
        // Waits for both the three colour rows and the heading, since either may still be empty
        // when the other is ready.
        assertTrue(AppHost.idleUntil(() -> list.getChildCount() == 3 && text(colours, R.id.heading).length() > 0));
        assertEquals("Bajaj CT 100 Available colors..", text(colours, R.id.heading));
        // only names that start with th- or m- are thumbnails
        assertEquals(List.of("Ebony Black", "Flame Red", "Platinum Silver"), texts(list));
    }

    // --- helpers ---

    private static Activity fromHome(String button, Class<? extends Activity> expected) {
        // Starts home, taps the first view whose text equals the label, and follows into the
        // screen that tap started.
        A010_HomeActivity home = AppHost.start(A010_HomeActivity.class, new Intent());
        find(home.getWindow().getDecorView(), button).performClick();
        return follow(home, expected);
    }

    /** Starts the activity `from` asked for, after checking its class and the given extras (key, value, ...). */
    private static <T extends Activity> T follow(Activity from, Class<T> expected, String... extras) {
        // getNextStartedActivity removes the intent it returns, so each started activity can be
        // followed only once.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // extras come in key and value pairs, so their count must be even.
        for (int i = 0; i < extras.length; i += 2) {
            assertEquals(extras[i + 1], next.getStringExtra(extras[i]));
        }
        return AppHost.start(expected, next);
    }

    private static TextView row(Activity a, int listId, int index, int viewId) {
        RecyclerView list = a.findViewById(listId);
        // Waits until at least index+1 rows are laid out; only laid-out children can be returned,
        // so index must fall within the rows on screen.
        assertTrue(AppHost.idleUntil(() -> list.getChildCount() > index));
        return list.getChildAt(index).findViewById(viewId);
    }

    private static int count(Activity a, int listId) {
        RecyclerView list = a.findViewById(listId);
        // Returns 0 when the list has no adapter yet, as with a second list that was never filled.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    private static View cell(Activity a, String label) {
        View table = a.findViewById(R.id.gridview);
        assertTrue(AppHost.idleUntil(() -> find(table, label) != null));
        return find(table, label);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static View find(View v, String label) {
        // Searches depth-first in child order for the first TextView whose text equals the label
        // exactly, and returns null when none matches.
        if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) {
            return v;
        }
        View found = null;
        // The found == null check stops the loop at the first match instead of searching on.
        for (int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            found = find(((ViewGroup) v).getChildAt(i), label);
        }
        return found;
    }

    /** The texts of all TextViews under v, in layout order. */
    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        }
        // A ViewGroup that is also a TextView would add its own text before its children's,
        // keeping layout order.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }
}
