/*
 * Shows help articles in an embedded WebView. viewHelp builds the intent with a topic, and onLogin
 * reads that topic back, sets up the WebView and loads either a topic-specific article or the help
 * index. The client keeps help-host links in the view, swallows "iphone" scheme links, and passes
 * other links to an external viewer. While a page loads, a progress view replaces the web view.
 */
package ata.squid.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ata.common.ActivityUtils;
import ata.core.activity.Injector.InjectView;
import ata.core.clients.RemoteClient.FriendlyException;

public class HelpCommonActivity extends BaseActivity {

	private HELP_TOPIC topic;

	@InjectView(R.id.help_web_view) public WebView webView;
	@InjectView(R.id.help_web_view_container) public View webViewContainer;
	@InjectView(R.id.help_progress_container) public View progressContainer;

	public enum HELP_TOPIC {
		INDEX, BASICS, CHAT_FORUM, ALLIES, BUILDINGS, ITEMS, BATTLES, QUESTS,
		POINTS, CLANS_WARS, EPIC_BATTLES, TOS, PRIVACY, ENCHANTMENT
	}

	/**
	 * The topic enum travels as a serializable extra under the key "topic", which onLogin reads
	 * back.
	 */
	public static Intent viewHelp(Context context, HELP_TOPIC topic) {
		Intent intent = ActivityUtils.appIntent(HelpCommonActivity.class);
		intent.putExtra("topic", topic);
		return intent;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the WebView history before falling back to the activity's default
		// handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onLogin() throws FriendlyException {
		setContentViewWithChatShell(R.layout.help);
		setTitle(R.string.help_title);

		Bundle bundle = getIntent().getExtras();
		String deskHash = null;

		if(bundle != null && bundle.containsKey("topic")) {
			topic = (HELP_TOPIC)bundle.get("topic");

			// Only ALLIES and EPIC_BATTLES get an article ID; every other topic loads the plain
			// help index.
			switch(topic) {
			case ALLIES:
				deskHash = ActivityUtils.tr(R.string.allies_article_id).toString();
				break;
			case EPIC_BATTLES:
				deskHash = ActivityUtils.tr(R.string.group_mission_article_id).toString();
				break;
			}
		}

		webView.setWebViewClient(new HelpWebViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		String url = null;
		
		if (deskHash != null) {
			url = "https://" + ActivityUtils.tr(R.string.desk_help_url).toString() + deskHash;
		} else {
			url = "https://" + ActivityUtils.tr(R.string.desk_help_url).toString();
		}
		
		webView.loadUrl(url);
	}
	
	private class HelpWebViewClient extends WebViewClient {
		
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    	// Links on the help host stay in the WebView; for any other host the method returns
	    	// true and the WebView does not load the page.
	    	if (ActivityUtils.tr(R.string.desk_help_url).toString().equals(Uri.parse(url).getHost())) {
	    	    return false;
	    	} else if(Uri.parse(url).getScheme().equals("iphone")) {
	    		return true;
	    	}
	    	
		    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		    HelpCommonActivity.this.startActivity(intent);
		    return true;
	    }
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			webViewContainer.setVisibility(View.GONE);
			progressContainer.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			webViewContainer.setVisibility(View.VISIBLE);
			progressContainer.setVisibility(View.GONE);
			
			// After each page finishes, calls the page script enableBrowserIntegration with
			// argument 2.
			webView.loadUrl("javascript:window.enableBrowserIntegration(2);");
			
			// Jump to the end of the terms and privacy pages
			if(topic == HELP_TOPIC.TOS || topic == HELP_TOPIC.PRIVACY) {
				// A very large y offset scrolls to the bottom of the page.
				view.scrollTo(0, 1000000);
			}
		}
	}
}
