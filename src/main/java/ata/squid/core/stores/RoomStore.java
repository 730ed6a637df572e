/*
 * Holds the player's room views ordered by ascending displayPriority and the main dorm room
 * number. Both bulk loading and single-room replacement build a new list, sort it and fire one
 * property change with the old and new lists, so listeners receive distinct list objects.
 */
package ata.squid.core.stores;

import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.squid.core.models.room.RoomView;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomStore {
    private final static String PROPERTY_NAME_ROOM_VIEWS_SET = "ROOM_VIEWS_SET";
    private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    /**
     * Public and replaced wholesale on each set, so holders of an earlier reference keep the old
     * list.
     */
    public List<RoomView> roomViews = new ArrayList<>();

    private int mainDormRoomNumber = 0;

    private void sortRoomViews() {
        Collections.sort(roomViews, new Comparator<RoomView>() {

            @Override
            public int compare(RoomView left, RoomView right) {
                // Ascending order: priorities 3, 1, 2 sort to 1, 2, 3. Collections.sort is stable,
                // so equal priorities keep their list order.
                return left.displayPriority - right.displayPriority;
            }
        });
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    public int getMainDormRoomNumber() {
        return mainDormRoomNumber;
    }

    /**
     * Linear scan returning the first room with that number, or null.
     */
    public RoomView getRoomViewByNumber(int roomNumber) {
        for (RoomView roomView : roomViews) {
            if (roomView.roomNumber == roomNumber) {
                return roomView;
            }
        }
        return null;
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(listener);
    }

    /**
     * Replaces any room with the same number, or adds it if new. Example: rooms 1 and 2 plus a new
     * room 2 give room 1 and the new room 2, then sorted.
     */
    public void setRoomView(RoomView roomView) {
        List<RoomView> newValue = new ArrayList<>();

        // Add everything back except for the room we're setting
        for (RoomView r : this.roomViews) {
            if (r.roomNumber != roomView.roomNumber) {
                newValue.add(r);
            }
        }
        newValue.add(roomView);

        List<RoomView> oldValue = this.roomViews;
        this.roomViews = newValue;
        sortRoomViews();

        propertyChangeSupport.firePropertyChange(PROPERTY_NAME_ROOM_VIEWS_SET, oldValue, this.roomViews);

    }

    public void setRoomViews(JSONArray roomsJson) throws ModelException, JSONException {
        List<RoomView> old = this.roomViews;

        this.roomViews = new ArrayList<>();
        for (int i = 0; i < roomsJson.length(); i++) {
            JSONObject obj = roomsJson.getJSONObject(i);
            RoomView roomView = Model.create(RoomView.class, obj);
            this.roomViews.add(roomView);
        }
        sortRoomViews();
        this.propertyChangeSupport.firePropertyChange(PROPERTY_NAME_ROOM_VIEWS_SET, old, roomViews);
    }

    /**
     * Changes priorities in place without re-sorting or firing an event; the order updates on the
     * next set.
     */
    public void updateDisplayPriorities(HashMap<Integer, Integer> priorities) {
        for (RoomView room : roomViews) {
            if (priorities.containsKey(room.roomNumber)) {
                room.displayPriority = priorities.get(room.roomNumber);
            }
        }
    }

    /**
     * Each field is read independently and failures are ignored: a room array missing from the
     * packet leaves rooms unchanged, one failing partway leaves the rooms parsed so far, unsorted
     * and unannounced, and a missing primary_room_number keeps the previous number, initially 0.
     */
    public void updateWithLoginPacket(JSONObject loginPacket) {
        try {
            setRoomViews(loginPacket.getJSONArray("room_information"));
        } catch (JSONException | ModelException e) {}

        try {
            mainDormRoomNumber = loginPacket.getInt("primary_room_number");
        } catch (JSONException e) {}
    }
}
