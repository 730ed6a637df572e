/*
 * Inflates the dorm-floor layout into this RelativeLayout and exposes its doors, people,
 * construction images and two arrows as public fields that callers change directly. Both arrows
 * start hidden, and each display method shows one and starts the bounce animation on it. The
 * arrows share one bounce animation, loaded once in the constructor.
 */
package ata.squid.pimd.tutorial;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ata.squid.pimd.R;

public class TutorialRevampedDormFloor extends RelativeLayout {

    public ImageView leftDoor;
    public ImageView rightDoor;
    public ImageView rightPerson;
    public ImageView leftPerson;
    public ImageView leftConstruct;
    public ImageView rightConstruct;
    public ImageView leftArrow;
    public ImageView rightArrow;

    /**
     * A single instance serves both arrows, so arrows shown together move in step.
     */
    Animation bounceUpDown;
    /**
     * This two-argument constructor is the one used when the view is inflated from XML. The layout
     * is attached to this view, so the findViewById calls below locate its children.
     */
    public TutorialRevampedDormFloor(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.tutorial_revamped_dorm_floor, this, true);
        leftDoor = (ImageView) findViewById(R.id.tutorial_dorm_left_door);
        rightDoor = (ImageView) findViewById(R.id.tutorial_dorm_right_door);
        rightPerson = (ImageView) findViewById(R.id.tutorial_dorm_right_person);
        leftPerson = (ImageView) findViewById(R.id.tutorial_dorm_left_person);
        leftConstruct = (ImageView) findViewById(R.id.tutorial_dorm_left_construct);
        rightConstruct = (ImageView) findViewById(R.id.tutorial_dorm_right_construct);
        leftArrow = (ImageView) findViewById(R.id.tutorial_dorm_floor_left_arrow);
        // Both arrows start invisible and only appear through displayLeftArrow or
        // displayRightArrow.
        leftArrow.setVisibility(View.INVISIBLE);
        rightArrow = (ImageView) findViewById(R.id.tutorial_dorm_floor_right_arrow);
        rightArrow.setVisibility(View.INVISIBLE);
        bounceUpDown = AnimationUtils.loadAnimation(
                this.getContext(),
                R.anim.tutorial_button_up_down
        );
    }

    /**
     * Shows the arrow and starts the shared bounce animation on it; calling it again restarts the
     * bounce.
     */
    public void displayLeftArrow(){
        leftArrow.setVisibility(View.VISIBLE);
        leftArrow.startAnimation(bounceUpDown);
    }

    public void displayRightArrow(){
        rightArrow.setVisibility(View.VISIBLE);
        rightArrow.startAnimation(bounceUpDown);
    }
}
