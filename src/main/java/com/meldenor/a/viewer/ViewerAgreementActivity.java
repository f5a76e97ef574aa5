/*
 * Shows the terms-of-use page from the app's assets in a WebView. When the agree button is tapped,
 * it opens the home screen from getHomePageIntent and closes itself.
 */
package com.meldenor.a.viewer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

public class ViewerAgreementActivity extends MeldenorViewerActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewer_terms_of_use);
        WebView txtAgreement = (WebView) findViewById(R.id.termsOfUseWebview);

        // String concatenation never yields null, so only the WebView check below can skip
        // loading.
        String instructionsResource = "file:///android_asset/"
                + getString(R.string.termsOfUseResource);
        if (txtAgreement != null && instructionsResource != null) {
            try {
                txtAgreement.loadUrl(instructionsResource);
            } catch (Exception e) {
                // If loading throws, the page is hidden and the screen closes.
                txtAgreement.setVisibility(View.INVISIBLE);
                finish();
            }
        }

        Button btn = (Button) findViewById(R.id.btnAgree);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = getHomePageIntent();
                // CLEAR_TOP removes any screens above an existing home screen in the task, so Back
                // from home does not return here.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Subclasses can override this to send the user somewhere else after agreeing.
     */
    protected Intent getHomePageIntent() {
        return new Intent(this, ViewerHomeActivity.class);
    }
}
