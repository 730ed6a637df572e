/*
 * Wraps the game's purchase, sale, conversion, timer-box and recommendation server endpoints for
 * the client. Each public method packs its arguments into a Bundle under the server's parameter
 * names and calls client.performRemoteCall with an endpoint path. It passes an anonymous
 * ChainCallback or ModelCallback whose chain method turns the JSON reply into the value the
 * caller's callback is typed for. Most chains first fold part of the reply (purchased_object,
 * sold_object, player_updates or the whole reply) into the shared AccountStore. The two
 * recommendation calls instead fill RecommenderStore, using TechTree to group recommended items.
 */
package ata.squid.core.managers;

import static ata.core.meta.JSONObjects.buildList;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient.Callback;
import ata.core.clients.RemoteClient.FriendlyException;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.core.meta.SharedModel;
import ata.core.util.DebugLog;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.guild.GuildCost;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.core.models.player.GuildInfo;
import ata.squid.core.models.tech_tree.Building;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.core.models.tech_tree.TechTree;
import ata.squid.core.stores.AccountStore;
import ata.squid.core.stores.RecommenderStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseManager extends BaseRemoteManager {
  /**
   * Shared account state that the reply handlers below write into; the manager only reads the
   * references, and each chain updates the store's contents.
   */
  private final AccountStore accountStore;
  /**
   * Catalog used to list buildings for sale and to look up recommended items by id.
   */
  private final TechTree techTree;
  private final RecommenderStore recommenderStore;
  protected static final Class<Model> GuildProfile = null;

  /**
   * All three stores are injected and held for the manager's lifetime; client is handed to
   * BaseRemoteManager, which exposes it as the client used by every request.
   */
  public PurchaseManager(Client client, final AccountStore accountStore, final TechTree techTree, final RecommenderStore recommenderStore) {
    super(client);
    this.accountStore = accountStore;
    this.techTree = techTree;
    this.recommenderStore = recommenderStore;
  }

  public Collection<Building> getBuildingsForSale() {
    // Purely local: no server call, the values come straight from the tech tree's building map.
    return techTree.getBuildings().values();
  }

  public void buyBuilding(int buildingId, int world, long location, Callback<Void> callback) {
    // Convenience overload that sends use_token as false.
    buyBuilding(buildingId, world, location, false, callback);
  }

  public void buyBuilding(int buildingId, int world, long location, boolean useToken, final Callback<Void> callback) {
    final Bundle params = new Bundle();
    params.putInt("building_id", buildingId);
    params.putInt("world", world);
    params.putLong("location", location);
    params.putBoolean("use_token", useToken);
    // On success the purchased building is merged into the account's property before unit stats
    // are refreshed, so the refresh runs against the new building; getJSONObject throws
    // JSONException if purchased_object is absent, which chain declares.
    client.performRemoteCall("game/purchase/buy_building/", params, new ChainCallback<Void>(callback) {
      @Override
      public Void chain(JSONObject result) throws FriendlyException, JSONException {
        accountStore.getProperty().updateBuilding(result.getJSONObject("purchased_object"));
        accountStore.updateUnitStats();
        return null;
      }
    });
  }

  public void upgradeBuilding(int level, int world, long paddy, Callback<Void> callback) {
    // Convenience overload that sends use_token as false.
    upgradeBuilding(level, world, paddy, false, callback);
  }

  public void upgradeBuilding(int level, int world, long paddy, boolean useToken, final Callback<Void> callback) {
    final Bundle params = new Bundle();
    params.putInt("level", level);
    params.putInt("world", world);
    // The paddy argument is sent under the same location key that buyBuilding uses.
    params.putLong("location", paddy);
    params.putBoolean("use_token", useToken);
    client.performRemoteCall("game/purchase/upgrade_building/", params, new ChainCallback<Void>(callback) {
      @Override
      public Void chain(JSONObject result) throws FriendlyException, JSONException {
        // Same handling as buyBuilding: the upgraded building replaces the stored one via
        // updateBuilding, then stats are refreshed.
        accountStore.getProperty().updateBuilding(result.getJSONObject("purchased_object"));
        accountStore.updateUnitStats();
        return null;
      }
    });
  }

  public void razeBuilding(int world, long location, Callback<Long> callback) {
    final Bundle params = new Bundle();
    params.putInt("world", world);
    params.putLong("location", location);
    // The reply's sold_object identifies the building to remove, and refund_amount becomes the
    // Long handed back; a missing refund_amount raises JSONException from getLong.
    client.performRemoteCall("game/purchase/raze_building/", params, new ChainCallback<Long>(callback) {
      @Override
      public Long chain(JSONObject result) throws FriendlyException, JSONException {
        accountStore.getProperty().removeBuilding(result.getJSONObject("sold_object"));
        accountStore.updateUnitStats();
        return result.getLong("refund_amount");
      }
    });
  }

  public void buyLand(int world, long paddy, Callback<Void> callback) {
    final Bundle params = new Bundle();
    params.putInt("world", world);
    params.putLong("location", paddy);
    client.performRemoteCall("game/purchase/buy_land/", params, new ChainCallback<Void>(callback) {
      @Override
      public Void chain(JSONObject result) throws FriendlyException, JSONException {
        // Land purchases go through updateLands rather than updateBuilding, though the reply key
        // is again purchased_object.
        accountStore.getProperty().updateLands(result.getJSONObject("purchased_object"));
        accountStore.updateUnitStats();
        return null;
      }
    });
  }

  /**
   * The three Integer parameters are optional: each is put into the request only when non-null, so
   * a null omits the key entirely rather than sending a zero.
   */
  public void buyGuild(String name, String description, boolean usePoints, Integer guildAvatarId, Integer joinPolicy, Integer minCombinedStats, Callback<GuildProfile> callback) {
    final Bundle params = new Bundle();
    params.putString("name", name);
    params.putString("description", description);
    params.putBoolean("use_points", usePoints);

    if (guildAvatarId != null) {
      params.putInt("guild_avatar_id", guildAvatarId);
    }
    if (joinPolicy != null) {
      params.putInt("join_policy", joinPolicy);
    }
    if (minCombinedStats != null) {
      params.putInt("min_combined_stats", minCombinedStats);
    }
    client.performRemoteCall("game/purchase/buy_guild/", params, new ChainCallback<GuildProfile>(callback) {
      @Override
      public GuildProfile chain(JSONObject json) throws JSONException, ModelException {
        JSONObject parent = json.getJSONObject("purchased_object");
        // org.json's isNull is true both when guild is absent and when it is JSON null; in either
        // case chain returns null and no analytics event is logged.
        if (parent.isNull("guild")) {
          return null;
        } else {
          JSONObject obj = parent.getJSONObject("guild");
          int id = obj.getInt("id");

          // to track join guild conversion
          Bundle bundle = new Bundle();
          bundle.putString("group_id", Integer.toString(id));
          // Logged only from this overload, and only after the server has returned a guild id; the
          // id is sent as a string under group_id.
          SquidApplication.sharedApplication.firebaseAnalytics.logEvent("join_group", bundle);

          // The model is built from the whole purchased_object, keyed by the id read from its
          // nested guild object, not from the guild object alone.
          return SharedModel.loadFromJSON(GuildProfile.class, id, parent);
        }
      }
    });
  }

  /**
   * Same request and reply handling as the longer overload, but it never sends avatar, join policy
   * or stat limits and logs no analytics event.
   */
  public void buyGuild(String name, String description, boolean usePoints, final Callback<GuildProfile> callback) {
    final Bundle params = new Bundle();
    params.putString("name", name);
    params.putString("description", description);
    params.putBoolean("use_points", usePoints);
    client.performRemoteCall("game/purchase/buy_guild/", params, new ChainCallback<GuildProfile>(callback) {
      @Override
      public GuildProfile chain(JSONObject json) throws JSONException, ModelException {
        JSONObject parent = json.getJSONObject("purchased_object");
        if (parent.isNull("guild")) {
          return null;
        } else {
          JSONObject obj = parent.getJSONObject("guild");
          int id = obj.getInt("id");
          return SharedModel.loadFromJSON(GuildProfile.class, id, parent);
        }
      }
    });
  }

  public void buyItem(int itemId, int count, final Callback<JSONObject> callback) {
    final Bundle params = new Bundle();
    params.putInt("item_id", itemId);
    params.putInt("count", count);
    // The full reply is returned to the caller after the inventory is updated, so callers can read
    // fields beyond those consumed here.
    client.performRemoteCall("game/purchase/buy_item/", params, new ChainCallback<JSONObject>(callback) {
      @Override
      public JSONObject chain(JSONObject json) throws JSONException, FriendlyException {
        accountStore.getInventory().updateItem(json.getJSONObject("purchased_object"));
        // Besides the bought item, the reply carries user_buy_item_counts, a JSON array the
        // inventory takes as a whole.
        accountStore.getInventory().updateUserBuyItemCounts(json.getJSONArray("user_buy_item_counts"));
        accountStore.updateUnitStats();
        return json;
      }
    });
  }

  public void buyChangeGuildAvatarType(int guildAvatarType, int guildAvatarId, Callback<Void> callback) {
    Bundle params = new Bundle();
    params.putInt("guild_id", guildAvatarType);
    params.putInt("avatar_id", guildAvatarId);
    // Nothing from the reply is applied to local state; the callback only learns success or
    // failure.
    client.performRemoteCall("game/points/change_guild_avatar/", params, new ChainCallback<Void>(callback) {
      @Override
      public Void chain(JSONObject json) {
        return null;
      }
    });
  }

  public void buyChangeAvatarType(int sexType, int skinId, final Callback<Void> callback) {
    final Bundle params = new Bundle();
    params.putInt("avatar_type", sexType);
    params.putInt("avatar_id", skinId);
    // The collection flag is sent as the literal string True rather than a boolean.
    params.putString("collection", "True");
    client.performRemoteCall("game/points/change_avatar/", params, new ChainCallback<Void>(callback) {
      @Override
      public Void chain(JSONObject result) throws FriendlyException, JSONException {
        // The entire reply is passed to accountStore.update rather than a nested object.
        accountStore.update(result);
        return null;
      }
    });
  }

  public void buyHappyPeriod(int quantity, final Callback<GuildInfo> callback) {
    final Bundle params = new Bundle();
    params.putInt("quantity", quantity);
    // ModelCallback is given GuildInfo.class so that the inherited chain can build the GuildInfo
    // model from the reply.
    client.performRemoteCall("game/purchase/buy_happy_hour/", params, new ModelCallback<GuildInfo>(callback, GuildInfo.class) {
      @Override
      public GuildInfo chain(JSONObject json) throws ModelException {
        try {
          // Copies purchased_object under guild_info in the same JSONObject, so both
          // accountStore.update and the base chain see it under that key; JSONException and
          // FriendlyException from this step are caught here and do not reach the callback.
          json.put("guild_info", json.getJSONObject("purchased_object"));
          accountStore.update(json);
        } catch (JSONException | FriendlyException e) {
        }
        // Runs after the copy, so the model is built from the modified reply.
        return super.chain(json);
      }
    });
  }

  public void sellItem(int itemId, int count, final Callback<Long> callback) {
    final Bundle params = new Bundle();
    params.putInt("item_id", itemId);
    params.putInt("count", count);
    // Mirror of buyItem: sold_object updates the inventory entry, stats are refreshed, and
    // refund_amount is the Long result.
    client.performRemoteCall("game/purchase/sell_item/", params, new ChainCallback<Long>(callback) {
      @Override
      public Long chain(JSONObject json) throws JSONException, FriendlyException {
        accountStore.getInventory().updateItem(json.getJSONObject("sold_object"));
        accountStore.updateUnitStats();
        return json.getLong("refund_amount");
      }
    });
  }

  public void getGuildCost(final Callback<GuildCost> callback) {
    // Uses the overload without parameters; the reply is mapped straight to a GuildCost model with
    // no local state change.
    client.performRemoteCall("game/purchase/get_guild_cost/", new ModelCallback<GuildCost>(callback, GuildCost.class));
  }

  public void unlockTimerBox(int itemId, final Callback<JSONObject> callback) {
    final Bundle params = new Bundle();
    params.putInt("item_id", itemId);
    client.performRemoteCall("game/timer_box/unlock_timer_box/", params, new ChainCallback<JSONObject>(callback) {
      @Override
      public JSONObject chain(JSONObject json) throws FriendlyException, JSONException {
        // Unlike openTimerBox, the whole reply is applied to the account, not a player_updates
        // sub-object.
        accountStore.update(json);
        return json;
      }
    });
  }

  public void openTimerBox(int itemId, int clientTime, int position, int slotNumber, final boolean unlockedWithTime,
                           final Callback<JSONObject> callback) {
    final Bundle params = new Bundle();
    params.putInt("item_id", itemId);
    params.putInt("client_time", clientTime);
    params.putInt("position", position);
    params.putInt("slot_number", slotNumber);
    // The flag is sent as the string True or False instead of through putBoolean.
    params.putString("unlocked_with_time", unlockedWithTime ? "True" : "False");
    client.performRemoteCall("game/timer_box/open_timer_box/", params, new ChainCallback<JSONObject>(callback) {
      @Override
      public JSONObject chain(JSONObject json) throws FriendlyException, JSONException {
        // Only player_updates is applied to the account, while the full reply, including any other
        // fields, goes back to the caller.
        accountStore.update(json.getJSONObject("player_updates"));
        return json;
      }
    });
  }

  public void openCollectionBox(int itemId, int clientTime, final Callback<JSONObject> callback) {
    final Bundle params = new Bundle();
    params.putInt("item_id", itemId);
    params.putInt("client_time", clientTime);
    // Same reply handling as openTimerBox, with only item id and client time in the request.
    client.performRemoteCall("game/collection/open_collection_pack/", params, new ChainCallback<JSONObject>(callback) {
      @Override
      public JSONObject chain(JSONObject json) throws FriendlyException, JSONException {
        accountStore.update(json.getJSONObject("player_updates"));
        return json;
      }
    });
  }

  public void openPlayerChoiceBox(int itemId, int choiceItemId, final Callback<JSONObject> callback) {
    final Bundle params = new Bundle();
    // The chosen reward is sent as reward_item_id alongside the box's id.
    params.putInt("box_item_id", itemId);
    params.putInt("reward_item_id", choiceItemId);
    client.performRemoteCall("game/collection/open_player_choice_box/", params, new ChainCallback<JSONObject>(callback) {
      @Override
      public JSONObject chain(JSONObject json) throws FriendlyException, JSONException {
        accountStore.update(json.getJSONObject("player_updates"));
        return json;
      }
    });
  }

  public void useSpeedups(int timerBoxItemId, int speedupId, int count, int position, int slotNumber,
                          final Callback<JSONArray> callback) {
    final Bundle params = new Bundle();
    params.putInt("timer_box_item_id", timerBoxItemId);
    params.putInt("speedup_id", speedupId);
    params.putInt("count", count);
    params.putInt("position", position);
    params.putInt("slot_number", slotNumber);
    // The whole reply updates the account; chain returns null, so nothing beyond success reaches
    // the caller despite the JSONArray type.
    client.performRemoteCall("game/timer_box/use_speedups/", params, new ChainCallback<JSONArray>(callback) {
      @Override
      public JSONArray chain(JSONObject json) throws FriendlyException, JSONException {
        accountStore.update(json);
        return null;
      }
    });
  }

  public void buyAndUseSpeedups(int timerBoxItemId, int speedupId, int count, int position, int slotNumber,
                                final Callback<JSONArray> callback) {
    final Bundle params = new Bundle();
    params.putInt("timer_box_item_id", timerBoxItemId);
    params.putInt("speedup_id", speedupId);
    params.putInt("count", count);
    params.putInt("position", position);
    params.putInt("slot_number", slotNumber);
    // Same request fields and reply handling as useSpeedups, against the endpoint that also buys
    // the speedups.
    client.performRemoteCall("game/timer_box/buy_and_use_speedups/", params, new ChainCallback<JSONArray>(callback) {
      @Override
      public JSONArray chain(JSONObject json) throws FriendlyException, JSONException {
        accountStore.update(json);
        return null;
      }
    });
  }

  public void buyClanMember(int clanMemberId, final Callback<Void> callback) {
    final Bundle params = new Bundle();
    params.putInt("clan_member_id", clanMemberId);
    client.performRemoteCall("game/purchase/buy_clan_member/", params, new ChainCallback<Void>(callback) {
      @Override
      public Void chain(JSONObject json) throws JSONException {
        // Clan purchases update the clan stats from purchased_object; unit stats are not refreshed
        // here.
        accountStore.getClanStats().update(json.getJSONObject("purchased_object"));
        return null;
      }
    });
  }

  public void dropClanMember(int clanMemberId, final Callback<Long> callback) {
    final Bundle params = new Bundle();
    params.putInt("clan_member_id", clanMemberId);
    client.performRemoteCall("game/purchase/drop_clan_member/", params, new ChainCallback<Long>(callback) {
      @Override
      public Long chain(JSONObject json) throws JSONException {
        // sold_object updates clan stats and refund_amount is the Long result.
        accountStore.getClanStats().update(json.getJSONObject("sold_object"));
        return json.getLong("refund_amount");
      }
    });
  }

  public void getMoneyToItemRate(int tokenId, final Callback<Long> callback) {
    final Bundle params = new Bundle();
    params.putInt("item_id", tokenId);
    client.performRemoteCall("game/purchase/get_money_to_item_rate/", params, new ChainCallback<Long>(callback) {
      @Override
      public Long chain(JSONObject json) throws FriendlyException, JSONException {
        // The rate arrives as a string under the key int and is parsed with Long.valueOf, so a
        // non-numeric value throws NumberFormatException instead of JSONException.
        return Long.valueOf(json.getString("int"));
      }
    });
  }

  public void convert(int conversionItemId, int returnItemId, int conversionCount, final Callback<Void> callback) {
    final Bundle params = new Bundle();
    params.putInt("item_id", conversionItemId);
    // The returnItemId argument is sent under conversion_id.
    params.putInt("conversion_id", returnItemId);
    params.putInt("conversion_count", conversionCount);
    client.performRemoteCall("game/purchase/convert_item/", params, new ChainCallback<Void>(callback) {
      @Override
      public Void chain(JSONObject json) throws FriendlyException, JSONException {
        accountStore.update(json);
        return null;
      }
    });
  }

  public void convertAndActivate(int itemId, int conversionId, int count, final Callback<String> callback) {
    final Bundle params = new Bundle();
    params.putInt("item_id", itemId);
    params.putInt("conversion_id", conversionId);
    params.putInt("count", count);
    client.performRemoteCall("game/purchase/convert_and_activate/", params, new ChainCallback<String>(callback) {
      @Override
      public String chain(JSONObject json) throws FriendlyException, JSONException {
        accountStore.update(json);
        // The caller receives a fixed string; the reply's content is used only to update the
        // account.
        return "Success!!";
      }
    });
  }

  public void getRecommendedEquipments(final Callback<List<Integer>> callback) {
    // Passes null as the parameter Bundle, since the request has no arguments.
    client.performRemoteCall("game/points/get_recommended_equipments", null, new ChainCallback<List<Integer>>(callback) {
      @Override
      public List<Integer> chain(JSONObject json) throws FriendlyException, JSONException {
        // Example: a reply array of 10, 11, 12 where items 10 and 12 report location 3 and item 11
        // reports none yields the map 3 to [10, 12]; item 11 is logged and skipped, but rec,
        // returned unchanged, still contains 11.
        List<Integer> rec = buildList(json.getJSONArray("array"), Integer.class);

        final HashMap<Integer, List<Integer>> map = new HashMap<>();
        for (Integer itemId : rec) {
          final Item item = techTree.getItem(itemId);
          // getLocationId(1) supplies the key under which the item is grouped; a null key means
          // the item cannot be placed in any group.
          Integer restrictionId = item.getLocationId(1);
          if (restrictionId == null) {
            DebugLog.e(String.format("item_id %d does not have restrictions", item.id));
            continue;
          }
          // Creates each group's list on the first item that has that location, so items keep
          // their reply order within a group.
          if (!map.containsKey(restrictionId)) {
            map.put(restrictionId, new ArrayList<Integer>());
          }
          map.get(restrictionId).add(itemId);
        }

        // The grouped map replaces the store's recommended equipments, while the caller gets the
        // flat list.
        recommenderStore.setRecommendedEquipments(map);
        return rec;
      }
    });
  }

  public void getRecommendedAvatars(final Callback<List<Integer>> callback) {
    client.performRemoteCall("game/points/get_recommended_avatars", null, new ChainCallback<List<Integer>>(callback) {
      @Override
      public List<Integer> chain(JSONObject json) throws FriendlyException, JSONException {
        List<Integer> rec = buildList(json.getJSONArray("array"), Integer.class);
        // Avatar recommendations are stored as a flat list with no grouping or tech tree lookup.
        recommenderStore.setRecommendedAvatars(rec);
        return rec;
      }
    });
  }

  public void refundForDropClanMember(int clanMemberId, final Callback<Long> callback) {
    final Bundle params = new Bundle();
    params.putInt("clan_member_id", clanMemberId);
    // Only queries the refund amount; no local state changes, unlike dropClanMember.
    client.performRemoteCall("game/purchase/get_drop_clan_member_refund/", params, new ChainCallback<Long>(callback) {
      @Override
      public Long chain(JSONObject json) throws FriendlyException, JSONException {
        // Reads int with getLong, which accepts a number or a numeric string.
        return json.getLong("int");
      }
    });
  }

  public void tradeBuilding(int worldTarget, int world, long location, Callback<Void> callback) {
    final Bundle params = new Bundle();
    // The worldTarget argument is sent under building_id together with the world and location of
    // the building being traded.
    params.putInt("building_id", worldTarget);
    params.putInt("world", world);
    params.putLong("location", location);
    client.performRemoteCall("game/purchase/trade_building/", params, new ChainCallback<Void>(callback) {
      @Override
      public Void chain(JSONObject result) throws FriendlyException, JSONException {
        // On success the reply is handled exactly like buyBuilding: purchased_object updates the
        // property, then stats are refreshed.
        accountStore.getProperty().updateBuilding(result.getJSONObject("purchased_object"));
        accountStore.updateUnitStats();
        return null;
      }
    });
  }

}
