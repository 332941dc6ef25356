package in.solbetia.bikeprice;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the questions this device has asked, with their answers, fetched by ANDROID_ID once in
 * onCreate.
 */
public class A142_QueAns extends MainActivity
{
    // Initialize ui elements
    TextView noQueErrorText;
    String deviceId;
    LinearLayout questionsLayout;

    /**
     * deviceId is appended without encoding.
     */
    public void loadQuestions(String deviceId) {
        // Request url
        String api = "http://app3.vendor-two.example/bikeapi/retrive_que?device=" + deviceId;

        Response.Listener responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Convert response to JSON
                JSONArray resultsJSON;
                // A body that is not a JSON array shows the parse message as a toast, and nothing
                // is added.
                try {
                    resultsJSON = new JSONArray(response);
                    // Iterate all the questions and add them to the layout
                    if(resultsJSON.length() == 0) {
                        noQueErrorText.setVisibility(View.VISIBLE);
                    }
                    // Rows are appended to whatever questionsLayout already holds.
                    for (int i = 0; i < resultsJSON.length(); i++) {
                        // Convert json results to JSON Object
                        JSONObject jsonResult = resultsJSON.getJSONObject(i);

                        //=====Question===============
                        // Create separate text views in loop and add it to questionlayout
                        TextView questionTextView = new TextView(getApplicationContext());

                        // Set question number
                        int qno = i+1;
                        // A missing "question" throws and ends the loop. Rows added before it
                        // stay.
                        questionTextView.setText(qno + ". " + jsonResult.get("question").toString());
                        // Add layout params
                        TableRow.LayoutParams lp = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f);
                        questionTextView.setLayoutParams(lp);
                        questionTextView.setTextColor(Color.BLACK);
                        // Padding is in pixels, while setTextSize(18) is in sp.
                        questionTextView.setPadding(50, 20, 20, 20);
                        questionTextView.setTextSize(18);
                        questionTextView.setTypeface(null,Typeface.BOLD); //Set font to font bold
                        questionsLayout.addView(questionTextView);

                        //=====Answer===============
                        // Create separate text views in loop and add it to questionlayout
                        TextView answerTextview = new TextView(getApplicationContext());

                        // Set answer
                        String answer = jsonResult.get("ans").equals(null) ? "No answer yet." : "Ans. " + jsonResult.get("ans").toString();
                        answerTextview.setText(answer);
                        answerTextview.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f));
                        answerTextview.setTextColor(Color.BLACK);
                        answerTextview.setPadding(50, 10, 20, 20);
                        answerTextview.setTextSize(16);
                        questionsLayout.addView(answerTextview);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // Only a toast is shown. The list stays empty and the placeholder stays hidden.
                Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
            }
        };

        Request request   = new StringRequest(Request.Method.GET, api, responseListener, errorListener);

        // Set retry policy
        request.setRetryPolicy(new DefaultRetryPolicy(1000 * timeoutSeconds, maxRetries, 1.0f));

        // Initiate volley network
        // Add the request to the queue
        getRequestQueue(this).add(request);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a142_que_ans);

        // Initialize ui elements
        noQueErrorText = (TextView)findViewById(R.id.noQueErrorTxt);
        questionsLayout = (LinearLayout) findViewById(R.id.queLayout);

        // Get device id and load questions from server
        deviceId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        loadQuestions(deviceId);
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
    public void redirectAsk(View view) {
        Intent intent = new Intent(this, A140_QueAd.class);
        startActivity(intent);
    }

}
