package ata.core.activity;

import ata.core.clients.RemoteClient;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * An object which listens to a set of observables and notifies interested
 * listeners of their updates.  Use this to make your views or controllers up-to-date on
 * your models or remote clients.
 *
 * All observers are removed automatically when the activity is paused.
 */
public class ObserverActivity extends Injector.InjectorActivity implements Observer {

    private static final String TAG = "ata.core.activity.ObserverActivity";

    private final IdentityHashMap<Observable, Set<Observes<? extends Observable>>> currentlyObserving =
        new IdentityHashMap<Observable, Set<Observes<? extends Observable>>>();

    /**
     * Observe any observable (e.g. models or remote clients).
     */
    public void observe(Observable observable,
        Observes<? extends Observable> callback) {
        // New subscriptions are ignored while the activity is paused
        if (isPaused()) return;
        synchronized (currentlyObserving) {
            Set<Observes<? extends Observable>> callbackList =
                currentlyObserving.get(observable);
            if (callbackList == null) {
                callbackList = new HashSet<Observes<? extends Observable>>();
            }
            // A callback added twice is ignored, and addObserver only runs when a new callback is
            // added.
            if (!callbackList.contains(callback)) {
                currentlyObserving.put(observable, callbackList);
                callbackList.add(callback);
                observable.addObserver(this);
            }
        }
    }

    @Override
    public void onPause() {
        // Automatically unsubscribe from all remaining observables
        synchronized (currentlyObserving) {
            for (Map.Entry<Observable, Set<Observes<? extends Observable>>> entry : currentlyObserving.entrySet()) {
                Observable observable = entry.getKey();
                // All subscriptions end on pause. Callers must observe again after resume, because
                // observe ignores calls made while paused.
                observable.deleteObserver(this);
            }
            currentlyObserving.clear();
        }
        super.onPause();
    }

    /**
     * Stops receiving callbacks to a specific observable.
     */
    public void stopObserving(Observable subscription) {
        synchronized (currentlyObserving) {
            // Removes every callback for this observable at once.
            subscription.deleteObserver(this);
            currentlyObserving.remove(subscription);
        }
    }

    /**
     * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void update(Observable observable, Object arg) {
        synchronized (currentlyObserving) {
            Set<Observes<? extends Observable>> callbackList =
                currentlyObserving.get(observable);
            if (callbackList != null) {
                for (Observes callback : new HashSet<Observes<? extends Observable>>(callbackList)) {
                    // A RemoteClient.Failure argument goes to onFailure. Anything else, including
                    // null, goes to onUpdate.
                    if (arg == null || !(arg instanceof RemoteClient.Failure)) {
                        callback.onUpdate(observable, arg);
                    } else {
                        callback.onFailure((RemoteClient.Failure) arg);
                    }
                }
            }
        }
    }

    /**
     * Get updates from an object that this activity is subscribed to receive updates
     * from.
     */
    public abstract class Observes<T extends Observable> {
        /**
         * Same as onUpdate with a null argument.
         */
        public void onUpdate(T observable) {
            onUpdate(observable, null);
        }

        public abstract void onFailure(RemoteClient.Failure reason);

        public abstract void onUpdate(T observable, Object arg);
    }

}
