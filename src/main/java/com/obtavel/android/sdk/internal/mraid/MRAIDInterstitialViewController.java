/*
 * Drives an MRAID interstitial around an MRAIDView sized to the full real display. show either
 * stays inside a given ViewGroup or registers this controller in MRAIDData and starts
 * MRAIDInterstitialActivity with the returned key. The activity calls onCreate, which sets up the
 * window, content view, requested orientation and frame and tells the page its orientation.
 * onDestroy tears everything down and unregisters the controller. As the view's listener it relays
 * load, failure, close and bridge events to the interstitial listener and opens links in
 * ObtaVelBrowser.
 */
package com.obtavel.android.sdk.internal.mraid;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.obtavel.android.sdk.ObtaVelBrowser;

import java.util.Map;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class MRAIDInterstitialViewController implements MRAIDViewListener {

    /**
     * Application context when built from a ViewGroup; used to build the view, start the activity
     * and read display metrics.
     */
    private final Context context;
    /**
     * Set by onCreate and cleared by onDestroy; methods that need an activity return early while
     * it is null.
     */
    private Activity activity;

    private MRAIDView mraidView;
    private MRAIDInterstitialListener listener;

    private ViewGroup viewGroup;

    public MRAIDInterstitialViewController(ViewGroup viewGroup, MRAIDInterstitialListener listener) {
        // The delegated constructor must run first, so the ViewGroup is stored only after the view
        // has been built with the application context.
        this(viewGroup.getContext().getApplicationContext(), listener);
        this.viewGroup = viewGroup;
    }

    public MRAIDInterstitialViewController(Context context, MRAIDInterstitialListener listener) {

        this.context = context;
        this.listener = listener;

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getRealMetrics(displayMetrics);

        // The frame starts at the full real display size, system bars included, and is recomputed
        // in onCreate and on configuration changes.
        this.mraidView = new MRAIDView(context, new Rect(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels));
        this.mraidView.setPlacementType(MRAIDPlacementType.INTERSTITIAL);
        this.mraidView.setListener(this);
    }

    public void setListener(MRAIDInterstitialListener listener) {
        this.listener = listener;
    }

    public void loadHTML(String html, String baseURL) {
        this.mraidView.webView.loadDataWithBaseURL(baseURL, html, "text/html", "utf-8", null);
    }

    public void show() {

        if (this.listener != null)
            this.listener.onShow(this);

        this.mraidView.setIsVisible(true);

        // With a ViewGroup no activity is started. Otherwise the controller registers itself and
        // passes its key, and FLAG_ACTIVITY_NEW_TASK is required because the context need not be
        // an Activity.
        if (this.viewGroup == null) {

            Intent intent = new Intent(this.context, MRAIDInterstitialActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("interstitial", MRAIDData.getInstance().set(this));
            this.context.startActivity(intent);
        }

    }

    public void showCloseButton() {
        this.mraidView.closeButton.setVisibility(View.VISIBLE);
    }

    public void hideCloseButton() {
        this.mraidView.closeButton.setVisibility(View.GONE);
    }

    public void updateOrientation() {

        if (activity == null)
            return;

        boolean orientationLocked = MRAIDInterstitialActivity.getOrientationLocked(this.activity);
        boolean allowOrientationChange = this.mraidView.allowOrientationChange;
        MRAIDOrientation forceOrientation = this.mraidView.forceOrientation;

        // Locked auto-rotate, or an ad that neither allows change nor forces a side, pins the
        // activity to its current side; the sensor variants still permit the 180-degree flip.
        // Example: locked and held in reverse landscape gives SENSOR_LANDSCAPE. An UNSPECIFIED
        // result leaves the request unchanged.
        if (orientationLocked || (!allowOrientationChange && forceOrientation == MRAIDOrientation.NONE)) {
            switch (MRAIDInterstitialActivity.getScreenOrientation(this.activity)) {
                case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                    this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    break;

                case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                    this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    break;

                default:
                    break;
            }
        }
        else {
            // Here the forced side wins. NONE reaches this branch only when orientation change is
            // allowed, and it gets FULL_SENSOR, as does a null value.
            if (forceOrientation == MRAIDOrientation.PORTRAIT)
                this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            else if (forceOrientation == MRAIDOrientation.LANDSCAPE)
                this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            else
                this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
    }

    /**
     * Afterwards mraidView is null, so loadHTML, show and the close-button methods must not be
     * called again.
     */
    public void destroy() {

        if (this.mraidView != null) {

            if (this.mraidView.webView != null) {
                this.mraidView.webView.destroy();
                this.mraidView.webView = null;
            }

            this.mraidView.removeAllViews();
            this.mraidView = null;
        }
    }

    @Override
    public void onLoaded(MRAIDView mraidView) {
        if (this.listener != null)
            this.listener.onLoaded(this);
    }

    @Override
    public void onFailed(MRAIDView mraidView) {
        if (this.listener != null)
            this.listener.onFailed(this);
    }

    @Override
    public void onReorient(MRAIDView mraidView) {
        updateOrientation();
    }

    @Override
    public void onExpand(MRAIDView mraidView, Uri uri) {
    }

    @Override
    public void onResize(MRAIDView mraidView) {
    }

    @Override
    public void onClose(MRAIDView mraidView) {

        if (this.listener != null)
            this.listener.onDismiss(this);

        // Finishing the activity leads to its onDestroy, which calls onDestroy here for teardown
        // and the final listener calls.
        if (this.activity != null && this.activity instanceof MRAIDInterstitialActivity)
            this.activity.finish();
    }

    @Override
    public void onOpen(MRAIDView mraidView, Uri uri) {

        // Without an activity, before onCreate or after onDestroy, the link is ignored.
        if (this.activity == null)
            return;

        ObtaVelBrowser.open(this.activity, uri.toString());
        // Zero animation ids turn off the transition animation into the browser.
        this.activity.overridePendingTransition(0, 0);
    }

    @Override
    public void onBridge(MRAIDView mraidView, String function, Map<String, String> params) {
        if (this.listener != null)
            this.listener.onBridge(this, function, params);
    }

    public void onCreate(Activity activity) {

        this.activity = activity;

        // Only the SDK's own activity gets its window reconfigured and the view installed;
        // requestWindowFeature must come before setContentView, which otherwise throws.
        if (this.activity != null && this.activity instanceof MRAIDInterstitialActivity) {
            this.activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Immersive sticky mode hides the status and navigation bars, and a swipe shows them
            // only briefly.
            this.activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            this.activity.setContentView(this.mraidView);
        }

        updateOrientation();

        Display display = ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getRealMetrics(displayMetrics);

        this.mraidView.setFrame(new Rect(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels));

        switch (MRAIDInterstitialActivity.getScreenOrientation(activity)) {

            case ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED:
                break;

            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                // The page receives the orientation in degrees: 0 for portrait, 90 for landscape,
                // 180 for reverse portrait and -90 for reverse landscape; UNSPECIFIED injects
                // nothing.
                this.mraidView.inject(String.format("mraid.orientation.set(%s)", 0));
                break;

            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                this.mraidView.inject(String.format("mraid.orientation.set(%s)", 90));
                break;

            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                this.mraidView.inject(String.format("mraid.orientation.set(%s)", 180));
                break;

            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                this.mraidView.inject(String.format("mraid.orientation.set(%s)", -90));
                break;
        }

        // Reported last, once window, orientation, frame and page orientation are in place.
        if (this.listener != null)
            this.listener.onShown(this);
    }

    public void onDestroy(Activity activity) {

        // Cleared first so that updateOrientation, onOpen and onClose do nothing from here on.
        this.activity = null;

        destroy();

        // Drops the registry entry so the process-wide map no longer holds this controller.
        MRAIDData.getInstance().remove(this);

        if (this.listener != null) {
            this.listener.onDismiss(this);
            this.listener.onDismissed(this);
        }
    }

    /**
     * Runs the same orientation injection as onCreate against the given activity, then sets a new
     * frame from the real display metrics after the change.
     */
    public void onConfigurationChanged(Activity activity, Configuration newConfiguration) {

        Display display = ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getRealMetrics(displayMetrics);

        switch (MRAIDInterstitialActivity.getScreenOrientation(activity)) {

            case ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED:
                break;

            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                this.mraidView.inject(String.format("mraid.orientation.set(%s)", 0));
                break;

            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                this.mraidView.inject(String.format("mraid.orientation.set(%s)", 90));
                break;

            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                this.mraidView.inject(String.format("mraid.orientation.set(%s)", 180));
                break;

            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                this.mraidView.inject(String.format("mraid.orientation.set(%s)", -90));
                break;
        }

        this.mraidView.setFrame(new Rect(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels));
    }

}
