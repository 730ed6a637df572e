// Stand-in for com.google.android.gms.games.PlayGamesSdk (Play Games Services v2, not served).
package com.google.android.gms.games;

import android.content.Context;

public class PlayGamesSdk {
    /**
     * The body is empty here, while the library sets up the Play Games SDK for the app.
     */
    public static void initialize(Context context) {
    }
}
