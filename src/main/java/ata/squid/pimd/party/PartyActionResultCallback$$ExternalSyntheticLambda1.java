/*
 * Click listener that holds an owner object and a dialog, and on click casts owner to the type its
 * classId expects before calling that type's handler. An owner of the wrong type is not caught
 * when the listener is built; the cast throws ClassCastException only when the button is clicked.
 */
package ata.squid.pimd.party;

import android.view.View;

import ata.squid.common.widget.InfoAlertDialog;

public final class PartyActionResultCallback$$ExternalSyntheticLambda1 implements View.OnClickListener
{
    /**
     * Case 0 needs owner to be a PartyActionResultCallback and opens the kingdom screen; other
     * values expect a PartyInfoContentFragment$4.
     */
    public final int classId;
    /**
     * Typed as Object so one listener class can hold either kind of owner; the cast in onClick is
     * the only type check.
     */
    public final Object owner;
    public final InfoAlertDialog dialog;
    
    public PartyActionResultCallback$$ExternalSyntheticLambda1(final Object owner, final InfoAlertDialog dialog, final int classId) {
        this.classId = classId;
        this.owner = owner;
        this.dialog = dialog;
    }
    
    @Override
    public final void onClick(final View view) {
        switch (this.classId) {
            default: {
                PartyInfoContentFragment$4.$r8$lambda$zgChn10ce6nB3_9Z6KsoLIMYjpI((PartyInfoContentFragment$4)this.owner, this.dialog, view);
                break;
            }
            case 0: {
                PartyActionResultCallback.goToTower((PartyActionResultCallback)this.owner, this.dialog, view);
                break;
            }
        }
    }
}
