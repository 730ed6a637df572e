/*
 * Circular avatar with a badge. setup inflates the avatar-and-badge layout into the frame, finds
 * the avatar image, then lets the base class find the badge. setupAvatarAndBadge gives the user id
 * to the avatar image and shows or hides the badge based on the player's avatar.
 */
package ata.squid.pimd.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ata.core.activity.Injector;
import ata.squid.core.models.player.PlayerAvatar;
import ata.squid.pimd.R;

/**
 * Circular player avatar with an overlaid badge
 */
public class CircleAvatarIconWithBadge extends AvatarIconWithBadge {
    @Injector.InjectView(R.id.chat_item_avatar)
    private AvatarImageView avatarImageView;

    public CircleAvatarIconWithBadge(@NonNull Context context) {
        super(context);
    }

    public CircleAvatarIconWithBadge(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleAvatarIconWithBadge(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setImageResource(int src) {
        avatarImageView.setImageResource(src);
    }

    @Override
    public void setTag(int key, Object tag) {
        // Keyed tags are stored on the inner avatar image, not on this frame.
        avatarImageView.setTag(key, tag);
    }

    @Override
    public void setup(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.circle_avatar_icon_with_badge, this, true);

        // Assigned here because setup runs from the base constructor, before this class's
        // constructor body.
        avatarImageView = findViewById(R.id.chat_item_avatar);

        // The base setup must come after inflation so the badge view already exists.
        super.setup(context);
    }

    public void setupAvatarAndBadge(int userId, PlayerAvatar avatar) {
        // AvatarImageView uses this id to look up the player's rank in the last event when it
        // draws its ring.
        avatarImageView.setUserId(userId);

        if (avatar != null) {
            displayAvatarBadge(avatar.avatarId);
        } else {
            // With no avatar the badge is hidden explicitly, in case an earlier call had shown
            // one.
            badgeImageView.setVisibility(GONE);
        }
    }
}
