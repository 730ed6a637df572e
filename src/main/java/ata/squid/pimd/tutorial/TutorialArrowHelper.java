/*
 * Static helper that makes a tutorial arrow visible and starts its bounce at once, while its
 * position is worked out later from the window positions of the target and the space view.
 */
package ata.squid.pimd.tutorial;

import android.app.Activity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import ata.squid.pimd.R;

/**
 * Points a tutorial arrow at a view. The arrow lives in the space view (the screen's arrow layer),
 * so it is placed in the space's coordinates: centred on the target and just below it
 * ("POSITION_BOTTOM", turned to point up), just above it ("POSITION_TOP", pointing down) or half
 * over its top edge ("POSITION_TOP_CLOSE"). The arrow then bounces.
 */
public class TutorialArrowHelper {

    public static void setTutorialArrow(Activity activity, final ImageView arrow, final View target, final View space, final String position) {
        arrow.setVisibility(View.VISIBLE);
        // Placed once the target has been laid out and has a size.
        target.post(() -> placeArrow(arrow, target, space, position));
        arrow.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.tutorial_button_up_down));
    }

    private static void placeArrow(ImageView arrow, View target, View space, String position) {
        int[] targetLocation = new int[2];
        int[] spaceLocation = new int[2];
        target.getLocationInWindow(targetLocation);
        space.getLocationInWindow(spaceLocation);
        // Subtracting the space's window position gives the target's offset inside the space.
        // Example: target at window (300, 900) and space at (0, 200) give (300, 700). setX and
        // setY are relative to the arrow's parent, so this matches when that parent starts where
        // the space does.
        float targetLeft = targetLocation[0] - spaceLocation[0];
        float targetTop = targetLocation[1] - spaceLocation[1];

        // Centres horizontally. Example: a 200-wide target and a 60-wide arrow put the arrow 70
        // past the target's left edge.
        arrow.setX(targetLeft + (target.getWidth() - arrow.getWidth()) / 2f);
        switch (position) {
            case "POSITION_BOTTOM":
                arrow.setRotation(180f);
                arrow.setY(targetTop + target.getHeight());
                break;
            case "POSITION_TOP_CLOSE":
                arrow.setRotation(0f);
                arrow.setY(targetTop - arrow.getHeight() / 2f);
                break;
            case "POSITION_TOP":
            // Any other string also places the arrow above the target; a null position throws from
            // the string switch.
            default:
                arrow.setRotation(0f);
                arrow.setY(targetTop - arrow.getHeight());
                break;
        }
    }
}
