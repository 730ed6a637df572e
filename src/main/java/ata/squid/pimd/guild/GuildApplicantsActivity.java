/*
 * Shows a guild's pending applicants in a list. Each row shows the applicant's username and
 * formatted combined stats, and both the avatar and the profile button open that applicant's
 * profile. An accept-all button sends one request after the user confirms. Loading the list and
 * binding the base row are left to the common parent, which gets this layout's adapter through
 * getAdapter and its extra views through ViewHolder.
 */
package ata.squid.pimd.guild;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.guild.GuildApplicantsCommonActivity;
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.guild.GuildMember;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.core.models.player.Player;
import ata.squid.pimd.R;
import ata.squid.pimd.common.ActivityNavigator;

import com.google.common.collect.ImmutableList;

import java.util.List;

public class GuildApplicantsActivity extends GuildApplicantsCommonActivity implements ActivityNavigator {

    public void onPetsButtonClicked(View view) {
        // The menu click effect plays before navigating, and the same order is used for the room
        // button below.
        hamburgerMenuButtonClickEffect(view);
        showOwnPets(this);
    }

    public void onRoomButtonClicked(View view) {
        hamburgerMenuButtonClickEffect(view);
        showRoom(this);
    }

    @Override
    public void updateProfileView(GuildProfile profile) {
        // The list is reloaded and the accept-all listener is replaced on every call, so repeated
        // calls keep only one listener on the button.
        loadGuildApplicants();

        acceptAll.setOnClickListener(v -> {
            ActivityUtils.showConfirmationDialog(GuildApplicantsActivity.this ,"Accept all applicants?",
                    v1 -> {
                        // The request goes out only from the confirm action. On success the toast
                        // is shown and updateProfileView runs again with the same profile, which
                        // reloads the applicant list.
                        core.guildManager.acceptAll(guildId , new BaseActivity.ProgressCallback<ImmutableList<GuildMember>>() {
                            @Override
                            public void onResult(ImmutableList<GuildMember> result) throws RemoteClient.FriendlyException {
                                ActivityUtils.makeToast(GuildApplicantsActivity.this, ActivityUtils.tr(R.string.guild_manage_accepted_all_member), Toast.LENGTH_SHORT).show();
                                GuildApplicantsActivity.this.updateProfileView(profile);
                            }
                        });
                    });
        });
    }

    @Override
    public GuildApplicantsAdapter getAdapter(List<Player> data) {
        // The common parent calls this to get the adapter that binds the extra views declared in
        // ViewHolder.
        return new GuildApplicantsAdapter(data);
    }

    public static class ViewHolder extends GuildApplicantsCommonActivity.ViewHolder {
        /**
         * Injected from the row layout ids, and bindView uses all three without null checks.
         */
        @Injector.InjectView(R.id.guild_applicant_username) public TextView applicantUsername;
        @Injector.InjectView(R.id.guild_applicant_combined_stats) public TextView applicantCombinedStats;
        @Injector.InjectView(R.id.guild_applicant_profile_button) public Button profileButton;
    }

    public class GuildApplicantsAdapter extends GuildApplicantsCommonActivity.GuildApplicantsAdapter<ViewHolder> {

        public GuildApplicantsAdapter(List<Player> data) {
            super(ViewHolder.class , data);
        }

        @Override
        public void bindView(int selected, final Player player, View convertView, ViewGroup parent, ViewHolder vh) {
            // The parent binds its own fields first, including applicantAvatar, which is used
            // below.
            super.bindView(selected, player, convertView, parent, vh);

            vh.applicantUsername.setText(player.username);
            // One listener is shared by the avatar and the profile button. It captures this row's
            // player, so either tap opens that player's profile by userId.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewProfileCommonActivity.startProfileActivity(GuildApplicantsActivity.this, player.userId);
                }
            };

            vh.applicantAvatar.setOnClickListener(onClickListener);
            vh.profileButton.setOnClickListener(onClickListener);
            vh.applicantCombinedStats.setText(TunaUtility.formatDecimal(player.combinedStats));
        }
    }
}
