/*
 * Wraps the game server's guild endpoints as asynchronous requests. Each public method packs its
 * arguments into a fresh Android Bundle under the server's key names. It then passes that Bundle,
 * an endpoint path and a response callback to the inherited client.performRemoteCall. The callback
 * sets the result type: BaseRemoteManager's model, model-list, boolean and integer callbacks parse
 * common reply shapes, while the anonymous ChainCallback subclasses here read specific JSON
 * fields. Three nested callbacks pass each parsed guild or guild info to GuildProfile.updateGuild
 * before the caller's callback sees it. No method returns a value; every outcome, success or
 * failure, reaches the caller only through the supplied callback.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.common.ActivityUtils;
import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.JSONObjects;
import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.groupmission.GroupMissionInstance;
import ata.squid.core.models.guild.Guild;
import ata.squid.core.models.guild.GuildInvitedUser;
import ata.squid.core.models.guild.GuildMember;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.core.models.guild.GuildRoleInfo;
import ata.squid.core.models.guild.GuildWar;
import ata.squid.core.models.guild.GuildWarMemberStats;
import ata.squid.core.models.guild.GuildWarOptions;
import ata.squid.core.models.guild.GuildWarRound;
import ata.squid.core.models.guild.GuildWarRoundDetail;
import ata.squid.core.models.guild.GuildWarRoundEventType;
import ata.squid.core.models.guild.GuildWarSchedule;
import ata.squid.core.models.player.GuildInfo;
import ata.squid.core.models.player.Player;
import ata.squid.core.models.social.Group;
import ata.squid.core.models.user.GroupMember;
import ata.squid.core.stores.AccountStore;
import ata.squid.pimd.R;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-request state: every method builds its own Bundle and callback, so overlapping
 * requests never share parameters.
 */
public class GuildManager extends BaseRemoteManager {
	private final AccountStore accountStore;
	
	/**
	 * The client given here goes to the base class, and every method below sends its request
	 * through that inherited client field.
	 */
	public GuildManager(Client client, AccountStore accountStore) {
		super(client);
		this.accountStore = accountStore;
	}
	
	/**
	 * Sends only the guild id; ModelListCallback parses the reply into an immutable list of
	 * GuildMember models for the caller.
	 */
	public void acceptAll(int guildId, RemoteClient.Callback<ImmutableList<GuildMember>> callback) {
		Bundle params = new Bundle();
		params.putInt("guild_id", guildId);
		client.performRemoteCall("game/guild/accept_all/", params, new BaseRemoteManager.ModelListCallback<GuildMember>(callback, GuildMember.class));
	}
	
	/**
	 * Sends both the guild id and the invite id; the reply is parsed into a GuildProfile by
	 * GuildProfile's own callback rather than by a generic model callback.
	 */
	public void acceptInvite(int guildId, int inviteId, RemoteClient.Callback<GuildProfile> callback) {
		Bundle params = new Bundle();
		params.putInt("guild_id", guildId);
		params.putInt("invite_id", inviteId);
		client.performRemoteCall("game/guild/accept_invite", params, new GuildProfile.GuildProfileCallback(callback));
	}
	
	/**
	 * The member id picks the pending join request to accept; the reply is parsed into the single
	 * resulting GuildMember.
	 */
	public void acceptJoin(int guildId, int memberId, RemoteClient.Callback<GuildMember> callback) {
		Bundle params = new Bundle();
		params.putInt("guild_id", guildId);
		params.putInt("member_id", memberId);
		client.performRemoteCall("game/guild/accept_join/", params, new BaseRemoteManager.ModelCallback<GuildMember>(callback, GuildMember.class));
		
	}
	
	/**
	 * Only the war request id is sent, with no guild id; the reply becomes a GuildProfile.
	 */
	public void acceptWarRequest(int warRequestId, RemoteClient.Callback<GuildProfile> callback) {
		Bundle params = new Bundle();
		params.putInt("war_request_id", warRequestId);
		client.performRemoteCall("game/guild/accept_war_request/", params, new GuildProfile.GuildProfileCallback(callback));
	}
	
	/**
	 * Uses the same drop_member endpoint as dropMember; the only difference in the request is the
	 * extra auto_kick_time value. The reply is parsed as a GroupMember, not a GuildMember.
	 */
	public void autoKickMember(int guildId, int memberId, int autoKickTime, RemoteClient.Callback<GroupMember> callback) {
		Bundle params = new Bundle();
		params.putInt("guild_id", guildId);
		params.putInt("member_id", memberId);
		params.putInt("auto_kick_time", autoKickTime);
		client.performRemoteCall("game/guild/drop_member/", params, new BaseRemoteManager.ModelCallback<GroupMember>(callback, GroupMember.class));
	}
	
	/**
	 * Blocks one member by guild and member id; the reply is the updated GuildMember.
	 */
	public void blockGuildMember(int guildId, int memberId, RemoteClient.Callback<GuildMember> callback) {
		Bundle params = new Bundle();
		params.putInt("guild_id", guildId);
		params.putInt("member_id", memberId);
		client.performRemoteCall("game/guild/block_guild_member/", params, new BaseRemoteManager.ModelCallback<GuildMember>(callback, GuildMember.class));
	}
	
