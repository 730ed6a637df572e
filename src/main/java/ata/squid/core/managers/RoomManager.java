/*
 * Builds lookup tables from the tech tree that relate room types, room locations and equipment
 * location config ids, and exposes room views held in RoomStore. The constructor fills the three
 * maps once, and the converters read them afterwards. The remote methods send a request, write the
 * server's answer into RoomStore (and AccountStore for unlocks) inside the chain callback, and
 * only then hand a result to the caller.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.common.ActivityUtils;
import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.JSONObjects;
import ata.core.meta.ModelException;
import ata.squid.core.models.room.RoomLocation;
import ata.squid.core.models.room.RoomView;
import ata.squid.core.models.tech_tree.TechTree;
import ata.squid.core.stores.AccountStore;
import ata.squid.core.stores.RoomStore;
import ata.squid.pimd.R;

import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomManager extends BaseRemoteManager {
    private final RoomStore roomStore;
    private final AccountStore accountStore;

    /**
     * For each room type, maps equipment location config id to location.
     */
    private Map<Integer, Map<Integer,Integer>> equipmentConfigToLocationMappings = new HashMap<>();
    /**
     * Maps location to room type. If a location appears under several room types, the last one
     * iterated wins.
     */
    private Map<Integer, Integer> locationToRoomMapping = new HashMap<>();
    /**
     * Maps location to equipment location config id.
     */
    private Map<Integer, Integer> locationToEquimentLocationId = new HashMap<>();

    /**
     * Used as a key into equipmentConfigToLocationMappings, which is keyed by room type from the
     * tech tree.
     */
    public static final int defaultRoomNumber = 1;

    public RoomManager(Client client, RoomStore roomStore, AccountStore accountStore, TechTree techTree) {
        super(client);
        this.roomStore = roomStore;
        this.accountStore = accountStore;
        ImmutableMap<Integer, Map<Integer,RoomLocation>> roomTypeLocations = techTree.getRoomLocations();

        // For example, room type 1 holding location 5 with config 12 gives {1:{12:5}}, {5:1} and
        // {5:12}. Two locations in one room sharing a config id leave only the later one in that
        // room's table.
        for (Integer roomType : roomTypeLocations.keySet()) {
            Map<Integer, RoomLocation> locationsForRoom = roomTypeLocations.get(roomType);
            Map<Integer, Integer> configIdToLocation = new HashMap<>();

            for (Integer location : locationsForRoom.keySet()) {
                RoomLocation locationForRoomType = locationsForRoom.get(location);
                configIdToLocation.put(locationForRoomType.equipmentLocationConfigId, location);
                locationToEquimentLocationId.put(location, locationForRoomType.equipmentLocationConfigId);
                locationToRoomMapping.put(location, roomType);

            }
            equipmentConfigToLocationMappings.put(roomType, configIdToLocation);
        }
    }

    public int getMainDormRoomNumber() {
        return roomStore.getMainDormRoomNumber();
    }
    public int getNumOwnedRooms() {
        return roomStore.roomViews.size();
    }

    public RoomView getRoomViewForIndex(int index) {
        return roomStore.roomViews.get(index);
    }

    public RoomView getRoomViewByNumber(int roomNumber) { return roomStore.getRoomViewByNumber(roomNumber); }

    /**
     * Expects at least one owned room view, since it reads index 0.
     */
    public int getFirstDisplayRoomNumber() { return roomStore.roomViews.get(0).roomNumber; }

    public List<RoomView> getAllRoomViews() { return roomStore.roomViews; }

    /**
     * Returns the live internal map, not a copy.
     */
    public Map<Integer, Integer> getLocationToRoomMapping() {
        return locationToRoomMapping;
    }

    /**
     * Returns a new set of the default room's locations, or an empty set when that room has no
     * table.
     */
    public Set<Integer> getLocationsInFirstRoom() {
        final Map<Integer, Integer> stringIntegerMap = equipmentConfigToLocationMappings.get(defaultRoomNumber);
        if (stringIntegerMap != null) {
            return new HashSet<>(stringIntegerMap.values());
        }
        return new HashSet<>();
    }

    /**
     * Both the room and the config id must be present in the constructor's tables for the unboxed
     * int to be returned.
     */
    public int getLocationFromEquipmentConfigId(int roomNumber, int equipmentConfigId) {
        return equipmentConfigToLocationMappings.get(roomNumber).get(equipmentConfigId);
    }

    public int getEquipmentConfigIdByLocation(int location) {
        return locationToEquimentLocationId.get(location);
    }

    /**
     * Re-keys a location-to-value map by config id for one room. With initialMap {5:99} and a room
     * table {12:5}, the result is {12:99}. Locations not in the room, or with null values, are
     * dropped. The room must have a table.
     */
    public Map<Integer, Integer> convertFromLocationToConfigMapping(Map<Integer, Integer> initialMap, int roomNumber) {
        Map<Integer, Integer> outputMapping = new HashMap<>();
        final Map<Integer, Integer> locations = equipmentConfigToLocationMappings.get(roomNumber);
        for (Integer equipmentConfigId : locations.keySet()) {
            Integer location = locations.get(equipmentConfigId);
            Integer initialEquipmentConfigId = initialMap.get(location);
            if (initialEquipmentConfigId != null) {
                outputMapping.put(equipmentConfigId, initialMap.get(location));
            }
        }
        return outputMapping;
    }

    /**
     * The server creates the room and returns its view, which is stored before the caller gets it.
     */
    public void initializeRoom(final int roomNumber, RemoteClient.Callback<RoomView> callback) {
        Bundle params = new Bundle();
        params.putInt("room_number", roomNumber);
        client.performRemoteCall("game/multi_rooms/initialize_room_for_user/", params, new ModelCallback<RoomView>(callback, RoomView.class) {
            @Override
            public RoomView chain(JSONObject response) throws ModelException {
                RoomView roomView = super.chain(response);
                roomStore.setRoomView(roomView);
                return roomView;
            }
        });
    }

    /**
     * The response replaces every stored room view and updates the account. The caller receives
     * null rather than the response.
     */
    public void unlockRoomLocation(int location, final int roomNumber, RemoteClient.Callback<JSONObject> callback) {
        Bundle params = new Bundle();
        params.putInt("location", location);
        params.putInt("room_number", roomNumber);

        client.performRemoteCall("game/multi_rooms/unlock_room_location_v2/", params, new ChainCallback<JSONObject>(callback) {
            @Override
            public JSONObject chain(JSONObject response) throws RemoteClient.FriendlyException, JSONException {

                JSONArray roomViews = response.getJSONArray("room_information");

                roomStore.setRoomViews(roomViews);

                accountStore.update(response);

                return null;
            }
        });
    }

    /**
     * The server returns the renamed room's view, which replaces the stored one before being
     * passed on.
     */
    public void setRoomName(final String roomName, final int roomNumber, RemoteClient.Callback<RoomView> callback) {
        Bundle params = new Bundle();
        params.putString("room_name", roomName);
        params.putInt("room_number", roomNumber);

        client.performRemoteCall("game/multi_rooms/set_room_name/", params, new ModelCallback<RoomView>(callback, RoomView.class) {
            @Override
            public RoomView chain(JSONObject response) throws ModelException {
                RoomView roomView = super.chain(response);
                roomStore.setRoomView(roomView);
                return roomView;
            }
        });
    }

    /**
     * The map is sent as a JSON string. If conversion throws, the caller gets a translated failure
     * message.
     */
    public void updateRoomDisplayPriorities(final HashMap<Integer, Integer> roomPriorityMap, RemoteClient.Callback<JSONObject> callback) {
        final Bundle params = new Bundle();
        try {
            final JSONObject roomPriorityObject = JSONObjects.convertToJSON(roomPriorityMap);
            params.putString("room_priority_map", roomPriorityObject.toString());
        } catch (ModelException e) {
            callback.onFailure(new RemoteClient.Failure(ActivityUtils.tr(R.string.error_json_conversion)));
        }

        client.performRemoteCall("game/multi_rooms/update_room_display_priorities/", params, new ChainCallback<JSONObject>(callback) {
            @Override
            public JSONObject chain(JSONObject response) {
                // The store's priorities change only after the server accepts the request, and the
                // caller receives null.
                roomStore.updateDisplayPriorities(roomPriorityMap);
                return null;
            }
        });
    }
}
