/*
 * Enum of two offer kinds; each constant carries an upper-case label that getDisplayName returns
 * unchanged.
 */
package ata.squid.pimd.store.ec_dn;

public enum ProductOfferType {
    EXTRA_CREDIT("EXTRA CREDITS"),
    DOCTOR_NOTE("DOCTOR'S NOTES");

    private final String displayName;

    ProductOfferType(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
