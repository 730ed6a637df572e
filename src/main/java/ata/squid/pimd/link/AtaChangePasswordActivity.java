/*
 * Change-password screen variant: after the base login step it sets the Montserrat Regular font on
 * all three password fields, and it adds pets and room buttons.
 */
package ata.squid.pimd.link;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import ata.core.activity.Injector;
import ata.squid.common.link.AtaChangePasswordCommonActivity;
import ata.squid.pimd.R;
import ata.squid.pimd.common.ActivityNavigator;

public class AtaChangePasswordActivity extends AtaChangePasswordCommonActivity implements ActivityNavigator {
    @Injector.InjectView(R.id.error_message_text)
    private TextView errorMessageText;

    @Override
    public void onLogin() {
        super.onLogin();

        // A new Typeface is loaded from the assets on every login; createFromAsset throws if the
        // font file is absent.
        Typeface montserratRegularFont = Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Regular.ttf");

        currentPassword.setTypeface(montserratRegularFont);
        newPassword.setTypeface(montserratRegularFont);
        confirmPassword.setTypeface(montserratRegularFont);
    }

    public void onPetsButtonClicked(View view) {
        // Same navigation as the other link screens.
        hamburgerMenuButtonClickEffect(view);
        showOwnPets(this);
    }

    public void onRoomButtonClicked(View view) {
        hamburgerMenuButtonClickEffect(view);
        showRoom(this);
    }
}
