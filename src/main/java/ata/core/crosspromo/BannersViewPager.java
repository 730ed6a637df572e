/*
 * A ViewPager that derives its height from its width, so banners keep the aspect ratio given by
 * the banner_actual_width and banner_actual_height dimensions.
 */
package ata.core.crosspromo;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import ata.core.R;

public class BannersViewPager extends ViewPager {

    private static final String TAG = BannersViewPager.class.getSimpleName();

    public BannersViewPager(Context context) {
        super(context);
    }

    public BannersViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        int mode = View.MeasureSpec.getMode(widthMeasureSpec);
        if (mode == View.MeasureSpec.EXACTLY) {
            float actualWidth = getResources().getDimension(R.dimen.banner_actual_width);
            float actualHeight = getResources().getDimension(R.dimen.banner_actual_height);
            // For example, a width of 1080 with dimensions 640 by 200 gives 1080 / 640 * 200 =
            // 337.5, which is truncated to 337.
            int viewHeight = (int)(View.MeasureSpec.getSize(widthMeasureSpec) / actualWidth * actualHeight);
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(viewHeight, View.MeasureSpec.EXACTLY);
        } else {
            // Without an exact width, the incoming height spec is used unchanged, so the ratio is
            // not enforced.
            Log.w(TAG, "Width spec mode should be EXACTLY, check layout params");
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
