/*
 * Overlays twinkling star images scattered inside an ellipse centred on the layout. init builds a
 * pool of CONCURRENT_SPARKLES hidden ImageViews. setSparkling(true) starts a Handler loop that
 * ticks every rate milliseconds: it first waits until the layout has a nonzero measured size, then
 * derives the ellipse radii and centring offsets, and from then on moves the next pooled image to
 * a random point and replays the sparkle animation on it, cycling round-robin. setSparkling(false)
 * drops the pending tick. addSparkleForView places a sparkling layout over an existing view inside
 * its parent.
 */
package ata.squid.pimd.widget;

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
     * Delay in milliseconds between ticks of the sparkle loop.
     */
    int rate = 140;
    boolean isSparkling;
      
      public final static int CONCURRENT_SPARKLES 	= 5; 
      /* Used to cycle the sparkles */  private int currentSparkleId = 0;
      private Random random = new Random();
      /**
       * Stays false until a tick sees a nonzero measured size and computes the radii and offsets
       * below.
       */
      private boolean layoutParamLoaded = false;
      private int radiusX = 0;
      private int radiusY = 0;
      private int offsetX = 0;
      private int offsetY = 0;
      private Handler animationHandler;
      private ImageView [] sparkleImageViews;
      public final static int SPARKLE_HIGHLIGHT_DURATION = 500;
      public final static int SPARKLE_FADE_DURATION = 100;
      int sparkleImageSize;
      
      public static void addSparkleForView(Context context, View view) {
    	  // The cast requires the view's parent to be a FrameLayout, and the next line requires
    	  // FrameLayout.LayoutParams. Sharing those params gives the overlay the same size and
    	  // position as the view.
    	  FrameLayout parent = (FrameLayout) view.getParent();
    	  LayoutParams params = (LayoutParams) view.getLayoutParams();
    	  SparkleLayout sparkle = new SparkleLayout(context);
    	  sparkle.setLayoutParams(params);
    	  sparkle.setSparkling(true);
    	  parent.addView(sparkle);
      }
      
      public SparkleLayout(Context context) {
    	  super(context);
    	  init();
      }

      public SparkleLayout(Context context, AttributeSet attrs) {
    	  super(context, attrs);
    	  init();
      }

      public SparkleLayout(Context context, AttributeSet attrs, int defStyle) {
    	  super(context, attrs, defStyle);
    	  init();
      }
    
      private void cleanupSparkleAnimation() {
          if(animationHandler != null)
              animationHandler.removeCallbacksAndMessages(null);
      }
    
      private void setupSparkleAnimation() {
          // Cancelling first keeps repeated setSparkling(true) calls from stacking several loops
          // on old handlers.
          cleanupSparkleAnimation();
        
          animationHandler = new Handler();
          animationHandler.postDelayed(new Runnable() {
              @Override
              public void run() {
                  if(!layoutParamLoaded) {
                      // Wait until the layout has been measured before placing sparkles
                      if(getMeasuredHeight() != 0 && getMeasuredWidth() != 0) {
                          // E.g. a 400x200 layout with 36 px stars gives radiusX 140, radiusY 90,
                          // offsetX 182 and offsetY 82. Left margins then span 42 to 322, so a
                          // star stays inside the width.
                          radiusX = (int) (0.35 * getMeasuredWidth());
                          radiusY = (int) (0.45 * getMeasuredHeight());
                          offsetX = (int) (0.5 * (getMeasuredWidth() - sparkleImageSize));
                          offsetY = (int) (0.5 * (getMeasuredHeight() - sparkleImageSize));
                          
                          layoutParamLoaded = true;
                          for (ImageView sparkle : sparkleImageViews) {
                        	  sparkle.setVisibility(View.VISIBLE);
                        	  FrameLayout.LayoutParams lp = (LayoutParams) sparkle.getLayoutParams();
                        	  // Zero size keeps the now-visible stars from showing until a later
                        	  // tick places and sizes each one.
                        	  lp.width = 0;
                        	  lp.height = 0;
                        	  lp.gravity = Gravity.TOP | Gravity.LEFT;
                        	  sparkle.setLayoutParams(lp);
                          }
                      }
                  } else {
                      // The angle is uniform over a full turn. Distance is uniform in [0,1) and
                      // scales both radii, so stars gather more densely near the centre.
                      float tetha = random.nextFloat() * 3.14f * 2.0f;
                      float distance = random.nextFloat();
                      LayoutParams lp = (LayoutParams)sparkleImageViews[currentSparkleId].getLayoutParams();
                      lp.leftMargin = (int) (Math.cos(tetha) * distance * radiusX + offsetX);
                      // The sine is negated because screen y grows downward.
                      lp.topMargin = (int) (-Math.sin(tetha) * distance * radiusY + offsetY);
                      lp.width = getLayoutParams().width;
                      lp.height = getLayoutParams().height;

                      lp.width = sparkleImageSize;
                      lp.height = sparkleImageSize;
                      lp.gravity = Gravity.TOP | Gravity.LEFT;
                      sparkleImageViews[currentSparkleId].setLayoutParams(lp);
                      Animation anim =  AnimationUtils.loadAnimation(getContext(), R.anim.sparkle);
                      sparkleImageViews[currentSparkleId].startAnimation(anim);
                      
                      // Cycles through the pool, so with five stars and rate 140 each star is
                      // moved again about every 700 ms.
                      currentSparkleId++;
                      if(currentSparkleId >= CONCURRENT_SPARKLES) {
                          currentSparkleId = 0;
                      }
                  }

                  // The runnable reposts itself through animationHandler, so it keeps running at
                  // the same rate and cleanupSparkleAnimation can remove it.
                  animationHandler.postDelayed(this, rate);
              }
            }, rate);
      }

      public void init() {
        sparkleImageViews = new ImageView[CONCURRENT_SPARKLES];
        for(int i = 0; i < CONCURRENT_SPARKLES; i++) {
            sparkleImageViews[i] = new ImageView(getContext());
            sparkleImageViews[i].setImageDrawable(getResources().getDrawable(R.drawable.sparkle_star));
            sparkleImageViews[i].setVisibility(View.INVISIBLE);
            addView(sparkleImageViews[i]);
        }
        // Star size is one twentieth of the shorter screen side, e.g. 54 px on a 1080x1920
        // display.
        sparkleImageSize = Math.min(getResources().getDisplayMetrics().heightPixels, getResources().getDisplayMetrics().widthPixels) / 20;
      }
      
      public void setSparkling(boolean isSparkling) {
        this.isSparkling = isSparkling;
        // Only a true value starts the loop; passing false just cancels any pending tick and
        // leaves stars where they are.
        if(isSparkling) setupSparkleAnimation();
        else cleanupSparkleAnimation();
      }
}
