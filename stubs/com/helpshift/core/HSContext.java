// Stand-in for com.helpshift.core.HSContext (Helpshift SDK X, not served): the web chat is never open.
package com.helpshift.core;

public class HSContext {
    private static final HSContext instance = new HSContext();

    public static HSContext getInstance() {
        return instance;
    }

    public boolean isWebchatUIOpen() {
        return false;
    }
}
