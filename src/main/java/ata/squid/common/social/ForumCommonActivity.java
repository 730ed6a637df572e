/*
 * Once the user is logged in, loads the forum address from ForumUtils into a WebView with
 * JavaScript enabled. The back key walks the WebView's own page history before leaving the screen.
 */
package ata.squid.common.social;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import ata.core.activity.Injector.InjectView;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;

/**
 * The community forum inside the game: the forum page in a WebView. Back steps through the pages
 * opened in it first.
 */
public class ForumCommonActivity extends BaseActivity {
    @InjectView(R.id.forum_web_view) public WebView webView;

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        setContentViewWithChatShell(R.layout.forum);
        setTitle(R.string.forum_title);

        webView.getSettings().setJavaScriptEnabled(true);
        // Links open inside the forum view rather than in another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(ForumUtils.getForumUri().toString());
    }

    @Override
    public boolean handleBackPress() {
        // The null check covers a back press before login has laid out the view; with no earlier
        // page, back goes to the base handling.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.handleBackPress();
    }
}
