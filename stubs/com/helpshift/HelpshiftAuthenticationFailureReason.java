// Stand-in for com.helpshift.HelpshiftAuthenticationFailureReason (Helpshift SDK X, not served): a type
// the listener names; the stand-in never reports one.
package com.helpshift;

public enum HelpshiftAuthenticationFailureReason {
}
