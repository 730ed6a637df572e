/*
 * Holds JavaScript passed to inject until the first loadDataWithBaseURL call. It then prepends
 * every held script, in order, inside one script element ahead of the page data. Once that call
 * has run, inject executes each script straight away through a javascript: URL.
 */
package com.obtavel.android.sdk.internal;

import android.content.Context;
import android.util.AttributeSet;

import java.util.LinkedList;
import java.util.Queue;

/**
 * A WebView that queues injected JavaScript until content is loaded and
 * prepends the queued scripts to the loaded page.
 */
public class WebView extends android.webkit.WebView {

    private boolean loaded = false;

    /**
     * Scripts waiting for loadDataWithBaseURL, kept in injection order.
     */
    private Queue<String> cmds = new LinkedList<String>();

    public WebView (Context context) {
        this(context, null);
    }

    public WebView (Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }

    public WebView (Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void inject (String js) {
        // Load JavaScript
        if (loaded) {
            loadUrl("javascript:"+js);
        }
        else {
            cmds.add(js);
        }
    }

    @Override
    public void loadDataWithBaseURL (String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        // Add preloaded Javascript
        StringBuilder cmdsString = new StringBuilder();
        for(String cmd: cmds) {
            cmdsString.append(cmd).append("\n");
        }
        // Example: with scripts a and b queued, data <p>x</p> is loaded as a script element
        // holding a, newline, b, newline, followed by <p>x</p>.
        super.loadDataWithBaseURL(baseUrl, "<script>"+cmdsString.toString()+"</script>"+data, mimeType, encoding, historyUrl);
        loaded = true;
    }
}
