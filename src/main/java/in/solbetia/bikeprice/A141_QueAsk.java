/*
 * Sends a user's bike question to a server and reports the result on screen. sendQue checks that
 * the question isn't blank, builds a URL-encoded query from the question, the contact field and
 * the device ID, disables the ask button, and hands the query to postQuestion. postQuestion sends
 * it as a GET request through the shared Volley queue. A body of exactly "1" shows a green
 * confirmation and clears both inputs; any other body or a network error shows a red message.
 * onCreate must run first, since it binds the views and reads the device ID that the other methods
 * use.
 */
package in.solbetia.bikeprice;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

public class A141_QueAsk extends MainActivity
{
   // Object initializations
    EditText questionInput, contactInput;
    TextView successMessage;
    /**
     * Read once in onCreate from Settings.Secure.ANDROID_ID and sent as the device parameter;
     * A142_QueAns fetches the asked questions using the same ID, so it links a question to its
     * later answer.
     */
    String deviceId;
    Button askButton;

    /**
     * Post a question to the server
     */
    public void postQuestion(String query) {
        // The query is appended after "?" unchanged, so its values must already be encoded, as
        // sendQue does.
        Log.e("cmd", "http://app3.vendor-two.example/bikeapi/que?" + query);
        Response.Listener responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // enable ask button
                askButton.setEnabled(true);
                Log.e("cmd", response);
                // Check if response is success
                if (response.equals("1")) {
                    successMessage.setText("Sent successfully. It usually takes couple of hours to get reply in working days. \n\nPlease keep checking our homepage to get notified.");
                    successMessage.setBackgroundColor(Color.GREEN);
                    successMessage.setVisibility(View.VISIBLE);
                    successMessage.setTextColor(Color.BLACK);
                    // Clear objects
                    questionInput.setText("");
                    // The inputs are cleared only on success, so a failed question stays in place
                    // and can be sent again.
                    contactInput.setText("");
                }else {
                    successMessage.setBackgroundColor(Color.RED);
                    successMessage.setText("There was some error sending your question.\n\nMake sure to remove any special characters and try again in few moments.");
                    successMessage.setVisibility(View.VISIBLE);
                    successMessage.setTextColor(Color.BLACK);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                successMessage.setBackgroundColor(Color.RED);
                successMessage.setText("There was some error sending your question.\n\nMake sure to remove any special characters and try again in few moments.");
                successMessage.setVisibility(View.VISIBLE);
                successMessage.setTextColor(Color.BLACK);
                // enable ask button
                askButton.setEnabled(true);

                Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                // Besides showing the message, a network failure is reported to the error
                // endpoint, tagged with "que".
                sendErrorReport("https://compare.vendor-two.example/api/send_error?url=BikeApp--que--");
            }
        };

        Request request   = new StringRequest(Request.Method.GET, "http://app3.vendor-two.example/bikeapi/que?" + query, responseListener, errorListener);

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
        setContentView(R.layout.a141_que_ask);

        // Initialize Objects
        questionInput  = (EditText)findViewById(R.id.que);
        contactInput   = (EditText)findViewById(R.id.contact);
        successMessage = (TextView)findViewById(R.id.success);
        askButton      = (Button)findViewById(R.id.askBtn);
        deviceId       = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    /**
     * A question of only spaces trims to empty and returns before the button is disabled, so no
     * request goes out. Each value goes through Uri.encode so that "&" or spaces can't split the
     * query; for example "a b&c" becomes "a%20b%26c".
     */
    public void sendQue(View view) {
        // Validate question
        String question = questionInput.getText().toString();

        // Validate input
        if(question.trim().isEmpty()) {
            Toast.makeText(this, "Please write your question.", Toast.LENGTH_LONG).show();
            return;
        }

        // Prepare query
        String query = "que=" + Uri.encode(questionInput.getText().toString()) + "&contact=" + Uri.encode(contactInput.getText().toString()) +"&device=" + Uri.encode(deviceId) ;

        // disable ask button
        askButton.setEnabled(false);

        // Toast "Sending"
        Toast.makeText(getApplicationContext(), "Sending..", Toast.LENGTH_LONG).show();

        // Post question to the server
        postQuestion(query);


    }



}
