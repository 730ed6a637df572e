/*
 * Extends the SDK's base WebView so that a MediaStream bound to this view gets the first chance at
 * URL loads. A client passed to setWebViewClient is not installed directly: it is stored, and a
 * wrapping WebViewClient is installed instead. The wrapper asks the stream first in
 * shouldOverrideUrlLoading and hands each other callback it overrides straight to the stored
 * client. Callbacks the wrapper does not override fall back to WebViewClient's default handling
 * and never reach the stored client.
 */
package com.obtavel.android.sdk.internal.mediastream;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

public class WebView extends com.obtavel.android.sdk.internal.WebView {

    /**
     * Holds the caller's client or a plain WebViewClient. Each call to setWebViewClient replaces
     * both this field and the installed wrapper.
     */
    private WebViewClient webViewClient;
    /**
     * Created in field initialisation with this view, so it exists before the constructor body
     * runs and before any client is set.
     */
    private MediaStream stream = new MediaStream(this);

    public WebView(Context context) {
        this(context, null);
    }

    public WebView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }

    public WebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setWebViewClient(WebViewClient webViewClient) {

        // Captured so the anonymous wrapper reads this view's current fields on each callback.
        final WebView outer = this;

        // Every wrapper method dereferences this field without a null check, so a null client is
        // replaced by a default one that keeps the platform's standard behaviour.
        this.webViewClient = webViewClient != null ? webViewClient : new WebViewClient();

        // Only this wrapper is handed to the platform; the caller's client is reached solely
        // through the forwarding methods below.
        super.setWebViewClient(new WebViewClient() {

            @Override
            public final boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
                // Short-circuit or: when the stream returns true, the stored client is never asked
                // about that URL and the load counts as handled; otherwise the client's answer
                // decides. For example, a URL the stream claims never reaches the client's
                // shouldOverrideUrlLoading.
                return (outer.stream.shouldOverrideUrlLoading(view, url) || outer.webViewClient.shouldOverrideUrlLoading(view, url));
            }

            @Override
            public final void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
                outer.webViewClient.onPageStarted(view, url, favicon);
            }

            @Override
            public final void onPageFinished(android.webkit.WebView view, String url) {
                outer.webViewClient.onPageFinished(view, url);
            }

            @Override
            public final void onLoadResource(android.webkit.WebView view, String url) {
                outer.webViewClient.onLoadResource(view, url);
            }

            // TargetApi only silences lint for the newer API; older platform versions that lack
            // this callback never call it.
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public final void onPageCommitVisible(android.webkit.WebView view, String url) {
                outer.webViewClient.onPageCommitVisible(view, url);
            }

            // Each shouldInterceptRequest overload hands back the client's return value, null
            // included, to the platform unchanged.
            @SuppressWarnings("deprecation")
            @Override
            public final WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, String url) {
                return outer.webViewClient.shouldInterceptRequest(view, url);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public final WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, WebResourceRequest request) {
                return outer.webViewClient.shouldInterceptRequest(view, request);
            }

            @SuppressWarnings("deprecation")
            @Override
            public final void onTooManyRedirects(android.webkit.WebView view, Message cancelMsg, Message continueMsg) {
                outer.webViewClient.onTooManyRedirects(view, cancelMsg, continueMsg);
            }

            // Both onReceivedError overloads are forwarded, so the client gets whichever form the
            // running platform calls.
            @SuppressWarnings("deprecation")
            @Override
            public final void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
                outer.webViewClient.onReceivedError(view, errorCode, description, failingUrl);
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public final void onReceivedError(android.webkit.WebView view, WebResourceRequest request, WebResourceError error) {
                outer.webViewClient.onReceivedError(view, request, error);
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public final void onReceivedHttpError(android.webkit.WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                outer.webViewClient.onReceivedHttpError(view, request, errorResponse);
            }

            @Override
            public final void onFormResubmission(android.webkit.WebView view, Message dontResend, Message resend) {
                outer.webViewClient.onFormResubmission(view, dontResend, resend);
            }

            @Override
            public final void doUpdateVisitedHistory(android.webkit.WebView view, String url, boolean isReload) {
                outer.webViewClient.doUpdateVisitedHistory(view, url, isReload);
            }

            @Override
            public final void onReceivedSslError(android.webkit.WebView view, SslErrorHandler handler, SslError error) {
                // The handler is passed on untouched, so whether the load proceeds or is cancelled
                // is left to the stored client.
                outer.webViewClient.onReceivedSslError(view, handler, error);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public final void onReceivedClientCertRequest(android.webkit.WebView view, ClientCertRequest request) {
                outer.webViewClient.onReceivedClientCertRequest(view, request);
            }

            @Override
            public final void onReceivedHttpAuthRequest(android.webkit.WebView view, HttpAuthHandler handler, String host, String realm) {
                outer.webViewClient.onReceivedHttpAuthRequest(view, handler, host, realm);
            }

            // The client's answer is returned as is; true keeps the key event from being handled
            // by the WebView.
            @Override
            public final boolean shouldOverrideKeyEvent(android.webkit.WebView view, KeyEvent event) {
                return outer.webViewClient.shouldOverrideKeyEvent(view, event);
            }

            @SuppressWarnings("deprecation")
            @Override
            public final void onUnhandledKeyEvent(android.webkit.WebView view, KeyEvent event) {
                outer.webViewClient.onUnhandledKeyEvent(view, event);
            }

            @Override
            public final void onScaleChanged(android.webkit.WebView view, float oldScale, float newScale) {
                outer.webViewClient.onScaleChanged(view, oldScale, newScale);
            }

            @Override
            public final void onReceivedLoginRequest(android.webkit.WebView view, String realm, String account, String args) {
                outer.webViewClient.onReceivedLoginRequest(view, realm, account, args);
            }
        });
    }

}
