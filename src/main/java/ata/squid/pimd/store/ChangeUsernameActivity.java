/*
 * Sets the accept button label on the change-username screen once login completes, using values
 * passed in the launching intent, and gives this screen black text.
 */
package ata.squid.pimd.store;

import android.graphics.Color;
import android.widget.Button;

import ata.core.activity.Injector;
import ata.squid.common.store.ChangeUsernameCommonActivity;
import ata.squid.pimd.R;

public class ChangeUsernameActivity extends ChangeUsernameCommonActivity {

    @Injector.InjectView(R.id.points_store_change_username_accept_button)
    private Button changeUsernameAccept;

	@Override
	public void onLogin() {
		super.onLogin();

        // The launching intent must carry extras, or getExtras() returns null here; if nameCost is
        // absent, Bundle.getInt yields 0.
        int nameCost = getIntent().getExtras().getInt("nameCost");
        // A true useNameToken flag shows "Free!"; otherwise the cost is formatted into the label,
        // so nameCost 50 gives "Use 50 Extra Credits".
        String acceptButtonText = getIntent().getExtras().getBoolean("useNameToken") ? "Free!" : String.format("Use %d Extra Credits", nameCost);
        changeUsernameAccept.setText(acceptButtonText);
	}

    @Override
    public int getTextColor() {
        return Color.BLACK;
    }
}