	/**
	 * Sends all three ids; BooleanCallback delivers Void, so the caller learns only whether the
	 * request succeeded or failed.
	 */
	public void cancelInvite(int guildId, int toUserId, int inviteId, RemoteClient.Callback<Void> callback) {
		Bundle params = new Bundle();
		params.putInt("guild_id", guildId);
		params.putInt("to_user_id", toUserId);
		params.putInt("invite_id", inviteId);
		client.performRemoteCall("game/guild/cancel_invite/", params, new BaseRemoteManager.BooleanCallback(callback));
	}
	
	/**
	 * Withdraws the current user's join request for the guild; the reply is parsed into a
	 * GuildProfile.
	 */
	public void cancelRequestJoin(int guildId, RemoteClient.Callback<GuildProfile> callback) {
		Bundle params = new Bundle();
		params.putInt("guild_id", guildId);
		client.performRemoteCall("game/guild/cancel_request_join/", params, new GuildProfile.GuildProfileCallback(callback));
	}
	
	/**
	 * The reply is parsed as a GuildMember, not as a guild or profile.
	 */
	public void changeGuildOwner(int guildId, int newOwnerId, RemoteClient.Callback<GuildMember> callback) {
		Bundle params = new Bundle();
		params.putInt("guild_id", guildId);
		params.putInt("new_owner_id", newOwnerId);
		client.performRemoteCall("game/guild/change_guild_owner/", params, new BaseRemoteManager.ModelCallback<GuildMember>(callback, GuildMember.class));
	}
	
	/**
	 * Routed through GuildInfoModelCallback, so the returned GuildInfo goes to
	 * GuildProfile.updateGuild before the caller's callback runs.
	 */
	public void deleteGuild(int guildId, RemoteClient.Callback<GuildInfo> callback) {
		Bundle params = new Bundle();
		params.putInt("guild_id", guildId);
		client.performRemoteCall("game/guild/delete_guild/", params, new GuildInfoModelCallback(callback));
	}
	
	/**
	 * Same endpoint as autoKickMember but without auto_kick_time; the reply is parsed as a
	 * GroupMember.
	 */
	public void dropMember(int guildId, int memberId, RemoteClient.Callback<GroupMember> callback) {
		Bundle params = new Bundle();
		params.putInt("guild_id", guildId);
		params.putInt("member_id", memberId);
		client.performRemoteCall("game/guild/drop_member/", params, new BaseRemoteManager.ModelCallback<GroupMember>(callback, GroupMember.class));
	}
	
	/**
	 * BooleanCallback gets a localized failure message here. ActivityUtils.tr runs when forfeitWar
	 * is called, not when the reply arrives.
	 */
	public void forfeitWar(int guildId, int warId, RemoteClient.Callback<Void> callback) {
		Bundle params = new Bundle();
		params.putInt("guild_id", guildId);
		params.putInt("war_id", warId);
		client.performRemoteCall("game/guild/forfeit_war/", params, 
			new BaseRemoteManager.BooleanCallback(callback, ActivityUtils.tr(R.string.guild_war_forfeit_fail))
		);
	}
	
	/**
	 * Limit and offset go to the server unchanged; no range check is made here, so zero or
	 * negative values are sent as they are.
	 */
	public void getActiveInstances(int limit, int offset, RemoteClient.Callback<ImmutableList<GroupMissionInstance>> callback) {
		Bundle params = new Bundle();
		params.putInt("limit", limit);
		params.putInt("offset", offset);
		client.performRemoteCall("game/guild/get_active_instances/", params, new BaseRemoteManager.ModelListCallback<GroupMissionInstance>(callback, GroupMissionInstance.class));
	}
	
	/**
	 * Same paging parameters as getActiveInstances; the reply is a list of GuildWar models.
	 */
	public void getActiveWars(int limit, int offset, RemoteClient.Callback<ImmutableList<GuildWar>> callback) {
		Bundle params = new Bundle();
		params.putInt("limit", limit);
		params.putInt("offset", offset);
		client.performRemoteCall("game/guild/get_active_wars/", params, new BaseRemoteManager.ModelListCallback<GuildWar>(callback, GuildWar.class));
	}
	
	/**
	 * The guild ids are sent under the key group_ids, and each element of the reply is parsed as a
	 * Group model.
	 */
	public void getAllGuildsAndMembers(ArrayList<Integer> guildIds, RemoteClient.Callback<ImmutableList<Group>> callback) {
		Bundle params = new Bundle();
		params.putIntegerArrayList("group_ids", guildIds);
		client.performRemoteCall("game/guild/get_all_guilds_and_members/", params, new BaseRemoteManager.ModelListCallback<Group>(callback, Group.class));
	}

