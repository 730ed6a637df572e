/*
 * Hooks the filtering step of MultiAutoCompleteTextView. With no exclude pattern or no filter, the
 * platform behaviour runs. Otherwise the token between start and end is cleaned and passed to the
 * filter, with this view as the listener told when filtering completes.
 */
package ata.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

/**
 * Token-completing text view whose suggestions are matched against the current token with the
 * characters of the exclude pattern taken out; the tokenizer is set by the caller.
 */
public class TokenAutoCompleteTextView extends MultiAutoCompleteTextView {
    private String excludeRegex = null;

    public TokenAutoCompleteTextView(Context context) {
        super(context);
    }

    public TokenAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TokenAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Characters matching regex are left out of the token when suggestions are looked up.
     */
    public void setExcludeRegex(String regex) {
        this.excludeRegex = regex;
    }

    @Override
    protected void performFiltering(CharSequence text, int start, int end, int keyCode) {
        if (excludeRegex == null || getFilter() == null) {
            super.performFiltering(text, start, end, keyCode);
            return;
        }
        // The pattern goes to String.replaceAll, so it is a Java regular expression; for example,
        // "[@#]" turns the token "@bob" into "bob".
        getFilter().filter(text.subSequence(start, end).toString().replaceAll(excludeRegex, ""), this);
    }
}
