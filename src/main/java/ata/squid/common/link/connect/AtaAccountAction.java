package ata.squid.common.link.connect;

// Possible Ata Account actions that might be taken from within the connect Ata account activity
public enum AtaAccountAction {
    CREATE_ACCOUNT,
    LINK_ACCOUNT;

    /**
     * Returns null for a name that matches no constant; a null value also gives null, because
     * valueOf throws for it.
     */
    public static AtaAccountAction fromString(String value) {
        try {
            return valueOf(value);
        } catch (IllegalArgumentException ignored) {}
        return null;    // invalid
    }
}