	/**
	 * getGuild, getGuildByName and getGuildForUser all parse a GuildProfile with the same
	 * callback; they differ only in the lookup key they send.
	 */
	public void getGuild(int guildId, RemoteClient.Callback<GuildProfile> callback) {
		Bundle params = new Bundle();
		params.putInt("guild_id", guildId);
		client.performRemoteCall("game/guild/get_guild/", params, new GuildProfile.GuildProfileCallback(callback));
	}

	/**
	 * The name goes under key name exactly as passed; no trimming or case change is done here.
	 */
	public void getGuildByName(String name, RemoteClient.Callback<GuildProfile> callback) {
		Bundle params = new Bundle();
		params.putString("name", name);
		client.performRemoteCall("game/guild/get_guild_by_name/", params, new GuildProfile.GuildProfileCallback(callback));
	}

	/**
	 * Looks the guild up by the user id rather than by a guild id or name.
	 */
	public void getGuildForUser(int userId, RemoteClient.Callback<GuildProfile> callback) {
		Bundle params = new Bundle();
		params.putInt("user_id", userId);
		client.performRemoteCall("game/guild/get_guild_for_user/", params, new GuildProfile.GuildProfileCallback(callback));
	}
	
	/**
	 * Fetches role information for one guild as a single GuildRoleInfo model.
	 */
	public void getGuildRoleInfo(int guildId, RemoteClient.Callback<GuildRoleInfo> callback) {
		Bundle params = new Bundle();
		params.putInt("guild_id", guildId);
		client.performRemoteCall("game/guild/get_guild_role_info/", params, new BaseRemoteManager.ModelCallback<GuildRoleInfo>(callback, GuildRoleInfo.class));
	}
	
	/**
	 * Although the method name is singular, the endpoint is plural and the reply is parsed as a
	 * list; the id is sent under the generic key id.
	 */
	public void getGuildWarRoundEventType(int id, RemoteClient.Callback<ImmutableList<GuildWarRoundEventType>> callback) {
		Bundle params = new Bundle();
		params.putInt("id", id);
		client.performRemoteCall("game/guild/get_guild_war_round_event_types/", params, new BaseRemoteManager.ModelListCallback<GuildWarRoundEventType>(callback, GuildWarRoundEventType.class));
	}
	
	/**
	 * Passes null instead of a Bundle because this request has no parameters.
	 */
	public void getGuildWarSchedule(RemoteClient.Callback<GuildWarSchedule> callback) {
		client.performRemoteCall("game/guild/get_guild_war_schedule/", null, new BaseRemoteManager.ModelCallback<GuildWarSchedule>(callback, GuildWarSchedule.class));
	}
	
	/**
	 * The name is sent as search_string, and filter_by_stat_requirement is always sent, even when
	 * false.
	 */
	public void getGuildsByName(int limit, String name, boolean filterByStatRequirement, ArrayList<Integer> joinPolicies,
	  RemoteClient.Callback<ImmutableList<Guild>> callback) {
		Bundle params = new Bundle();
		params.putInt("limit", limit);
		params.putString("search_string", name);
		params.putBoolean("filter_by_stat_requirement", filterByStatRequirement);
		// Null and empty lists are handled the same way: the join_policies key is left out of the
		// request, so an empty list sends exactly the same request as null.
		if (joinPolicies != null && joinPolicies.size() > 0) {
			params.putIntegerArrayList("join_policies", joinPolicies);
		}
		// The anonymous ChainCallback reads the JSON array stored under key array and builds Guild
		// models from it. A reply without that key makes getJSONArray throw JSONException, which
		// propagates out of chain.
		client.performRemoteCall("game/guild/search_guilds_by_name", params, new ChainCallback<ImmutableList<Guild>>(callback) {
			@Override
			public ImmutableList<Guild> chain(JSONObject response)
					throws RemoteClient.FriendlyException, JSONException {
				// buildImmutableList maps each array element to a Guild, so the caller receives a
				// list it cannot modify.
				return JSONObjects.buildImmutableList(response.getJSONArray("array"), Guild.class);
			}
		});
	}

	/**
	 * Sends the same auto_kick_time value that autoKickMember and setAutoKickTime take;
	 * IntegerCallback delivers one Integer.
	 */
	public void getInactiveGuestsNumber(int guildId, int autoKickTime, RemoteClient.Callback<Integer> callback) {
		Bundle params = new Bundle();
		params.putInt("guild_id", guildId);
		params.putInt("auto_kick_time", autoKickTime);
		client.performRemoteCall("game/guild/get_inactive_guests_number", params, new BaseRemoteManager.IntegerCallback(callback));
	}
	
	/**
	 * Paged like getActiveWars, but reads from the incoming-wars endpoint.
	 */
	public void getIncomingWars(int limit, int offset, RemoteClient.Callback<ImmutableList<GuildWar>> callback) {
		Bundle params = new Bundle();
		params.putInt("limit", limit);
		params.putInt("offset", offset);
		client.performRemoteCall("game/guild/get_incoming_wars/", params, new BaseRemoteManager.ModelListCallback<GuildWar>(callback, GuildWar.class));
	}
	
