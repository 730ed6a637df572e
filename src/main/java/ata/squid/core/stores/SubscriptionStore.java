/*
 * Stores the user's subscription statuses keyed by string, rebuilt from JSON on each update and
 * announced to PropertyChangeListeners with the old and new maps.
 */
package ata.squid.core.stores;

import ata.core.meta.JSONObjects;
import ata.core.meta.ModelException;
import ata.squid.core.models.store.UserSubscriptionStatus;

import com.google.common.collect.ImmutableMap;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionStore {
	public static final String SUBSCRIPTION_STATUSES_PROPERTY_NAME = "SubscriptionStore.subscriptionStatusMap";
	
	private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
	private ImmutableMap<String, UserSubscriptionStatus> subscriptionStatusMap;
	
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		changeSupport.addPropertyChangeListener(listener);
	}
	
	public ImmutableMap<String, UserSubscriptionStatus> getSubscriptions() {
		return subscriptionStatusMap;
	}
	
	/**
	 * True when at least one status is not cancelled; false for a null or empty map.
	 */
	public boolean hasAnySubscription() {
		if (getSubscriptions() != null) {
			for (UserSubscriptionStatus status : getSubscriptions().values()) {
				if (!status.cancelled) {
					return true;
				}
			}
		}

		return false;
	}
	
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		changeSupport.removePropertyChangeListener(listener);
	}
	
	/**
	 * If building the map throws, the exception propagates before assignment, so the old map stays
	 * and no event fires. PropertyChangeSupport also suppresses the event when the old and new
	 * maps are non-null and equal by contents.
	 */
	public void updateSubscriptions(JSONObject jsonObject) throws ModelException, JSONException {
		ImmutableMap<String, UserSubscriptionStatus> old = subscriptionStatusMap;
		subscriptionStatusMap = JSONObjects.buildImmutableMap(jsonObject, null, 
				String.class, UserSubscriptionStatus.class);
		
		changeSupport.firePropertyChange(SUBSCRIPTION_STATUSES_PROPERTY_NAME, old, 
				subscriptionStatusMap);
	}
}
