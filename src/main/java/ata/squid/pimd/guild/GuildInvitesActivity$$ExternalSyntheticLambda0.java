/*
 * A single click listener that serves four screens. It stores a selector, a target object and a
 * position, and on each click it passes the target, the position and the clicked view to one
 * static handler chosen by the selector. The target must be an instance of the class that the
 * selector picks, or the cast fails at click time.
 */
package ata.squid.pimd.guild;

import android.view.View;

import ata.squid.pimd.profile.ScreenSlidePagerSortedActivity;
import ata.squid.pimd.store.MarketplaceSubscriptionDialog;

public final class GuildInvitesActivity$$ExternalSyntheticLambda0 implements View.OnClickListener {
    public final int classId;
    public final Object target;
    public final int position;

    /**
     * The arguments come in a different order from the fields: position first, then the selector,
     * then the target. For example, (1, 0, invitesActivity) makes a click move that activity's
     * pager to page 1.
     */
    public GuildInvitesActivity$$ExternalSyntheticLambda0(int position, int classId, Object target) {
        this.classId = classId;
        this.target = target;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        // Selectors 0, 1 and 2 each name one class. Any other value, including negative numbers,
        // falls through to the marketplace subscription dialog.
        switch (this.classId) {
            case 0:
                GuildInvitesActivity.selectTab((GuildInvitesActivity) this.target, this.position, view);
                return;
            case 1:
                GuildMemberManageActivity.$r8$lambda$guUxpMzkPGygejGHMvf_Xjh09Yg((GuildMemberManageActivity) this.target, this.position, view);
                return;
            case 2:
                ScreenSlidePagerSortedActivity.$r8$lambda$rrww2RjH_zBw5FqfdP5Lz_fRlyU((ScreenSlidePagerSortedActivity) this.target, this.position, view);
                return;
            default:
                MarketplaceSubscriptionDialog.$r8$lambda$mY37_4pUqy6PY4SUyISGcKj3g0E((MarketplaceSubscriptionDialog) this.target, this.position, view);
                return;
        }
    }
}
