/*
 * Maps an avatar id to a named Lottie asset and plays it on a given view with per-name settings.
 * setupAnimationView filters out null input and Nougat API levels and looks up the name.
 * fetchLottieAnimation then checks the asset and, once the composition loads, calls playAnimation,
 * which sets looping and view order. An animation with a nonzero repeat interval instead gets an
 * AnimationTimer, stored by view id in a static map that removeTimer and stopAnimationView clear.
 * The timers post to the main looper.
 */
package ata.squid.pimd;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.LottieOnCompositionLoadedListener;
import com.airbnb.lottie.RenderMode;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AvatarAnimationHelper {

    /**
     * Live timers keyed by view id. Views that share an id share one slot, so setting up one of
     * them stops the other's timer.
     */
    private static final HashMap<Integer, AnimationTimer> animationTimers = new HashMap<>();

    /**
     * Avatar ids that have an animation. Two ids may share a name, and an id absent here hides the
     * view.
     */
    private static final Map<Integer, String> AVATAR_TO_ANIMATION_DICT = Collections.unmodifiableMap(new HashMap<Integer, String>() {
        {
            put(197414, "particles_animation");
            put(197415, "particles_animation");
            put(203788, "sigil");
            put(203789, "sigil_red");
            put(208916, "hearts_femme");
            put(208919, "hearts_masc");
            put(221594, "2026_LittleMonsterIdols_femme");
            put(221597, "2026_LittleMonsterIdols_masc");
        }
    });

    /**
     * Per-name settings. Every entry has repeatInterval 0, so setRepeat loops each of these
     * animations forever and makes no timer.
     */
    private static final Map<String, AnimationParams> ANIMATION_CONFIG_DICT = Collections.unmodifiableMap(new HashMap<String, AnimationParams>() {
        {
            put("particles_animation", new AnimationParams(false, 0));
            put("sigil", new AnimationParams(true, 0));
            put("sigil_red", new AnimationParams(true, 0));
            put("hearts_femme", new AnimationParams(false, 0));
            put("hearts_masc", new AnimationParams(false, 0));
            put("2026_LittleMonsterIdols_femme", new AnimationParams(false, 0));
            put("2026_LittleMonsterIdols_masc", new AnimationParams(false, 0));
        }
    });

    /**
     * Replays a non-looping animation at a fixed period on the main thread. It holds the view
     * weakly, so a dropped view ends the cycle instead of being kept alive.
     */
    public static class AnimationTimer implements Runnable {

        private final WeakReference<LottieAnimationView> weakLottieView;
        private final Handler handler;
        private final long repeatInterval;
        private final int viewId;

        /**
         * For a 2000 ms animation and an interval of 3000, playback restarts every 5000 ms. The
         * duration is read only once, here.
         */
        public AnimationTimer(LottieAnimationView lottieView, long repeatInterval) {
            weakLottieView = new WeakReference<>(lottieView);
            handler = new Handler(Looper.getMainLooper());
            // Add the animation's duration so repeats don't overlap.
            this.repeatInterval = lottieView.getDuration() + repeatInterval;
            this.viewId = lottieView.getId();
        }

        @Override
        public void run() {
            // Once the view is collected, the timer stops itself and drops its map entry, which
            // ends the repost cycle.
            LottieAnimationView lottieView = weakLottieView.get();
            if (lottieView == null) {
                stop();
                removeTimer(viewId);
                return;
            }
            // A hidden view skips this round, but the next round is still scheduled.
            if(lottieView.getVisibility() == View.VISIBLE) {
                lottieView.playAnimation();
            }
            handler.postDelayed(this, repeatInterval);
        }

        public void start() {
            // Stop only this Runnable before posting it again.
            handler.removeCallbacks(this);
            handler.post(this);
        }

        public void stop() {
            handler.removeCallbacks(this);
        }
    }

    /**
     * Runs callback after the composition loads. It runs it at once when the name is empty or the
     * asset can't be opened, and in those two cases it cancels the view's animation first.
     */
    private static void fetchLottieAnimation(Context ctx, String animName, LottieAnimationView lottieView, Runnable callback) {
        if (animName == null || animName.isEmpty()) {
            lottieView.cancelAnimation();
            callback.run(); // still notify the caller when there is no animation.
            return;
        }
        // Bare names get .json, so sigil becomes sigil.json. Names already ending in .json or .zip
        // are kept as they are.
        if (!(animName.endsWith(".json") || animName.endsWith(".zip"))) {
            animName = animName.concat(".json");
        }

        try {
            // Opening the asset only tests that it exists; an IOException sends control to the
            // catch.
            ctx.getAssets().open(animName);
            lottieView.setImageAssetsFolder("images/");
            lottieView.setAnimation(animName);
            // Clearing earlier listeners keeps a reused view from firing a stale callback. The new
            // listener removes itself after its first load.
            lottieView.removeAllLottieOnCompositionLoadedListener();
            lottieView.addLottieOnCompositionLoadedListener(new LottieOnCompositionLoadedListener() {
                @Override
                public void onCompositionLoaded(LottieComposition composition) {
                    callback.run();
                    lottieView.removeLottieOnCompositionLoadedListener(this);
                }
            });
        } catch (IOException exception) {
            lottieView.cancelAnimation();
            callback.run(); // still notify the caller when there is no animation.
        }
    }

    private static void playAnimationWithViews(String animName, LottieAnimationView lottieView, View backViewGroup, View frontViewGroup) {
        playAnimation(animName, lottieView, backViewGroup, frontViewGroup);
    }

    private static void playAnimation(String animName, LottieAnimationView lottieView, View backViewGroup, View frontViewGroup){
        // A name with no settings hides the view, stops any loop and plays nothing.
        AnimationParams params = ANIMATION_CONFIG_DICT.get(animName);
        if (params == null) {
            lottieView.setVisibility(View.INVISIBLE);
            lottieView.setRepeatCount(0);
            lottieView.cancelAnimation();
            return;
        }
        lottieView.setVisibility(View.VISIBLE);
        // Repeat mode and view order are set before playback starts.
        setRepeat(params, lottieView);
        setAtBack(params, backViewGroup, frontViewGroup);
        lottieView.playAnimation();
    }

    /**
     * Stops and forgets the timer for a view id; an unknown id does nothing.
     */
    private static void removeTimer(int viewId) {
        if (animationTimers.containsKey(viewId)) {
            AnimationTimer timer = animationTimers.get(viewId);
            animationTimers.remove(viewId);
            if (timer != null) {
                timer.stop();
            }
        }
    }

    /**
     * atBack true raises frontViewGroup above its siblings, and false raises backViewGroup.
     */
    private static void setAtBack(AnimationParams params, View backViewGroup, View frontViewGroup) {
        if (params.atBack) {
            frontViewGroup.bringToFront();
        } else {
            backViewGroup.bringToFront();
        }
    }

    /**
     * An interval of 0 loops inside Lottie. Otherwise the view plays once per run, and a fresh
     * timer replaces any earlier one for the same view id.
     */
    private static void setRepeat(AnimationParams params, LottieAnimationView lottieView) {
        if (params.repeatInterval == 0) {
            lottieView.setRepeatCount(LottieDrawable.INFINITE);
        } else {
            lottieView.setRepeatCount(0);
            AnimationTimer timer = new AnimationTimer(lottieView, params.repeatInterval);
            removeTimer(lottieView.getId());
            animationTimers.put(lottieView.getId(), timer);
            timer.start();
        }
    }
    /**
     * In this shorter form the Lottie view is passed as backViewGroup and the given group as
     * frontViewGroup. So atBack true lifts the group above the animation, and false lifts the
     * animation.
     */
    public static void setupAnimationView(Context ctx, LottieAnimationView lottieView, View backViewGroup, int avatarId) {
        setupAnimationView(ctx,lottieView, lottieView, backViewGroup, avatarId);
    }

    /**
     * Only cancels the repeat timer; a looping animation that is already playing keeps running.
     */
    public static void stopAnimationView(LottieAnimationView lottieView) {
        if(lottieView == null) {return;}
        removeTimer(lottieView.getId());
    }

    public static void setupAnimationView(Context ctx, LottieAnimationView lottieView, View backViewGroup, View frontViewGroup, int avatarId) {
        if (ctx == null || lottieView == null || backViewGroup == null || frontViewGroup == null) {
            return;
        }
        // On the two Nougat API levels listed there, setup returns before touching the view.
        for (int i : LottieAnimatedView.NougatVersions) {
            if (i == Build.VERSION.SDK_INT) {
                return;
            }
        }
        lottieView.setRenderMode(RenderMode.HARDWARE);

        // Example: avatar 203788 gives sigil, which plays with atBack true. An id not in the table
        // cancels and hides the view.
        final String animName = AVATAR_TO_ANIMATION_DICT.get(avatarId);
        if (animName == null) {
            lottieView.cancelAnimation();
            lottieView.setVisibility(View.INVISIBLE);
            return;
        }

        // Playback and view ordering run from the callback, after the composition loads or the
        // fetch gives up.
        fetchLottieAnimation(ctx, animName, lottieView, () -> {
            playAnimationWithViews(animName, lottieView, backViewGroup, frontViewGroup);
        });
    }

    /**
     * Per-animation settings. atBack picks which view is raised, and repeatInterval is the pause
     * in ms between timer-driven replays, with 0 meaning a continuous loop.
     */
    public static class AnimationParams {
        public Boolean atBack;
        public long repeatInterval;

        public AnimationParams(Boolean atBack, long repeatInterval) {
            this.atBack = atBack;
            this.repeatInterval = repeatInterval;
        }
    }
}
