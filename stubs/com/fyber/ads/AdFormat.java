// Stand-in for com.fyber.ads.AdFormat (Fyber SDK, not served): the format a "no ad" answer names.
package com.fyber.ads;

public enum AdFormat {
    /**
     * This is the only constant here; the Fyber SDK's enum has other formats too.
     */
    REWARDED_VIDEO
}
