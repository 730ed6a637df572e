// Stand-in for com.safedk.android.analytics.brandsafety.DetectTouchUtils (SafeDK, no artifact):
// the touch tracker records nothing; callers dispatch the touch themselves afterwards.
package com.safedk.android.analytics.brandsafety;

import android.view.MotionEvent;
import android.view.View;

public class DetectTouchUtils {
    public static void viewOnTouch(String sdkPackage, View view, MotionEvent event) {
    }
}
