// Stand-in for com.github.lzyzsd.circleprogress.DonutProgress (the served circleprogress 1.1.0 lacks
// the public fields max, showText and startingDegree that LongShortTouchListener writes): a ring
// whose filled arc starts at startingDegree and covers progress/max of the circle, with the
// percentage in the middle when showText is on. It replaces the library class of the same name.
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class DonutProgress extends View {
    public int max = 100;
    public boolean showText = true;
    public int startingDegree = 0;

    private int progress;
    private final Paint unfinishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint finishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();

    public DonutProgress(Context context) {
        this(context, null);
    }

    public DonutProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DonutProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        unfinishedPaint.setStyle(Paint.Style.STROKE);
        unfinishedPaint.setStrokeWidth(4 * density);
        unfinishedPaint.setColor(Color.LTGRAY);
        finishedPaint.setStyle(Paint.Style.STROKE);
        finishedPaint.setStrokeWidth(4 * density);
        finishedPaint.setColor(Color.rgb(66, 145, 241));
        textPaint.setColor(Color.rgb(66, 145, 241));
        textPaint.setTextSize(18 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Progress is kept as given and drawn as is. With max 100, a progress of 25 sweeps 90° from
     * startingDegree and shows 25%. A progress of 150 sweeps 540°, which drawArc fills as a whole
     * ring, and shows 150%. The library instead wraps a value above max by taking it modulo max.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = finishedPaint.getStrokeWidth() / 2;
        ring.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawOval(ring, unfinishedPaint);
        float sweep = max > 0 ? 360f * progress / max : 0;
        canvas.drawArc(ring, startingDegree, sweep, false, finishedPaint);
        if (showText) {
            String text = (max > 0 ? progress * 100 / max : 0) + "%";
            float baseline = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(text, getWidth() / 2f, baseline, textPaint);
        }
    }
}
