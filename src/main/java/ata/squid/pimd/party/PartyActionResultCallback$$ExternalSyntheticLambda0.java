/*
 * Click listener for an InfoAlertDialog button that chooses its action from classId and passes the
 * dialog and the clicked view either to PartyActionResultCallback.backToParty or to a static
 * handler on PartyInfoContentFragment$4.
 */
package ata.squid.pimd.party;

import android.view.View;

import ata.squid.common.widget.InfoAlertDialog;

public final class PartyActionResultCallback$$ExternalSyntheticLambda0 implements View.OnClickListener
{
    /**
     * Case 0 dismisses the strength dialog; other values go to the info-content fragment's
     * handler.
     */
    public final int classId;
    public final InfoAlertDialog dialog;
    
    public PartyActionResultCallback$$ExternalSyntheticLambda0(final InfoAlertDialog dialog, final int classId) {
        this.classId = classId;
        this.dialog = dialog;
    }
    
    @Override
    public final void onClick(final View view) {
        // Any classId other than 0 takes the default branch, so a value only has to differ from 0
        // to reach the fragment handler.
        switch (this.classId) {
            default: {
                PartyInfoContentFragment$4.$r8$lambda$7nYxcr1_AdcIqRQBlZWk5L_QolM(this.dialog, view);
                break;
            }
            case 0: {
                PartyActionResultCallback.backToParty(this.dialog, view);
                break;
            }
        }
    }
}