	/**
	 * Uses the same get_round endpoint as getRound but sends no guild_id.
	 */
	public void getIndividualRound(int guildWarRoundId, RemoteClient.Callback<GuildWarRoundDetail> callback) {
		Bundle params = new Bundle();
		params.putInt("guild_war_round_id", guildWarRoundId);
		client.performRemoteCall("game/guild/get_round/", params, new BaseRemoteManager.ModelCallback<GuildWarRoundDetail>(callback, GuildWarRoundDetail.class));
	}
	
	/**
	 * Returns the guild's outstanding invitations as GuildInvitedUser models.
	 */
	public void getInvitedUsers(int guildId, RemoteClient.Callback<ImmutableList<GuildInvitedUser>> callback) {
		Bundle params = new Bundle();
		params.putInt("guild_id", guildId);
		client.performRemoteCall("game/guild/get_invited_users/", params, new BaseRemoteManager.ModelListCallback<GuildInvitedUser>(callback, GuildInvitedUser.class));
	}
	
	/**
	 * Each pending join request comes back as a Player model, not as a guild member.
	 */
	public void getJoinRequests(int guildId, RemoteClient.Callback<ImmutableList<Player>> callback) {
		Bundle params = new Bundle();
		params.putInt("guild_id", guildId);
		client.performRemoteCall("game/guild/get_join_requests/", params, new BaseRemoteManager.ModelListCallback<Player>(callback, Player.class));
	}
	
	/**
	 * Offset and limit are boxed so that null can mean "not sent". For example, offset null and
	 * limit 10 sends only guild_id, limit and order_by_role. order_by_role is always sent.
	 */
	public void getMembers(int guildId, Integer offset, Integer limit, boolean orderByRole, RemoteClient.Callback<ImmutableList<GuildMember>> callback) {
		Bundle params = new Bundle();
		params.putInt("guild_id", guildId);
		if (offset != null) {
			params.putInt("offset", offset);
		}
		if (limit != null) {
			params.putInt("limit", limit);
		}
		params.putBoolean("order_by_role", orderByRole);
		client.performRemoteCall("game/guild/get_members_by_strength/", params, new BaseRemoteManager.ModelListCallback<GuildMember>(callback, GuildMember.class));
	}
	
	/**
	 * Sends only the guild id, with no paging keys and no order_by_role, to the same
	 * get_members_by_strength endpoint as the longer overload.
	 */
	public void getMembers(int guildId, RemoteClient.Callback<ImmutableList<GuildMember>> callback) {
		Bundle params = new Bundle();
		params.putInt("guild_id", guildId);
		client.performRemoteCall("game/guild/get_members_by_strength/", params, new BaseRemoteManager.ModelListCallback<GuildMember>(callback, GuildMember.class));
	}
	
	/**
	 * The member count comes back as a single Integer through IntegerCallback.
	 */
	public void getMembersCount(int guildId, RemoteClient.Callback<Integer> callback) {
		Bundle params = new Bundle();
		params.putInt("guild_id", guildId);
		client.performRemoteCall("game/guild/get_members_count/", params, new BaseRemoteManager.IntegerCallback(callback));
	}
	
	/**
	 * Uses the performRemoteCall overload without a parameter Bundle.
	 */
	public void getNameChangeCost(final RemoteClient.Callback<Integer> callback) {
		client.performRemoteCall("game/guild/get_guild_name_change_cost/", new ChainCallback<Integer>(callback) {
			@Override
			public Integer chain(JSONObject response)
					throws RemoteClient.FriendlyException, JSONException {
				// The cost is read from the integer field points; if the key is missing or not
				// numeric, getInt throws JSONException.
				return response.getInt("points");
			}
		});
	}
	
	/**
	 * Applies the same stat-requirement and join-policy filters as getGuildsByName, but pages with
	 * limit and offset instead of a search string.
	 */
	public void getNewestGuilds(int limit, int offset, boolean filterByStatRequirement, ArrayList<Integer> joinPolicies,
			RemoteClient.Callback<ImmutableList<Guild>> callback) {
		Bundle params = new Bundle();
		params.putInt("limit", limit);
		params.putInt("offset", offset);
		params.putBoolean("filter_by_stat_requirement", filterByStatRequirement);
		// As in getGuildsByName, a null or empty policy list leaves the join_policies key out of
		// the request.
		if (joinPolicies != null && joinPolicies.size() > 0) {
			params.putIntegerArrayList("join_policies", joinPolicies);
		}
		// Reads the Guild list from the reply's array key, like the search request does.
		client.performRemoteCall("game/guild/get_newest_guilds/", params, new ChainCallback<ImmutableList<Guild>>(callback) {
			@Override
			public ImmutableList<Guild> chain(JSONObject response)
					throws RemoteClient.FriendlyException, JSONException {
				return JSONObjects.buildImmutableList(response.getJSONArray("array"), Guild.class);
			}
		});
	}

