/*
 * Builds the game's static catalogue from JSON and keeps it current. The constructor parses each
 * bundled raw resource in a fixed order into an immutable map or list. Later, doUpdate merges
 * server-sent sections over those maps while holding the inherited write lock. Items and
 * restriction groups are written to a database through reader helpers instead of being kept in
 * memory. Getters take the read lock and return either the current immutable snapshot or a
 * placeholder or null for unknown ids. The bonus methods add up item and companion stats by stat
 * name.
 */
package ata.squid.core.models.tech_tree;

import android.content.Context;
import android.content.res.Resources;

import ata.common.ActivityUtils;
import ata.core.ATAApplication;
import ata.core.clients.RemoteClient;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.core.util.AbstractTechTree;
import ata.core.util.DebugLog;
import ata.core.util.EncodedJsonStream;
import ata.core.util.Utility;
import ata.squid.core.TunaUtility;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.chat.ChatChannel;
import ata.squid.core.models.companion.Companion;
import ata.squid.core.models.companion.CompanionLevelTrack;
import ata.squid.core.models.companion.CompanionRequirementTrack;
import ata.squid.core.models.companion.CompanionSkin;
import ata.squid.core.models.companion.UserCompanion;
import ata.squid.core.models.competition.Competition;
import ata.squid.core.models.competition.CompetitionAction;
import ata.squid.core.models.competition.CompetitionRandomizedProperty;
import ata.squid.core.models.incrementer.IncrementerItem;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.quest.Questline;
import ata.squid.core.models.quest.QuestlineDialogue;
import ata.squid.core.models.room.RoomLocation;
import ata.squid.core.models.store.MarketplaceSection;
import ata.squid.core.models.tech_tree.db_schema.DbHelper;
import ata.squid.core.models.tech_tree.db_schema.Items.ItemReaderDbHelper;
import ata.squid.core.models.tech_tree.db_schema.RestrictionGroups.RestrictionGroupReaderDbHelper;
import ata.squid.pimd.R;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.io.CharStreams;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each section field is replaced as a whole by a new immutable copy, never changed entry by entry
 * (except the nested inner maps noted below). A reader that already holds a map keeps a consistent
 * snapshot even while doUpdate runs.
 */
public class TechTree extends AbstractTechTree implements Serializable {

    // The version of the tech tree.
    private String version;

    /**
     * Keyed by building id; filled first in the constructor and merged over by later updates.
     */
    private ImmutableMap<Integer, Building> buildings;
    private ImmutableMap<Integer, QuestNPC> questNpcs;
    private ImmutableMap<Integer, Achievement> achievements;
    private ImmutableMap<Integer, WheelReward> wheelRewards;
    private ImmutableMap<Integer, EquipmentLocationConfig> equipmentLocationConfigs;
    private ImmutableMap<Integer, Questline> staticQuestlines;
    private ImmutableMap<Integer, ChatChannel> chatChannels;
    private ImmutableMap<Integer, GuildRole> guildRoles;
    /**
     * Lazily built view of every chat channel, kept until updateChatChannels resets it to null.
     */
    private ImmutableList<ChatChannel> allChatChannels;
    /**
     * Lazily built list of channels that pass activeAndSupported, sorted by sortOrder; reset to
     * null on each chat channel update.
     */
    private ImmutableList<ChatChannel> availableChatChannels;
    private ImmutableMap<Integer, Companion> companions;
    // K1: trackId, K2: level
    private ImmutableMap<Integer, Map<Integer, CompanionLevelTrack>> companionLevelTracks;
    /**
     * K1: trackId, K2: requirement index within that track.
     */
    private ImmutableMap<Integer, Map<Integer, CompanionRequirementTrack>> companionRequirementTracks;
    private ImmutableMap<Integer, CompanionSkin> companionSkins;
    public ImmutableMap<Integer, Competition> competitions;

    private ImmutableMap<Integer, CollectionPack> collectionPacks;
    private ImmutableMap<Integer, MarketplaceSection> marketplaceSections;
    private ImmutableMap<Integer, Map<Integer, IncrementerItem>> incrementerItems; //K1: hookId, K2: unitId
    /**
     * Derived from companionSkins after every skin update; holds only skins whose marketplaceSkin
     * flag is set.
     */
    private ImmutableList<CompanionSkin> marketplaceCompanionSkins;
    private ImmutableMap<Integer, CompetitionRandomizedProperty> competitionRandomizedProperties;
    private ImmutableMap<Integer, QuestlineDialogue> competitionDialogues;
    /**
     * K1: room number, K2: location. Only active room locations are stored here.
     */
    private ImmutableMap<Integer, Map<Integer, RoomLocation>> roomLocations;

    /**
     * Loads every section from bundled raw resources, so the object is usable before any server
     * update arrives. Any failure, whether I/O, JSON or model creation, is rethrown as a
     * FriendlyException with a translated message. No partially built tree escapes the
     * constructor.
     */
    public TechTree(Resources res, Context ctx) throws RemoteClient.FriendlyException {
        try {
            this.version = res.getString(R.string.techtree_version);

            // One stream variable is reused for every resource. It is set to null right after each
            // close, so the finally block closes only a stream whose parsing threw.
            InputStream in = null;
            try {
                // Always update buildings.
                in = res.openRawResource(R.raw.buildings);
                // The fields are still null at this point, so each update method starts from an
                // empty map rather than merging.
                updateBuildings(new JSONArray(CharStreams.toString(new InputStreamReader(in))));
                in.close();
                in = null;
                DebugLog.e("buildings loaded");

                // Always update NPC avatars.
                in = res.openRawResource(R.raw.npc);
                updateNPCs(new JSONArray(CharStreams.toString(new InputStreamReader(in))));
                in.close();
                in = null;
                DebugLog.e("npc loaded");

                // Always update achievements.
                in = res.openRawResource(R.raw.achievements);
                updateAchievements(new JSONArray(CharStreams.toString(new InputStreamReader(in))));
                in.close();
                in = null;
                DebugLog.e("achievements loaded");

                // Always update wheel of fortune.
                in = res.openRawResource(R.raw.wheel_rewards);
                updateWheelRewards(new JSONArray(CharStreams.toString(new InputStreamReader(in))));
                in.close();
                in = null;
                DebugLog.e("wheel rewards loaded");

                // Always update equipment location config.
                in = res.openRawResource(R.raw.equipment_locations);
                updateEquipmentLocationConfigs(new JSONArray(CharStreams.toString(new InputStreamReader(in))));
                in.close();
                in = null;
                DebugLog.e("equipment location configs loaded");

                // Always update static questlines.
                in = res.openRawResource(R.raw.static_questlines);
                updateStaticQuestlines(new JSONArray(CharStreams.toString(new InputStreamReader(in))));
                in.close();
                in = null;
                DebugLog.e("static questlines loaded");

                // Always update guild roles
                in = res.openRawResource(R.raw.guild_role_config);
                updateGuildRoles(new JSONObject(CharStreams.toString(new InputStreamReader(in))));
                in.close();
                in = null;
                DebugLog.e("guild roles loaded");

                // Always update collection packs
                in = res.openRawResource(R.raw.collection_packs);
                updateCollectionPacks(new JSONArray(CharStreams.toString(new InputStreamReader(in))));
                in.close();
                in = null;
                DebugLog.e("collection packs loaded");

                // Always update chat channels
                in = res.openRawResource(R.raw.chat_channels);
                updateChatChannels(new JSONArray(CharStreams.toString(new InputStreamReader(in))));
                in.close();
                in = null;
                DebugLog.e("chat channels loaded");

                // Always update companions
                in = res.openRawResource(R.raw.companions);
                updateCompanions(new JSONArray(CharStreams.toString(new InputStreamReader(in))));
                in.close();
                in = null;
                DebugLog.e("companions loaded");

                // Always update companion skins
                in = res.openRawResource(R.raw.companion_skins);
                updateCompanionSkins(new JSONArray(CharStreams.toString(new InputStreamReader(in))));
                in.close();
                in = null;
                DebugLog.e("companion skins loaded");

                // Always update companion requirement track
                in = res.openRawResource(R.raw.companion_requirement_tracks);
                updateCompanionRequirements(new JSONArray(CharStreams.toString(new InputStreamReader(in))));
                in.close();
                in = null;
                DebugLog.e("companion requirement tracks loaded");

                // Always update companion level track
                in = res.openRawResource(R.raw.companion_level_tracks);
                updateCompanionLevelTracks(new JSONArray(CharStreams.toString(new InputStreamReader(in))));
                in.close();
                in = null;
                DebugLog.e("companion level tracks loaded");

                // Always update competitions
                in = res.openRawResource(R.raw.competitions);
                updateCompetitions(new JSONArray(CharStreams.toString(new InputStreamReader(in))));
                in.close();
                in = null;
                DebugLog.e("competitions loaded");

                in = res.openRawResource(R.raw.marketplace_sections);
                updateMarketplaceSections(new JSONArray(CharStreams.toString(new InputStreamReader(in))));
                in.close();
                in = null;
                DebugLog.e("marketplace sections loaded");

                in = res.openRawResource(R.raw.incrementer_items);
                updateIncrementerItems(new JSONArray(CharStreams.toString(new InputStreamReader(in))));
                in.close();
                in = null;
                DebugLog.e("incrementer items loaded");

                // Always update competition randomized properties
                in = res.openRawResource(R.raw.competition_randomized_properties);
                updateCompetitionRandomizedProperties(new JSONArray(CharStreams.toString(new InputStreamReader(in))));
                in.close();
                in = null;
                DebugLog.e("competition randomized properties loaded");

                // Always update competition dialogues; the resource may be empty.
                in = res.openRawResource(R.raw.competition_dialogues);
                // The dialogues resource is read as a raw string first, so an empty file is
                // skipped instead of failing the JSONArray parse and aborting the whole
                // constructor.
                String cdec = CharStreams.toString(new InputStreamReader(in));
                if (cdec != null && !cdec.isEmpty()) {
                    updateCompetitionDialogues(new JSONArray(cdec));
                }
                in.close();
                in = null;
                DebugLog.e("competition dialogues loaded");

                // Always update room locations
                in = res.openRawResource(R.raw.room_locations);
                updateRoomLocations(new JSONArray(CharStreams.toString(new InputStreamReader(in))));
                in.close();
                in = null;
                DebugLog.e("room locations loaded");
            } finally {
                // Reached with a non-null stream only when a read or parse threw before the
                // matching close.
                if (in != null) {
                    in.close();
                }
            }
        } catch (Exception e) {
            // Every checked and unchecked failure from the loading steps is wrapped in the same
            // message, so a caller sees one error type whichever resource failed.
            String msg = ActivityUtils.tr(R.string.error_tech_tree_read).toString();
            DebugLog.e(msg, e);
            throw new RemoteClient.FriendlyException(msg, e);
        }
    }

