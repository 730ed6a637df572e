/*
 * Supplies the guild events screen with three tabs (parties, wars now, wars later), each backed by
 * a list adapter. The base activity asks the three factory methods for adapters, and each returned
 * subclass first runs the shared bindView and then adds striped row backgrounds. The incoming-war
 * and group-mission adapters also wire buttons that open guild profiles. setupTab builds the tabs
 * once and then refreshes them through updateTabs on every tab change.
 */
package ata.squid.pimd.guild;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import ata.common.NavigationTabButton;
import ata.squid.common.guild.GuildEventsCommonActivity;
import ata.squid.common.guild.GuildProfileCommonActivity;
import ata.squid.core.models.groupmission.GroupMissionInstance;
import ata.squid.core.models.guild.GuildWar;
import ata.squid.pimd.R;
import ata.squid.pimd.common.ActivityNavigator;

import com.safedk.android.utils.Logger;

import java.util.List;

public class GuildEventsActivity extends GuildEventsCommonActivity implements ActivityNavigator {
	/**
	 * Returns the party adapter, which adds a guild name label and a profile button to the shared
	 * row binding.
	 */
	@Override
  public GuildGroupMissionEventAdapter getGroupMissionAdapter(
      List<GroupMissionInstance> list) {
    return new PIMDGuildGroupMissionEventAdapter(list);
  }

	/**
	 * Returns the active-war adapter, which only adds the alternating row background.
	 */
	@Override
  public GuildActiveWarEventAdapter getActiveWarAdapter(
      List<GuildWar> list) {
    return new PIMDGuildActiveWarEventAdapter(list);
  }

  /**
   * Returns the incoming-war adapter, which adds profile buttons for both guilds in the war.
   */
  @Override
  public GuildIncomingWarEventAdapter getIncomingWarAdapter(
      List<GuildWar> list) {
    return new PIMDGuildIncomingWarEventAdapter(list);
  }
  
  private void setItemBackground(int position, View view) {
  	// Even positions stay transparent and odd ones get translucent white, which gives striped
  	// rows: position 3 gives 3 % 2 = 1, so that row is tinted.
  	if (position % 2 == 0) {
  		view.setBackgroundColor(Color.TRANSPARENT);
  	}
  	else {
  		view.setBackgroundColor(Color.parseColor("#16FFFFFF"));
  	}
  }

  // Starts the activity only when an intent was built
  private static void startActivitySafely(Context context, Intent intent) {
    Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
    if (intent == null) {
      return;
    }
    context.startActivity(intent);
  }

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
    // TabHost only has a tab content view after setup() has run, so a non-null value means the
    // tabs already exist; returning here keeps a second call from adding duplicate tabs.
    if (tabHost.getTabContentView() != null) {
      return;
    }
    // A TabHost that is not hosted by a TabActivity must be set up before any addTab call.
    tabHost.setup();
    
    NavigationTabButton ntb1 = new NavigationTabButton(this);
    ntb1.setText("Parties");
    
    // The tag strings identify the tabs in the onTabChanged callback, and the content ids tie each
    // tab to a list already in the layout.
    TabHost.TabSpec spec1 = tabHost.newTabSpec("groupwar")
                                   .setIndicator(ntb1);
    
    ntb1.setBadgeValue(0);
    ntb1.setSelected(true);
    spec1.setContent(R.id.guild_event_epic_battles);
    tabHost.addTab(spec1);
    
    NavigationTabButton ntb2 = new NavigationTabButton(this);
    ntb2.setText("Wars Now");
    
    TabHost.TabSpec spec2 = tabHost.newTabSpec("activewar")
                                   .setIndicator(ntb2);
    
    ntb2.setBadgeValue(0);
    ntb2.setSelected(false);
    spec2.setContent(R.id.guild_event_active_war);
    tabHost.addTab(spec2);
    
    NavigationTabButton ntb3 = new NavigationTabButton(this);
    ntb3.setText("Wars Later");
    
    TabHost.TabSpec spec3 = tabHost.newTabSpec("upcomimgwar")
                                   .setIndicator(ntb3);
    