	/**
	 * Sends guild_id along with the round id; getIndividualRound sends the round id alone to this
	 * same endpoint.
	 */
	public void getRound(int guildId, int guildWarRoundId, RemoteClient.Callback<GuildWarRoundDetail> callback) {
		Bundle params = new Bundle();
		params.putInt("guild_id", guildId);
		params.putInt("guild_war_round_id", guildWarRoundId);
		client.performRemoteCall("game/guild/get_round/", params, new BaseRemoteManager.ModelCallback<GuildWarRoundDetail>(callback, GuildWarRoundDetail.class));
	}
	
	/**
	 * Takes a single round id and returns a list of GuildWarRound models.
	 */
	public void getRoundHistory(int guildWarRoundId, RemoteClient.Callback<ImmutableList<GuildWarRound>> callback) {
		Bundle params = new Bundle();
		params.putInt("guild_war_round_id", guildWarRoundId);
		client.performRemoteCall("game/guild/get_round_history/", params, new BaseRemoteManager.ModelListCallback<GuildWarRound>(callback, GuildWarRound.class));
	}
	
	/**
	 * Results for one round come back as a list of GuildWar models.
	 */
	public void getRoundResults(int guildWarRoundId, RemoteClient.Callback<ImmutableList<GuildWar>> callback) {
		Bundle params = new Bundle();
		params.putInt("guild_war_round_id", guildWarRoundId);
		client.performRemoteCall("game/guild/get_round_results/", params, new BaseRemoteManager.ModelListCallback<GuildWar>(callback, GuildWar.class));
	}
	
	/**
	 * Pages one guild's past wars with limit and offset, both passed unchanged.
	 */
	public void getWarHistory(int guildId, int limit, int offset, RemoteClient.Callback<ImmutableList<GuildWar>> callback) {
		Bundle params = new Bundle();
		params.putInt("guild_id", guildId);
		params.putInt("limit", limit);
		params.putInt("offset", offset);
		client.performRemoteCall("game/guild/get_war_history/", params, new BaseRemoteManager.ModelListCallback<GuildWar>(callback, GuildWar.class));
	}
	
	/**
	 * guildId is final because the anonymous callback below reads it after the reply arrives.
	 */
	public void getWarMemberStats(int warId, final int guildId, final RemoteClient.Callback<ImmutableList<GuildWarMemberStats>> callback) {
		Bundle params = new Bundle();
		params.putInt("war_id", warId);
		// guild_id is sent only when it is positive; zero or a negative value leaves the key out
		// of the request.
		if (guildId > 0) {
			params.putInt("guild_id", guildId);
		}
		client.performRemoteCall("game/guild/get_war_member_stats/", params,
				new ChainCallback<ImmutableList<GuildWarMemberStats>>(callback) {
					@Override
					public ImmutableList<GuildWarMemberStats> chain(JSONObject response) throws RemoteClient.FriendlyException,
							JSONException {
						// Picks the stats array whose map key is guildId as text; for guildId 42
						// it reads entry "42" of guild_member_war_stats_map. That key is built
						// even when guild_id was not sent, so guildId 0 reads entry "0". A missing
						// map or entry makes getJSONObject or getJSONArray throw JSONException.
						return JSONObjects.buildImmutableList(
								response.getJSONObject("guild_member_war_stats_map").getJSONArray(
										Integer.toString(guildId)
								), GuildWarMemberStats.class
						);
					}
				}
		);
	}

	/**
	 * Takes no parameters, so it passes null for the Bundle.
	 */
	public void getWarOptions(RemoteClient.Callback<GuildWarOptions> callback) {
		client.performRemoteCall("game/guild/get_war_options/", null, new BaseRemoteManager.ModelCallback<GuildWarOptions>(callback, GuildWarOptions.class));
	}

	/**
	 * Parses replies from paid guild actions (increasePermanentCap, increaseRoleCap and setName),
	 * where the guild is nested inside a purchase result.
	 */
	public static class PurchaseResultGuildModelCallback extends ChainCallback<Guild> {
		public PurchaseResultGuildModelCallback(RemoteClient.Callback<Guild> callback) {
			super(callback);
		}
		
		/**
		 * Envelope model: only the reply's purchased_object field is bound, and it is read as a
		 * Guild.
		 */
		public static class PurchaseResultGuild extends Model {
			@JsonModel.JsonKey("purchased_object")
			Guild guild;
		}
		
		@Override
		public Guild chain(JSONObject response) throws ModelException {
			// Model.create maps the whole response into the envelope. The nested Guild then goes
			// to GuildProfile.updateGuild before it is returned, so that update runs before the
			// caller's onSuccess.
			PurchaseResultGuild model = Model.create(PurchaseResultGuild.class, response);
			GuildProfile.updateGuild(model.guild);
			return model.guild;
		}
	}
	
	/**
	 * Static, so it can be created without a GuildManager; deleteGuild, joinWar and leaveGuild use
	 * it.
	 */
	public static class GuildInfoModelCallback extends ModelCallback<GuildInfo> {
		public GuildInfoModelCallback(RemoteClient.Callback<GuildInfo> callback) {
			super(callback, GuildInfo.class);
		}

