/*
 * Base frame for an avatar icon with a badge image laid over it. Each constructor calls setup,
 * which subclasses override to inflate their own layout before calling up to find the badge view.
 * displayAvatarBadge reads the avatar's badge name from the shared tech tree and either hides the
 * badge or has the shared media store load it.
 */
package ata.squid.pimd.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ata.core.activity.Injector;
import ata.squid.core.application.SquidApplication;
import ata.squid.pimd.R;

abstract public class AvatarIconWithBadge extends FrameLayout {
    @Injector.InjectView(R.id.avatar_badge)
    protected ImageView badgeImageView;

    public AvatarIconWithBadge(@NonNull Context context) {
        super(context);
        // An override of setup runs here, before the subclass's own field initializers, so it must
        // not rely on them.
        setup(context);
    }

    public AvatarIconWithBadge(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public AvatarIconWithBadge(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context);
    }

    public void displayAvatarBadge(int avatarId) {
        // The avatar id is looked up as a tech tree item, and its avatarIconBadge field holds the
        // badge image name.
        String badgeName = SquidApplication.sharedApplication.techTree.getItem(avatarId).avatarIconBadge;
        if (TextUtils.isEmpty(badgeName)) {
            // gone because we could have a badge image displayed in this badgeImageView already
            // and reused the view
            badgeImageView.setVisibility(GONE);
        } else {
            SquidApplication.sharedApplication.mediaStore.fetchAvatarIconBadgeImage(badgeName, badgeImageView);
            // Set visible after the fetch starts, undoing a GONE left by an earlier call on the
            // same view.
            badgeImageView.setVisibility(VISIBLE);
        }
    }

    public void makeBadgeInvisible() {
        badgeImageView.setVisibility(GONE);
    }

    public void setup(Context context) {
        // The badge child only exists if a subclass's setup has already inflated the layout before
        // calling this.
        badgeImageView = findViewById(R.id.avatar_badge);
        // Lets the badge draw outside this frame's bounds.
        setClipChildren(false);
    }
}
