/*
 * Speech bubble for tutorial screens. Callers set the title, avatar and lines, then call start(),
 * which fades the bubble in. Each tap advances a line, and a tap on the last line fades the bubble
 * out. contentIndex tracks the shown line, and animating blocks taps during either fade.
 */
package ata.squid.pimd.tutorial;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ata.squid.pimd.R;

/**
 * A tutorial character's speech bubble: avatar, speaker name and one line of speech at a time
 * (lines may hold HTML). Hidden until start(). Each tap shows the next line; the tap on the last
 * line fades the bubble out. viewListener hears when the intro has shown, when that last tap's
 * animation begins and when it ends.
 */
public class TutorialDialogueView extends FrameLayout {
    /**
     * Length, in milliseconds, of both the fade-in and the fade-out.
     */
    private static final long ANIMATION_DURATION = 300;

    public TutorialDialogueViewListener viewListener;

    private final ImageView avatarView;
    private final TextView titleView;
    private final TextView contentView;
    /**
     * Lines in the order they were added; the list is only emptied by clearSpeechContent.
     */
    private final List<CharSequence> speechContent = new ArrayList<CharSequence>();
    private int contentIndex = 0;
    /**
     * True during a fade; taps are ignored meanwhile.
     */
    private boolean animating = false;

    /**
     * Overridden as needed; all three do nothing by default.
     */
    public static abstract class TutorialDialogueViewListener {
        public void introAnimationFinished() {}

        public void beginningOfScreenClickAnimation() {}

        public void endOfScreenClickAnimation() {}
    }

    public TutorialDialogueView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_tutorial_dialogue, this, true);
        avatarView = (ImageView) findViewById(R.id.tutorial_dialogue_avatar);
        titleView = (TextView) findViewById(R.id.tutorial_dialogue_title);
        contentView = (TextView) findViewById(R.id.tutorial_dialogue_content);
        // Tess speaks unless another avatar is set.
        avatarView.setImageResource(ata.squid.common.R.drawable.top_tess);
        // Hidden until start(); the view handles its own taps.
        setVisibility(View.GONE);
        setOnClickListener(v -> onScreenClick());
    }

    public void setSpeechTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setAvatar(int drawableResId) {
        avatarView.setImageResource(drawableResId);
    }

    public void addSpeechContent(CharSequence content) {
        speechContent.add(content);
    }

    public void clearSpeechContent() {
        speechContent.clear();
        contentIndex = 0;
    }

    /**
     * Shows the bubble from the first line.
     */
    public void start() {
        // Resetting the index lets a cleared-and-refilled bubble start again from its first line.
        contentIndex = 0;
        showContent();
        setVisibility(View.VISIBLE);
        animating = true;
        runAnimation(0f, 1f, () -> {
            animating = false;
            if (viewListener != null) {
                viewListener.introAnimationFinished();
            }
        });
    }

    private void showContent() {
        // An empty list shows a blank line instead of failing on the index.
        CharSequence content = contentIndex < speechContent.size() ? speechContent.get(contentIndex) : "";
        // Only the text is kept: spans already on a styled CharSequence are dropped, and
        // formatting comes from HTML markup alone.
        contentView.setText(Html.fromHtml(content.toString()));
    }

    private void onScreenClick() {
        if (animating) {
            return;
        }
        // Example with three lines: taps one and two show lines two and three, and tap three
        // starts the fade-out. With no lines, the first tap closes the bubble.
        if (contentIndex + 1 < speechContent.size()) {
            contentIndex++;
            showContent();
            return;
        }
        // Read once: a listener may set a new one (and start again) when the bubble closes.
        final TutorialDialogueViewListener listener = viewListener;
        if (listener != null) {
            listener.beginningOfScreenClickAnimation();
        }
        animating = true;
        runAnimation(1f, 0f, () -> {
            animating = false;
            // The alpha animation does not keep its end value, so setting GONE is what actually
            // hides the bubble after the fade.
            setVisibility(View.GONE);
            if (listener != null) {
                listener.endOfScreenClickAnimation();
            }
        });
    }

    /**
     * Runs onEnd on the animation's end; start and close use it to clear animating and call the
     * listener.
     */
    private void runAnimation(float from, float to, final Runnable onEnd) {
        AlphaAnimation animation = new AlphaAnimation(from, to);
        animation.setDuration(ANIMATION_DURATION);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation a) {}

            @Override
            public void onAnimationEnd(Animation a) {
                onEnd.run();
            }

            @Override
            public void onAnimationRepeat(Animation a) {}
        });
        startAnimation(animation);
    }
}