    /**
     * Copies each action's max_points from the competition's score_views entry whose name_id
     * matches the action's nameId. Actions with no matching view keep their parsed value.
     */
    private void addScoreViewsToActionProperties(Competition competition, JSONArray scoreViews) {
        Map<String, JSONObject> viewsMap;
        try {
            // Indexes the score views by their name_id. If indexing throws JSONException, an empty
            // map is used, so the competition keeps its parsed action values instead of failing.
            viewsMap = TunaUtility.JSONArrayToMap(scoreViews, "name_id");
        } catch (JSONException e) {
            viewsMap = Collections.emptyMap();
        }
        for (CompetitionAction action : competition.properties.actionsDescription) {
            if (viewsMap.containsKey(action.nameId)) {
                JSONObject view = viewsMap.get(action.nameId);
                if (view == null) {
                    continue;
                }
                // The view's own name_id is checked again against the action. An action with a
                // null nameId never receives max_points.
                String nameId = view.optString("name_id");
                if (action.nameId != null && action.nameId.equals(nameId)) {
                    // optInt yields 0 when max_points is missing or not a number. A matching view
                    // without that field therefore sets maxPoints to 0.
                    action.maxPoints = view.optInt("max_points");
                }
            }
        }
    }

    /**
     * A null list gives a new empty ArrayList. Otherwise the result is a lazy Collections2 view
     * that reads each item's id when iterated, not a copy.
     */
    private Collection<Integer> getItemIdsForItems(Collection<Item> itemList) {
        if (itemList == null) {
            return new ArrayList<>();
        }
        return Collections2.transform(itemList, new Function<Item, Integer>() {
            public Integer apply(Item input) {
                return input.id;
            }
        });
    }

    /**
     * Maps a stat name to the matching item field. Any name other than the six listed returns 0,
     * so a misspelled type quietly adds nothing to a bonus sum.
     */
    private double getItemRewardByType(Item item, String type) {
        if (type.equals("attack")) {
            return item.attack;
        } else if (type.equals("defense")) {
            return item.defense;
        } else if (type.equals("spyAttack")) {
            return item.spyAttack;
        } else if (type.equals("spyDefense")) {
            return item.spyDefense;
        } else if (type.equals("pvePlunder")) {
            return item.pvePlunder;
        } else if (type.equals("pvpPlunder")) {
            return item.pvpPlunder;
        } else {
            return 0;
        }
    }

    /**
     * Static, so it can be called before a TechTree instance exists. It clears three things tied
     * to the current app version: the cache directory, the database, and the stored version
     * preference. Together these make the stored tech tree count as absent.
     */
    public static void removeCachedTechTreeFilesWithoutLogin() {
        final String TECH_TREE_DIR = "techtree-";
        final String TECH_TREE_VERSION_SHARED_PREFERENCES_KEY = "version-";

        //Delete old json techtree files
        File cacheDir = SquidApplication.sharedApplication.getCacheDir();
        // The directory name carries the app version, so only the current build's cache directory
        // is targeted. For example, app version 42 gives "techtree-42".
        File oldTechtreeDir = new File(cacheDir, TECH_TREE_DIR + Utility.getAppVersion());
        if (oldTechtreeDir.exists()) {
            oldTechtreeDir.delete();
        }

        // Delete db tech tree files.
        DbHelper.getInstance().removeInternalDatabase();

        //Remove the stored techtree version in shared preference.
        SquidApplication.sharedApplication.getSharedPreferences("tech_tree_prefs", Context.MODE_PRIVATE).edit().remove(TECH_TREE_VERSION_SHARED_PREFERENCES_KEY + Utility.getAppVersion()).apply();
        DebugLog.e("deleted cached techtree files and version in shared pref");
    }

    /**
     * Merges new achievements over the current map by id. A JSON entry whose id is already present
     * replaces the old one, and within one array a later entry wins over an earlier one with the
     * same id.
     */
    private void updateAchievements(JSONArray achievements) throws JSONException, RemoteClient.FriendlyException {
        // Read existing achievements and merge the new ones over them.
        Map<Integer, Achievement> achievementMap = Maps.newHashMap();
        // Null only during construction. After the first load, the existing entries are copied so
        // that a partial update keeps every achievement it does not mention.
        if (this.achievements != null) {
            achievementMap.putAll(this.achievements);
        }

        for (int i = 0; i < achievements.length(); i++) {
            Achievement achievement = Model.create(Achievement.class, achievements.getJSONObject(i));
            achievementMap.put(achievement.id, achievement);
        }

        // The merged map is frozen and swapped in with one assignment. Readers see either the
        // whole old map or the whole new one.
        this.achievements = ImmutableMap.copyOf(achievementMap);
    }

    /**
     * Same merge-by-id pattern as achievements. A building absent from the update is kept, and one
     * present in it is replaced entirely, not field by field.
     */
    private void updateBuildings(JSONArray buildings) throws JSONException, ModelException {
        // Read existing buildings and merge the new ones over them.
        Map<Integer, Building> buildingMap = Maps.newHashMap();
        if (this.buildings != null) {
            buildingMap.putAll(this.buildings);
        }

        for (int i = 0; i < buildings.length(); i++) {
            Building building = Model.create(Building.class, buildings.getJSONObject(i));
            buildingMap.put(building.id, building);
        }

        this.buildings = ImmutableMap.copyOf(buildingMap);
    }

    /**
     * Merges chat channels by chatChannelId and clears both derived channel lists so the next
     * getter call rebuilds them from the new map.
     */
    private void updateChatChannels(JSONArray chatChannelsJson) throws JSONException, ModelException {
        // Read existing chat channels and merge the new ones over them.
        Map<Integer, ChatChannel> chatChannelMap = Maps.newHashMap();
        if (this.chatChannels != null) {
            chatChannelMap.putAll(this.chatChannels);
        }

        for (int i = 0; i < chatChannelsJson.length(); i++) {
            JSONObject chatChannelJson = chatChannelsJson.getJSONObject(i);

            ChatChannel chatChannel = Model.create(ChatChannel.class, chatChannelJson);
            // channelType is set from the raw integer channel_type after model creation. The
            // lookups by type in getClanChatChannel and related getters depend on this field.
            chatChannel.channelType = ChatChannel.ChatChannelType.fromInt(chatChannelJson.getInt("channel_type"));
            chatChannelMap.put(chatChannel.chatChannelId, chatChannel);
        }

        this.chatChannels = ImmutableMap.copyOf(chatChannelMap);
        // Without these resets, getAllChatChannels and getAvailableChatChannels would keep
        // returning lists built from the previous channel set.
        this.allChatChannels = null;
        this.availableChatChannels = null;
    }

    /**
     * Merges collection packs by id over the existing ones, so packs missing from the update stay
     * available.
     */
    private void updateCollectionPacks(JSONArray collectionPacks) throws JSONException, ModelException {
        Map<Integer, CollectionPack> collectionPackMap = Maps.newHashMap();
        if (this.collectionPacks != null) {
            collectionPackMap.putAll(this.collectionPacks);
        }

        for (int i = 0; i < collectionPacks.length(); i++) {
            CollectionPack collectionPack = Model.create(CollectionPack.class, collectionPacks.getJSONObject(i));
            collectionPackMap.put(collectionPack.id, collectionPack);
        }

        this.collectionPacks = ImmutableMap.copyOf(collectionPackMap);
    }

