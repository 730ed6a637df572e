/*
 * Draws a horizontal row of dot images as a position indicator. initDots rebuilds the row with a
 * given number of dots. selectDot then marks one dot selected through its drawable state and
 * clears the others.
 */
package ata.squid.pimd.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import ata.squid.pimd.R;

import java.util.ArrayList;
import java.util.List;

public class DotIndicator extends LinearLayout {
    /**
     * Kept by initView so that initDots can create its ImageViews.
     */
    private Context context;
    private List<ImageView> dots = new ArrayList<>();

    public DotIndicator(Context context) {
        super(context);
        initView(context);
    }
    
    public void initDots(int numDots){
        // Clears existing views and the list first, so calling initDots again replaces the dots
        // instead of adding more.
        removeAllViews();
        dots.clear();
        for(int i = 0; i < numDots; i++){
            ImageView dot = new ImageView(context);
            dot.setImageDrawable(getResources().getDrawable(R.drawable.dot_indicator));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Only the gaps between dots get a right margin. The last dot gets none, so the row
            // has no trailing space.
            if(i != numDots -1) {
                params.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.dot_margin), 0);
            }
            dot.setLayoutParams(params);
            dots.add(i,dot);
            addView(dot);
        }
    }

    public void initView(Context context) {
        this.context = context;
        setOrientation(HORIZONTAL);
    }

    /**
     * An index outside 0..size-1 leaves every dot unselected.
     */
    public void selectDot(int index){
        for(int j = 0; j < dots.size(); j++){
            if(j == index){
                dots.get(j).setImageState(new int[]{android.R.attr.state_selected}, false);
            } else {
                // The negated attribute puts the dot in the not-selected state of its drawable.
                dots.get(j).setImageState(new int[]{-android.R.attr.state_selected}, false);
            }
        }
    }

    public DotIndicator(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public DotIndicator(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

}
