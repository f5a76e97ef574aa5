/*
 * Lets the user edit and post a status to Twitter, prefilled from the intent's "message" extra.
 * Without a Twitter client from getTwitter it opens the connect screen and finishes. Posting runs
 * off the UI thread, and its result decides between clearing the box and going back to connect.
 */
package com.meldenor.a.qp1051;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import twitter4j.Twitter;
import twitter4j.TwitterException;

public class SingleTwitterActivity extends MeldenorSingleAppActivity {
	
	/**
	 * Client from getTwitter, shared with the background post.
	 */
	private Twitter twitter;
	private String message = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        twitter = getTwitter();
        if (twitter == null) {
        	startActivity(new Intent(this, SingleTwitterConnectActivity.class));
        	finish();
        }
        
        // Get message from intent
        Intent intent = getIntent();
        Bundle myBundle = intent.getExtras();
        // The starting intent must carry extras; a missing "message" key gives null, which setText
        // shows as an empty box.
        message = myBundle.getString("message");
        
        setContentView(R.layout.twitter);
        
        final EditText msg = (EditText)this.findViewById(R.id.editMessage);
        msg.setText(message);

        Button btnTweet = (Button)findViewById(R.id.btnTweet);
        btnTweet.setOnClickListener(new OnClickListener() {
             public void onClick(View v) {
            	 
            	 // Looked up again here; it is the same view as msg above.
            	 final EditText msg = (EditText)findViewById(R.id.editMessage);
            	 // The post goes out off the UI thread. A successful post clears the box. Any
            	 // Twitter error is treated as lost authorization and sends the user back to connect.
            	 new AsyncTask<String, Void, Boolean>() {
            		 @Override
            		 protected Boolean doInBackground(String... text) {
            			 try {
            				 // text[0] is the box's text read on the UI thread when the button was
            				 // tapped.
            				 twitter.updateStatus(text[0]);
            				 return true;
            			 } catch (TwitterException e) {
            				 return false;
            			 }
            		 }
            		 @Override
            		 protected void onPostExecute(Boolean posted) {
            			 if (posted) {
            				 msg.setText("");
            				 Toast.makeText(SingleTwitterActivity.this, "Posted", Toast.LENGTH_LONG).show();
            			 } else {
            				 startActivity(new Intent(SingleTwitterActivity.this, SingleTwitterConnectActivity.class));
            				 finish();
            			 }
            		 }
            	 }.execute(msg.getText().toString());
             }
        });
	}
	
}
