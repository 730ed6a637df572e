/*
 * Keeps quick-message maps keyed by moderator action; replacing one action's messages notifies
 * observers with the whole action map.
 */
package ata.squid.core.stores;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

public class ModeratorMessagesStore extends Observable {

    private HashMap<String, Map<String, String>> quickMessages = new HashMap<String, Map<String, String>>();

    public Map<String, String> getQuickMessagesForAction(String action) {
        // Returns null for an action that was never set.
        return quickMessages.get(action);
    }

    public void setQuickMessagesForAction(String action, Map<String, String> messages) {
        this.quickMessages.put(action, messages);
        setChanged();
        notifyObservers(quickMessages);
    }
}
