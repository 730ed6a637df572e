// Stand-in for com.tapdaq.sdk.STATUS (Tapdaq SDK, not served): the consent value TapdaqStore sets.
package com.tapdaq.sdk;

public enum STATUS {
    /**
     * Only TRUE here; Tapdaq's STATUS also has FALSE.
     */
    TRUE
}
