/*
 * Lists the user's current allies, shown on screen as tutors, on top of the shared my-allies
 * activity. After login it marks the tutors entry in the hamburger menu as active. Each refresh
 * rewrites the count line from the account's clan stats. Its adapter labels each row's action
 * button Drop and opens the ally's profile from the profile button.
 */
package ata.squid.pimd.allies;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ata.core.clients.RemoteClient;
import ata.squid.common.R;
import ata.squid.common.allies.MyAlliesCommonActivity;
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.core.models.user.Ally;
import ata.squid.pimd.common.ActivityNavigator;

import com.google.common.collect.ImmutableList;

import java.util.List;

public class MyAlliesActivity extends MyAlliesCommonActivity implements ActivityNavigator {

    @Override
    public AlliesAdapter createNewAdapter(ImmutableList<Ally> tutors) {
        return new PIMDAlliesAdapter(tutors);
    }

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        // The base login runs first. Then the tutors menu entry gets the active icon and purple
        // text, and the allies menu button loses its click listener, so tapping the entry for the
        // screen already shown does nothing.
        super.onLogin();
        ((ImageView)findViewById(ata.squid.pimd.R.id.menu_tutors_icon)).setImageResource(ata.squid.common.R.drawable.hamburger_ico_tutors_active);
        ((TextView)findViewById(ata.squid.pimd.R.id.menu_tutors_text)).setTextColor(getResources().getColor(ata.squid.pimd.R.color.ui_light_purple));
        ((RelativeLayout)findViewById(ata.squid.pimd.R.id.btn_menu_allies)).setOnClickListener(null);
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
    public void refresh() {
        super.refresh();
        // The count comes from clan stats, not from the adapter's rows. For example, 1 gives "You
        // have 1 tutor." and 3 gives "You have 3 tutors."; 0 or less blanks the line.
        int allyMax = core.accountStore.getClanStats().getCount();
        if(allyMax > 0)
            allyCount.setText("You have " + allyMax + " tutor" + (allyMax == 1? "." : "s."));
        else
            allyCount.setText("");
    }

    @Override
    public void setMyAlliesContent() {
        // The pimd resource class is named in full because the imported R is the common module's.
        setContentViewWithMiniShell(ata.squid.pimd.R.layout.my_allies, ata.squid.pimd.R.drawable.bg_tile_light_repeat);
    }

    public class PIMDAlliesAdapter extends AlliesAdapter {
        public PIMDAlliesAdapter(List<Ally> values) {
            super(values);
        }

        @Override
        public void bindView(int position, final Ally ally, View vi, ViewGroup parent, ViewHolder holder) {
            // The shared binding runs first, so the Drop label and profile listener set below
            // override it on those buttons.
            super.bindView(position, ally, vi, parent, holder);
            ((Button)vi.findViewById(ata.squid.pimd.R.id.my_allies_item_drop)).setText("Drop");
            ((Button)vi.findViewById(ata.squid.pimd.R.id.my_allies_item_profile_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ViewProfileCommonActivity.startProfileActivity(MyAlliesActivity.this, ally.userId);
                }
            });
        }
    }
}
