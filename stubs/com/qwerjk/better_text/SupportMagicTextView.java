// Stand-in for com.qwerjk.better_text.SupportMagicTextView (library never published): the same outlined
// TextView as MagicTextView, with the same constructors; MarqueeTextView extends it.
package com.qwerjk.better_text;

import android.content.Context;
import android.util.AttributeSet;

public class SupportMagicTextView extends MagicTextView {
    public SupportMagicTextView(Context context) {
        super(context);
    }

    public SupportMagicTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SupportMagicTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
