/*
 * Draws one dot per page in a horizontal row centred in the padded area, using the checked
 * drawable for the active page and the unchecked one for the rest. resolveCentres turns the stored
 * size, page count and fixed spacing into dot centres, and runs again on every size or count
 * change. onDraw only repositions the two shared drawables at those centres. Every dot is a square
 * twice radius wide, where radius is half the unchecked drawable's intrinsic height.
 */
package ata.core.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import ata.core.R;

import java.util.Arrays;

public class ViewPagerIndicator extends View {
    private int count;
    private int activePage;

    private int radius;
    private int distance;

    private int[] xCenters;
    private int yCenter;

    private int width, height;

    private Drawable uncheckedDrawable;
    private Drawable checkedDrawable;

    private static final String TAG = ViewPagerIndicator.class.getSimpleName();

    public ViewPagerIndicator(Context context) {
        super(context);
        init(context);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        uncheckedDrawable = loadDrawable(context, R.drawable.page_indicator_unchecked);
        checkedDrawable = loadDrawable(context, R.drawable.page_indicator_checked);

        // Integer division: an intrinsic height of 15 gives radius 7.
        radius = uncheckedDrawable.getIntrinsicHeight() / 2;
        distance = (int)context.getResources().getDimension(R.dimen.distance_between_page_indicators);

        Log.d(TAG, "Init\n" +
                "Radius: "+radius+"\n" +
                "Distance: "+distance
        );
    }

    private static Drawable loadDrawable(Context context, int id) {
        return context.getDrawable(id);
    }

    /**
     * Before the first size change, width and height are 0; the centres are recomputed in
     * onSizeChanged.
     */
    private void resolveCentres() {
        int w = width - getPaddingLeft() - getPaddingRight();
        int h = height - getPaddingTop() - getPaddingBottom();

        yCenter = getPaddingTop() + h/2;
        int xMiddle = getPaddingLeft() + w/2;
        // The row is symmetric around xMiddle. With width 200, no padding and distance 40, three
        // pages give centres 60, 100 and 140. Four pages give 40, 80, 120 and 160, since (4 - 1) /
        // 2 * 40 = 60 is computed in float.
        int xStart = (int) (xMiddle - (count-1f)/2*distance);

        xCenters = new int[count];
        for (int i=0; i<count; i++) {
            xCenters[i] = xStart + distance*i;
        }

        Log.d(TAG, "Y: "+yCenter);
        Log.d(TAG, "Xs: "+Arrays.toString(xCenters));
    }

    @Override
    public int getSuggestedMinimumHeight() {
        return distance;
    }

    @Override
    public int getSuggestedMinimumWidth() {
        // One spacing per page and at least one: for example, three pages at spacing 40 need 120
        // plus padding.
        return Math.max(count, 1)*distance;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Log.d(TAG, "Draw\n" +
                "Count: "+count+"\n"+
                "Active: "+activePage
        );
        // Until a page count is set, count is 0, so xCenters, still null, is never read.
        for (int i=0; i<count; i++) {
            // An active page outside 0 to count - 1 leaves every dot unchecked.
            Drawable d = activePage == i ? checkedDrawable : uncheckedDrawable;
            int xCenter = xCenters[i];
            d.setBounds(xCenter-radius, yCenter-radius, xCenter+radius, yCenter+radius);
            d.draw(canvas);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = getSuggestedMinimumWidth() + getPaddingLeft() + getPaddingRight();
        int desiredHeight = getSuggestedMinimumHeight() + getPaddingTop() + getPaddingBottom();

        int chosenWidth = resolveSize(desiredWidth, widthMeasureSpec);
        int chosenHeight = resolveSize(desiredHeight, heightMeasureSpec);
        Log.d(TAG, "onMeasure\n" +
                "Desired size: "+desiredWidth+" x "+desiredHeight+"\n" +
                "Size: "+chosenWidth+" x "+chosenHeight
        );
        setMeasuredDimension(chosenWidth, chosenHeight);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.d(TAG, "Size changed: "+w+" x "+h+"(old size: "+oldw+"x"+oldh+")");
        width = w;
        height = h;
        resolveCentres();
    }

    public void setActivePage(int page) {
        activePage = page;
        invalidate();
        requestLayout();
    }

    public void setPageCount(int count) {
        this.count = count;
        // requestLayout follows because the minimum width depends on the count.
        resolveCentres();
        invalidate();
        requestLayout();
    }

}
