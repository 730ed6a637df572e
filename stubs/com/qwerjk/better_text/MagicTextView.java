// Stand-in for com.qwerjk.better_text.MagicTextView (library never published): a TextView that draws
// an outline (stroke) behind its text. Code calls setStroke(float, int) and setStrokeColor(int);
// layouts set the app's MagicTextView styleable (res/values/attrs.xml), read here by index like
// SquidEditText does: 4-7 outer shadow colour/dx/dy/radius, 8 stroke on/off, 9 stroke colour,
// 10 stroke join (miter, bevel, round), 11 stroke width, 15 typeface (assets/fonts/<name>.ttf).
// The inner shadow, text background and text gradient attributes are not drawn.
package com.qwerjk.better_text;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.concurrent.ConcurrentHashMap;

import ata.squid.common.R;

public class MagicTextView extends TextView {
    private static final ConcurrentHashMap<String, Typeface> typefaces = new ConcurrentHashMap<String, Typeface>();

    private float strokeWidth;
    private int strokeColor;
    private Paint.Join strokeJoin = Paint.Join.MITER;
    private boolean frozen;

    public MagicTextView(Context context) {
        super(context);
    }

    public MagicTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public MagicTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MagicTextView, 0, 0);
        try {
            // Only this one outer shadow is kept, set through TextView's own shadow layer on the
            // text paint, so the stroke pass draws it as well. The library instead keeps a list
            // filled by addOuterShadow and draws the text once for each shadow.
            if (a.hasValue(4)) {
                setShadowLayer(a.getDimension(7, 0), a.getDimension(5, 0), a.getDimension(6, 0), a.getColor(4, 0));
            }
            if (a.getBoolean(8, true) && a.hasValue(11)) {
                strokeWidth = a.getDimension(11, 0);
                strokeColor = a.getColor(9, 0xFF000000);
                strokeJoin = new Paint.Join[] {Paint.Join.MITER, Paint.Join.BEVEL, Paint.Join.ROUND}[a.getInt(10, 0)];
            }
            String fontName = a.getString(15);
            if (fontName != null && !isInEditMode()) {
                if (!typefaces.containsKey(fontName)) {
                    typefaces.put(fontName, Typeface.createFromAsset(getContext().getAssets(), "fonts/" + fontName + ".ttf"));
                }
                setTypeface(typefaces.get(fontName));
            }
        } finally {
            a.recycle();
        }
    }

    public void setStroke(float width, int color) {
        strokeWidth = width;
        strokeColor = color;
        invalidate();
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (strokeWidth <= 0) {
            super.onDraw(canvas);
            return;
        }
        // The outline is the text drawn once more underneath, in the stroke colour and paint style.
        // Changing the text colour would ask for another draw, so that is held back meanwhile.
        frozen = true;
        ColorStateList textColors = getTextColors();
        Paint paint = getPaint();
        setTextColor(strokeColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeJoin(strokeJoin);
        super.onDraw(canvas);
        paint.setStyle(Paint.Style.FILL);
        setTextColor(textColors);
        super.onDraw(canvas);
        frozen = false;
    }

    @Override
    public void invalidate() {
        if (!frozen) {
            super.invalidate();
        }
    }

    @Override
    public void requestLayout() {
        if (!frozen) {
            super.requestLayout();
        }
    }
}