    ntb3.setBadgeValue(0);
    ntb3.setSelected(false);
    spec3.setContent(R.id.guild_event_upcomming_wars);
    tabHost.addTab(spec3);
    
    // The first refresh passes true. The listener is registered only after tab 0 is selected, so
    // the initial selection does not also trigger updateTabs(false).
    updateTabs(true);
    tabHost.setCurrentTab(0);
    
    tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
      @Override
      public void onTabChanged(String tabId) {
        updateTabs(false);
      }
    });
    
    // TabWidget is a LinearLayout, so its children carry LinearLayout.LayoutParams and the cast
    // holds; the margins are in pixels.
    TabWidget tw = findViewById(android.R.id.tabs);
    for (int i = 0; i < tw.getChildCount(); i++) {
      View v = tw.getChildAt(i);
      LinearLayout.LayoutParams tabLayoutParams = (LinearLayout.LayoutParams)v.getLayoutParams();
      tabLayoutParams.setMargins(5, 0, 5, 0);
    }
    
    // Editing margins on existing LayoutParams does not re-measure on its own, so a layout pass is
    // requested explicitly.
    tw.requestLayout();
  }

  /**
   * The adapters are inner, non-static classes so they can reach setItemBackground and use
   * GuildEventsActivity.this as the context for profile intents.
   */
  public class PIMDGuildActiveWarEventAdapter extends GuildActiveWarEventAdapter {

    public PIMDGuildActiveWarEventAdapter(List<GuildWar> list) {
      super(list);
    }
    
    @Override
    public void bindView(final int position, final GuildWar war, View view,
    		ViewGroup parent, final ActiveWarViewHolder h) {
      // The shared binding runs first, and the background is set afterwards so it wins over
      // anything the base applied.
      super.bindView(position, war, view, parent, h);
      
      LinearLayout guildWarLayout = view.findViewById(R.id.guild_activewar_layout);
      setItemBackground(position, guildWarLayout);
    }
  }

  public class PIMDGuildIncomingWarEventAdapter extends GuildIncomingWarEventAdapter {
    public PIMDGuildIncomingWarEventAdapter(List<GuildWar> list) {
      super(list);
    }
    
    @Override
    public void bindView(final int position, final GuildWar war, View view,
    		ViewGroup parent, final IncommingWarViewHolder h) {
      super.bindView(position, war, view, parent, h);
      
      final LinearLayout incomingWarLayout = view.findViewById(R.id.guild_upcomingwar_layout);
      setItemBackground(position, incomingWarLayout);
      
      // Rows can be recycled, so the listeners are replaced on every bind and each closure
      // captures the war for the current position. The left button opens the requesting guild and
      // the right button opens the accepting guild.
      Button left = view.findViewById(R.id.guild_upcomingwar_view_left);
      left.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          startActivitySafely(GuildEventsActivity.this, GuildProfileCommonActivity.viewProfile(GuildEventsActivity.this, war.requestingGuildId));
        }
      });
      
      Button right = view.findViewById(R.id.guild_upcomingwar_view_right);
      right.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          startActivitySafely(GuildEventsActivity.this, GuildProfileCommonActivity.viewProfile(GuildEventsActivity.this, war.acceptingGuildId));
        }
      });
    }
  }

  public class PIMDGuildGroupMissionEventAdapter extends GuildGroupMissionEventAdapter {
    public PIMDGuildGroupMissionEventAdapter(List<GroupMissionInstance> list) {
      super(list);
    }
    
    @Override
    public void bindView(final int position, final GroupMissionInstance mission, View view,
    		ViewGroup parent, GroupMissionViewHolder h) {
      // After the shared binding, the row name shows the mission's groupName and the view button
      // opens the profile for groupId.
      super.bindView(position, mission, view, parent, h);
      
      ((TextView)view.findViewById(R.id.guild_item_name)).setText(mission.groupName);
      
      h.guildViewButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          startActivitySafely(GuildEventsActivity.this, GuildProfileCommonActivity.viewProfile(GuildEventsActivity.this, mission.groupId));
        }
      });
    }
  }
}
