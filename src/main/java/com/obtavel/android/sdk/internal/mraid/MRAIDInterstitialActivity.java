/*
 * Hosts a full-screen MRAID interstitial. On creation it looks up its controller in MRAIDData by
 * the int extra the controller put in its Intent and hands itself over, then forwards destroy and
 * configuration events to that controller. Static helpers read the auto-rotate setting and derive
 * the screen orientation from display size and rotation.
 */
package com.obtavel.android.sdk.internal.mraid;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class MRAIDInterstitialActivity extends Activity {

    private MRAIDInterstitialViewController interstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Null discards any saved state, so a recreated activity relies only on the registry
        // lookup below.
        super.onCreate(null);

        // 0 is used when the extra is absent; an unknown key yields null and the activity finishes
        // at once, as after a process restart that emptied the in-memory registry.
        this.interstitial = (MRAIDInterstitialViewController) MRAIDData.getInstance().get(getIntent().getIntExtra("interstitial", 0));
        if (this.interstitial != null)
            this.interstitial.onCreate(this);
        else
            finish();
    }

    static boolean getOrientationLocked(Context context) {
        // Auto-rotate counts as on only when the setting equals 1; a missing setting defaults to 0
        // and counts as locked.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) != 1;
    }

    static int getScreenOrientation(Context context) {

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getRealMetrics(displayMetrics);

        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        int rotation = display.getRotation();

        // Example: a phone of 1080x2400 at ROTATION_90 reports 2400x1080, so the second clause
        // marks it naturally portrait and the result is LANDSCAPE. A tablet of 2560x1600 at
        // ROTATION_0 is not naturally portrait and maps to LANDSCAPE through the second switch.
        boolean naturalPortrait =
            (height >= width && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)) ||
            (width >= height && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270));

        int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

        if (naturalPortrait)
            switch(rotation){
                case Surface.ROTATION_0:   orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT; break;
                case Surface.ROTATION_90:  orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE; break;
                case Surface.ROTATION_180: orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT; break;
                case Surface.ROTATION_270: orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE; break;
            }
        else
            switch(rotation){
                case Surface.ROTATION_0:   orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE; break;
                case Surface.ROTATION_90:  orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT; break;
                case Surface.ROTATION_180: orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE; break;
                case Surface.ROTATION_270: orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT; break;
            }

        return orientation;
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        if (this.interstitial != null)
            this.interstitial.onDestroy(this);

        this.interstitial = null;
    }

    /**
     * Left empty, so the back key never dismisses the ad.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {

        super.onConfigurationChanged(null);

        if (this.interstitial != null)
            this.interstitial.onConfigurationChanged(this, newConfiguration);
    }
}
