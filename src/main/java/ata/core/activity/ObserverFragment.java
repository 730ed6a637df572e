package ata.core.activity;

import androidx.lifecycle.viewmodel.CreationExtras;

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
 * All observers are removed automatically when the fragment is paused.
 */
public class ObserverFragment extends Injector.InjectorFragment implements Observer {

    private static final String TAG = "ata.core.activity.ObserverFragment";

    private final IdentityHashMap<Observable, Set<Observes<? extends Observable>>> currentlyObserving =
        new IdentityHashMap<Observable, Set<Observes<? extends Observable>>>();

    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }

    /**
     * Observe any observable (e.g. models or remote clients).
     */
    public void observe(Observable observable,
                        Observes<? extends Observable> callback) {
        // New subscriptions are ignored while the fragment is paused
        if (isPaused()) return;
        synchronized (currentlyObserving) {
            // Keys are matched by identity, so equal but separate observables are tracked apart.
            Set<Observes<? extends Observable>> callbackList =
                currentlyObserving.get(observable);
            if (callbackList == null) {
                callbackList = new HashSet<Observes<? extends Observable>>();
            }
            // Duplicate callbacks are dropped. Observable itself also ignores a repeated
            // addObserver of the same observer.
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
                // Paused fragments receive no updates. Subscriptions must be set up again after
                // onResume.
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
            subscription.deleteObserver(this);
            // Drops every callback registered for this observable.
            currentlyObserving.remove(subscription);
        }
    }

    /**
     * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void update(Observable observable, Object arg) {
        // Updates are delivered under the lock, so callbacks run one at a time. A callback that
        // calls observe or stopObserving re-enters on the same thread, which the reentrant lock
        // allows.
        synchronized (currentlyObserving) {
            Set<Observes<? extends Observable>> callbackList =
                currentlyObserving.get(observable);
            if (callbackList != null) {
                for (Observes callback : new HashSet<Observes<? extends Observable>>(callbackList)) {
                    // Failures go to onFailure, and every other argument, including null, goes to
                    // onUpdate.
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
     * Get updates from an object that this fragment is subscribed to receive updates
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
