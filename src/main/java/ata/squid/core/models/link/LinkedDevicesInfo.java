/*
 * Bundles a list of linked devices with a status message and its state, which takes a State
 * constant.
 */
package ata.squid.core.models.link;

import ata.core.meta.Model;

import java.util.List;

public class LinkedDevicesInfo extends Model {

    public List<LinkedDevice> devices;
    public String status_message;
    public int status_message_state;

    public LinkedDevicesInfo(List<LinkedDevice> list, String statusMessage, int statusMessageState) {
        // Keeps the given list itself, so later changes to that list show here.
        this.devices = list;
        this.status_message = statusMessage;
        this.status_message_state = statusMessageState;
    }

    /**
     * Values for status_message_state: 0 for normal, 1 for warning.
     */
    public static final class State {
        public static final int NORMAL = 0;
        public static final int WARNING = 1;
    }

}