		@Override
		public GuildInfo chain(JSONObject response) throws ModelException {
			// super.chain parses the GuildInfo first, so updateGuild always receives a parsed
			// object. A ModelException thrown during parsing skips the update.
			GuildInfo updatedInfo = super.chain(response);
			GuildProfile.updateGuild(updatedInfo);
			return updatedInfo;
		}
	}
	
	/**
	 * Not static, unlike the other two callbacks, so each instance is tied to a GuildManager;
	 * setAllowJoin, setDescription, setJoinPolicy and setMinCombinedStats use it.
	 */
	public class GuildModelCallback extends ModelCallback<Guild> {
		public GuildModelCallback(RemoteClient.Callback<Guild> callback) {
			super(callback, Guild.class);
		}

		@Override
		public Guild chain(JSONObject response) throws ModelException {
			// The parsed Guild goes to GuildProfile.updateGuild before chain returns it to the
			// caller.
			Guild updatedGuild = super.chain(response);
			GuildProfile.updateGuild(updatedGuild);
			return updatedGuild;
		}
	}
	
	/**
	 * The reply is handled as a purchase result, and the Guild is taken from its purchased_object
	 * field.
	 */
	public void increasePermanentCap(int guildId, RemoteClient.Callback<Guild> callback) {
		Bundle params = new Bundle();
		params.putInt("guild_id", guildId);
		client.performRemoteCall("game/guild/increase_permanent_cap/", params, new PurchaseResultGuildModelCallback(callback));
	}
	
	/**
	 * Like increasePermanentCap, with a role value added; the Guild again comes from
	 * purchased_object.
	 */
	public void increaseRoleCap(int guildId, int role, RemoteClient.Callback<Guild> callback) {
		Bundle params = new Bundle();
		params.putInt("guild_id", guildId);
		params.putInt("role", role);
		client.performRemoteCall("game/guild/increase_role_cap/", params, new PurchaseResultGuildModelCallback(callback));
	}
	
	/**
	 * The individual variant sends no guild_id; joinRound adds one for the same kind of request.
	 */
	public void joinIndividualRound(int guildWarRoundId, RemoteClient.Callback<GuildWarRoundDetail> callback) {
		Bundle params = new Bundle();
		params.putInt("guild_war_round_id", guildWarRoundId);
		client.performRemoteCall("game/guild/join_individual_round/", params, new BaseRemoteManager.ModelCallback<GuildWarRoundDetail>(callback, GuildWarRoundDetail.class));
	}
	
	/**
	 * Sends guild_id and the round id; the reply is the updated GuildWarRoundDetail.
	 */
	public void joinRound(int guildId, int guildWarRoundId, RemoteClient.Callback<GuildWarRoundDetail> callback) {
		Bundle params = new Bundle();
		params.putInt("guild_id", guildId);
		params.putInt("guild_war_round_id", guildWarRoundId);
		client.performRemoteCall("game/guild/join_round/", params, new BaseRemoteManager.ModelCallback<GuildWarRoundDetail>(callback, GuildWarRoundDetail.class));
	}

	/**
	 * Only the war id is sent; GuildInfoModelCallback passes the returned GuildInfo to
	 * GuildProfile.updateGuild before the caller sees it.
	 */
	public void joinWar(int warId, RemoteClient.Callback<GuildInfo> callback) {
		Bundle params = new Bundle();
		params.putInt("war_id", warId);
		client.performRemoteCall("game/guild/join_war/", params, new GuildInfoModelCallback(callback));
	}
	
	/**
	 * The returned GuildInfo is passed to GuildProfile.updateGuild before the caller's callback
	 * runs.
	 */
	public void leaveGuild(int guildId, RemoteClient.Callback<GuildInfo> callback) {
		Bundle params = new Bundle();
		params.putInt("guild_id", guildId);
		client.performRemoteCall("game/guild/leave_guild/", params, new GuildInfoModelCallback(callback));
	}
	
	/**
	 * Mirrors joinIndividualRound: the round id is sent without a guild id.
	 */
	public void leaveIndividualRound(int guildWarRoundId, RemoteClient.Callback<GuildWarRoundDetail> callback) {
		Bundle params = new Bundle();
		params.putInt("guild_war_round_id", guildWarRoundId);
		client.performRemoteCall("game/guild/leave_individual_round/", params, new BaseRemoteManager.ModelCallback<GuildWarRoundDetail>(callback, GuildWarRoundDetail.class));
	}
	
	/**
	 * Mirrors joinRound, sending both the guild id and the round id.
	 */
	public void leaveRound(int guildId, int guildWarRoundId, RemoteClient.Callback<GuildWarRoundDetail> callback) {
		Bundle params = new Bundle();
		params.putInt("guild_id", guildId);
		params.putInt("guild_war_round_id", guildWarRoundId);
		client.performRemoteCall("game/guild/leave_round/", params, new BaseRemoteManager.ModelCallback<GuildWarRoundDetail>(callback, GuildWarRoundDetail.class));
	}
	
