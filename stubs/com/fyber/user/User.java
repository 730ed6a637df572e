// Stand-in for com.fyber.user.User (Fyber SDK, not served): consent is accepted and kept nowhere.
package com.fyber.user;

import android.content.Context;

public class User {
    public static void setGdprConsent(boolean consent, Context context) {
    }
}
