/*
 * Link verification screen variant that, after the base input setup, sets the Montserrat Bold font
 * on every verification code input.
 */
package ata.squid.pimd.link.verification;

import android.graphics.Typeface;
import android.widget.EditText;

import ata.squid.common.link.verification.LinkVerificationCommonActivity;

public class LinkVerificationActivity extends LinkVerificationCommonActivity {
    @Override
    public void setupInputs() {
        super.setupInputs();

        Typeface montserratBoldFont = Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Bold.ttf");

        // Covers however many code inputs the base class created.
        for (EditText verificationCodeInput : verificationCodeInputs) {
            verificationCodeInput.setTypeface(montserratBoldFont);
        }
    }
}
