/*
 * Suggests a motorcycle or scooter category from three inputs: a gender radio choice, a
 * daily-distance spinner and a traffic spinner. Each input listener stores its choice in a string
 * field and calls updateSuggestions. That method shows a waiting message at once. Two seconds
 * later it matches the three fields against fixed cases, writes bilingual HTML advice into the
 * bikeSuggestions view and stores the matching category slug as that view's tag. Tapping the view
 * opens A101_SuggestBikeListActivity with whatever slug the tag holds at that moment.
 */
package in.solbetia.bikeprice;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

public class A100_SuggestBikeActivity extends MainActivity {

    /**
     * Views are looked up once in onCreate; every listener and the delayed task in
     * updateSuggestions read these fields.
     */
    RadioGroup genderGroup;
    Spinner kmSpinner, trafficSpinner;
    TextView bikeSuggestions;
    ImageView warningImage;

    /**
     * Distance labels in km; the selected label itself is stored in kmLevel and compared verbatim
     * in updateSuggestions, so editing an entry here needs the same edit in the matching
     * conditions there. Position 0, "--", means no choice yet.
     */
    String[] kmOptions = {"--","Less than 10 [१० से कम]", "10-20", "20-30", "30-40", "40-50", "50 plus [50 से ज्यादा]"};
    /**
     * Same rule as kmOptions: traffic labels are matched verbatim, including the escaped
     * characters in the last entry, so the literals in updateSuggestions must stay identical to
     * these.
     */
    String[] trafficOptions = {"--","Less - कम", "Medium - मध्यम", "High - \u095b\u094dयादा"};

    /**
     * Current choices, each holding the exact selected label; gender starts empty and stays empty
     * until a radio button is checked, which keeps updateSuggestions in its incomplete-input
     * branch.
     */
    String gender = "";
    String kmLevel = "";
    String trafficLevel = "";

