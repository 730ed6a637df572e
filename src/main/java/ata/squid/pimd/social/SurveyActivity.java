/*
 * Opens the survey URL passed in the "survey_url" intent extra inside a WebView, with JavaScript
 * enabled.
 */
package ata.squid.pimd.social;

import android.content.Intent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.pimd.R;

public class SurveyActivity extends BaseActivity {
	
	@Override
    public void onLogin() throws RemoteClient.FriendlyException {

		setContentView(R.layout.survey);
		Intent intent = getIntent();
		final String surveyURL = intent.getStringExtra("survey_url");
		
		WebView webview = findViewById(R.id.survey_webview);
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webview.loadUrl(surveyURL);
		webview.setWebViewClient(new WebViewClient() {
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		        // Returning false lets this WebView load each link itself, so navigation stays on
		        // the survey screen.
		        return false;
		    }
		});
		
    }
}
