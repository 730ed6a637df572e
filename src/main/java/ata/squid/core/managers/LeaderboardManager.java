/*
 * Fetches guild and user leaderboards from the game server. Each method can add request parameters
 * to a Bundle, calls client.performRemoteCall with an endpoint path, and wraps the caller's
 * callback in a ChainCallback. That ChainCallback's chain method builds a GuildLeaderBoard or
 * UserLeaderBoard with Model.create from the JSON response. The guild calls that take offset and
 * limit send both values unchanged as request parameters, while the user calls and
 * getGuildNearRatings send none.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.squid.core.models.leaderboard.GuildLeaderBoard;
import ata.squid.core.models.leaderboard.UserLeaderBoard;

import org.json.JSONObject;

public class LeaderboardManager extends BaseRemoteManager {
	public LeaderboardManager(Client client) {
		super(client);
	}

	/**
	 * Sends no parameters; the server decides which guilds are listed.
	 */
	public void getGuildNearRatings(RemoteClient.Callback<GuildLeaderBoard> callback) {
		ChainCallback<GuildLeaderBoard> chainCallback = new ChainCallback<GuildLeaderBoard>(callback) {
			@Override
			public GuildLeaderBoard chain(JSONObject response) throws ModelException {
				// Model.create may throw ModelException when the response does not fit
				// GuildLeaderBoard.
				return Model.create(GuildLeaderBoard.class, response);
			}
		};
		client.performRemoteCall("game/leaderboard/guild/ladder_near/", chainCallback);
	}

	/**
	 * offset and limit go to the server unchecked, so any range rules are the server's.
	 */
	public void getGuildRating(int offset, int limit, RemoteClient.Callback<GuildLeaderBoard> callback) {
		Bundle params = new Bundle();
		params.putInt("offset", offset);
		params.putInt("limit", limit);
		ChainCallback<GuildLeaderBoard> chainCallback = new ChainCallback<GuildLeaderBoard>(callback) {
			@Override
			public GuildLeaderBoard chain(JSONObject response) throws ModelException {
				return Model.create(GuildLeaderBoard.class, response);
			}
		};
		client.performRemoteCall("game/leaderboard/guild/ladder/", params, chainCallback);
	}


	/**
	 * limit is final but is only read into the Bundle.
	 */
	public void getGuildWarsWon(int offset, final int limit, RemoteClient.Callback<GuildLeaderBoard> callback) {
		Bundle params = new Bundle();
		params.putInt("offset", offset);
		params.putInt("limit", limit);
		ChainCallback<GuildLeaderBoard> chainCallback = new ChainCallback<GuildLeaderBoard>(callback) {
			@Override
			public GuildLeaderBoard chain(JSONObject response) throws ModelException {
				return Model.create(GuildLeaderBoard.class, response);
			}
		};
		client.performRemoteCall("game/leaderboard/guild/wars_won/", params, chainCallback);
	}

	public void getGuildWarPlunder(int offset, final int limit, RemoteClient.Callback<GuildLeaderBoard> callback) {
		Bundle params = new Bundle();
		params.putInt("offset", offset);
		params.putInt("limit", limit);
		ChainCallback<GuildLeaderBoard> chainCallback = new ChainCallback<GuildLeaderBoard>(callback) {
			@Override
			public GuildLeaderBoard chain(JSONObject response) throws ModelException {
				return Model.create(GuildLeaderBoard.class, response);
			}
		};
		client.performRemoteCall("game/leaderboard/guild/war_plunder/", params, chainCallback);
	}

    /**
     * Sends five parameters: mode as sub_type_1, classic mapped to sub_type_2, plus group id,
     * offset and limit.
     */
    public void getLeaderboardGroupMissionBestTime(int mode, int groupId, boolean classic, int offset, int limit, RemoteClient.Callback<GuildLeaderBoard> callback) {
        Bundle params = new Bundle();
        params.putInt("sub_type_1", mode);
        // A classic request sends 0 and any other sends 1, so classic true gives sub_type_2 = 0.
        params.putInt("sub_type_2", classic?0:1);
        params.putInt("group_id", groupId);
        params.putInt("offset", offset);
        params.putInt("limit", limit);
        client.performRemoteCall("game/leaderboard/guild/group_mission_best_time/", params,
                new BaseRemoteManager.ChainCallback<GuildLeaderBoard>(callback) {
                    @Override
                    public GuildLeaderBoard chain(JSONObject response) throws ModelException {
                        return Model.create(GuildLeaderBoard.class, response);
                    }
                }
        );
    }

	/**
	 * Same offset and limit handling as the other guild ladders, against the strongest-guild
	 * endpoint.
	 */
	public void getGuildStrongest(int offset, final int limit, RemoteClient.Callback<GuildLeaderBoard> callback) {
		Bundle params = new Bundle();
		params.putInt("offset", offset);
		params.putInt("limit", limit);
		ChainCallback<GuildLeaderBoard> chainCallback = new ChainCallback<GuildLeaderBoard>(callback) {
			@Override
			public GuildLeaderBoard chain(JSONObject response) throws ModelException {
				return Model.create(GuildLeaderBoard.class, response);
			}
		};
		client.performRemoteCall("game/leaderboard/guild/strongest/", params, chainCallback);
	}

	/**
	 * User boards take no paging parameters; the whole response becomes one UserLeaderBoard.
	 */
	public void getUserMostExpensive(RemoteClient.Callback<UserLeaderBoard> callback) {
		ChainCallback<UserLeaderBoard> chainCallback = new ChainCallback<UserLeaderBoard>(callback) {
			@Override
			public UserLeaderBoard chain(JSONObject response) throws ModelException {
				return Model.create(UserLeaderBoard.class, response);
			}
		};
		// No Bundle is passed, so this overload of performRemoteCall is called without parameters.
		client.performRemoteCall("game/leaderboard/user/cost/", chainCallback);
	}

	/**
	 * Same pattern as getUserMostExpensive, against the completions endpoint.
	 */
	public void getUserMostCompletions(RemoteClient.Callback<UserLeaderBoard> callback) {
		ChainCallback<UserLeaderBoard> chainCallback = new ChainCallback<UserLeaderBoard>(callback) {
			@Override
			public UserLeaderBoard chain(JSONObject response) throws ModelException {
				return Model.create(UserLeaderBoard.class, response);
			}
		};
		client.performRemoteCall("game/leaderboard/user/completions/", chainCallback);
	}

	/**
	 * Same pattern, against the fights-won endpoint.
	 */
	public void getUserMostFightsWon(RemoteClient.Callback<UserLeaderBoard> callback) {
		ChainCallback<UserLeaderBoard> chainCallback = new ChainCallback<UserLeaderBoard>(callback) {
			@Override
			public UserLeaderBoard chain(JSONObject response) throws ModelException {
				return Model.create(UserLeaderBoard.class, response);
		    }
		};
		client.performRemoteCall("game/leaderboard/user/fights_won/", chainCallback);
	}

	/**
	 * Same pattern, against the strongest-user endpoint.
	 */
	public void getUserStrongest(RemoteClient.Callback<UserLeaderBoard> callback) {
		ChainCallback<UserLeaderBoard> chainCallback = new ChainCallback<UserLeaderBoard>(callback) {
			@Override
			public UserLeaderBoard chain(JSONObject response) throws ModelException {
				return Model.create(UserLeaderBoard.class, response);
			}
		};
		client.performRemoteCall("game/leaderboard/user/strongest/", chainCallback);
	}

	/**
	 * Requests the clan_strength endpoint and builds a UserLeaderBoard from its response.
	 */
	public void getUserStrongestClan(RemoteClient.Callback<UserLeaderBoard> callback) {
		ChainCallback<UserLeaderBoard> chainCallback = new ChainCallback<UserLeaderBoard>(callback) {
			@Override
			public UserLeaderBoard chain(JSONObject response) throws ModelException {
				return Model.create(UserLeaderBoard.class, response);
			}
		};
		client.performRemoteCall("game/leaderboard/user/clan_strength/", chainCallback);
	}

	/**
	 * Calls the same clan_strength endpoint as getUserStrongestClan and builds the result the same
	 * way.
	 */
	public void getUserLargestClan(RemoteClient.Callback<UserLeaderBoard> callback) {
		ChainCallback<UserLeaderBoard> chainCallback = new ChainCallback<UserLeaderBoard>(callback) {
			@Override
			public UserLeaderBoard chain(JSONObject response) throws ModelException {
				return Model.create(UserLeaderBoard.class, response);
			}
		};
		client.performRemoteCall("game/leaderboard/user/clan_strength/", chainCallback);
	}
}
