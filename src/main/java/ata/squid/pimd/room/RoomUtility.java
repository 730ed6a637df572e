/*
 * Converts display metrics into scale factors relative to a 320 dp base width.
 */
package ata.squid.pimd.room;

import android.util.DisplayMetrics;

public class RoomUtility {

    public static int FULL_SCREEN_WIDTH_SCALE = 3;
    public static int FULL_SCREEN_HEIGHT_SCALE = 1;
    private static final int BASE_WIDTH_DP = 320;

    /**
     * With widthPixels 1080, density 3 and densityDpi 480, dpiScale is 3, physicalWidth is 960 and
     * the ratio is 1.125, which gives 3.375. getContentScalePixels gives the same result,
     * 1080/320.
     */
    public static float getContentScale(DisplayMetrics dm) {
        float dpiScale = (float) dm.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        float logicalWidthDp = BASE_WIDTH_DP;
        float physicalWidth = dm.density * logicalWidthDp;
        float widthScaleRatio = (float) dm.widthPixels / physicalWidth;
        return widthScaleRatio * dpiScale;
    }

    public static float getContentScalePixels(DisplayMetrics dm) {
        float physicalWidth = BASE_WIDTH_DP;
        float widthScaleRatio = (float) dm.widthPixels / physicalWidth;
        return widthScaleRatio;
    }
}
