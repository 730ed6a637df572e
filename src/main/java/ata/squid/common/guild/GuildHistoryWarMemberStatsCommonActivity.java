/*
 * Lists per-member statistics for one guild in one past war. When updateProfileView runs, it reads
 * the guild and war IDs from intent extras, and updateWithMemberStats fetches the stats and
 * installs the adapter built by the subclass's createAdapter. Rows show rank, name, avatar and
 * plunder. When the allow_attack extra is set and the viewer's role is not a guild member role,
 * each row also gets an attack button that hands the member to the shared FightDelegate. The
 * delegate receives its item choice back through onActivityResult.
 */
package ata.squid.common.guild;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.common.fight.FightDelegate;
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.common.widget.SquidListView;
import ata.squid.common.widget.UserNameTextView;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.guild.GuildMember;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.core.models.guild.GuildWarMemberStats;

import com.google.common.collect.ImmutableList;

import java.util.List;

public abstract class GuildHistoryWarMemberStatsCommonActivity extends BaseGuildActivity {
  /**
   * Zero means the extra was absent; updateWithMemberStats treats a zero guild or war ID as an
   * invalid war.
   */
  private int guildId = 0;
  private int warId = 0;
  private boolean allowAttack;

  @Injector.InjectView(R.id.war_history_member_list) public SquidListView memberList;

  /**
   * One delegate per activity, so fights started from any row and the item-selection result
   * handled in onActivityResult go through the same object.
   */
  private final FightDelegate fightDelegate = new FightDelegate(this);

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Attack buttons stay hidden unless the launching intent sets allow_attack to true.
    allowAttack = getIntent().getBooleanExtra("allow_attack", false);
  }

  @Override
  public void renderContentView() {
    setContentViewWithChatShell(R.layout.guild_history_war_member_stats);
    setTitle(R.string.guild_war_history_title);
  }

  @Override
  public void updateProfileView(GuildProfile guildProfile) {
    // Each profile update re-reads both IDs and then fetches the stats again.
    if(getIntent().hasExtra("guild_id")) {
      guildId = getIntent().getExtras().getInt("guild_id");
    }

    if(getIntent().hasExtra("war_id")) {
      warId = getIntent().getExtras().getInt("war_id");
    }
    updateWithMemberStats();
  }

  public void updateWithMemberStats() {
    // Missing IDs show the invalid-war alert, whose button finishes the activity, and no request
    // is sent.
    if(guildId == 0 || warId == 0) {
      ActivityUtils.showAlertDialog(this, getString(R.string.guild_history_invalid_war), new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          GuildHistoryWarMemberStatsCommonActivity.this.finish();
        }
      });
      return;
    }
    // Stats arrive asynchronously, and the list gets a new adapter from createAdapter for each
    // result.
    core.guildManager.getWarMemberStats(warId, guildId, new BaseActivity.UICallback<ImmutableList<GuildWarMemberStats>>() {
      @Override
      public void onResult(ImmutableList<GuildWarMemberStats> result)
          throws RemoteClient.FriendlyException {
        memberList.setAdapter(createAdapter(result));
      }
    });
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Request code ITEM_SELECT carries the item choice for a pending fight back to fightDelegate.
    if (requestCode == FightDelegate.ITEM_SELECT && resultCode == Activity.RESULT_OK && data != null) {
      fightDelegate.onItemSelected(data.getExtras().getInt("user_id"),
          data.getExtras().getInt("action_id"), data.getIntArrayExtra("item_ids"));
    }
  }

  /**
   * Subclasses choose the concrete adapter and its ViewHolder type for the fetched stats.
   */
  public abstract MemberStatsAdapter<? extends ViewHolder> createAdapter(List<GuildWarMemberStats> result);

  /**
   * Binds GuildWarMemberStats rows into V, which may extend ViewHolder with extra views that a
   * subclass binds.
   */
  public abstract class MemberStatsAdapter<V extends ViewHolder> extends Injector.InjectorAdapter<V, GuildWarMemberStats> {
    public MemberStatsAdapter(List<GuildWarMemberStats> allStats, Class<V> viewHolder) {
      super(GuildHistoryWarMemberStatsCommonActivity.this, R.layout.guild_history_war_member_stats_item,
          viewHolder, allStats);
    }

    @Override
    public void bindView(int position, final GuildWarMemberStats memberStats, View view,
                         ViewGroup parent, V holder) {
      // Rank is the list position plus one, formatted through the guild_history_war_member_rank
      // string, so position 0 is rank 1.
      holder.rank.setText(ActivityUtils.tr(R.string.guild_history_war_member_rank, position + 1));
      holder.name.setText(memberStats.username);
      holder.name.setUserId(memberStats.userId);
      holder.avatar.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          ViewProfileCommonActivity.startProfileActivity(GuildHistoryWarMemberStatsCommonActivity.this, memberStats.userId);
        }
      });
      core.mediaStore.fetchAvatarImage(memberStats.avatarType, memberStats.avatarId, memberStats.superpowerExpireDate,
          true, holder.avatar);
      holder.plunder.setText(TunaUtility.formatDecimal(memberStats.plunder));
      // The attack button needs both the allow_attack extra and a viewer role that isGuildMember
      // rejects; the else branch hides it again for every other row.
      if(allowAttack && !GuildMember.GuildMemberRole.isGuildMember(guildProfile.role)) {
        holder.attackButton.setVisibility(View.VISIBLE);
        holder.attackButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            fightDelegate.fightUser(memberStats.userId);
          }
        });
      } else {
        holder.attackButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Views every war stats row needs, injected by resource ID; subclasses may add more.
   */
  public static class ViewHolder {
    @Injector.InjectView(R.id.player_name) public UserNameTextView name;
    @Injector.InjectView(R.id.player_avatar) public ImageView avatar;
    @Injector.InjectView(R.id.history_player_rank) public TextView rank;
    @Injector.InjectView(R.id.history_player_plunder) public TextView plunder;
    @Injector.InjectView(R.id.history_player_attack) public View attackButton;
  }
}
