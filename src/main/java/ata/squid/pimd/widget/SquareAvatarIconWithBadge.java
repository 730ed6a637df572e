/*
 * Avatar-with-badge variant that inflates a square layout into itself and then runs the parent's
 * setup. Its constructors pass straight through to AvatarIconWithBadge.
 */
package ata.squid.pimd.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ata.core.activity.Injector;
import ata.squid.pimd.R;

public class SquareAvatarIconWithBadge extends AvatarIconWithBadge {

    /**
     * Filled by the explicit lookup in setup right after inflation, so it refers to the view from
     * the square layout.
     */
    @Injector.InjectView(R.id.battle_list_item_avatar)
    private ImageView avatarImg;

    public SquareAvatarIconWithBadge(@NonNull Context context) {
        super(context);
    }

    public SquareAvatarIconWithBadge(@NonNull Context context,
                                     @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareAvatarIconWithBadge(@NonNull Context context,
                                     @Nullable AttributeSet attrs,
                                     int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setup(Context context) {
        // Inflating before super.setup means the layout's views are already children of this view
        // when the parent's setup runs.
        LayoutInflater.from(context).inflate(R.layout.square_avatar_icon_with_badge, this, true);

        avatarImg = (ImageView) findViewById(R.id.battle_list_item_avatar);

        super.setup(context);
    }
}
