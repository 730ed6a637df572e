/*
 * A text view that, when its text is wider than its content area, draws the text itself and
 * scrolls it left in a loop. Each loop waits the start delay, animates an offset from zero to the
 * padded text width at a set speed in dp per second, then resets the offset and waits again.
 * Measurement runs after layout, is posted again on attach and is re-run on each setText.
 * Detaching cancels both the animator and any pending start.
 */
package ata.squid.pimd.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import ata.squid.common.R;

import com.qwerjk.better_text.SupportMagicTextView;

public class MarqueeTextView extends SupportMagicTextView {
    private boolean shouldAnimate;
    private String marqueeText;
    private String paddedMarqueeText;
    private float textWidth;
    private float offsetX;
    private final Handler pauseHandler;
    private ValueAnimator marqueeAnimator;
    /**
     * Spacer placed between the end of the text and the next repeated copy.
     */
    private static final String MARQUEE_TEXT_END = "      ";

    /**
     * Seconds of pause before each scroll pass; read from XML, defaulting to 0.8.
     */
    private float marqueeStartDelaySeconds;
    private int marqueeTextSpeedDp;
    private static final float DEFAULT_START_DELAY = 0.8f; // Delay in seconds before scrolling starts
    private static final int DEFAULT_TEXT_SPEED_DP = 30; // Speed in density-independent pixels per second

    public MarqueeTextView(Context context) {
        super(context);
        shouldAnimate = false;
        marqueeText = "";
        paddedMarqueeText = "";
        textWidth = 0f;
        offsetX = 0f;
        pauseHandler = new Handler(Looper.getMainLooper());
        marqueeAnimator = null;
        commonInit(null);
    }

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        shouldAnimate = false;
        marqueeText = "";
        paddedMarqueeText = "";
        textWidth = 0f;
        offsetX = 0f;
        pauseHandler = new Handler(Looper.getMainLooper());
        marqueeAnimator = null;
        commonInit(attrs);
    }

    public MarqueeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        shouldAnimate = false;
        marqueeText = "";
        paddedMarqueeText = "";
        textWidth = 0f;
        offsetX = 0f;
        pauseHandler = new Handler(Looper.getMainLooper());
        marqueeAnimator = null;
        commonInit(attrs);
    }

    private void cancelMarqueeAnimation() {
        if (marqueeAnimator != null) {
            marqueeAnimator.cancel();
        }
        // Cancelling the animator fires its onAnimationEnd, which posts a new delayed start.
        // Clearing the handler afterwards drops that post, so this order matters. The null check
        // covers calls that arrive while the superclass constructor runs, before pauseHandler is
        // assigned.
        if (pauseHandler != null) {
            pauseHandler.removeCallbacksAndMessages(null);
        }
    }

    private void commonInit(AttributeSet attrs) {
        setEllipsize(null); // Controlled manually for the marquee

        marqueeStartDelaySeconds = DEFAULT_START_DELAY;
        marqueeTextSpeedDp = DEFAULT_TEXT_SPEED_DP;
        if (getContext() != null && attrs != null) {
            TypedArray ta = null;
            try {
                ta = getContext().obtainStyledAttributes(attrs, R.styleable.MarqueeTextView);
                // Reads the styleable's attributes by position 0 and 1. Each one falls back to its
                // default when not set in XML.
                marqueeStartDelaySeconds = ta.getFloat(0, DEFAULT_START_DELAY);
                marqueeTextSpeedDp = ta.getInt(1, DEFAULT_TEXT_SPEED_DP);
            } finally {
                if (ta != null) ta.recycle();
            }
        }

        // Posted so that the first measurement runs after layout, when getWidth reflects the real
        // size.
        post(this::setupMarqueeAnimation);
    }

    private void setupMarqueeAnimation() {
        this.marqueeText = getText().toString();
        this.paddedMarqueeText = this.marqueeText + MARQUEE_TEXT_END;
        // Scrolls only when the measured text, cast to int, exceeds the content width. For
        // example, a 250 px text in a 200 px wide area animates, while a 180 px text is drawn
        // normally.
        this.shouldAnimate = (int) getPaint().measureText(this.marqueeText)
                > getWidth() - getCompoundPaddingRight() - getCompoundPaddingLeft();

        if (this.shouldAnimate) {
            this.textWidth = getPaint().measureText(this.paddedMarqueeText);
            startAnimationPausePhase();
        } else {
            // When the text fits, any running loop and pending start are stopped. The offset is
            // reset so onDraw falls back to the normal TextView drawing.
            cancelMarqueeAnimation();
            this.offsetX = 0f;
            invalidate();
        }
    }

    private void startAnimationPausePhase() {
        if (pauseHandler != null) {
            pauseHandler.postDelayed(this::startMarqueeAnimation, (long) (marqueeStartDelaySeconds * 1000));
        }
    }

    private void startMarqueeAnimation() {
        // Cancels first so only one animator and no queued start exist at a time.
        cancelMarqueeAnimation();

        final float density = getResources().getDisplayMetrics().density;
        // The scroll ends at the padded width, where the second copy sits exactly where the first
        // began, so resetting the offset to zero causes no visible jump.
        final float animationEndX = this.textWidth;

        // Calculate duration based on the padded text width and custom speed
        marqueeAnimator = ValueAnimator.ofFloat(0f, animationEndX);
        // Duration in ms is the padded width converted to dp, divided by the speed, times 1000.
        // For example, 300 px at density 2 and 30 dp/s gives 300 / 2 / 30 = 5 s, which is 5000 ms.
        long duration = (long) ((this.textWidth / density / (float) marqueeTextSpeedDp) * 1000);
        marqueeAnimator.setDuration(duration);
        marqueeAnimator.setInterpolator(new LinearInterpolator());

        marqueeAnimator.addUpdateListener(animation -> {
            Object animatedValue = animation.getAnimatedValue();
            if (animatedValue instanceof Float) {
                offsetX = (Float) animatedValue;
                invalidate();
            }
        });

        marqueeAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // This also runs when the animator is cancelled, which is why
                // cancelMarqueeAnimation clears the handler after cancelling.
                offsetX = 0f; // Reset for the next loop (starts from the beginning)
                invalidate();
                startAnimationPausePhase();
            }
        });

        marqueeAnimator.start();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Measures again after layout so scrolling resumes when the view returns to a window.
        post(this::setupMarqueeAnimation);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops both the animator and any delayed start, so nothing runs or redraws after the view
        // leaves the window.
        cancelMarqueeAnimation();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (this.shouldAnimate && getPaint() != null) {
            Paint paint = getPaint();
            paint.setColor(getCurrentTextColor());
            // Puts the baseline so the text is vertically centred. Ascent is negative, so with an
            // ascent of -20 and a descent of 5 the baseline is at height / 2 + 7.5.
            float textY = getHeight() / 2f - (paint.descent() + paint.ascent()) / 2f;

            // First instance of text
            canvas.drawText(
                    this.paddedMarqueeText,
                    getCompoundPaddingLeft() - offsetX,
                    textY,
                    paint
            );

            // Second instance of text to create seamless looping effect
            canvas.drawText(
                    this.marqueeText,
                    getCompoundPaddingLeft() - offsetX + this.textWidth,
                    textY,
                    paint
            );
        } else {
            // Used whenever the text fits, or before the first measurement has set shouldAnimate.
            super.onDraw(canvas);
        }
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(text, type);
        // Re-measures on each text change, so new text that becomes too wide starts scrolling and
        // text that now fits stops.
        setupMarqueeAnimation();
    }
}
