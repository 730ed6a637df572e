/*
 * Button that draws its text twice on every draw. The first pass outlines the glyphs in the stroke
 * width and color read from XML attributes, and the second fills them in the button's own text
 * color on top. Without attributes, the stroke keeps a zero width and a transparent color.
 */
package ata.squid.pimd.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

import ata.core.util.DebugLog;
import ata.squid.common.R;

/**
 * AppCompatButton that draws its text with an outline in a possibly separate color
 */
public class ButtonWithStroke extends AppCompatButton {
    private float strokeWidth = 0f;
    @ColorInt
    private int strokeColor = Color.TRANSPARENT;

    public ButtonWithStroke(@NonNull Context context) {
        // Chains to the three-argument constructor, which skips attribute reading when attrs is
        // null.
        this(context, null);
    }

    public ButtonWithStroke(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ButtonWithStroke(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (attrs != null) {
            initAttributes(context, attrs);
        }
    }

    private void initAttributes(@NonNull Context context, @NonNull AttributeSet attrs) {
        try {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ButtonWithStroke);
            try {
                // Styled attribute indices: 1 is the stroke width, 0 the stroke color
                strokeWidth = typedArray.getDimension(1, 0f);
                // A set that lacks the stroke color attribute gives black, unlike the transparent
                // field default used when no attributes are passed.
                strokeColor = typedArray.getColor(0, Color.BLACK);
            } finally {
                // Recycled in finally so the TypedArray is released even if reading a value
                // throws.
                typedArray.recycle();
            }
        } catch (Exception error) {
            // Failures are only logged, and the stroke keeps any values already read.
            DebugLog.e("ButtonWithStroke", String.format("Failed to retrieve TypedArray with exception: " + error));
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Saved first because the setTextColor call below replaces the current text color.
        int originalTextColor = getCurrentTextColor();
        Paint paint = getPaint();
        // getPaint is the paint that super.onDraw draws with, so these settings decide how the two
        // passes look.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeMiter(10f);

        // Draw the outline in the stroke color
        setTextColor(strokeColor);

        // First pass: only the glyph outlines, in the stroke color.
        super.onDraw(canvas);

        paint.setStyle(Paint.Style.FILL);

        // Then draw the fill in the original text color
        setTextColor(originalTextColor);

        setGravity(Gravity.CENTER);
        // Second pass: glyphs filled in the saved color over the outline, so the stroke shows only
        // around the edges.
        super.onDraw(canvas);
    }
}
