package ata.squid.pimd.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewGroup;

import ata.squid.core.application.SquidApplication;

import com.safedk.android.analytics.brandsafety.DetectTouchUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.Map;

public class AvatarImageView extends CircleImageView {
    private int userId;

    // Rank in the last event mapped to the ring drawable drawn over the avatar
    private Map<Integer, String> rankToImageName = new HashMap<>();

    public AvatarImageView(Context context) {
        super(context);
        setup();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Forwards every touch to the brand safety touch tracker before normal dispatch; the
        // return value is left unchanged.
        DetectTouchUtils.viewOnTouch("de.hdodenhof.circleimageview", this, ev);
        return super.dispatchTouchEvent(ev);
    }

    public AvatarImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public AvatarImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    /**
     * Get the bounds for the drawable scaled to fit within the given frame while keeping its
     * aspect ratio, aligned to the end (bottom/right) of the frame.
     *
     * @param frame frame to fill
     * @param d     drawable for getting intrinsic size
     * @return bounds for drawable to fill container view
     */
    public Rect getBoundsAspectFit(Rect frame, Drawable d) {
        int intrinsicWidth = d.getIntrinsicWidth();
        int intrinsicHeight = d.getIntrinsicHeight();
        RectF srcRect = new RectF(0, 0, intrinsicWidth, intrinsicHeight);
        RectF dstRect = new RectF(frame);
        Matrix matrix = new Matrix();
        matrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.END);
        matrix.mapRect(srcRect);
        return new Rect(
                Math.round(srcRect.left),
                Math.round(srcRect.top),
                Math.round(srcRect.right),
                Math.round(srcRect.bottom)
        );
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // Only ranks 0, 1 and 2 have a ring, meaning gold, silver and bronze; any other rank draws
        // the plain avatar.
        int rank = SquidApplication.sharedApplication.accountStore.getEvents().playerRankInLastEvent(userId);
        if (rankToImageName.containsKey(rank)) {
            // The ring reaches past the avatar's own bounds, so the parent must stop clipping or
            // the overflow would be cut off.
            if (getParent() instanceof ViewGroup) {
                ((ViewGroup) getParent()).setClipChildren(false);
            }

            String imageName = rankToImageName.get(rank);

            // The drawable is looked up by name at draw time, so every name in the map must exist
            // as a drawable in this package.
            int resId = getContext().getResources().getIdentifier(imageName, "drawable", getContext().getPackageName());

            Drawable ring = getResources().getDrawable(resId);

            // Extend the bounds beyond the avatar for the ring
            // Actually have to go find the clipBounds
            Rect myBounds = canvas.getClipBounds();

            // Go from avatar top to badge top
            myBounds.top -= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            // Go from avatar left to badge left
            myBounds.left -= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
            // Go from avatar right to badge right
            myBounds.right += TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());

            // The ring keeps its aspect ratio and is aligned to the bottom of the enlarged area.
            ring.setBounds(getBoundsAspectFit(myBounds, ring));
            ring.draw(canvas);
        }
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setup() {
        rankToImageName.put(0, "ring_gold");
        rankToImageName.put(1, "ring_silver");
        rankToImageName.put(2, "ring_bronze");
    }

    /**
     * The archived flag is always false, so measuring always goes through the normal circle image
     * path.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec,
                             int heightMeasureSpec) {
        boolean archived = false;

        if (archived) {
            setMeasuredDimension(0, 0);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
