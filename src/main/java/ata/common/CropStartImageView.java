/*
 * Scales the drawable uniformly so it covers the whole frame, anchored at the top-left corner, so
 * any overflow is cut off at the right or bottom.
 */
package ata.common;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

import ata.core.view.AttemptLoadImageView;

public class CropStartImageView extends AttemptLoadImageView {
    public CropStartImageView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            setup();
    }

    public CropStartImageView(Context context, AttributeSet attrs) {
            super(context, attrs);
            setup();
    }

    public CropStartImageView(Context context) {
            super(context);
            setup();
    }

    private void setup() {
            // The MATRIX scale type is needed for the matrix set in setFrame to take effect.
            this.setScaleType(ImageView.ScaleType.MATRIX);
    }

    @Override
    public boolean setFrame(int l, int t, int r, int b) {
            //Get matrix
            if(getDrawable() == null) return super.setFrame(l,  t, r, b);

            Matrix matrix = getImageMatrix();;

            //Original width/ height
            float originalWidth = getDrawable().getIntrinsicWidth();
            float originalHeight = getDrawable().getIntrinsicHeight();

            //Frame width/height
            float drawableWidth = r - l;
            float drawableHeight = b - t;
            float uniformScale = 1;

            float wScale = drawableWidth / originalWidth;
            float hScale = drawableHeight / originalHeight;
            // Choosing the larger scale makes both sides cover the frame: a 200×100 image in a
            // 100×100 frame scales by 1, so half of its width is cropped.
            if(hScale > wScale) uniformScale = hScale;
            else uniformScale = wScale;

            //Set scale
            matrix.setScale(uniformScale, uniformScale, 0, 0);

            //Assign and return
            setImageMatrix(matrix);
            return super.setFrame(l, t, r, b);
    }
}