	/**
	 * BooleanCallback delivers Void, so only success or failure reaches the caller.
	 */
	public void rejectInvite(int guildId, int inviteId, RemoteClient.Callback<Void> callback) {
		Bundle params = new Bundle();
		params.putInt("guild_id", guildId);
		params.putInt("invite_id", inviteId);
		client.performRemoteCall("game/guild/reject_invite", params, new BaseRemoteManager.BooleanCallback(callback));
	}
	
	/**
	 * Rejects one member's join request; like rejectInvite, the result carries no data.
	 */
	public void rejectJoin(int guildId, int memberId, RemoteClient.Callback<Void> callback) {
		Bundle params = new Bundle();
		params.putInt("guild_id", guildId);
		params.putInt("member_id", memberId);
		client.performRemoteCall("game/guild/reject_join/", params, new BaseRemoteManager.BooleanCallback(callback));
	}
	
	/**
	 * Unlike the invite and join rejections, this returns the updated GuildProfile.
	 */
	public void rejectWarRequest(int warRequestId, RemoteClient.Callback<GuildProfile> callback) {
		Bundle params = new Bundle();
		params.putInt("war_request_id", warRequestId);
		client.performRemoteCall("game/guild/reject_war_request/", params, new GuildProfile.GuildProfileCallback(callback));
	}

	/**
	 * Sets return_profile to true, as switchGuilds also does, and parses the reply as a
	 * GuildProfile.
	 */
	public void requestJoin(final int guildId, RemoteClient.Callback<GuildProfile> callback) {
		Bundle params = new Bundle();
		params.putInt("guild_id", guildId);
		params.putBoolean("return_profile", true);
		// The caller's callback is wrapped: a failure is passed on unchanged, while a success
		// first logs an analytics event.
		client.performRemoteCall("game/guild/request_join/", params, new GuildProfile.GuildProfileCallback(new RemoteClient.Callback<GuildProfile>() {
			@Override
			public void onFailure(RemoteClient.Failure failure) {
				callback.onFailure(failure);
			}

			@Override
			public void onSuccess(GuildProfile result) throws RemoteClient.FriendlyException {
				// The event join_group carries the joined guild's id as a string under group_id.
				// It is logged before the caller's onSuccess is called, so the event is recorded
				// even if the caller's handler throws.
				Bundle analyticsParams = new Bundle();
				analyticsParams.putString("group_id", Integer.toString(result.guild.id));
				SquidApplication.sharedApplication.firebaseAnalytics.logEvent("join_group", analyticsParams);
				callback.onSuccess(result);
			}
		}));
	}
	
	/**
	 * The short overload sends no war_type or lock_roster; the longer overload at the end of the
	 * class uses the same request_war endpoint.
	 */
	public void requestWar(int guildId, int opponentGuildId, RemoteClient.Callback<GuildProfile> callback) {
		Bundle params = new Bundle();
		params.putInt("guild_id", guildId);
		params.putInt("opponent_guild_id", opponentGuildId);
		client.performRemoteCall("game/guild/request_war/", params, new GuildProfile.GuildProfileCallback(callback));
	}
	
	/**
	 * Invites one user by id; BooleanCallback reports only success or failure.
	 */
	public void sendInvite(int guildId, int toUserId, RemoteClient.Callback<Void> callback) {
		Bundle params = new Bundle();
		params.putInt("guild_id", guildId);
		params.putInt("to_user_id", toUserId);
		client.performRemoteCall("game/guild/send_invite/", params, new BaseRemoteManager.BooleanCallback(callback));
	}
	
	/**
	 * The returned Guild passes through GuildModelCallback, so GuildProfile.updateGuild sees it
	 * before the caller does.
	 */
	public void setAllowJoin(int guildId, boolean allowJoin, RemoteClient.Callback<Guild> callback) {
		Bundle params = new Bundle();
		params.putInt("guild_id", guildId);
		params.putBoolean("allow_join", allowJoin);
		client.performRemoteCall("game/guild/set_allow_join/", params, new GuildModelCallback(callback));
	}
	
	/**
	 * The reply is read as a single Integer through IntegerCallback.
	 */
	public void setAutoKickTime(int guildId, int autoKickTime, RemoteClient.Callback<Integer> callback) {
		Bundle params = new Bundle();
		params.putInt("guild_id", guildId);
		params.putInt("auto_kick_time", autoKickTime);
		client.performRemoteCall("game/guild/set_auto_kick_time", params, new IntegerCallback(callback));
	}
	
	/**
	 * The description is sent as given, and the updated Guild passes through
	 * GuildProfile.updateGuild.
	 */
	public void setDescription(int guildId, String description, RemoteClient.Callback<Guild> callback) {
		Bundle params = new Bundle();
		params.putInt("guild_id", guildId);
		params.putString("description", description);
		client.performRemoteCall("game/guild/set_description/", params, new GuildModelCallback(callback));
	}
	