    /**
     * Reparses the view's current text as HTML and replaces it with the styled result, so tags
     * appended as plain strings in updateSuggestions become bold text, links and line breaks.
     */
    public void renderHtml(TextView tv) {
        // Android N (API 24) added the flags overload; compact mode puts single line breaks
        // between block elements, while older devices use the one-argument form.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N)   {
            tv.setText(Html.fromHtml(tv.getText().toString(), Html.FROM_HTML_MODE_COMPACT));
        } else {
            tv.setText(Html.fromHtml(tv.getText().toString()));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, which would otherwise find
        // no views.
        setContentView(R.layout.a10_suggest_bike_activity);

        genderGroup = findViewById(R.id.genderRadioGroup);

        // Maps the checked button to "male" or "female"; any other id, such as -1 when the group
        // is cleared, leaves gender unchanged but still refreshes the suggestion.
        genderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId){
                //male
                if (checkedId == R.id.male) {
                    gender = "male";
                }
                //female
                else if (checkedId == R.id.female) {
                    gender = "female";
                }

                updateSuggestions();
            }

        });

        kmSpinner = findViewById(R.id.kmSpinner);
        // The adapter shows kmOptions as is, so the item read back in onItemSelected is one of
        // these label strings.
        ArrayAdapter kmAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, kmOptions);
        kmSpinner.setAdapter(kmAdapter);

        // Any selection, including choosing "--" again, stores the label and reruns
        // updateSuggestions; onNothingSelected leaves kmLevel as it was.
        kmSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Perform some action when an item is selected
                kmLevel = String.valueOf(parent.getItemAtPosition(position));
                updateSuggestions();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        trafficSpinner = findViewById(R.id.trafficSpinner);
        ArrayAdapter trafficAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, trafficOptions);
        trafficSpinner.setAdapter(trafficAdapter);

        // Mirrors the distance spinner: the chosen traffic label goes into trafficLevel and each
        // selection reruns updateSuggestions.
        trafficSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Perform some action when an item is selected
                trafficLevel = String.valueOf(parent.getItemAtPosition(position));
                updateSuggestions();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        // This view is both the result display and the button that leads to the list screen.
        bikeSuggestions = findViewById(R.id.bikeSuggestions);
        bikeSuggestions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), A101_SuggestBikeListActivity.class);
                // The tag holds the slug from the last completed match in updateSuggestions. It is
                // an empty string while a suggestion is pending or when no case matched, and then
                // the list activity receives "" as catSlug.
                intent.putExtra("catSlug", view.getTag().toString());
                startActivity(intent);
            }
        });

        warningImage = findViewById(R.id.warningImage);
        // Loads the warning drawable scaled to 200 by 200 pixels; updateSuggestions makes this
        // image visible and nothing in this class hides it again.
        Glide.with(this)
                .load(R.drawable.warning)
                .apply(new RequestOptions().override(200, 200)) // resize to 200x200 pixels
                .into(warningImage);

        // loadFooterHtml is inherited from MainActivity's hierarchy and runs last, after all views
        // here are bound.
        loadFooterHtml();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    /**
     * Runs on every input change. It resets the display and tag immediately, then defers the
     * matching by 2000 ms. Each call posts its own task and earlier ones are not cancelled. Quick
     * changes can therefore produce several renders, each reading the fields as they are when it
     * runs, and the last one decides what stays on screen.
     */
    public void updateSuggestions() {

        // The waiting text uses 18 sp and the result 16 sp; the one-argument setTextSize takes
        // scaled pixels.
        bikeSuggestions.setTextSize(18);
        bikeSuggestions.setText("Great. Please wait while we fetch suggestions for you.. \n\n" +
                "जब तक हम आपके लिए सुझाव नहीं लाते, कृपया प्रतीक्षा करें..");

        // Clearing the tag means a tap during the two-second wait, or after an unmatched or
        // incomplete input, passes an empty slug.
        bikeSuggestions.setTag("");
        warningImage.setVisibility(View.VISIBLE);

        // Posting through the view runs the task on the main thread, so it can update the views
        // directly.
        bikeSuggestions.postDelayed(new Runnable() {
            @Override
            public void run() {
                bikeSuggestions.setTextSize(16);
                bikeSuggestions.setText("");
                // Requires a gender plus a non-placeholder distance and traffic choice. For
                // example, gender "female", km "20-30" and traffic "--" fails here and shows the
                // incomplete message, even though the female cases below never look at traffic.
                if (gender != "" && trafficLevel != "--" && kmLevel != "--") {

                    String catSlug = "";

                    //scenario 1/2
                    if ((gender == "female" && kmLevel == "Less than 10 [१० से कम]") ||
                            (gender == "female" && kmLevel == "10-20") ||
                            (gender == "female" && kmLevel == "20-30")) {
                        // Female, up to 30 km: 100-110cc scooters. Each setText reads back the
                        // text built so far and appends a fragment, so the view holds raw markup
                        // as plain text until renderHtml parses it at the end.
                        bikeSuggestions.setText(bikeSuggestions.getText() + "<br/><b style='color:green'>100-110cc scooters</b><br/><br/>");
                        bikeSuggestions.setText(bikeSuggestions.getText() + "<div class='para'>Because your daily commute is less, we have selected 100-110cc scooters. You can go for low cost low power scooters at this travelling range. </div><br/>");
                        bikeSuggestions.setText(bikeSuggestions.getText() + "<div class='para'>चूंकि आपका दैनिक यात्रा कम है, हमने 100-110 सीसी स्कूटर का चयन किया है। आप इस कम लागत वाली कम पावरकी स्कूटर के लिए जा सकते हैं। </div><br/>");
                        bikeSuggestions.setText(bikeSuggestions.getText() + "<div class='para'><a href='http://app3.catalog.example/choose/segment/compare-scooter-scooty-india'>Visit 100-110cc scooters / 100-110 सीसी स्कूटर पर जाएं।</a></div>");
                        catSlug = "compare-scooter-scooty-india";
                        bikeSuggestions.setTag(catSlug);
                    }
                    //sceanrio 3
                    else if ((gender == "female" && kmLevel == "30-40") ||
                            (gender == "female" && kmLevel == "40-50") ||
                            (gender == "female" && kmLevel == "50 plus [50 से ज्यादा]")) {
                        // Female, 30 km or more: 125cc scooters, filed under the same scooter slug
                        // as the shorter-distance case. Once traffic is past the placeholder, it
                        // does not affect either female case.
                        bikeSuggestions.setText(bikeSuggestions.getText() + "<br/><b style='color:green'>125cc scooters</b><br/><br/>");
                        bikeSuggestions.setText(bikeSuggestions.getText() + "<div class='para'>Because your daily commute is high, we have selected 125cc scooters. You can select scooters having more power. mileage may be compromised.</div><br/>");
                        bikeSuggestions.setText(bikeSuggestions.getText() + "<div class='para'>चूंकि आपका दैनिक यात्रा अधिक है, हमने 125 सीसी स्कूटर का चयन किया है। आप अधिक शक्ति वाले स्कूटर का चयन कर सकते हैं। माइलेज से समझौता किया जा सकता है।</div> <br/>");
                        bikeSuggestions.setText(bikeSuggestions.getText() + "<div class='para'><a href='http://app3.catalog.example/choose/segment/compare-scooter-scooty-india'>Visit 100-110cc scooters / 100-110 सीसी स्कूटर पर जाएं।</a></div>");
                        catSlug = "compare-scooter-scooty-india";
                        bikeSuggestions.setTag(catSlug);
                    }
                    //scenario 4
                    else if (gender == "male" &&
                            (kmLevel == "Less than 10 [१० से कम]" || kmLevel == "10-20" || kmLevel == "20-30") &&
                            (trafficLevel == "Medium - मध्यम" || trafficLevel == "Less - कम")) {

                        // Male, up to 30 km with less or medium traffic: 100-110cc bikes. Example:
                        // male, "10-20" and "Less - कम" lands here.
                        bikeSuggestions.setText(bikeSuggestions.getText() + "<br/><b style='color:green'>100-110cc bikes</b><br/><br/>");
                        bikeSuggestions.setText(bikeSuggestions.getText() + "<div class='para'>Because your daily commute is less, we have selected 100-110cc bikes. You can go for low cost low power bikes at this travelling range.</div><br/>");
                        bikeSuggestions.setText(bikeSuggestions.getText() + "<div class='para'>चूंकि आपका दैनिक यात्रा कम है, हमने 100-110 सीसी बाइक का चयन किया है। आप इस यात्रा श्रृंखला पर कम लागत वाली कम पॉवर बाइक के लिए जा सकते हैं।</div><br/>");
                        bikeSuggestions.setText(bikeSuggestions.getText() + "<div class='para'><a href='http://app3.catalog.example/choose/segment/compare-100cc-110cc-bikes'>Visit 100-110cc bikes / 100-110 सीसी बाइक पर जाएं।</a></div>");
                        catSlug = "compare-100cc-110cc-bikes";
                        bikeSuggestions.setTag(catSlug);
                    }
                    //scenario 5
                    else if (gender == "male" &&
                            (kmLevel == "Less than 10 [१० से कम]" || kmLevel == "10-20" || kmLevel == "20-30") &&
                            trafficLevel == "High - \u095b\u094dयादा") {

                        // Male, up to 30 km with high traffic: 125cc bikes. The traffic literal
                        // must match the escaped last entry of trafficOptions character for
                        // character.
                        bikeSuggestions.setText(bikeSuggestions.getText() + "<br/><b style='color:green'>125cc bikes</b><br/><br/>");
                        bikeSuggestions.setText(bikeSuggestions.getText() + "<div class='para'>Your daily travel is upto 30km and traffic is slightly more, so we chose 125cc bikes for you. This will give you a little speed, which will save you time on the open road.</div><br/>");
                        bikeSuggestions.setText(bikeSuggestions.getText() + "<div class='para'>आपका हर रोज का ट्रेवलिंग 30km तक है और ट्रैफिक थो\u0921\u093cा ज्यादा है, इसी लिए हमने आपके लिए 125cc बाइक्स को चुना है। इससे आपको थो\u095cा स्पीड मिलेगा जिससे खुले रास्ते में आपका टाइम बचेगा। </div><br/>");
                        bikeSuggestions.setText(bikeSuggestions.getText() + "<div class='para'><a href='http://app3.catalog.example/choose/segment/compare-125cc-bikes'>Visit 125cc bikes / 125 सीसी बाइक पर जाएं।</a></div>");
                        catSlug = "compare-125cc-bikes";
                        bikeSuggestions.setTag(catSlug);
                    }
                    //scenario 6
                    else if (gender == "male" && kmLevel == "30-40" &&
                            (trafficLevel == "Medium - मध्यम" || trafficLevel == "High - \u095b\u094dयादा")) {

                        // Male, 30-40 km with medium or high traffic: 150cc bikes.
                        bikeSuggestions.setText(bikeSuggestions.getText() + "<br/><b style='color:green'>150cc bikes</b><br/><br/>");
                        bikeSuggestions.setText(bikeSuggestions.getText() + "<div class='para'>Your daily travel is 40km or less and traffic is slightly more, so we have chosen 150cc bikes for you. This will give you a little speed, which will save you time on the open road. The 150cc bike will be right for kilometers.</div><br/>");
                        bikeSuggestions.setText(bikeSuggestions.getText() + "<div class='para'>आपका हर रोज का ट्रेवलिंग 40km है और ट्रैफिक थो\u0921\u093cा ज्यादा है, इसी लिए हमने आपके लिए 150cc बाइक्स को चुना है। इससे आपको थो\u095cा स्पीड मिलेगा जिससे खुले रास्ते में आपका टाइम बचेगा। किलोमीटर के हिसाबसे 150cc बाइक ही सही रहेगा। </div><br/>");
                        bikeSuggestions.setText(bikeSuggestions.getText() + "<div class='para'><a href='http://app3.catalog.example/choose/segment/compare-150cc-bikes'>Visit 150cc bikes / 150 सीसी बाइक पर जाएं।</a></div>");
                        catSlug = "compare-150cc-bikes";
                        bikeSuggestions.setTag(catSlug);
                    }
                    //scenario 7
                    else if (gender == "male" && kmLevel == "30-40" && trafficLevel == "Less - कम") {

                        // Male, 30-40 km with less traffic: 200+cc bikes, with the same text and
                        // slug as the longer-distance case below.
                        bikeSuggestions.setText(bikeSuggestions.getText() + "<br/><b style='color:green'>200+cc bikes</b><br/><br/>");
                        bikeSuggestions.setText(bikeSuggestions.getText() + "<div class='para'>Because your daily travel is 40km or more, you should select a bike with a 200cc or higher capacity, so that you can save time and your road doesn't become boring. You have to compromise mileage, but this is correct according to the distance.</div><br/>");
                        bikeSuggestions.setText(bikeSuggestions.getText() + "<div class='para'>क्योंकि आपका हर रोज का ट्रैवलिंग 40km या उससे ज्यादा है, आपको 200cc या उससे ब\u095cी कैपेसिटी वाली बाइक का चयन करना चाहिए जिससे आपका समय बचे और आपका रास्ता आपको बोरिंग भी न लगे। इसमें आपको माइलेज का कोम्प्रोमाई\u095b करना प\u095cेगा पर डिस्टेंस के हिसाबसे यही सही है।  </div><br/>");
                        bikeSuggestions.setText(bikeSuggestions.getText() + "<div class='para'><a href='http://app3.catalog.example/choose/segment/compare-200cc-220cc-bikes'>Visit 200+cc bikes / 200 सीसी से ज्यादा वाली बाइक पर जाएं।</a></div>");
                        catSlug = "compare-200cc-220cc-bikes";
                        bikeSuggestions.setTag(catSlug);
                    }
                    //scenario 8
                    else if (gender == "male" && (kmLevel == "40-50" || kmLevel == "50 plus [50 से ज्यादा]")) {

                        // Male, 40 km or more: 200+cc bikes at any traffic level. For example,
                        // male, "50 plus [50 से ज्यादा]" and "High" reaches here.
                        bikeSuggestions.setText(bikeSuggestions.getText() + "<br/><b style='color:green'>200+cc bikes</b><br/><br/>");
                        bikeSuggestions.setText(bikeSuggestions.getText() + "<div class='para'>Because your daily travel is 40km or more, you should select a bike with a 200cc or higher capacity, so that you can save time and your road doesn't become boring. You have to compromise mileage, but this is correct according to the distance.</div><br/>");
                        bikeSuggestions.setText(bikeSuggestions.getText() + "<div class='para'>क्योंकि आपका हर रोज का ट्रैवलिंग 40km या उससे ज्यादा है, आपको 200cc या उससे ब\u095cी कैपेसिटी वाली बाइक का चयन करना चाहिए जिससे आपका समय बचे और आपका रास्ता आपको बोरिंग भी न लगे। इसमें आपको माइलेज का कोम्प्रोमाई\u095b करना प\u095cेगा पर डिस्टेंस के हिसाबसे यही सही है।  </div><br/>");
                        bikeSuggestions.setText(bikeSuggestions.getText() + "<div class='para'><a href='http://app3.catalog.example/choose/segment/compare-200cc-220cc-bikes'>Visit 200+cc bikes / 200 सीसी से ज्यादा वाली बाइक पर जाएं।</a></div>");
                        catSlug = "compare-200cc-220cc-bikes";
                        bikeSuggestions.setTag(catSlug);
                    }
                    //default
                    else {
                        // Reached when the guard passed but no case matched, for instance while
                        // kmLevel or trafficLevel still holds its initial empty string; the tag
                        // stays "" from the reset.
                        bikeSuggestions.setText("We cannot find any match for your scenario. Please change selections. \n\n " +
                                "हमें आपके परिदृश्य के लिए कोई मेल नहीं मिल सकता है। कृपया चयन बदलें।");
                    }
                } else {
                    // Shown when gender is unset or a spinner is on "--".
                    bikeSuggestions.setText("Please provide all information for suggestions.. \n\n" +
                            "सुझावों के लिए कृपया सभी जानकारी प्रदान करें ..");
                    // The warning image is already visible from the start of updateSuggestions, so
                    // this leaves its state unchanged.
                    warningImage.setVisibility(View.VISIBLE);
                }

                // Runs after every branch, turning the accumulated markup into styled text before
                // the user sees it.
                renderHtml(bikeSuggestions);
            }
        }, 2000);

    }
}
