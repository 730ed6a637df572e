/*
 * Shows a guild's pending join requests to its admins and lets them accept or reject each one. The
 * base class calls updateProfileView once the guild profile is presentable. Non-admins are sent
 * away, and for admins the join requests for guildId are fetched and wrapped in an adapter that
 * the subclass supplies. Each row's accept and reject buttons call the guild manager. When a call
 * succeeds, that player's row is removed from the adapter's list, the list is refreshed and a
 * toast names the player.
 */
package ata.squid.common.guild;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.common.widget.SquidListView;
import ata.squid.core.models.guild.GuildMember;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.core.models.player.Player;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

public abstract class GuildApplicantsCommonActivity extends BaseGuildActivity {
	
	@Injector.InjectView(R.id.guild_applicants_list_view) public SquidListView applicantListView;
	@Injector.InjectView(R.id.guild_applicant_accept_all) public Button acceptAll;

	@Override
	public void renderContentView() {
		setContentViewWithChatShell(R.layout.guild_applicants);

    	setTitle(R.string.guild_applicants_title);
	}

	@Override
	public void updateProfileView(GuildProfile profile) {
		// A profile that can be shown but whose role is not an admin role closes the screen, so
		// applicants are only ever requested for admins.
		if(!GuildMember.GuildMemberRole.isGuildAdmin(profile.role)){
			finish();
		} else {
			loadGuildApplicants();
		}
	}

	public void loadGuildApplicants() {
		applicantListView.showLoading();
		// guildId was read from the intent extras in onLogin, before any profile could become
		// presentable and reach this method.
		core.guildManager.getJoinRequests(guildId, new BaseActivity.UICallback<ImmutableList<Player>>() {
			@Override
			public void onResult(ImmutableList<Player> players) throws RemoteClient.FriendlyException {
				ArrayList<Player> players_list = new ArrayList<Player>(); // Guarantee mutability
				players_list.addAll(players);
				applicantListView.setAdapter(getAdapter(players_list));
            	applicantListView.hideLoading();
            	// The accept-all button is injected and may be absent from a layout, hence the
            	// null check; with zero applicants it is disabled.
            	if (acceptAll != null) {
            		acceptAll.setEnabled(players_list.size() > 0);
            	}
			}
		});
	}
	
	public static class ViewHolder {
		@Injector.InjectView(R.id.guild_applicant_avatar) public ImageView applicantAvatar;
		@Injector.InjectView(R.id.guild_applicant_reject) public View rejectButton;
		@Injector.InjectView(R.id.guild_applicant_accept) public View acceptButton;
	}
	
	/**
	 * Subclasses choose the concrete ViewHolder type and build the adapter; it is called with a
	 * fresh list on every load.
	 */
	public abstract GuildApplicantsAdapter<? extends ViewHolder> getAdapter(List<Player> applicants);
	
	/**
	 * Binds one applicant per row of guild_applicants_item, wiring the avatar and the two action
	 * buttons to that row's player.
	 */
	public class GuildApplicantsAdapter<V extends ViewHolder> extends Injector.InjectorAdapter<V, Player> {
		public GuildApplicantsAdapter(Class<V> viewHolderCls, List<Player> toShow) {
			super(GuildApplicantsCommonActivity.this, R.layout.guild_applicants_item, viewHolderCls, toShow);
		}

		@Override
		public void bindView(int position, final Player player, View convertView, ViewGroup root, V viewHolder) {
					core.mediaStore.fetchAvatarImage(player.avatarType,
							 player.avatarId,
							 player.superpowerExpireDate,
							 true,
							 viewHolder.applicantAvatar);
					// Both click listeners capture this row's player and user id at bind time, so
					// a callback that finishes later still acts on the right applicant.
					final int userId = player.userId;
					viewHolder.acceptButton.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							core.guildManager.acceptJoin(guildId, userId, new BaseActivity.ProgressCallback<GuildMember>(ActivityUtils.tr(R.string.guild_manage_accepting_member)) {
								@Override
								public void onResult(GuildMember acceptResult) throws RemoteClient.FriendlyException {
									// The applicant is removed by identity, so earlier removals do
									// not shift it onto another row.
									contentList.remove(player);
									notifyDataSetChanged();
									String member_username = player.username;
									// The name returned by the server is preferred, and the
									// applicant's listed name is used when the result carries
									// none.
									if(acceptResult.username != null) {
										member_username = acceptResult.username;
									}
									ActivityUtils.makeToast(GuildApplicantsCommonActivity.this, ActivityUtils.tr(R.string.guild_manage_accepted_member, member_username), Toast.LENGTH_SHORT).show();
								}
							});
						}
						
					});
					
					viewHolder.rejectButton.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							// Reject reports no result value, so only the listed username is
							// available for the toast.
							core.guildManager.rejectJoin(guildId, userId, new BaseActivity.ProgressCallback<Void>(ActivityUtils.tr(R.string.guild_manage_rejecting_member)) {
								@Override
								public void onResult(Void acceptResult) throws RemoteClient.FriendlyException {
									// During accept-all many rejects finish in quick succession
									// and shrink the list, so the applicant is removed by identity
									// rather than by position.
									contentList.remove(player); // accept-all rejects everything quickly
									notifyDataSetChanged();
									ActivityUtils.makeToast(GuildApplicantsCommonActivity.this, ActivityUtils.tr(R.string.guild_manage_rejected_member, player.username), Toast.LENGTH_SHORT).show();
								}
							});
						}
						
					});
		}
	}

}
