/*
 * Static helpers for Android views that show and hide the soft keyboard, and that apply a font
 * asset and an optional vertical text gradient taken from a view's CustomFontTextView XML
 * attributes. setCustomFont resolves the font through getTypeface, which loads files from the
 * assets "fonts/" folder. Each typeface that loads successfully is kept in a static map shared by
 * all callers.
 */
package ata.helpfish.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import ata.helpfish.R;

import java.util.HashMap;
import java.util.Map;

class Utils {
    /**
     * Keyed by the trimmed asset name. Failed loads are not stored, so they are retried on every
     * call.
     */
    private static Map<String, Typeface> typefaceCache = new HashMap<>();

    static void showKeyboardTo(EditText editText) {
        // Focus is requested first so the input method has a focused view to attach to.
        editText.requestFocus();
        InputMethodManager inputManager = (InputMethodManager)
                editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
    }

    static void hideKeyboard(Activity activity) {
        // Nothing is done without an activity or a focused view, because the hide call needs that
        // view's window token.
        if (activity == null)
            return;

        View focusedView = activity.getCurrentFocus();
        if (focusedView == null)
            return;

        InputMethodManager inputManager = (InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
    }

    static void setCustomFont(TextView textView, Context context, AttributeSet attrs) {
        // Returns early in the layout editor preview, where neither the attributes nor the assets
        // are applied.
        if (textView.isInEditMode()) {
            return;
        }

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomFontTextView);
        if (a == null) {
            return;
        }
        Typeface tf = getTypeface(context, a.getString(R.styleable.CustomFontTextView_typefaceAsset));
        if (tf != null) {
            Typeface oldFont = textView.getTypeface();
            // Keeps the view's current style, such as bold, when swapping the typeface.
            int oldStyle = oldFont == null ? Typeface.NORMAL : oldFont.getStyle();
            textView.setTypeface(tf, oldStyle);
        }


        // Integer.MIN_VALUE marks an unset color, and the gradient is applied only when both ends
        // are set.
        int gradientStartColor = a.getColor(R.styleable.CustomFontTextView_gradientStartColor, Integer.MIN_VALUE);
        int gradientEndColor = a.getColor(R.styleable.CustomFontTextView_gradientEndColor, Integer.MIN_VALUE);
        if (gradientStartColor != Integer.MIN_VALUE && gradientEndColor != Integer.MIN_VALUE) {
            // The gradient runs top to bottom over one line height with REPEAT tiling, so each
            // following line repeats the same gradient.
            Shader textShader = new LinearGradient(0, 0, 0, textView.getLineHeight(),
                    new int[]{gradientStartColor, gradientEndColor},
                    new float[]{0, 1}, Shader.TileMode.REPEAT);
            textView.getPaint().setShader(textShader);
        }

        a.recycle();
    }

    private static Typeface getTypeface(Context context, String typefaceAsset) {
        // typefaces are cached by asset name
        if (typefaceAsset == null || typefaceAsset.trim().isEmpty()) {
            typefaceAsset = context.getString(R.string.default_font);
        }

        typefaceAsset = typefaceAsset.trim();

        Typeface result = typefaceCache.get(typefaceAsset);
        if (result != null) {
            return result;
        }

        AssetManager assets = context.getAssets();
        try {
            // Any load failure is swallowed and leaves result null, so setCustomFont keeps the
            // view's existing typeface.
            result = Typeface.createFromAsset(assets, "fonts/" + typefaceAsset);
        } catch (Exception ignored) {
        }

        if (result != null) {
            typefaceCache.put(typefaceAsset, result);
        }

        return result;
    }

    private Utils() {
    }
}