    /**
     * Groups level tracks into a two-level map, trackId then level. For example, entries (track 3,
     * level 1) and (track 3, level 2) end up under one inner map for key 3.
     */
    private void updateCompanionLevelTracks(JSONArray companionLevelTracksJson) throws JSONException, ModelException {
        Map<Integer, Map<Integer, CompanionLevelTrack>> companionLevelTracksMap = Maps.newHashMap();
        if (this.companionLevelTracks != null) {
            companionLevelTracksMap.putAll(this.companionLevelTracks);
        }

        for (int i = 0; i < companionLevelTracksJson.length(); i++) {
            JSONObject companionLevelTrack = companionLevelTracksJson.getJSONObject(i);

            CompanionLevelTrack formatedCompanionLevelTrack = Model.create(CompanionLevelTrack.class, companionLevelTrack);
            // The copied outer map holds the same inner HashMap objects as the previous snapshot.
            // New levels for an existing track are therefore put into that existing inner map in
            // place.
            if (!companionLevelTracksMap.containsKey(formatedCompanionLevelTrack.trackId)) {
                companionLevelTracksMap.put(formatedCompanionLevelTrack.trackId, Maps.<Integer, CompanionLevelTrack>newHashMap());
            }
            // A second entry with the same trackId and level replaces the first.
            companionLevelTracksMap.get(formatedCompanionLevelTrack.trackId).put(formatedCompanionLevelTrack.level, formatedCompanionLevelTrack);
        }

        this.companionLevelTracks = ImmutableMap.copyOf(companionLevelTracksMap);
    }

    /**
     * Same two-level grouping as level tracks, keyed by trackId and then by the requirement index.
     */
    private void updateCompanionRequirements(JSONArray companionRequirementsJson) throws JSONException, ModelException {
        Map<Integer, Map<Integer, CompanionRequirementTrack>> companionRequirementMap = Maps.newHashMap();
        if (this.companionRequirementTracks != null) {
            companionRequirementMap.putAll(this.companionRequirementTracks);
        }

        for (int i = 0; i < companionRequirementsJson.length(); i++) {
            JSONObject companionRequirement = companionRequirementsJson.getJSONObject(i);

            CompanionRequirementTrack formatedCompanionRequirement = Model.create(CompanionRequirementTrack.class, companionRequirement);
            if (!companionRequirementMap.containsKey(formatedCompanionRequirement.trackId)) {
                companionRequirementMap.put(formatedCompanionRequirement.trackId, Maps.<Integer, CompanionRequirementTrack>newHashMap());
            }
            // Requirement entries sharing a trackId and index overwrite each other; the last one
            // in the array wins.
            companionRequirementMap.get(formatedCompanionRequirement.trackId).put(formatedCompanionRequirement.index, formatedCompanionRequirement);
        }

        this.companionRequirementTracks = ImmutableMap.copyOf(companionRequirementMap);
    }

    /**
     * Merges skins by skinId, then rebuilds the marketplace list from the full merged map, not
     * just the new entries. A skin whose marketplace flag was turned off in an update therefore
     * drops out of the list.
     */
    private void updateCompanionSkins(JSONArray companionSkins) throws JSONException, ModelException {
        Map<Integer, CompanionSkin> companionSkinsMap = Maps.newHashMap();
        List<CompanionSkin> marketplaceSkins = new ArrayList<>();
        if (this.companionSkins != null) {
            companionSkinsMap.putAll(this.companionSkins);
        }

        for (int i = 0; i < companionSkins.length(); i++) {
            CompanionSkin companionSkin = Model.create(CompanionSkin.class, companionSkins.getJSONObject(i));
            companionSkinsMap.put(companionSkin.skinId, companionSkin);
        }

        // Iteration follows HashMap order, so the marketplace list has no defined ordering;
        // callers that need one must sort it.
        for (CompanionSkin skin: companionSkinsMap.values()) {
            if (skin.marketplaceSkin) {
                marketplaceSkins.add(skin);
            }
        }

        this.companionSkins = ImmutableMap.copyOf(companionSkinsMap);
        this.marketplaceCompanionSkins = ImmutableList.copyOf(marketplaceSkins);
    }

    /**
     * Merges companions by companionId over the existing map.
     */
    private void updateCompanions(JSONArray companionsJson) throws JSONException, ModelException {
        Map<Integer, Companion> companionsMap = Maps.newHashMap();
        if (this.companions != null) {
            companionsMap.putAll(this.companions);
        }

        for (int i = 0; i < companionsJson.length(); i++) {
            Companion companion = Model.create(Companion.class, companionsJson.getJSONObject(i));
            companionsMap.put(companion.companionId, companion);
        }

        this.companions = ImmutableMap.copyOf(companionsMap);
    }

    /**
     * Dialogue entries are built as QuestlineDialogue models and merged by id. The constructor
     * skips this call entirely when the resource is empty.
     */
    private void updateCompetitionDialogues(JSONArray competitionDialoguesJson) throws JSONException, ModelException {
        Map<Integer, QuestlineDialogue> competitionDialoguesMap = Maps.newHashMap();
        if (this.competitionDialogues != null) {
            competitionDialoguesMap.putAll(this.competitionDialogues);
        }

        for (int i = 0; i < competitionDialoguesJson.length(); i++) {
            QuestlineDialogue competitionDialogue = Model.create(QuestlineDialogue.class, competitionDialoguesJson.getJSONObject(i));
            competitionDialoguesMap.put(competitionDialogue.id, competitionDialogue);
        }

        this.competitionDialogues = ImmutableMap.copyOf(competitionDialoguesMap);
    }

    /**
     * Merges randomized competition properties by id over the existing map.
     */
    private void updateCompetitionRandomizedProperties(JSONArray competitionRandomizedPropertiesJson) throws JSONException, ModelException {
        Map<Integer, CompetitionRandomizedProperty> competitionRandomizedPropertyMap = Maps.newHashMap();
        if (this.competitionRandomizedProperties != null) {
            competitionRandomizedPropertyMap.putAll(this.competitionRandomizedProperties);
        }

        for (int i = 0; i < competitionRandomizedPropertiesJson.length(); i++) {
            CompetitionRandomizedProperty competitionRandomizedProperty = Model.create(CompetitionRandomizedProperty.class, competitionRandomizedPropertiesJson.getJSONObject(i));
            competitionRandomizedPropertyMap.put(competitionRandomizedProperty.id, competitionRandomizedProperty);
        }

        this.competitionRandomizedProperties = ImmutableMap.copyOf(competitionRandomizedPropertyMap);
    }

    /**
     * Each competition is parsed, then its score views are applied, then it is stored by id. A
     * competition whose JSON lacks score_views throws JSONException from getJSONArray and aborts
     * the whole load.
     */
    private void updateCompetitions(JSONArray competitionsJson) throws JSONException, ModelException {
        Map<Integer, Competition> competitionsMap = Maps.newHashMap();
        if (this.competitions != null) {
            competitionsMap.putAll(this.competitions);
        }

        for (int i = 0; i < competitionsJson.length(); i++) {

            JSONObject competitionJson = competitionsJson.getJSONObject(i);
            Competition competition = Model.create(Competition.class, competitionJson);

            // Score views are applied after the competition has been parsed.
            addScoreViewsToActionProperties(competition, competitionJson.getJSONArray("score_views"));

            competitionsMap.put(competition.id, competition);
        }

        this.competitions = ImmutableMap.copyOf(competitionsMap);
    }

