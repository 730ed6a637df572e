/*
 * Renders each autocomplete suggestion row by letting ArrayAdapter bind the default view and then
 * restyling it for the entry. Every row starts with the enabled colors and no image. A sticker
 * entry with a nonzero id loads its image and, if the player's inventory lacks that item, switches
 * to the disabled colors. A touch listener then swallows all touches on disabled rows and shows a
 * not-owned toast when the finger lifts, while enabled rows pass touches on to normal selection.
 */
package ata.squid.pimd.chat;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ata.common.ActivityUtils;
import ata.squid.common.chat.AutoCompleteDataSource;
import ata.squid.core.application.SquidApplication;
import ata.squid.pimd.R;

public class AutoCompleteArrayAdapter extends ArrayAdapter<AutoCompleteDataSource> {
    public AutoCompleteArrayAdapter(@NonNull Context context, @LayoutRes int resource, @IdRes int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        final TextView autoCompleteTextView = v.findViewById(R.id.auto_complete_text_view);
        final ImageView autoCompleteImageView = v.findViewById(R.id.auto_complete_image_view);
        // The image is cleared first because convertView may be a recycled row still showing an
        // earlier sticker, which non-sticker entries would otherwise keep.
        autoCompleteImageView.setImageDrawable(null);

        AutoCompleteDataSource data = getItem(position);
        boolean enabled = true;

        // Enabled colors are reset on every call because a recycled view may still carry the
        // disabled styling from an earlier unowned sticker.
        v.setBackgroundResource(R.color.autocomplete_background_enabled);
        autoCompleteTextView.setTextColor(getContext().getResources().getColor(R.color.autocomplete_text_enabled));

        switch (data.type) {
            // Sticker entries
            case AutoCompleteDataSource.TYPE_STICKER:
                // A stickerId of 0 skips both the image fetch and the ownership check, so such a
                // row stays enabled.
                if (data.stickerId != 0) {
                    SquidApplication.sharedApplication.mediaStore.fetchItemImage(data.stickerId, true, autoCompleteImageView);
                    if (!SquidApplication.sharedApplication.accountStore.getInventory().hasItem(data.stickerId)) {
                        enabled = false;
                        v.setBackgroundResource(R.color.autocomplete_background_disabled);
                        autoCompleteTextView.setTextColor(getContext().getResources().getColor(R.color.autocomplete_text_disabled));
                    }
                }
                break;
        }

        // The anonymous listener needs an effectively final value, so the flag is copied once its
        // final state is known.
        final boolean enabledFinal = enabled;
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!enabledFinal) {
                    // The toast is shown only on ACTION_UP so that one tap gives one toast, not
                    // one for each down or move event.
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        ActivityUtils.makeToast(getContext(), R.string.sticker_not_owned, Toast.LENGTH_SHORT).show();
                    }
                    // Returning true consumes the whole gesture, so the dropdown never sees a
                    // click and an unowned sticker cannot be picked; false leaves normal handling.
                    return true;
                }

                return false;
            }
        });

        return v;
    }
}
