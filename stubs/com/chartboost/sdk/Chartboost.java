// Stand-in for com.chartboost.sdk.Chartboost (Chartboost SDK, not served): nothing is cached or shown.
package com.chartboost.sdk;

public class Chartboost {
    public static void cacheRewardedVideo(String location) {
    }

    public static void setCustomId(String customId) {
    }

    public static void showRewardedVideo(String location) {
    }
}
