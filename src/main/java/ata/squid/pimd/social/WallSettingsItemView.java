/*
 * A fixed-height checkable row that inflates its own layout holding a check icon and a text label,
 * and keeps a single checked flag. Changing the flag through setChecked or toggle sets the icon's
 * image level and refreshes the drawable state, which onCreateDrawableState extends with
 * state_checked so drawables can react to it.
 */
package ata.squid.pimd.social;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.StringRes;

import ata.squid.pimd.R;

import com.qwerjk.better_text.MagicTextView;

public class WallSettingsItemView extends LinearLayout implements Checkable {
    private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };
    /**
     * The constructor converts this to pixels by multiplying by screen density, for example 28 ×
     * 2.0 = 56 px or 28 × 1.5 = 42 px.
     */
    private static final int HEIGHT = 28; // in dp

    private boolean checked;
    private final ImageView checkIcon;
    private final MagicTextView textView;

    public WallSettingsItemView(Context context) {
        super(context);
        // attachToRoot is true, so the inflated children become children of this row; the
        // findViewById calls below depend on that and must stay after this inflate.
        LayoutInflater.from(context).inflate(R.layout.wall_settings_item, this, true);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int h = (int)(HEIGHT * metrics.density);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h));
        setBackgroundResource(R.drawable.wall_settings_item_bg);
        checkIcon = findViewById(R.id.wall_settings_item_checkbox);
        textView = findViewById(R.id.wall_settings_item_text);
    }

    public CharSequence getText() {
        return textView.getText();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is requested so mergeDrawableStates has room to append state_checked when
        // the row is checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked())
            View.mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        return drawableState;
    }

    @Override
    public void setChecked(boolean checked) {
        // Only a real change updates the icon and the drawable state, so repeated calls with the
        // same value do nothing.
        if (this.checked != checked) {
            this.checked = checked;
            // Level 1 marks the checked look and level 0 the unchecked one.
            checkIcon.setImageLevel(checked ? 1 : 0);
            refreshDrawableState();
        }
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public void setText(@StringRes int textResId) {
        textView.setText(textResId);
    }

    public void setText(String text) {
        textView.setText(text);
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