    /**
     * Hands each decoded chunk of the packed item payload straight to the item database writer, so
     * items never collect in this object.
     */
    private void updateEncodedItems(JSONArray encodedItemsJson) throws JSONException {
        EncodedJsonStream.streamEncodedStrings(encodedItemsJson, rawJsonItems -> {
            try {
                ItemReaderDbHelper.writeJSONArray(rawJsonItems);
            } catch (JSONException e) {
                DebugLog.e("Failed to write items", e);
                // A write failure is rethrown unchecked so it can leave the callback. In doUpdate
                // it then propagates out and the version is not advanced.
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Merges equipment location configs by id over the existing map.
     */
    private void updateEquipmentLocationConfigs(JSONArray equipmentLocationConfigs) throws JSONException, RemoteClient.FriendlyException {
        Map<Integer, EquipmentLocationConfig> equipmentLocationConfigMap = Maps.newHashMap();
        if (this.equipmentLocationConfigs != null) {
            equipmentLocationConfigMap.putAll(this.equipmentLocationConfigs);
        }

        for (int i = 0; i < equipmentLocationConfigs.length(); i++) {
            EquipmentLocationConfig equipmentLocationConfig = Model.create(EquipmentLocationConfig.class, equipmentLocationConfigs.getJSONObject(i));
            equipmentLocationConfigMap.put(equipmentLocationConfig.id, equipmentLocationConfig);
        }

        this.equipmentLocationConfigs = ImmutableMap.copyOf(equipmentLocationConfigMap);
    }

    /**
     * Guild roles arrive as one JSON object whose keys are numeric role levels. For example, {"2":
     * {...}} stores the parsed role under level 2.
     */
    private void updateGuildRoles(JSONObject guildRolesJson) throws JSONException, ModelException {
        Map<Integer, GuildRole> guildRolesMap = Maps.newHashMap();
        if (this.guildRoles != null) {
            guildRolesMap.putAll(this.guildRoles);
        }

        for (Iterator<String> roles = guildRolesJson.keys(); roles.hasNext(); ) {
            String roleKey = roles.next();
            JSONObject roleJson = guildRolesJson.getJSONObject(roleKey);
            // Integer.valueOf throws NumberFormatException for a non-numeric key. That exception
            // is not a JSONException, so it propagates as is.
            int level = Integer.valueOf(roleKey);
            GuildRole guildRole = Model.create(GuildRole.class, roleJson);
            guildRolesMap.put(level, guildRole);
        }

        this.guildRoles = ImmutableMap.copyOf(guildRolesMap);
    }

    /**
     * Groups incrementer items by hookId and then by unitId. A repeated pair replaces the earlier
     * item, and new units for an existing hook go into that hook's existing inner map.
     */
    private void updateIncrementerItems(JSONArray incrementerItems) throws JSONException, ModelException {
        Map<Integer, Map<Integer, IncrementerItem>> incrementerItemMap = Maps.newHashMap();
        if (this.incrementerItems != null) {
            incrementerItemMap.putAll(this.incrementerItems);
        }

        for (int i = 0; i < incrementerItems.length(); i++) {
            IncrementerItem incrementerItem = Model.create(IncrementerItem.class, incrementerItems.getJSONObject(i));
            if (!incrementerItemMap.containsKey(incrementerItem.hookId)) {
                incrementerItemMap.put(incrementerItem.hookId, new HashMap<Integer, IncrementerItem>());
            }
            incrementerItemMap.get(incrementerItem.hookId).put(incrementerItem.unitId, incrementerItem);
        }

        this.incrementerItems = ImmutableMap.copyOf(incrementerItemMap);
    }

    /**
     * Writes plain JSON items to the item database in batches, logging the table row count after
     * each batch.
     */
    private void updateItems(JSONArray items) throws JSONException {
        List<JSONObject> rawJsonItems = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            rawJsonItems.add(items.getJSONObject(i));
        }
        DebugLog.e(String.format("Updating %d items in tech tree.", items.length()));
        int updatedCount = 0;
        // Batches of 500 keep each database write bounded. For example, 1234 items give three
        // writes of 500, 500 and 234, logged as 500, 1000 and 1234 updates.
        List<List<JSONObject>> partitionedRawJsonItems = Lists.partition(rawJsonItems, 500);
        for (List<JSONObject> partition : partitionedRawJsonItems) {
            ItemReaderDbHelper.writeJSONArray(partition);
            updatedCount += partition.size();
            DebugLog.e(String.format("After %d updates, size of tech tree is %d.", updatedCount, ItemReaderDbHelper.getItemsRowCout()));
        }
    }

    /**
     * Merges marketplace sections by id over the existing map.
     */
    private void updateMarketplaceSections(JSONArray marketplaceSections) throws JSONException, ModelException {
        Map<Integer, MarketplaceSection> marketplaceSectionMap = Maps.newHashMap();
        if (this.marketplaceSections != null) {
            marketplaceSectionMap.putAll(this.marketplaceSections);
        }

        for (int i = 0; i < marketplaceSections.length(); i++) {
            MarketplaceSection marketplaceSection = Model.create(MarketplaceSection.class, marketplaceSections.getJSONObject(i));
            marketplaceSectionMap.put(marketplaceSection.id, marketplaceSection);
        }

        this.marketplaceSections = ImmutableMap.copyOf(marketplaceSectionMap);
    }

    /**
     * Merges quest NPCs by id; getNpcName reads from the resulting map.
     */
    private void updateNPCs(JSONArray npc) throws JSONException, ModelException {
        // Read existing questNpcs and merge the new ones over them.
        Map<Integer, QuestNPC> questNpcMap = new HashMap<>();
        if (this.questNpcs != null) {
            questNpcMap.putAll(this.questNpcs);
        }

        for (int i = 0; i < npc.length(); i++) {
            QuestNPC quest = Model.create(QuestNPC.class, npc.getJSONObject(i));
            questNpcMap.put(quest.id, quest);
        }

        this.questNpcs = ImmutableMap.copyOf(questNpcMap);
    }

    /**
     * Restriction groups go to the database in a single write, with no batching.
     */
    private void updateRestrictionGroups(JSONArray restrictionGroups) throws JSONException, ModelException {
        List<JSONObject> rawJsonRestrictionGroups = new ArrayList<>();
        for (int i = 0; i < restrictionGroups.length(); i++) {
            rawJsonRestrictionGroups.add(restrictionGroups.getJSONObject(i));
        }
        RestrictionGroupReaderDbHelper.writeJSONArray(rawJsonRestrictionGroups);
    }

    /**
     * Rebuilds room locations from scratch. Existing entries are flattened into one map keyed by
     * location, new entries are merged over it, and the result is regrouped by room keeping only
     * active entries.
     */
    private void updateRoomLocations(JSONArray roomLocations) throws JSONException, ModelException {
        // Read existing room locations and merge the new ones over them.
        Map<Integer, RoomLocation> roomLocationMap = new HashMap<>();
        if (this.roomLocations != null) {
            // Flattening drops the room key. Two stored entries with the same location number but
            // different rooms collapse to whichever putAll visits last.
            for (Map<Integer, RoomLocation> roomLocation : this.roomLocations.values()) {
                roomLocationMap.putAll(roomLocation);
            }
        }

        for (int i = 0; i < roomLocations.length(); i++) {
            RoomLocation roomLocation = Model.create(RoomLocation.class, roomLocations.getJSONObject(i));
            // A new entry replaces any previous entry with the same location. For example, stored
            // {1:{5:A}} plus new B (room 2, location 5, active) flattens to {5:B} and regroups to
            // {2:{5:B}}.
            roomLocationMap.put(roomLocation.location, roomLocation);
        }

        // The regrouped map is built fresh, so an entry updated to inactive disappears from
        // roomLocations rather than lingering.
        Map<Integer, Map<Integer, RoomLocation>> formattedRoomLocationMap = Maps.newHashMap();
        for (RoomLocation formattedRoomLocation : roomLocationMap.values()) {
            // Inactive locations are left out of the stored map, so getLocationsForRoom never
            // returns them.
            if (formattedRoomLocation.active) {
                if (!formattedRoomLocationMap.containsKey(formattedRoomLocation.roomNumber)) {
                    formattedRoomLocationMap.put(formattedRoomLocation.roomNumber, new HashMap<Integer, RoomLocation>());
                }
                formattedRoomLocationMap.get(formattedRoomLocation.roomNumber).put(formattedRoomLocation.location, formattedRoomLocation);
            }
        }

        this.roomLocations = ImmutableMap.copyOf(formattedRoomLocationMap);
    }

    /**
     * Merges static questlines by id over the existing map.
     */
    private void updateStaticQuestlines(JSONArray staticQuestlineJson) throws JSONException, RemoteClient.FriendlyException {
        // Read existing staticQuestlines and merge the new ones over them.
        Map<Integer, Questline> staticQuestlineMap = Maps.newHashMap();
        if (this.staticQuestlines != null) {
            staticQuestlineMap.putAll(this.staticQuestlines);
        }

        for (int i = 0; i < staticQuestlineJson.length(); i++) {
            Questline staticQuestline = Model.create(Questline.class, staticQuestlineJson.getJSONObject(i));
            staticQuestlineMap.put(staticQuestline.id, staticQuestline);
        }

        this.staticQuestlines = ImmutableMap.copyOf(staticQuestlineMap);
    }

    /**
     * Merges wheel rewards by id. Date and active filtering happen later in getActiveWheelRewards,
     * not here.
     */
    private void updateWheelRewards(JSONArray wheelRewards) throws JSONException, RemoteClient.FriendlyException {
        // Read existing wheelRewards and merge the new ones over them.
        Map<Integer, WheelReward> wheelRewardMap = Maps.newHashMap();
        if (this.wheelRewards != null) {
            wheelRewardMap.putAll(this.wheelRewards);
        }

        for (int i = 0; i < wheelRewards.length(); i++) {
            WheelReward wheelReward = Model.create(WheelReward.class, wheelRewards.getJSONObject(i));
            wheelRewardMap.put(wheelReward.id, wheelReward);
        }

        this.wheelRewards = ImmutableMap.copyOf(wheelRewardMap);
    }

    /**
     * Looks up the restriction groups for a room, takes the set for the given location, and checks
     * whether it contains itemId. The result is false when that location has no set.
     */
    public boolean checkIfIsValidPlacement(int roomNumber, int location, int itemId) {
        Set<Integer> listOfRestrictionGroups = RestrictionGroupReaderDbHelper.getRestrictionGroups(roomNumber).get(location);
        return listOfRestrictionGroups != null && listOfRestrictionGroups.contains(itemId);
    }

    /**
     * Get an achievement item.
     */
    public Achievement getAchievement(int achievementId) {
        // The read lock lets many readers proceed together, but they wait while doUpdate holds the
        // write lock.
        lock.readLock().lock();
        try {
            Achievement ret = achievements.get(achievementId);

            // An unknown id is logged together with the map size and both versions. A throwaway
            // Exception is attached so the log carries a stack trace of the caller.
            if (ret == null) {
                String msg = "Retrieving nonexistent tech tree achievement id: " + achievementId +
                        " ("+achievements.size()+" entries)" +
                        " tech tree: " + version +
                        " client: " + Utility.getAppVersion();
                DebugLog.e(msg, new Exception(msg));

                // Callers always receive a non-null Achievement; the placeholder carries only the
                // requested id.
                ret = new Achievement.NonexistentAchievement(achievementId);
            }
            return ret;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns the live immutable snapshot. A later update swaps the field but does not change a
     * map already handed out.
     */
    public ImmutableMap<Integer, Achievement> getAchievements() {
        lock.readLock().lock();
        try {
            return achievements;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Copies the filtered view into a list so the result does not change if the achievements field
     * is replaced later. Only active achievements of the given type are included.
     */
    public ImmutableList<Achievement> getAchievementsByType(final int type) {
        lock.readLock().lock();
        try {
            return ImmutableList.copyOf(Collections2.filter(achievements.values(), new Predicate<Achievement>() {
                public boolean apply(Achievement achievement) {
                    return achievement != null && achievement.type == type && achievement.active;
                }
            }));
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Collects item ids directly configured for the equipment location and item ids belonging to
     * restriction groups placed there, then asks the database for the active items among both.
     */
    public ImmutableList<Item> getActiveEquipmentForLocation(int equipmentLocationConfigId) {
        lock.readLock().lock();
        try {
            List<Integer> itemIds = ItemReaderDbHelper.getEquipmentIds(1, equipmentLocationConfigId);
            List<Integer> itemIdsWithRestrictionGroupIds = ItemReaderDbHelper.getItemIdsWithRestrictionGroups(RestrictionGroupReaderDbHelper.getRestrictionGroupsFromPlacement(1, equipmentLocationConfigId));
            // The two id lists are concatenated without removing duplicates before the active-item
            // query.
            itemIds.addAll(itemIdsWithRestrictionGroupIds);
            return ItemReaderDbHelper.getActiveItems(itemIds);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Queries active items for the sort type and returns them sorted by Item's natural ordering as
     * an immutable list.
     */
    public ImmutableList<Item> getActiveItemsForSortType(Item.SortType sortType) {
        lock.readLock().lock();
        try {
            return Ordering.natural().immutableSortedCopy(ItemReaderDbHelper.getItemsForSortType(sortType, true));
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns a list of active wheel rewards that are available
     * for the user to get.
     */
    public List<WheelReward> getActiveWheelRewards() {
        lock.readLock().lock();
        try {
            // The current server time is read once, so every reward in this call is judged against
            // the same moment.
            int currentServerTime = SquidApplication.sharedApplication.getCurrentServerTime();

            List<WheelReward> activeWheelRewards = new ArrayList<>();
            for (WheelReward reward : wheelRewards.values()) {
                // Both bounds are strict, and a null bound is treated as open. With startDate
                // 1000, a server time of 1000 excludes the reward and 1001 includes it; with
                // endDate 2000, time 2000 excludes it.
                if (reward.active &&
                        (reward.startDate == null || reward.startDate < currentServerTime) &&
                        (reward.endDate == null || reward.endDate > currentServerTime))
                    activeWheelRewards.add(reward);
            }

            return activeWheelRewards;
        } finally {
            lock.readLock().unlock();
        }
    }

    public ImmutableList<ChatChannel> getAllChatChannels() {
        lock.readLock().lock();
        try {
            // This list is built from chatChannels on the first call and the same list is returned
            // until the chat channels are next updated. It is created under the read lock, so two
            // threads may each build it once.
            if (allChatChannels == null) {
                allChatChannels = ImmutableList.copyOf(chatChannels.values());
            }
            return allChatChannels;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Like getAllChatChannels, the list is cached until the next chat channel update and may be
     * built once by each of two concurrent readers.
     */
    public ImmutableList<ChatChannel> getAvailableChatChannels() {
        lock.readLock().lock();
        try {
            if (availableChatChannels == null) {
                List<ChatChannel> availableChatChannelsList = new ArrayList<>();
                for (ChatChannel chatChannel : chatChannels.values()) {
                    // activeAndSupported decides which channels a user can see; channels failing
                    // it are left out of every type lookup below.
                    if (chatChannel.activeAndSupported()) {
                        availableChatChannelsList.add(chatChannel);
                    }
                }

                // Sorted ascending by sortOrder. Collections.sort is stable, so channels with
                // equal sortOrder keep the order of the underlying map's values.
                Collections.sort(availableChatChannelsList, new Comparator<ChatChannel>() {
                    @Override
                    public int compare(ChatChannel chatChannelA, ChatChannel chatChannelB) {
                        return Integer.compare(chatChannelA.sortOrder, chatChannelB.sortOrder);
                    }
                });

                availableChatChannels = ImmutableList.copyOf(availableChatChannelsList);
            }

            return availableChatChannels;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Reads avatar ids from the item database and copies them into an immutable list.
     */
    public ImmutableList<Integer> getAvatarIds() {
        Collection<Integer> avatarIds = ItemReaderDbHelper.getAvatarIds();
        ImmutableList.Builder<Integer> builder = new ImmutableList.Builder();
        builder.addAll(avatarIds);
        return builder.build();
    }

    /**
     * Returns the total amount of a certain bonus that is awarded simply by using certain avatars.
     * If percentOnly is set to true, then bonus from absolute only avatars won't count.
     */
    public double getBonusFromAvatar(ImmutableList<PlayerItem> avatars, boolean percentOnly, String type) {
        // Each counted avatar adds its stat times its equipped count. For example, an absolute
        // avatar with attack 5 equipped twice adds 10 when percentOnly is false and 0 when it is
        // true.
        double bonus = 0;
        for (PlayerItem playerItem : avatars) {
            Item item = getItem(playerItem.id);

            // Skips any item that is not an avatar, and any avatar with nothing equipped.
            if (Item.Type.fromInt(item.type) != Item.Type.AVATAR || Item.Type.fromInt(item.type) == Item.Type.AVATAR && playerItem.getEquippedCount() == 0) {
                continue;
            }
            // Percentage and absolute bonuses are never mixed: percentOnly selects exactly one
            // kind, and items of the other kind add nothing.
            if (percentOnly && item.isPercentage) {
                bonus += getItemRewardByType(item, type) * playerItem.getEquippedCount();
            } else if (!percentOnly && !item.isPercentage) {
                bonus += getItemRewardByType(item, type) * playerItem.getEquippedCount();
            }
        }
        return bonus;
    }

    /**
     * Returns the total amount of a certain bonus that is awarded by using certain equipped items.
     * If percentOnly is set to true, then absolute bonus won't count.
     */
    public double getBonusFromEquipped(ImmutableList<PlayerItem> equipped, boolean percentOnly, String type) {

        // Only equipment and avatars that have at least one equipped copy contribute. Each
        // contributes its stat times the player's total count, not the equipped count. For
        // example, count 3, one equipped, attack 4 gives 12.
        double bonus = 0;
        for (PlayerItem playerItem : equipped) {
            Item item = getItem(playerItem.id);

            // Items of any other type are skipped before the equipped check.
            if ( (Item.Type.fromInt(item.type) != Item.Type.EQUIPMENT) && (Item.Type.fromInt(item.type) != Item.Type.AVATAR) ) {
                continue;
            }

            // At this point the item is already equipment or an avatar, so this condition reduces
            // to skipping unequipped items.
            if ( ((Item.Type.fromInt(item.type) == Item.Type.EQUIPMENT) || (Item.Type.fromInt(item.type) == Item.Type.AVATAR))
                    && playerItem.getEquippedCount() == 0) {
                continue;
            }

            if (percentOnly && item.isPercentage) {
                bonus += getItemRewardByType(item, type) * playerItem.getCount();
            } else if (!percentOnly && !item.isPercentage) {
                bonus += getItemRewardByType(item, type) * playerItem.getCount();
            }
        }

        return bonus;
    }

    /**
     * Returns the total amount of a certain bonus that is awarded by using certain equipped items.
     * If percentOnly is set to true, then absolute bonus won't count.
     */
    public double getBonusFromFurniture(ImmutableList<PlayerItem> equipped, boolean percentOnly, String type) {

        // Sums bonuses from equipment items only. Percentage bonuses can be limited to copies
        // equipped in the first room's locations when the application flag
        // ignorePercentEquipmentStats is set.
        double bonus = 0;
        for (PlayerItem playerItem : equipped) {
            Item item = getItem(playerItem.id);

            // Avatars and every other type are skipped here, so only equipment reaches the
            // equipped check below.
            if ( (Item.Type.fromInt(item.type) != Item.Type.EQUIPMENT) ) {
                continue;
            }

            if ( ((Item.Type.fromInt(item.type) == Item.Type.EQUIPMENT) || (Item.Type.fromInt(item.type) == Item.Type.AVATAR))
                    && playerItem.getEquippedCount() == 0) {
                continue;
            }

            if (percentOnly && item.isPercentage) {
                // With the flag set, only copies equipped in the first room's locations count. For
                // example, 3 equipped with 1 of them in those locations and a 10 percent stat adds
                // 10 rather than 30.
                if (SquidApplication.sharedApplication.ignorePercentEquipmentStats) {
                    Set<Integer> disabledLocations = SquidApplication.sharedApplication.roomManager.getLocationsInFirstRoom();
                    bonus += getItemRewardByType(item, type) * playerItem.getEquippedCountInLocations(disabledLocations);
                } else {
                    bonus += getItemRewardByType(item, type) * playerItem.getEquippedCount();
                }
            } else if (!percentOnly && !item.isPercentage) {
                bonus += getItemRewardByType(item, type) * playerItem.getEquippedCount();
            }
        }
        return bonus;
    }

    /**
     * Returns the total amount of a certain bonus that is awarded by using certain items.
     * If percentOnly is set to true, then absolute bonus won't count.
     * Equipment and avatars only count when equipped.
     */
    public double getBonusFromItems(ImmutableList<PlayerItem> equipped, boolean percentOnly, String type) {

        // Every item type can contribute, but equipment and avatars need at least one equipped
        // copy. Contributions are multiplied by the total owned count.
        double bonus = 0;
        for (PlayerItem playerItem : equipped) {
            Item item = getItem(playerItem.id);

            // Items of other types skip this check, so they count even when none are equipped.
            if ( (Item.Type.fromInt(item.type) == Item.Type.EQUIPMENT) || (Item.Type.fromInt(item.type) == Item.Type.AVATAR) ) {
                if (playerItem.getEquippedCount() == 0) {
                    continue;
                }
            }

            if (percentOnly && item.isPercentage) {
                bonus += getItemRewardByType(item, type) * playerItem.getCount();
            } else if (!percentOnly && !item.isPercentage) {
                bonus += getItemRewardByType(item, type) * playerItem.getCount();
            }
        }

        return bonus;
    }

    /**
     * Returns the total amount of a certain bonus that is awarded by items that are neither
     * avatars nor equipment.
     * If percentOnly is set to true, then absolute bonus won't count.
     */
    public double getBonusFromMisc(ImmutableList<PlayerItem> equipped, boolean percentOnly, String type) {

        // Counts only items that are neither avatars nor equipment, multiplied by owned count,
        // regardless of whether anything is equipped.
        double bonus = 0;
        for (PlayerItem playerItem : equipped) {
            Item item = getItem(playerItem.id);

            // Avatars and equipment are excluded because their bonuses are summed by the other
            // bonus methods.
            if ( (Item.Type.fromInt(item.type) == Item.Type.AVATAR) || (Item.Type.fromInt(item.type) == Item.Type.EQUIPMENT) ) {
                continue;
            }

            if (percentOnly && item.isPercentage) {
                bonus += getItemRewardByType(item, type) * playerItem.getCount();
            } else if (!percentOnly && !item.isPercentage) {
                bonus += getItemRewardByType(item, type) * playerItem.getCount();
            }
        }

        return bonus;
    }

    /**
     * Returns the total amount of a certain bonus that is awarded by using certain pets.
     * If percentOnly is set to true, then absolute bonus won't count.
     */
    public double getBonusFromPets(ImmutableList<UserCompanion> companions, boolean percentOnly, String type) {
        // Sums the companion stat for each UserCompanion passed in. Companions are not looked up
        // in the tree, so the caller controls which pets count.
        double bonus = 0;
        for (UserCompanion companion: companions) {
            // percentOnly picks the percent fields; otherwise the absolute fields are used. A type
            // outside the four listed, such as "pvePlunder", adds nothing for pets.
            if (percentOnly) {
                switch (type) {
                    case "attack":
                        bonus += companion.attackPercentBonus;
                        break;
                    case "defense":
                        bonus += companion.defensePercentBonus;
                        break;
                    case "spyAttack":
                        bonus += companion.spyAttackPercentBonus;
                        break;
                    case "spyDefense":
                        bonus += companion.spyDefensePercentBonus;
                        break;
                }
            } else {
                switch (type) {
                    case "attack":
                        bonus += companion.attackAbsoluteBonus;
                        break;
                    case "defense":
                        bonus += companion.defenseAbsoluteBonus;
                        break;
                    case "spyAttack":
                        bonus += companion.spyAttackAbsoluteBonus;
                        break;
                    case "spyDefense":
                        bonus += companion.spyDefenseAbsoluteBonus;
                        break;
                }
            }
        }
        return bonus;
    }

    /**
     * Get a building item.
     */
    public Building getBuilding(int buildingId) {
        // Behaves like getAchievement: unknown ids are logged with a stack trace and answered with
        // a placeholder, never null.
        lock.readLock().lock();
        try {
            Building ret;
            ret = buildings.get(buildingId);

            if (ret == null) {
                String msg = "Retrieving nonexistent tech tree building id: " + buildingId +
                        " ("+buildings.size()+" entries)" +
                        " tech tree: " + version +
                        " client: " + Utility.getAppVersion();
                DebugLog.e(msg, new Exception(msg));

                ret = new Building.NonexistentBuilding(buildingId);
            }
            return ret;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns the current immutable buildings map under the read lock.
     */
    public ImmutableMap<Integer, Building> getBuildings() {
        lock.readLock().lock();
        try {
            return buildings;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Filters buildings by sort type, active flag and world restriction, then sorts them by
     * Building's natural ordering into an immutable list.
     */
    public ImmutableList<Building> getBuildingsForSortType(final Building.SortType sortType, final int currentWorldId){
        lock.readLock().lock();
        try {
            return Ordering.natural().immutableSortedCopy(Collections2.filter(getBuildings().values(), new Predicate<Building>() {
                public boolean apply(Building input) {
                    if (input != null && input.getSortType() == sortType) {
                        // A null restrictedToWorlds means the building is available in every
                        // world. Otherwise currentWorldId must be in the set.
                        return input.active && (input.restrictedToWorlds == null || input.restrictedToWorlds.contains(currentWorldId));
                    }
                    return false;
                }
            }));
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Unknown channel ids are logged with a stack trace and answered with a placeholder channel,
     * so callers never get null.
     */
    public ChatChannel getChatChannel(int id) {
        lock.readLock().lock();
        try {
            ChatChannel ret = chatChannels.get(id);

            if (ret == null) {
                String msg = "Retrieving nonexistent tech tree chat channel id: " + id +
                        " ("+chatChannels.size()+" entries)" +
                        " tech tree: " + version +
                        " client: " + 618;

                DebugLog.e(msg, new Exception(msg));

                ret = new ChatChannel.NonexistentItem(id);
            }

            return ret;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Scans available channels in sortOrder and returns the first global channel that matches.
     * Region -1 matches a system-message channel; any other region must appear among the values of
     * the channel's regionsMap.
     */
    public ChatChannel getChatChannelByGlobalChatRegion(int region) {
        for (ChatChannel chatChannel : getAvailableChatChannels()) {
            if (chatChannel.channelType == ChatChannel.ChatChannelType.CHATCHANNEL_GLOBAL) {
                // Region -1 selects the channel that shows system messages.
                if (region == -1 && chatChannel.showSystem) {
                    return chatChannel;
                }
                if (chatChannel.regionsMap != null && chatChannel.regionsMap.containsValue(region)) {
                    return chatChannel;
                }
            }
        }
        // Returns null when no available global channel matches the region.
        return null;
    }

    /**
     * Returns the first available clan channel in sortOrder, or null if none is active and
     * supported.
     */
    public ChatChannel getClanChatChannel() {
        for (ChatChannel chatChannel : getAvailableChatChannels()) {
            if (chatChannel.channelType == ChatChannel.ChatChannelType.CHATCHANNEL_CLAN) {
                return chatChannel;
            }
        }
        return null;
    }

    /**
     * Unknown ids return a placeholder pack after logging, never null.
     */
    public CollectionPack getCollectionPack(int collectionPackId) {
        lock.readLock().lock();
        try {
            CollectionPack ret = collectionPacks.get(collectionPackId);

            if (ret == null) {
                String msg = "Retrieving nonexistent tech tree collectionPack id: " + collectionPackId +
                        " ("+collectionPacks.size()+" entries)" +
                        " tech tree: " + version +
                        " client: " + Utility.getAppVersion();
                DebugLog.e(msg, new Exception(msg));

                ret = new CollectionPack.NonexistentCollectionPack(collectionPackId);
            }

            return ret;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns the current immutable collection pack map.
     */
    public ImmutableMap<Integer, CollectionPack> getCollectionPacks() {
        lock.readLock().lock();
        try {
            return collectionPacks;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Unlike the achievement and building getters, this returns null for an unknown companion id.
     */
    public Companion getCompanion(int id) {
        lock.readLock().lock();
        try {
            return companions.get(id);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns null when either the track or the level within it is missing, so callers must
     * null-check.
     */
    public CompanionLevelTrack getCompanionLevelTrack(int trackId, int level) {
        lock.readLock().lock();
        try {
            if (companionLevelTracks.containsKey(trackId) && companionLevelTracks.get(trackId).containsKey(level)) {
                return companionLevelTracks.get(trackId).get(level);
            }
            return null;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns null for an unknown skin id.
     */
    public CompanionSkin getCompanionSkin(int id) {
        lock.readLock().lock();
        try {
            return companionSkins.get(id);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns null for an unknown competition id.
     */
    public Competition getCompetition(int competitionId) {
        lock.readLock().lock();
        try {
            return competitions.get(competitionId);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Stays null if the bundled dialogues resource was empty and no update has supplied dialogues
     * since.
     */
    public ImmutableMap<Integer, QuestlineDialogue> getCompetitionDialogues() {
        lock.readLock().lock();
        try {
            return competitionDialogues;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns null for an unknown randomized property id.
     */
    public CompetitionRandomizedProperty getCompetitionRandomizedProperty(int id) {
        lock.readLock().lock();
        try {
            return competitionRandomizedProperties.get(id);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Copies every item sharing the base id into an immutable list, so the result stays fixed
     * after later updates.
     */
    @SuppressWarnings("unchecked")
    public ImmutableList<Item> getDescendantItems(int baseId)
    {
        lock.readLock().lock();
        try {
            ImmutableList.Builder<Item> builder = ImmutableList.builder();
            for (Item i: ItemReaderDbHelper.getItemsWithBaseId(baseId)){
                builder.add(i);
            }
            return builder.build();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns null for an unknown equipment location config id.
     */
    public EquipmentLocationConfig getEquipmentLocationConfig(int id) {
        lock.readLock().lock();
        try {
            return equipmentLocationConfigs.get(id);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Wraps the current map read-only. The wrapper reads the map captured here, not any later
     * replacement.
     */
    public Map<Integer, EquipmentLocationConfig> getEquipmentLocationConfigs() {
        lock.readLock().lock();
        try {
            return Collections.unmodifiableMap(equipmentLocationConfigs);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Giftable items come straight from the item database query.
     */
    public List<Item> getGiftableItems() {
        lock.readLock().lock();
        try {
            return ItemReaderDbHelper.getGiftableItems();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns the first available guild channel in sortOrder, or null.
     */
    public ChatChannel getGuildChatChannel() {
        for (ChatChannel chatChannel : getAvailableChatChannels()) {
            if (chatChannel.channelType == ChatChannel.ChatChannelType.CHATCHANNEL_GUILD) {
                return chatChannel;
            }
        }
        return null;
    }

    /**
     * Returns the guild roles keyed by the role level parsed from the JSON keys.
     */
    public ImmutableMap<Integer, GuildRole> getGuildRoles() {
        lock.readLock().lock();
        try {
            return ImmutableMap.copyOf(guildRoles);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Two-step lookup by hookId then unitId. The result is null when either key is missing.
     */
    public IncrementerItem getIncrementerItem(int hookId, int unitId) {
        lock.readLock().lock();
        try {
            Map<Integer, IncrementerItem> hookMap = incrementerItems.get(hookId);
            if (hookMap != null) {
                if (hookMap.containsKey(unitId)) {
                    return hookMap.get(unitId);
                }
            }
            return null;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Retrieve an item; id 0 yields a placeholder for a nonexistent item.
     */
    public Item getItem(int id) {
        lock.readLock().lock();
        try {
            if (id == 0) {
                return new Item.NonexistentItem(id);
            }

            // Any id other than 0 is resolved by the database helper, including ids the tree does
            // not hold.
            return ItemReaderDbHelper.getItem(id);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Batch lookup of items by id through the database helper.
     */
    public List<Item> getItems(List<Integer> itemIds) {
        lock.readLock().lock();
        try {
            return ItemReaderDbHelper.getItems(itemIds);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * The returned collection is a lazy view. Every iteration calls getItem again for each id,
     * taking the read lock and querying the database each time.
     */
    public Collection<Item> getItemsForItemIds(Collection<Integer> itemIds) {
        if (itemIds == null) {
            return new ArrayList<>();
        }

        return Collections2.transform(itemIds, new Function<Integer, Item>() {
            public Item apply(Integer id) {
                return getItem(id);
            }
        });
    }

    /**
     * All items of the given type, as returned by the database helper.
     */
    public List<Item> getItemsOfType(Item.Type type) {
        lock.readLock().lock();
        try {
            return ItemReaderDbHelper.getItemsOfType(type);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns the database result for the base id unchanged; the id list built in the loop is not
     * returned.
     */
    public List<Item> getItemsWithBaseId(int id) {
        lock.readLock().lock();
        try
        {
            List<Item> items = ItemReaderDbHelper.getItemsWithBaseId(id);
            List<Integer> itemIds = new ArrayList<>();
            for (Item item: items) {
                itemIds.add(item.id);
            }
            return items;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Uses the object's own monitor instead of the read lock. Items for the purchasable ids come
     * first, then active items of the sort type, and duplicates are merged by id before sorting.
     */
    public synchronized ImmutableList<Item> getItemsWithOwnershipRulesForSortType(Item.SortType sortType, Map<Integer, Integer> purchaseableItem) {
        List<Item> items = new ArrayList<>();
        // With a null or empty purchasable map, only the sort-type query contributes items.
        if (purchaseableItem != null && purchaseableItem.size() > 0) {
            items = ItemReaderDbHelper.getItems(new ArrayList<Integer>(purchaseableItem.keySet()));
        }
        items.addAll(ItemReaderDbHelper.getItemsForSortType(sortType, true));

        // LinkedHashMap keeps the first position of each id but the last Item object seen for it.
        // For example, ids [7, 3, 7] give entries 7 then 3, with 7 mapped to the second copy.
        LinkedHashMap<Integer, Item> uniqueItemMap = new LinkedHashMap<>();
        for (Item item : items) {
            uniqueItemMap.put(item.id, item);
        }
        items.clear();
        items.addAll(uniqueItemMap.values());

        // The final order comes from Item's natural ordering, so the insertion order above matters
        // only for which duplicate survives.
        return Ordering.natural().immutableSortedCopy(items);
    }

    /**
     * Returns null for a room with no active locations, because inactive ones are never stored.
     */
    public Map<Integer,RoomLocation> getLocationsForRoom(int roomNumber){
        lock.readLock().lock();
        try {
            return roomLocations.get(roomNumber);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns the current immutable marketplace section map.
     */
    public ImmutableMap<Integer, MarketplaceSection> getMarketplaceSections() {
        lock.readLock().lock();
        try {
            return marketplaceSections;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns the skin list derived during the last skin update.
     */
    public List<CompanionSkin> getMarketplaceSkins() {
        lock.readLock().lock();
        try {
            return marketplaceCompanionSkins;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Unknown NPC ids return the literal "???" instead of null.
     */
    public String getNpcName(int id) {
        lock.readLock().lock();
        try {
            return questNpcs.containsKey(id) ? questNpcs.get(id).name : "???";
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns a fresh mutable list each call, empty when the track is unknown. Its order is the
     * inner map's iteration order, which the code does not sort by index.
     */
    public List<CompanionRequirementTrack> getRequirementTrack(int trackId) {
        lock.readLock().lock();
        try {
            if (companionRequirementTracks.get(trackId) != null) {
                return new ArrayList(companionRequirementTracks.get(trackId).values());
            }
            return new ArrayList<>();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns the whole room-to-location map, holding active locations only.
     */
    public ImmutableMap<Integer, Map<Integer, RoomLocation>> getRoomLocations() {
        lock.readLock().lock();
        try {
            return roomLocations;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns the static questlines keyed by questline id.
     */
    public ImmutableMap<Integer, Questline> getStaticQuestlines() {
        lock.readLock().lock();
        try {
            return ImmutableMap.copyOf(staticQuestlines);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public String getVersion() {
        return version;
    }

    /**
     * Checks whether any item with the same base id sits exactly one level above the given one.
     * For example, level 3 returns true only if some item has level 4.
     */
    public boolean hasNextLevelItem(int baseId, int level) {
        lock.readLock().lock();
        try {
            List<Item> items = getItemsWithBaseId(baseId);

                for (Item item: items){
                    if (item.level != null) {
                        // Items with a null level are skipped, so unlevelled variants never count
                        // as a next level.
                        if(item.level.intValue() == level + 1) {
                            return true;
                        }
                    }
            }
            return false;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Clears only the stored version preference for the current app version, leaving the cache
     * directory and database in place.
     */
    public void markTechTreeForRemoval() {
        // Remove the stored techtree version in shared preference.
        final String TECH_TREE_VERSION_SHARED_PREFERENCES_KEY = "version-";
        SquidApplication.sharedApplication
                .getSharedPreferences("tech_tree_prefs", Context.MODE_PRIVATE)
                .edit()
                .remove(TECH_TREE_VERSION_SHARED_PREFERENCES_KEY + Utility.getAppVersion()).apply();

        DebugLog.e("marked cached techtree files for removal");
    }

    /**
     * Delegates to the static cleanup so instance and non-instance callers clear the same things.
     */
    @Override
    public void removeCachedTechtreeFiles() {
        TechTree.removeCachedTechTreeFilesWithoutLogin();
    }

    /**
     * Applies a server update when the payload carries a version. It returns true once all present
     * sections have been merged and the new version recorded, and false when no update was
     * applied.
     */
    @Override
    public boolean doUpdate(JSONObject updateData) throws RemoteClient.FriendlyException, JSONException {
        // A missing or null version means there is nothing to apply, and the method returns false.
        if (!updateData.isNull("version")) {
            //Non-prod builds, or builds configured to always update, always update the techtree
            boolean forceUpdateTechTree = !ATAApplication.sharedApplication.metaData.realm().equals("prod") ||
                    ATAApplication.sharedApplication.getResources().getBoolean(R.bool.always_update_techtree);

            //If the version provided by the download is greater than our current version, or if
            //forceUpdateTechTree is true, then update the techTree
            if (Double.valueOf(getVersion()) < updateData.getDouble("version") || forceUpdateTechTree) {
                // Taken before the try so the finally unlocks exactly once. Readers block for the
                // whole merge and never see half of an update.
                lock.writeLock().lock();

                // The database version and item row count are recorded as crash report keys before
                // and after the update, so a crash can be related to the update state.
                FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
                firebaseCrashlytics.setCustomKey("PreUpdateDbVersion", String.valueOf(DbHelper.getInstance().getVersion()));
                firebaseCrashlytics.setCustomKey("PreUpdateItemCount", String.valueOf(ItemReaderDbHelper.getItemsRowCout()));

                // The version is only changed after the update completes, so a failed update
                // does not get recorded as done.
                try {
                    // Restriction groups are written first; a null key or empty array skips the
                    // section.
                    if (!updateData.isNull("new_restriction_groups")) {
                        JSONArray restrictionGroups = updateData.getJSONArray("new_restriction_groups");
                        if (restrictionGroups.length() > 0) {
                            updateRestrictionGroups(restrictionGroups);
                        }
                    }

                    // Prepacked items take precedence: when both keys are present, plain new_items
                    // is ignored.
                    if (!updateData.isNull("new_items_prepacked") && updateData.getJSONArray("new_items_prepacked").length() > 0) {
                        updateEncodedItems(updateData.getJSONArray("new_items_prepacked"));
                    } else if (!updateData.isNull("new_items") && updateData.getJSONArray("new_items").length() > 0) {
                        updateItems(updateData.getJSONArray("new_items"));
                    }
                    if (!updateData.isNull("new_collection_packs") && updateData.getJSONArray("new_collection_packs").length() > 0) {
                        updateCollectionPacks(updateData.getJSONArray("new_collection_packs"));
                    }
                    if (!updateData.isNull("new_buildings") && updateData.getJSONArray("new_buildings").length() > 0) {
                        updateBuildings(updateData.getJSONArray("new_buildings"));
                    }
                    if (!updateData.isNull("new_achievements") && updateData.getJSONArray("new_achievements").length() > 0) {
                        updateAchievements(updateData.getJSONArray("new_achievements"));
                    }
                    if (!updateData.isNull("new_wheel_rewards") && updateData.getJSONArray("new_wheel_rewards").length() > 0) {
                        updateWheelRewards(updateData.getJSONArray("new_wheel_rewards"));
                    }
                    if (!updateData.isNull("new_equipment_location_configs") && updateData.getJSONArray("new_equipment_location_configs").length() > 0) {
                        updateEquipmentLocationConfigs(updateData.getJSONArray("new_equipment_location_configs"));
                    }
                    if (!updateData.isNull("new_npc_avatars") && updateData.getJSONArray("new_npc_avatars").length() > 0) {
                        updateNPCs(updateData.getJSONArray("new_npc_avatars"));
                    }
                    if (!updateData.isNull("new_static_questlines") && updateData.getJSONArray("new_static_questlines").length() > 0) {
                        updateStaticQuestlines(updateData.getJSONArray("new_static_questlines"));
                    }
                    if(!updateData.isNull("new_chat_channels") && updateData.getJSONArray("new_chat_channels").length() > 0) {
                        updateChatChannels(updateData.getJSONArray("new_chat_channels"));
                    }
                    if(!updateData.isNull("new_companions") && updateData.getJSONArray("new_companions").length() > 0) {
                        updateCompanions(updateData.getJSONArray("new_companions"));
                    }
                    if(!updateData.isNull("new_companion_level_tracks") && updateData.getJSONArray("new_companion_level_tracks").length() > 0) {
                        updateCompanionLevelTracks(updateData.getJSONArray("new_companion_level_tracks"));
                    }
                    if(!updateData.isNull("new_companion_requirement_tracks") && updateData.getJSONArray("new_companion_requirement_tracks").length() > 0) {
                        updateCompanionRequirements(updateData.getJSONArray("new_companion_requirement_tracks"));
                    }
                    if(!updateData.isNull("new_companion_skins") && updateData.getJSONArray("new_companion_skins").length() > 0) {
                        updateCompanionSkins(updateData.getJSONArray("new_companion_skins"));
                    }
                    if(!updateData.isNull("new_competitions") && updateData.getJSONArray("new_competitions").length() > 0) {
                        updateCompetitions(updateData.getJSONArray("new_competitions"));
                    }
                    if(!updateData.isNull("new_marketplace_sections") && updateData.getJSONArray("new_marketplace_sections").length() > 0) {
                        updateMarketplaceSections(updateData.getJSONArray("new_marketplace_sections"));
                    }
                    if(!updateData.isNull("new_incrementer_items") && updateData.getJSONArray("new_incrementer_items").length() > 0) {
                        updateIncrementerItems(updateData.getJSONArray("new_incrementer_items"));
                    }
                    if(!updateData.isNull("new_competition_randomized_properties") && updateData.getJSONArray("new_competition_randomized_properties").length() > 0) {
                        updateCompetitionRandomizedProperties(updateData.getJSONArray("new_competition_randomized_properties"));
                    }
                    if(!updateData.isNull("new_competition_dialogues") && updateData.getJSONArray("new_competition_dialogues").length() > 0) {
                        updateCompetitionDialogues(updateData.getJSONArray("new_competition_dialogues"));
                    }

                    if (!updateData.isNull("new_room_locations")) {
                        JSONArray roomLocations = updateData.getJSONArray("new_room_locations");
                        if (roomLocations.length() > 0) {
                            updateRoomLocations(roomLocations);
                        }
                    }

                } catch (Exception e) {
                    // Log the error and rethrow.
                    DebugLog.e("Error updating tech tree. Error message is: " + e.getMessage());
                    // The exception is rethrown after logging, so version stays unchanged and the
                    // caller sees the failure.
                    throw e;
                } finally {
                    // Released before the version fields are written, whether the merge succeeded
                    // or failed.
                    lock.writeLock().unlock();
                }

                // Reached only when every section merged without throwing.
                version = updateData.getString("version");
                // The version string is parsed as an integer for the database, so a version such
                // as "12.5" would throw NumberFormatException here after the sections have already
                // been merged.
                DbHelper.getInstance().setVersion(Integer.valueOf(version));

                firebaseCrashlytics.setCustomKey("PostUpdateDbVersion", version);
                firebaseCrashlytics.setCustomKey("PostUpdateItemCount", String.valueOf(ItemReaderDbHelper.getItemsRowCout()));

                // Signals that the tree changed, including forced updates where the version did
                // not increase.
                return true;
            }
        }
        // Reached when the version is missing, or when it is not newer and no forced update
        // applies.
        return false;
    }

    /**
     * Like the single-argument overload, but onlyActive chooses whether inactive achievements of
     * the type are kept. Passing true gives the same result as getAchievementsByType(type).
     */
    public ImmutableList<Achievement> getAchievementsByType(final int type, final boolean onlyActive) {
        lock.readLock().lock();
        try {
            return ImmutableList.copyOf(Collections2.filter(achievements.values(), new Predicate<Achievement>() {
                public boolean apply(Achievement achievement) {
                    if (onlyActive) {
                        return achievement != null && achievement.type == type && achievement.active;
                    }
                    return achievement != null && achievement.type == type;
                }
            }));
        } finally {
            lock.readLock().unlock();
        }
    }
}
