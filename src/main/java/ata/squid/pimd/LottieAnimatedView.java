/*
 * A Lottie view that places itself in a RelativeLayout by fractions of the parent's size. It plays
 * an animation from assets or, if the asset is missing, from the media domain. addToView computes
 * the layout, fetches the animation and then calls setUpAnimation, which either loops continuously
 * or posts a Runnable that replays at the configured interval. Playback is suppressed on excluded
 * SDK levels, and the replay cycle ends when the view leaves its window.
 */
package ata.squid.pimd;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.groupmission.LocationParams;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.RenderMode;
import com.safedk.android.analytics.brandsafety.DetectTouchUtils;

import java.io.IOException;

public class LottieAnimatedView extends com.airbnb.lottie.LottieAnimationView {

    /**
     * Shared with AvatarAnimationHelper, which skips setup on these API levels, 24 and 25.
     */
    public static int[] NougatVersions= { Build.VERSION_CODES.N, Build.VERSION_CODES.N_MR1 };

    // The private values
    private Context mContext;

    private final Handler animationHandler = new Handler(Looper.getMainLooper());

    /**
     * Replays and reschedules itself. Once the view has no window token it returns without
     * reposting, so the cycle ends.
     */
    private final Runnable runAnimation = new Runnable() {

        @Override
        public void run() {
            if (getWindowToken() == null) {
                return;
            }
            playAnimation();
            animationHandler.postDelayed(this, params.repeatInterval);
        }
    };

    /**
     * The last value given to setVisible; it starts as false.
     */
    private boolean visible;

    // The params in a class
    private LocationParams params;

    private int[] mExcludeVersions;

    public LottieAnimatedView(Context nContext, LocationParams params) {
        super(nContext);

        mContext = nContext;
        this.params = params;
        // No excluded versions by default, so this constructor never blocks playAnimation.
        this.mExcludeVersions = new int[0];
    }

    public LottieAnimatedView(Context nContext, LocationParams params, int[] nExcludeVersions) {
        super(nContext);

        mContext = nContext;
        this.params = params;
        this.mExcludeVersions = nExcludeVersions;
    }

    private void playOnClick(View v){
        playAnimation();
    }

    /**
     * Runs after the animation is set. A tap replays it; repeatInterval 0 loops forever, while any
     * other value starts the timed Runnable.
     */
    private void setUpAnimation(){
        setRenderMode(RenderMode.HARDWARE);
        setOnClickListener(this::playOnClick);
        if(params.repeatInterval==0)
            loop(true);
        else
            animationHandler.post(runAnimation);

    }

    // The essential method to draw object
    public void addToView(RelativeLayout parentRelativeLayout){

        // Find out how big that parent is
        int parentHeight = parentRelativeLayout.getHeight();
        int parentWidth = parentRelativeLayout.getWidth();

        // What are the params?
        double relativeLeft = params.relativeToLeft;
        double relativeTop = params.relativeToTop;
        double relativeHeight = params.relativeHeight;
        double relativeWidth = params.relativeWidth;

        // Ready to cook up some params
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams((int) (parentWidth * relativeWidth ), (int) (parentHeight * relativeHeight));

        // Example: a 1000x800 parent with width 0.2, height 0.25, left 0.1 and top 0.5 gives a
        // 200x200 view at margins 100 and 400. A parent not yet laid out reports 0 and yields a
        // zero-sized view.
        layoutParams.leftMargin = (int) (parentWidth * relativeLeft);
        layoutParams.topMargin = (int) (parentHeight * relativeTop);

        // Both fetch paths run the callback synchronously, so setUpAnimation finishes before the
        // view is added to the parent.
        fetchLottieAnimation(params.animName, this, this::setUpAnimation);
        parentRelativeLayout.addView(this, layoutParams);
    }

    public void fetchLottieAnimation(String animName, LottieAnimationView lottieView, Runnable callback){
        final String domain = SquidApplication.sharedApplication.mediaStore.getMediaDomain();
        // Uses contains, not endsWith, so any name holding .json or .zip is kept; every other name
        // gets .json appended.
        animName =  !(animName.contains(".json") | animName.contains(".zip"))  ?  animName + ".json" : animName;
        final String animLink = "https://" + domain + "/animation/lottie/" + animName ;
        try {
            // Opening the asset tests that it is bundled. If it is not, the same name is loaded
            // from the media domain's lottie path.
            mContext.getAssets().open(animName);
            lottieView.setImageAssetsFolder("images/");
            lottieView.setAnimation(animName);
            callback.run();
        } catch (IOException exception) {
            lottieView.setAnimationFromUrl(animLink);
            callback.run();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels pending replays so the handler stops driving the detached view.
        animationHandler.removeCallbacks(runAnimation);
    }

    @Override
    public void playAnimation() {
        // On an excluded SDK level, taps, timer replays and setVisible all pass through here and
        // play nothing.
        for(int excludeVersion : mExcludeVersions) {
            if(excludeVersion  == Build.VERSION.SDK_INT)
                return;
        }

        super.playAnimation();
    }

    public void setVisible(boolean visible) {
        // Only looping animations react, and only when the value changes. Since visible starts
        // false, a first setVisible(false) does nothing, and setVisible(true) plays.
        if (params.repeatInterval == 0 && this.visible != visible) {
            if (visible) {
                playAnimation();
            } else {
                pauseAnimation();
            }
        }
        this.visible = visible;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Each touch is handed to DetectTouchUtils before normal dispatch.
        DetectTouchUtils.viewOnTouch("com.airbnb.lottie", this, event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(!true) {
            setMeasuredDimension(0, 0);
            return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
