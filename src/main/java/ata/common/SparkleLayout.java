/*
 * A FrameLayout that overlays five star images and, while sparkling, keeps moving one of them to a
 * random point inside an ellipse around its centre and animating it there. Every constructor calls
 * init, which creates the images hidden and sizes them from the screen. setSparkling(true) starts
 * a Handler tick that reposts itself every rate milliseconds. The first tick that finds a non-zero
 * measured size computes the ellipse once and shows the images. Later ticks place and animate the
 * images in round-robin order, and setSparkling(false) removes the pending tick.
 */
package ata.common;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import ata.squid.pimd.R;

import java.util.Random;

public class SparkleLayout extends FrameLayout {
    /**
     * Created anew by each setupSparkleAnimation; it stays null until sparkling is first turned
     * on, which cleanupSparkleAnimation checks.
     */
    private Handler animationHandler;
    boolean isSparkling;
    /**
     * Pixel width and height given to a sparkle when it is placed: one twentieth of the smaller
     * screen side, e.g. 54 on a 1080x1920 screen.
     */
    int sparkleImageSize;
    /**
     * Number of star images created and cycled through, so at most this many animate at once.
     */
    public static final int CONCURRENT_SPARKLES = 5;
    public static final int SPARKLE_FADE_DURATION = 100;
    public static final int SPARKLE_HIGHLIGHT_DURATION = 500;
    /**
     * Delay in milliseconds before the first tick and between ticks.
     */
    int rate = 140;
    /**
     * Index of the next image to place; it wraps from 4 back to 0.
     */
    private int currentSparkleId = 0;
    private Random random = new Random();
    /**
     * Set by the first tick that sees a measured size and never reset, so the radii and offsets
     * keep that first measurement.
     */
    private boolean layoutParamLoaded = false;
    /**
     * Half-extents of the ellipse where sparkles land: 35% of the measured width and 45% of the
     * measured height.
     */
    private int radiusX = 0;
    private int radiusY = 0;
    /**
     * Margins that centre a sparkle of sparkleImageSize in this layout; the ellipse is placed
     * around this point.
     */
    private int offsetX = 0;
    private int offsetY = 0;
    private ImageView[] sparkleImageViews;

    public SparkleLayout(Context context) {
        super(context);
        init();
    }

    public SparkleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SparkleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The view's parent must be a FrameLayout and its params FrameLayout.LayoutParams, or the
     * casts throw ClassCastException. The new layout gets the same params object, so it takes the
     * view's size and gravity, and, being added last, it draws above the view.
     */
    public static void addSparkleForView(Context context, View view) {
        FrameLayout parentFrameLayout = (FrameLayout) view.getParent();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view
                .getLayoutParams();
        SparkleLayout sparkleLayout = new SparkleLayout(context);
        sparkleLayout.setLayoutParams(lp);
        sparkleLayout.setSparkling(true);
        parentFrameLayout.addView(sparkleLayout);
    }

    /**
     * Removes every message and Runnable pending on this handler, including the next tick.
     */
    private void cleanupSparkleAnimation() {
        if (animationHandler != null) {
            animationHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * The first tick is delayed by rate, and each tick posts the next through animationHandler.
     */
    private void setupSparkleAnimation() {
        // Clearing first means a second setSparkling(true) leaves one tick chain running, not two.
        cleanupSparkleAnimation();
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one, such as the UI thread.
        animationHandler = new Handler();
        animationHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!layoutParamLoaded) { // load layout param
                    // Before layout the measured size is zero; the tick then only reposts itself,
                    // so sparkles start after the first measure.
                    if (getMeasuredHeight() != 0 && getMeasuredWidth() != 0) {
                        radiusX = (int) (getMeasuredWidth() * 0.35);
                        radiusY = (int) (getMeasuredHeight() * 0.45);
                        // Example: a 300x200 layout with 54px sparkles gives radiusX 105, radiusY
                        // 90, offsetX 123 and offsetY 73.
                        offsetX = (int) ((getMeasuredWidth() - sparkleImageSize) * 0.5);
                        offsetY = (int) ((getMeasuredHeight() - sparkleImageSize) * 0.5);
                        layoutParamLoaded = true;
                        for (ImageView igv : sparkleImageViews) {
                            igv.setVisibility(View.VISIBLE);
                            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) igv
                                    .getLayoutParams();
                            // Zero size keeps the now-visible images from showing until a later
                            // tick places each one.
                            lp.width = 0;
                            lp.height = 0;
                            lp.gravity = Gravity.TOP | Gravity.LEFT;
                            igv.setLayoutParams(lp);
                            igv.bringToFront();
                        }
                    }
                } else { // update params and animate
                    // A random angle of about 0 to 2π and a radius factor in [0, 1); sin is
                    // negated below because screen y grows downward.
                    float sparkleTheta = (random.nextFloat() * 3.14F * 2.0F);
                    float sparkleScale = random.nextFloat();
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) sparkleImageViews[currentSparkleId]
                            .getLayoutParams();
                    // Example: theta 0, scale 0.5, radiusX 105 and offsetX 123 give leftMargin
                    // 175, and topMargin equals offsetY.
                    params.leftMargin = (int) (Math.cos(sparkleTheta) * sparkleScale
                            * radiusX + offsetX);
                    params.topMargin = (int) (-Math.sin(sparkleTheta) * sparkleScale
                            * radiusY + offsetY);
                    int w = getLayoutParams().width;
                    int h = getLayoutParams().height;
                    // Restores the real size that the first tick set to zero.
                    params.width = sparkleImageSize;
                    params.height = sparkleImageSize;
                    params.gravity = Gravity.TOP | Gravity.LEFT;
                    sparkleImageViews[currentSparkleId].setLayoutParams(params);
                    Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.sparkle);
                    sparkleImageViews[currentSparkleId].startAnimation(animation);
                    // With five images, the sixth tick reuses image 0 and restarts its animation.
                    currentSparkleId++;
                    if (currentSparkleId >= CONCURRENT_SPARKLES) {
                        currentSparkleId = 0;
                    }
                }
                // Reposts even while waiting for a measured size; only cleanupSparkleAnimation
                // ends the chain.
                animationHandler.postDelayed(this, rate);
            }
        }, rate);
    }

    public void init() {
        // The images start INVISIBLE and are shown only once the first tick finds a measured size.
        sparkleImageViews = new ImageView[CONCURRENT_SPARKLES];
        for (int i = 0; i < CONCURRENT_SPARKLES; i++) {
            sparkleImageViews[i] = new ImageView(getContext());
            sparkleImageViews[i].setImageDrawable(getResources().getDrawable(R.drawable.sparkle_star));
            sparkleImageViews[i].setVisibility(View.INVISIBLE);
            this.addView(sparkleImageViews[i]);
        }

        // The size of the sparkles as a fraction of the screen. The smaller a
        // sparkle is, the
        // more glossy it appears.
        sparkleImageSize = Math.min(getResources().getDisplayMetrics().heightPixels, getResources().getDisplayMetrics().widthPixels) / 20;
    }

    /**
     * The tick never reads this flag, so stopping depends on cleanupSparkleAnimation removing the
     * pending callback.
     */
    public void setSparkling(boolean isSparkling) {
        this.isSparkling = isSparkling;
        if (isSparkling) {
            setupSparkleAnimation();
        } else {
            cleanupSparkleAnimation();
        }
    }

}
