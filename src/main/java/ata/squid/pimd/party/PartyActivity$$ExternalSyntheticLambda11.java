/*
 * Runs one of several static callbacks, chosen by `classId`, on an `owner` object. A `classId` of
 * 0 calls `PartyActivity.runAddTaskFragments`. Any other value calls one of the static
 * `PartyTaskFragment` methods. The value passed as `owner` must be of the class that the selected
 * branch casts it to; otherwise `run` throws `ClassCastException`.
 */
package ata.squid.pimd.party;

public final class PartyActivity$$ExternalSyntheticLambda11 implements Runnable
{
    /**
     * Selects the branch taken in `run`. It is fixed at construction.
     */
    public final int classId;
    /**
     * The object that is cast and handed to the selected callback. Its required type depends on
     * `classId`.
     */
    public final Object owner;
    
    public PartyActivity$$ExternalSyntheticLambda11(final Object owner, final int classId) {
        this.classId = classId;
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        // Cases 1 to 6 each map to a distinct `PartyTaskFragment` method. Every value outside 0 to
        // 6 (for example 7 or -1) falls into `default`.
        switch (this.classId) {
            default: {
                PartyTaskFragment.$r8$lambda$5OLqyWCDKIaCiecGUwhSE0eZB5s((PartyTaskFragment)this.owner);
                break;
            }
            case 6: {
                PartyTaskFragment.$r8$lambda$oxlIeChOB_psMpU2SsDc6QF2fys((PartyTaskFragment)this.owner);
                break;
            }
            case 5: {
                PartyTaskFragment.$r8$lambda$MP4Qh_dAR6A4LuZhVmNkCl0LuPg((PartyTaskFragment)this.owner);
                break;
            }
            case 4: {
                PartyTaskFragment.$r8$lambda$iogpDurzjYCSlstZn9mIO0DUP_8((PartyTaskFragment)this.owner);
                break;
            }
            case 3: {
                PartyTaskFragment.$r8$lambda$_B3TeB9zJlgwPaqFdSWqkBpGorc((PartyTaskFragment)this.owner);
                break;
            }
            case 2: {
                PartyTaskFragment.$r8$lambda$x21mFQiplKpZ4jWYOmJKugOXuys((PartyTaskFragment)this.owner);
                break;
            }
            case 1: {
                PartyTaskFragment.$r8$lambda$RAaN5T6PTzBaXZ1JoJXyfGG93zY((PartyTaskFragment)this.owner);
                break;
            }
            // The only branch that expects a `PartyActivity` owner. The instance is passed to the
            // static wrapper, which calls its private `addTaskFragments`.
            case 0: {
                PartyActivity.runAddTaskFragments((PartyActivity)this.owner);
                break;
            }
        }
    }
}
