/*
 * Builds the detail panel for each war state of the guild war screen. The activity picks one of
 * four panel controllers from the guild's war state. Each controller extends its common
 * counterpart, then loads the guild's group avatar and fills its own labels from the activity's
 * guildProfile. The controllers are inner classes, so they read the activity's core and
 * guildProfile directly and depend on those being set when they are built. Two click handlers play
 * the hamburger button effect before they navigate.
 */
package ata.squid.pimd.guild;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.squid.common.guild.GuildWarStateCommonActivity;
import ata.squid.core.models.guild.GuildMember;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.core.models.guild.GuildWarRequest;
import ata.squid.pimd.R;
import ata.squid.pimd.common.ActivityNavigator;

public class GuildWarStateActivity
    extends GuildWarStateCommonActivity
  implements ActivityNavigator
{

  /**
   * Maps CHALLENGE, PEACE, INCOMING and WAR to their controllers, and the group argument is not
   * read. Any other state falls out of the switch and ends in the AssertionError below.
   */
  @Override
  public WarStatePanelController createWarStateController(@NonNull GuildProfile.GuildWarState warState, @NonNull ViewGroup group) {
    // Controllers are built on the activity's warStateDetails container
    switch (warState.warState) {
      case CHALLENGE:
        return new WarChallengePanelController(warStateDetails);
      case PEACE:
        return new WarPeacePanelController(warStateDetails);
      case INCOMING:
        return new WarIncomingPanelController(warStateDetails);
      case WAR:
        return new WarPanelController(warStateDetails);
    }
    throw new AssertionError("WarState should be in a war");
  }



  /**
   * Each navigation handler plays the hamburger click effect on the pressed view before it
   * navigates from this activity.
   */
  public void onPetsButtonClicked(View rp) {
    hamburgerMenuButtonClickEffect(rp);
    showOwnPets(this);
  }

  public void onRoomButtonClicked(View hrb) {
    hamburgerMenuButtonClickEffect(hrb);
    showRoom(this);
  }

  public class WarPeacePanelController
      extends GuildWarStateCommonActivity.WarPeacePanelController {

    @Injector.InjectView(R.id.war_vs_avatar)
    public ImageView vsImage;

    /**
     * The class is passed to the superclass constructor before the avatar fetch, and that fetch
     * reads vsImage, so the annotated views must be bound by the time that constructor returns.
     * The placeholder drawable is shown until the guild's avatar arrives.
     */
    public WarPeacePanelController(ViewGroup warStateDetails) {
      super(warStateDetails, WarPeacePanelController.class);
      core.mediaStore.fetchGroupAvatarImage(guildProfile.guild.groupAvatarId,
              ata.squid.common.R.drawable.placeholder_clubavatar, vsImage);
    }
  }

  public class WarChallengePanelController
      extends GuildWarStateCommonActivity.WarChallengePanelController {

    @Injector.InjectView(R.id.war_vs_avatar)
    public ImageView vsImage;
    @Injector.InjectView(R.id.war_vote_requirement_accept)
    public TextView acceptRequire;
    @Injector.InjectView(R.id.war_vote_requirement_reject)
    public TextView rejectRequire;

    public WarChallengePanelController(ViewGroup warStateDetails) {
      super (warStateDetails, WarChallengePanelController.class);
      core.mediaStore.fetchGroupAvatarImage(guildProfile.guild.groupAvatarId,
              ata.squid.common.R.drawable.placeholder_clubavatar, vsImage);

      // Both vote labels name the accepting guild from the guild's pending war request, and only
      // the accept label also shows how many accepting votes are needed. warRequest is read with
      // no null check, so a challenge state needs a request to be set.
      final GuildWarRequest warRequest = guildProfile.guild.warRequest;
      acceptRequire.setText(ActivityUtils.tr(R.string.guild_war_vote_requirement_accept,
          warRequest.acceptingVotesRequired, warRequest.acceptingGuildName));
      rejectRequire.setText(ActivityUtils.tr(R.string.guild_war_vote_requirement_reject, warRequest.acceptingGuildName));
    }
  }

  public class WarIncomingPanelController
      extends GuildWarStateCommonActivity.WarIncomingPanelController {

    @Injector.InjectView(R.id.war_vs_avatar)
    public ImageView vsImage;

    public WarIncomingPanelController(ViewGroup warStateDetails) {
      super (warStateDetails, WarIncomingPanelController.class);
      core.mediaStore.fetchGroupAvatarImage(guildProfile.guild.groupAvatarId,
              ata.squid.common.R.drawable.placeholder_clubavatar, vsImage);
    }
  }

  public class WarPanelController
      extends GuildWarStateCommonActivity.WarPanelController {

    @Injector.InjectView(R.id.war_active_panel)
    public View activePanel;
    @Injector.InjectView(R.id.war_vs_avatar)
    public ImageView vsImage;
    @Injector.InjectView(R.id.war_user_status)
    public TextView userStatus;
    @Injector.InjectView(R.id.war_roster_state)
    public TextView rosterState;

    public WarPanelController(ViewGroup warStateDetails) {
      super (warStateDetails, WarPanelController.class);
      core.mediaStore.fetchGroupAvatarImage(guildProfile.guild.groupAvatarId,
              ata.squid.common.R.drawable.placeholder_clubavatar, vsImage);

      // The roster label is the translated locked or unlocked text, upper-cased in the device's
      // default locale.
      if (guildProfile.guild.war.lockRoster) {
        rosterState.setText(ActivityUtils.tr(R.string.guild_war_option_roster_locked).toString().toUpperCase());
      } else {
        rosterState.setText(ActivityUtils.tr(R.string.guild_war_option_roster_unlocked).toString().toUpperCase());
      }

      // The active panel and the active status text appear only when the viewer's role counts as a
      // guild member and guildInfo.warState equals 3. If either check fails, the panel is hidden
      // and the inactive text is shown.
      if (GuildMember.GuildMemberRole.isGuildMember(guildProfile.role)
              && (guildProfile.guildInfo.warState == 3)) {
        activePanel.setVisibility(View.VISIBLE);
        userStatus.setText(ActivityUtils.tr(R.string.guild_war_active));
      } else {
        activePanel.setVisibility(View.GONE);
        userStatus.setText(ActivityUtils.tr(R.string.guild_war_inactive));
      }
    }

    /**
     * Called through the superclass. The forfeit panel is visible only to roles holding the
     * PIMD_INITIATE_WAR power and is hidden for every other role.
     */
    @Override
    public void updateForfeit() {
      if (pimdRoleHasPower(guildProfile.role, GuildMember.GuildMemberRolePower.PIMD_INITIATE_WAR)) {
        warForfeitPanel.setVisibility(View.VISIBLE);
      } else {
        warForfeitPanel.setVisibility(View.GONE);
      }
    }
  }
}