	/**
	 * The join policy is sent as a plain int; the updated Guild is returned through
	 * GuildModelCallback.
	 */
	public void setJoinPolicy(int guildId, int joinPolicy, RemoteClient.Callback<Guild> callback) {
		Bundle params = new Bundle();
		params.putInt("guild_id", guildId);
		params.putInt("join_policy", joinPolicy);
		client.performRemoteCall("game/guild/set_join_policy/", params, new GuildModelCallback(callback));
	}
	
	/**
	 * The role is sent as a plain int; the reply is the member's updated GuildMember model.
	 */
	public void setMemberRole(int guildId, int memberId, int role, RemoteClient.Callback<GuildMember> callback) {
		Bundle params = new Bundle();
		params.putInt("guild_id", guildId);
		params.putInt("member_id", memberId);
		params.putInt("role", role);
		client.performRemoteCall("game/guild/set_member_role/", params, new BaseRemoteManager.ModelCallback<GuildMember>(callback, GuildMember.class));
	}
	
	/**
	 * Sets a member's title string; the reply is the updated GuildMember.
	 */
	public void setMemberTitle(int guildId, int memberId, String title, RemoteClient.Callback<GuildMember> callback) {
		Bundle params = new Bundle();
		params.putInt("guild_id", guildId);
		params.putInt("member_id", memberId);
		params.putString("title", title);
		client.performRemoteCall("game/guild/set_member_title/", params, new BaseRemoteManager.ModelCallback<GuildMember>(callback, GuildMember.class));
	}
	
	/**
	 * Sent with putLong, so values above Integer.MAX_VALUE are not cut down on the client side.
	 */
	public void setMinCombinedStats(int guildId, long minCombinedStats, RemoteClient.Callback<Guild> callback) {
		Bundle params = new Bundle();
		params.putInt("guild_id", guildId);
		params.putLong("min_combined_stats", minCombinedStats);
		client.performRemoteCall("game/guild/set_min_combined_stats/", params, new GuildModelCallback(callback));
	}
	
	/**
	 * The name goes under key new_name to change_guild_name, and the reply is parsed as a purchase
	 * result like the cap increases. getNameChangeCost reads the price from a separate endpoint.
	 */
	public void setName(int guildId, String name, RemoteClient.Callback<Guild> callback) {
		Bundle params = new Bundle();
		params.putInt("guild_id", guildId);
		params.putString("new_name", name);
		client.performRemoteCall("game/guild/change_guild_name/", params, new PurchaseResultGuildModelCallback(callback));
	}
	
	/**
	 * The permanent flag is always sent, including when false.
	 */
	public void setPermanentMember(int guildId, int memberId, boolean permanent, RemoteClient.Callback<GuildMember> callback) {
		Bundle params = new Bundle();
		params.putInt("guild_id", guildId);
		params.putInt("member_id", memberId);
		params.putBoolean("permanent", permanent);
		client.performRemoteCall("game/guild/set_permanent_member/", params, new BaseRemoteManager.ModelCallback<GuildMember>(callback, GuildMember.class));
	}
	
	/**
	 * Sends return_profile like requestJoin, but its wrapper forwards both success and failure
	 * unchanged and logs no analytics event.
	 */
	public void switchGuilds(int guildId, RemoteClient.Callback<GuildProfile> callback) {
		Bundle params = new Bundle();
		params.putInt("guild_id", guildId);
		params.putBoolean("return_profile", true);
		client.performRemoteCall("game/guild/switch_guilds/", params, new GuildProfile.GuildProfileCallback(new RemoteClient.Callback<GuildProfile>() {
			@Override
			public void onFailure(RemoteClient.Failure failure) {
				callback.onFailure(failure);
			}

			@Override
			public void onSuccess(GuildProfile result) throws RemoteClient.FriendlyException {
				callback.onSuccess(result);
			}
		}));
	}
	
	/**
	 * Counterpart of blockGuildMember: it sends the same ids to the unblock endpoint.
	 */
	public void unblockGuildMember(int guildId, int memberId, RemoteClient.Callback<GuildMember> callback) {
		Bundle params = new Bundle();
		params.putInt("guild_id", guildId);
		params.putInt("member_id", memberId);
		client.performRemoteCall("game/guild/unblock_guild_member/", params, new BaseRemoteManager.ModelCallback<GuildMember>(callback, GuildMember.class));
	}
	
	/**
	 * Adds war_type and lock_roster to the request; lock_roster is always sent, even when false.
	 */
	public void requestWar(int guildId, int opponentGuildId, int warType, boolean lockRoster, RemoteClient.Callback<GuildProfile> callback) {
		Bundle params = new Bundle();
		params.putInt("guild_id", guildId);
		params.putInt("opponent_guild_id", opponentGuildId);
		params.putInt("war_type", warType);
		params.putBoolean("lock_roster", lockRoster);
		client.performRemoteCall("game/guild/request_war/", params, new GuildProfile.GuildProfileCallback(callback));
	}
}
