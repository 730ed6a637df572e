/*
 * Row of three star images that shows from zero to three filled stars, filled from the left. A
 * boolean XML attribute read at construction picks a flat layout or the default one; both layouts
 * are expected to use the same three view ids.
 */
package ata.squid.pimd.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import ata.squid.common.R;

public class ThreeStarView extends ConstraintLayout {

    ImageView leftStar;
    ImageView middleStar;
    ImageView rightStar;

    public ThreeStarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attribute 0 is the flat flag, false when absent; recycle in finally releases the array
        // even if reading fails.
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ThreeStarView, 0, 0);
        boolean isFlat;
        try {
            isFlat = ta.getBoolean(0, false);
        } finally {
            ta.recycle();
        }
        if (!isFlat) {
            LayoutInflater.from(context).inflate(ata.squid.pimd.R.layout.three_star_view, this, true);
        } else {
            LayoutInflater.from(context).inflate(ata.squid.pimd.R.layout.three_star_view_flat, this, true);
        }
        // The ids are looked up the same way whichever layout was inflated.
        leftStar = findViewById(ata.squid.pimd.R.id.star_left);
        middleStar = findViewById(ata.squid.pimd.R.id.star_center);
        rightStar = findViewById(ata.squid.pimd.R.id.star_right);
    }

    /**
     * GONE removes the stars from the layout rather than only hiding them, so the row takes no
     * space while hidden.
     */
    public void setHidden(boolean hidden) {
        if (hidden) {
            leftStar.setVisibility(GONE);
            middleStar.setVisibility(GONE);
            rightStar.setVisibility(GONE);
        } else {
            leftStar.setVisibility(VISIBLE);
            middleStar.setVisibility(VISIBLE);
            rightStar.setVisibility(VISIBLE);
        }
    }

    /**
     * Stars fill from the left: 2 gives full left and middle stars and an empty right one. Values
     * outside 0 to 3 leave all three images unchanged.
     */
    public void setStarNum(int numStarsFilled) {
        if (numStarsFilled == 0) {
            leftStar.setImageResource(R.drawable.icon_tower_star_empty);
            middleStar.setImageResource(R.drawable.icon_tower_star_empty);
            rightStar.setImageResource(R.drawable.icon_tower_star_empty);
        } else if (numStarsFilled == 1) {
            leftStar.setImageResource(R.drawable.icon_tower_star_full);
            middleStar.setImageResource(R.drawable.icon_tower_star_empty);
            rightStar.setImageResource(R.drawable.icon_tower_star_empty);
        } else if (numStarsFilled == 2) {
            leftStar.setImageResource(R.drawable.icon_tower_star_full);
            middleStar.setImageResource(R.drawable.icon_tower_star_full);
            rightStar.setImageResource(R.drawable.icon_tower_star_empty);
        } else if (numStarsFilled == 3) {
            leftStar.setImageResource(R.drawable.icon_tower_star_full);
            middleStar.setImageResource(R.drawable.icon_tower_star_full);
            rightStar.setImageResource(R.drawable.icon_tower_star_full);
        }
    }
}
