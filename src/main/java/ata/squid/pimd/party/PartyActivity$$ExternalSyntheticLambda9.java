/*
 * A `Runnable` carrying an owner and one argument, which `run` forwards to a static entry point
 * chosen by `classId`. Case 0 removes a toast view from a `PartyActivity`. Case 1 passes a
 * `TargetMeter` to a `ProgressionAdapter` method. Any other id prunes a `PartyActivity`'s task
 * fragments for a target. Both `owner` and `argument` must match the casts of the selected branch.
 */
package ata.squid.pimd.party;

import android.widget.LinearLayout;

import ata.squid.core.models.groupmission.GroupMissionTarget;

public final class PartyActivity$$ExternalSyntheticLambda9 implements Runnable
{
    public final int classId;
    public final Object owner;
    /**
     * Second value handed to the callback. Its expected type is `LinearLayout`, `TargetMeter` or
     * `GroupMissionTarget`, depending on `classId`.
     */
    public final Object argument;
    
    public PartyActivity$$ExternalSyntheticLambda9(final int classId, final Object owner, final Object argument) {
        this.classId = classId;
        this.owner = owner;
        this.argument = argument;
    }
    
    @Override
    public final void run() {
        // Only 0 and 1 are matched explicitly, so any other id, such as 2, runs the prune branch.
        switch (this.classId) {
            default: {
                PartyActivity.runPruneTaskFragments((PartyActivity)this.owner, (GroupMissionTarget)this.argument);
                break;
            }
            case 1: {
                PartyProgressionDialogFragment.ProgressionAdapter.$r8$lambda$QJepRe3edyDhwpF6WRue66O103A((PartyProgressionDialogFragment.ProgressionAdapter)this.owner, (GroupMissionTarget.TargetMeter)this.argument);
                break;
            }
            case 0: {
                PartyActivity.runRemoveToast((PartyActivity)this.owner, (LinearLayout)this.argument);
                break;
            }
        }
    }
}
