/*
 * Specializes the guild history screen with two tabs, group missions and wars, each backed by one
 * of the adapters defined here. The base activity calls the create methods to get these adapters
 * and calls updateProfileView to fill the header name and avatar. Each adapter's bindView runs the
 * shared binding first and then fills fields from its own view holder class, which is passed to
 * the base adapter constructor.
 */
package ata.squid.pimd.guild;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.common.NavigationTabButton;
import ata.core.activity.Injector;
import ata.core.util.Utility;
import ata.squid.common.guild.GuildHistoryCommonActivity;
import ata.squid.core.models.groupmission.GroupMissionInstance;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.core.models.guild.GuildWar;
import ata.squid.pimd.R;
import ata.squid.pimd.common.ActivityNavigator;

import java.util.List;

public class GuildHistoryActivity extends GuildHistoryCommonActivity implements ActivityNavigator {

	/**
	 * Header views are bound through Injector annotations rather than findViewById.
	 */
	@Injector.InjectView(R.id.guild_history_guild_icon)
	private ImageView guildIcon;
	@Injector.InjectView(R.id.guild_history_guild_name)
	private TextView guildName;

  public void onRoomButtonClicked(View v) {
    hamburgerMenuButtonClickEffect(v);
    showRoom(this);
  }
  
  public void onPetsButtonClicked(View v) {
    hamburgerMenuButtonClickEffect(v);
    showOwnPets(this);
  }
  
  @Override
  public void setupTab() {
    // Returns early once setup has created the content view, so repeated calls do not duplicate
    // tabs.
    if (tabHost.getTabContentView() != null) {
      return;
    }
    tabHost.setup();

    NavigationTabButton ntb = null;
    TabHost.TabSpec ts = null;

    ntb = new NavigationTabButton(this);
    ntb.setBadgeValue(0);
    ntb.setSelected(true);
    ntb.setText(getResources().getString(R.string.guild_history_groupmission_tab_header));
    ts = tabHost.newTabSpec("group_mission").setIndicator(ntb);
    ts.setContent(R.id.guild_groupmission_list);
    tabHost.addTab(ts);

    ntb = new NavigationTabButton(this);
    ntb.setBadgeValue(0);
    ntb.setSelected(false);
    ntb.setText(getResources().getString(R.string.guild_history_war_tab_header));
    ts = tabHost.newTabSpec("war").setIndicator(ntb);
    ts.setContent(R.id.guild_war_list);
    tabHost.addTab(ts);

    // The listener is registered before setCurrentTab, so when the stored currentTab is not the
    // first tab, switching to it already runs updateTabs(false).
    tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
      @Override
      public void onTabChanged(String tabId) {
        updateTabs(false);
      }
    });

    tabHost.setCurrentTab(currentTab);
  }

	@Override
	public void updateProfileView(GuildProfile profile) {
		// The base update runs first, then the header gets the guild name and its group avatar,
		// with the club placeholder shown until the image loads.
		super.updateProfileView(profile);

		guildName.setText(profile.guild.name);
		core.mediaStore.fetchGroupAvatarImage(profile.guild.groupAvatarId, ata.squid.common.R.drawable.placeholder_clubavatar, guildIcon);
	}

	@Override
	public GroupMissionAdapter createGroupMissionAdapter(List<GroupMissionInstance> list) {
		// The GroupMissionAdapter named here is the inner class below, not the base one, and it is
		// instantiated as an anonymous subclass.
		return new GroupMissionAdapter(list) {};
	}

	@Override
	public WarHistoryAdapter createWarHistoryAdapter(List<GuildWar> list) {
		return new WarHistoryAdapter(list);
	}

  public class GroupMissionAdapter extends GuildHistoryCommonActivity.GroupMissionAdapter<GroupMissionHistoryViewHolder> {

    public GroupMissionAdapter(List<GroupMissionInstance> list) {
      super(list, GroupMissionHistoryViewHolder.class);
    }

    @Override
    public void bindView(int position, GroupMissionInstance v, View newView, ViewGroup parent, GroupMissionHistoryViewHolder h) {
      super.bindView(position, v, newView, parent, h);

      core.mediaStore.fetchGroupMissionImage(v.groupMissionId, true, h.guildGroupMissionIcon);

      // Forfeit is checked first, so a forfeited mission shows as forfeited even if completed is
      // also set. Success shows the elapsed endDate - startDate formatted by formatHHMMSS.
      if (v.forfeit) {
        h.guildGroupMissionResult.setText(R.string.guild_history_groupmission_forfeit);
				h.guildGroupMissionResultIcon.setImageDrawable(getResources().getDrawable(
						ata.squid.common.R.drawable.bt_settings_off));
      } else if (v.completed) {
        h.guildGroupMissionResult.setText(ActivityUtils.tr(R.string.guild_history_groupmission_success, Utility.formatHHMMSS(v.endDate - v.startDate)));
				h.guildGroupMissionResultIcon.setImageDrawable(getResources().getDrawable(
						ata.squid.common.R.drawable.bt_settings_on));
      } else {
        // Failure shows the span divided by 3600 and truncated to an int: 7200 gives 2 and 5399
        // gives 1.
        h.guildGroupMissionResult.setText(ActivityUtils.tr(R.string.guild_history_groupmission_failure, (int)((v.endDate - v.startDate) / 3600)));
				h.guildGroupMissionResultIcon.setImageDrawable(getResources().getDrawable(
						ata.squid.common.R.drawable.bt_settings_off));
      }
    }
  }

  public class WarHistoryAdapter extends GuildHistoryCommonActivity.WarHistoryAdapter<WarHistoryViewHolder> {

    public WarHistoryAdapter(List<GuildWar> list) {
      super(list, WarHistoryViewHolder.class);
    }

    @Override
    public void bindView(int position, GuildWar v, View newView, ViewGroup parent, WarHistoryViewHolder h) {
      super.bindView(position, v, newView, parent, h);
      // A war whose winningGuildId differs from requestingGuildId shows the accepting guild's
      // name, whatever that id is.
      h.winner.setText(v.winningGuildId == v.requestingGuildId ? v.requestingGuildName : v.acceptingGuildName);
    }
  }

  public static class WarHistoryViewHolder extends GuildHistoryCommonActivity.WarHistoryViewHolder {
    @Injector.InjectView(R.id.guild_war_winner)
    private TextView winner;

    private WarHistoryViewHolder() {}
  }

  /**
   * Adds the mission image, the result icon and the result text to the shared holder fields; the
   * adapter above fills them on each bind.
   */
  public static class GroupMissionHistoryViewHolder extends GuildHistoryCommonActivity.GroupMissionHistoryViewHolder {
    @Injector.InjectView(R.id.guild_groupmission_icon)
    public ImageView guildGroupMissionIcon;

		@Injector.InjectView(R.id.guild_groupmission_result_icon)
		public ImageView guildGroupMissionResultIcon;
    @Injector.InjectView(R.id.guild_groupmission_result)
    public TextView guildGroupMissionResult;

    private GroupMissionHistoryViewHolder() {}
  }
}
