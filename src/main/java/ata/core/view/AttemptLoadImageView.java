/*
 * Plain ImageView subclass that adds no behaviour; its three constructors pass straight through,
 * so it can be inflated from layouts with or without attributes and a style.
 */
package ata.core.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view base of the crop view; the images are set into it by the media store.
 */
public class AttemptLoadImageView extends ImageView {
    public AttemptLoadImageView(Context context) {
        super(context);
    }

    public AttemptLoadImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AttemptLoadImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
