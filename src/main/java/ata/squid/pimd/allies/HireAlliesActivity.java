/*
 * Screen for hiring allies that supplies its own layout, list adapter and minimum hire value to
 * the shared hire-allies activity. Its adapter labels each row's action button Hire and opens the
 * ally's profile from the row's profile button. The pets and room handlers move to other screens
 * through the navigator interface.
 */
package ata.squid.pimd.allies;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import ata.squid.common.allies.HireAlliesCommonActivity;
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.core.models.user.Ally;
import ata.squid.pimd.R;
import ata.squid.pimd.common.ActivityNavigator;

import java.util.ArrayList;
import java.util.List;

public class HireAlliesActivity extends HireAlliesCommonActivity implements ActivityNavigator {


    @Override
    public HireAlliesAdapter createNewAdapter() {
        // Starts with an empty list, so no rows show until entries are added to this adapter.
        return new PIMDHireAlliesAdapter(new ArrayList<>());
    }

    @Override
    public void onLogin() {
        // The layout is set before the base login runs, so whatever that login does afterwards
        // works against this screen's views.
        setHireAlliesContent();
        super.onLogin();
    }

    public void onPetsButtonClicked(View button) {
        hamburgerMenuButtonClickEffect(button);
        showOwnPets(this);
    }

    public void onRoomButtonClicked(View button) {
        hamburgerMenuButtonClickEffect(button);
        showRoom(this);
    }

    @Override
    public void setHireAlliesContent() {
        setContentViewWithMiniShell(R.layout.hire_allies, R.drawable.bg_tile_light_repeat);
    }

    @Override
    public long getMinAllyHire() {
        // Fixed at 1000 for this screen; the base class reads it through this override.
        return 1000;
    }

    public class PIMDHireAlliesAdapter extends HireAlliesAdapter {
        public PIMDHireAlliesAdapter(List<Ally> values) {
            super(values);
        }

        @Override
        public void bindView(int position, final Ally ally, View vi, ViewGroup parent, ViewHolder holder) {
            // The shared binding runs first, so the label and listener set below replace anything
            // it put on the same buttons.
            super.bindView(position, ally, vi, parent, holder);
            ((Button)vi.findViewById(R.id.my_allies_item_drop)).setText("Hire");
            ((Button)vi.findViewById(R.id.my_allies_item_profile_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ViewProfileCommonActivity.startProfileActivity(HireAlliesActivity.this, ally.userId);
                }
            });
        }
    }


}
