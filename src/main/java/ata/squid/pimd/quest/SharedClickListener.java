/*
 * Provides one OnClickListener type that several screens share. It holds an owner and two opaque
 * arguments and forwards each click to one of four static handlers chosen by classId. Before the
 * call, owner, first and second are cast to the types that handler takes. If these values don't
 * match classId, the cast throws ClassCastException at click time rather than at construction. Any
 * classId other than 1, 2 or 3 falls to the default TargetedOfferBaseActivity handler.
 */
package ata.squid.pimd.quest;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import ata.squid.common.video_ads.VideoAdUserPreferences;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.targeted_offers.TargetedOfferBundleItem;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.pimd.guild.GuildMemberManageActivity;
import ata.squid.pimd.guild.GuildProfileActivity;
import ata.squid.pimd.targeted_offers.TargetedOfferBaseActivity;

// click listener shared by several screens; classId selects the target handler
public final class SharedClickListener implements View.OnClickListener {
    /**
     * Public and final; fixed at construction, so one instance always dispatches to the same
     * handler.
     */
    public final int classId;
    public final ContextWrapper owner;
    public final Object first;
    public final Object second;

    public SharedClickListener(ContextWrapper owner, Object first, Object second, int classId) {
        this.classId = classId;
        this.owner = owner;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(View view) {
        // 1 goes to VideoAdUserPreferences, 2 to GuildMemberManageActivity, 3 to
        // GuildProfileActivity; the clicked view is passed last in every case.
        switch (this.classId) {
            default:
                TargetedOfferBaseActivity.$r8$lambda$A99ZLzspZo8CTx9C3J0b3fQ0jT4((TargetedOfferBaseActivity) this.owner, (Item) this.first, (TargetedOfferBundleItem) this.second, view);
                return;
            case 1:
                VideoAdUserPreferences.$r8$lambda$SudWj7vwjfZz0rzCbDoR9_tjGzw((SquidApplication) this.owner, (Context) this.first, (Runnable) this.second, view);
                return;
            case 2:
                GuildMemberManageActivity.$r8$lambda$G5iDeZX_P4Ak01ZKWDUkvRMVxzs((GuildMemberManageActivity) this.owner, (CharSequence) this.first, (CharSequence) this.second, view);
                return;
            case 3:
                GuildProfileActivity.$r8$lambda$z4jWtVHAxv_78NevBcS1kO7KG04((GuildProfileActivity) this.owner, (CharSequence) this.first, (CharSequence) this.second, view);
                return;
        }
    }
}
