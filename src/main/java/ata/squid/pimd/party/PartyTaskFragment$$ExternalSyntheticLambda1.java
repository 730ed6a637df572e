/*
 * A single click listener that serves four different owners: the constructor stores the target
 * object and a case number, and each click casts the stored object according to that number and
 * forwards the clicked view to it.
 */
package ata.squid.pimd.party;

import android.view.View;

public final /* synthetic */ class PartyTaskFragment$$ExternalSyntheticLambda1 implements View.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;

    public /* synthetic */ PartyTaskFragment$$ExternalSyntheticLambda1(Object obj, int i) {
        this.$r8$classId = i;
        this.f$0 = obj;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.$r8$classId;
        Object obj = this.f$0;
        // Case 0 toggles focus on a PartyTaskFragment; cases 1 and 2 and any other number go to
        // static handlers on other classes, so the number and the object's type must match or the
        // cast throws ClassCastException.
        switch (i) {
            case 0:
                ((PartyTaskFragment) obj).toggleFocus(view);
                return;
            case 1:
                PartySelectionActivity$4.$r8$lambda$bCFcL583_j0vc3W88Xp9mQkqwkA((PartySelectionActivity$4) obj, view);
                return;
            case 2:
                GuildProfilePartyPopUpDialog.$r8$lambda$1yWwMfUON_46HBfW98_mXmsIFJk((GuildProfilePartyPopUpDialog) obj, view);
                return;
            default:
                PartyDetailsDialog.$r8$lambda$pb6GSRkcLqWhxC_8IGHmZgEOBmo((PartyDetailsDialog) obj, view);
                return;
        }
    }
}
