/*
 * Full-screen in-app browser activity. open() launches it with a destination URL in an intent
 * extra, and onCreate builds a WebView above a bottom bar of back, forward, refresh and close
 * buttons. WebView callbacks keep those buttons and a loading spinner in step with navigation. A
 * deep link that some installed app can handle is passed to that app, and the browser closes. A
 * static flag, set by open() and cleared in onDestroy, stops open() from starting a second browser
 * while one is alive.
 */
package com.obtavel.android.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.obtavel.android.sdk.internal.util.IntentUtil;
import com.obtavel.android.sdk.internal.util.WebViewUtil;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public final class ObtaVelBrowser extends Activity {

    /**
     * Set when open() starts the activity and reset only in onDestroy, so further open() calls are
     * ignored until the current browser is destroyed.
     */
    private static boolean alreadyPresent;
    WebView webView;
    ImageButton backButton, forwardButton;
    private ImageButton refreshButton, closeButton;
    ProgressBar spinner;

    public static void open(Context context, String url) {

        if (!alreadyPresent) {
            alreadyPresent = true;
            Intent intent = new Intent(context, ObtaVelBrowser.class);
            intent.putExtra("OBTAVEL_DESTINATION_URL_KEY", url);
            // NEW_TASK lets a non-Activity context, such as an application context, start this
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Set result to success.
        setResult(Activity.RESULT_OK);

        // Make webView full screen.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN);

        // Define a vertical layout containing the WebView.
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        // Define a default relative layout contain everything in the vertical layout.
        RelativeLayout relativeLayout = new RelativeLayout(this);
        relativeLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        linearLayout.addView(relativeLayout);

        // Define a horizontal layout contain the buttons at the bottom.
        LinearLayout buttonLinearLayout = new LinearLayout(this);
        // This id is referenced by the ABOVE rule on the WebView's layout params, which places the
        // page directly above the button bar.
        buttonLinearLayout.setId(1);
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        buttonLinearLayout.setLayoutParams(relativeLayoutParams);
        buttonLinearLayout.setBackgroundColor(Color.DKGRAY);
        relativeLayout.addView(buttonLinearLayout);

        // Define the navigation buttons.
        backButton = getButton(
                super.getResources().getDrawable(R.drawable.ic_arrow_back_white_24dp),
                super.getResources().getDrawable(R.drawable.ic_arrow_back_black_24dp));

        forwardButton = getButton(
                super.getResources().getDrawable(R.drawable.ic_arrow_forward_white_24dp),
                super.getResources().getDrawable(R.drawable.ic_arrow_forward_black_24dp));

        refreshButton = getButton(
                super.getResources().getDrawable(R.drawable.ic_refresh_white_24dp),
                super.getResources().getDrawable(R.drawable.ic_refresh_black_24dp));

        closeButton = getButton(
                super.getResources().getDrawable(R.drawable.ic_close_white_24dp),
                super.getResources().getDrawable(R.drawable.ic_close_black_24dp));

        // Add the controls to the browser.
        buttonLinearLayout.addView(backButton);
        buttonLinearLayout.addView(forwardButton);
        buttonLinearLayout.addView(refreshButton);
        buttonLinearLayout.addView(closeButton);

        // Initialise the WebView.
        webView = new WebView(this);
        RelativeLayout.LayoutParams webViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        webViewLayoutParams.addRule(RelativeLayout.ABOVE, 1);
        webView.setLayoutParams(webViewLayoutParams);
        relativeLayout.addView(webView);

        // With attachToRoot true, inflate returns the root relativeLayout, so findViewById
        // searches the whole relative layout for the progress bar. The spinner starts visible
        // because the first page is loading.
        View group = getLayoutInflater()
                .inflate(R.layout.layout_obtavel_progress_bar, relativeLayout, true);
        spinner = (ProgressBar) group.findViewById(R.id.progressBar);
        spinner.setVisibility(View.VISIBLE);

        // Set the content into the window.
        setContentView(linearLayout);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);

        Intent intent = getIntent();
        // The URL is the extra stored by open() under the same key.
        webView.loadUrl(intent.getStringExtra("OBTAVEL_DESTINATION_URL_KEY"));

        webView.setWebViewClient(new WebViewClient() {

            public final void onReceivedError(WebView webView, int code, String description, String failingUrl) {

            }

            // Returns true only for a deep-link URL that some installed activity can handle. In
            // that case the external activity is started and this browser finishes. Any other URL,
            // including null, returns false, so the WebView loads it itself.
            public final boolean shouldOverrideUrlLoading(WebView webView, String url) {

                boolean overrideUrl = false;
                if (url != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    if (IntentUtil.isDeepLinkUrl(url) && IntentUtil.isIntentPresent(ObtaVelBrowser.this, intent)) {
                        ObtaVelBrowser.this.startActivity(intent);
                        finish();
                        overrideUrl = true;
                    }
                }
                return overrideUrl;
            }

            // Forward is disabled while a page loads; onPageFinished re-enables it only if history
            // still allows going forward.
            @Override
            public final void onPageStarted(WebView webView, String url, Bitmap favicon) {
                super.onPageStarted(webView, url, favicon);
                forwardButton.setEnabled(false);
                forwardButton.setClickable(false);
                spinner.setVisibility(View.VISIBLE);
            }

            // Back and forward enabled and clickable states are recomputed from the WebView
            // history each time a page completes. The spinner is removed from layout here.
            @Override
            public final void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                backButton.setEnabled(webView.canGoBack());
                backButton.setClickable(webView.canGoBack());
                forwardButton.setEnabled(webView.canGoForward());
                forwardButton.setClickable(webView.canGoForward());
                spinner.setVisibility(View.GONE);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {

            // WebView reports progress from 0 to 100, while the window progress runs from 0 to
            // 10000, hence the factor of 100; for example 45 becomes 4500. At 100 the spinner is
            // hidden and the title shows the loaded URL.
            public final void onProgressChanged(WebView webView, int progress) {

                setTitle("Loading...");
                setProgress(progress * 100);
                if (progress == 100) {
                    spinner.setVisibility(View.INVISIBLE);
                    setTitle(webView.getUrl());
                }
            }
        });

        backButton.setOnClickListener(new OnClickListener() {

            public final void onClick(View view) {

                // The history checks make taps on the back and forward buttons do nothing when
                // there is nowhere to go.
                if (webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });

        forwardButton.setOnClickListener(new OnClickListener() {

            public final void onClick(View view) {

                if (webView.canGoForward()) {
                    webView.goForward();
                }
            }
        });

        refreshButton.setOnClickListener(new OnClickListener() {

            public final void onClick(View v) {

                webView.reload();
            }
        });

        closeButton.setOnClickListener(new OnClickListener() {

            public final void onClick(View view) {

                ObtaVelBrowser.this.finish();
            }
        });

        // createInstance must run before any getInstance call, including those in onPause and
        // onResume; otherwise getInstance throws IllegalStateException.
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected final void onPause() {

        super.onPause();
        CookieSyncManager.getInstance().stopSync();
        // isFinishing tells the helper whether this pause precedes the activity being closed.
        WebViewUtil.onPause(webView, isFinishing());
    }

    @Override
    protected final void onResume() {

        super.onResume();
        CookieSyncManager.getInstance().startSync();
        WebViewUtil.onResume(webView);
    }

    /**
     * Clearing the static flag lets open() launch a browser again. The WebView is destroyed and
     * dropped so it no longer holds this activity.
     */
    @Override
    protected final void onDestroy() {

        super.onDestroy();
        alreadyPresent = false;
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }

    /**
     * Builds a bottom-bar button with weight 1.0, so the four buttons share the bar's width
     * equally, on a transparent background.
     */
    private ImageButton getButton(Drawable drawable, Drawable enabled) {

        ImageButton imageButton = new ImageButton(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        imageButton.setLayoutParams(layoutParams);

        // A StateListDrawable uses the first state that matches. An enabled button shows the first
        // drawable; a disabled, non-pressed button falls through to the second.
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_enabled}, drawable);
        stateListDrawable.addState(new int[]{-android.R.attr.state_pressed}, enabled);

        imageButton.setBackgroundColor(Color.TRANSPARENT);
        imageButton.setImageDrawable(stateListDrawable);

        return imageButton;
    }
}
