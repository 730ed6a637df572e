/*
 * Lets the activity watch several Observable objects through itself as their single Observer and
 * route each notification to callback objects registered for that observable. The map from
 * observable, matched by identity, to its set of callbacks is the shared state, and every read or
 * change of it happens while holding the map's own lock. observe adds a callback and attaches the
 * activity, update looks up and runs the callbacks for the notifying observable, and stopObserving
 * or onPause detach and forget entries. Because onPause drops every entry, observations must be
 * set up again after each resume.
 */
package ata.common;

import ata.squid.core.Utility;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Observes observables on behalf of the activity, dispatching updates to the
 * registered methods and dropping all observations when the activity pauses.
 */
public class ObserverActivity extends Injector.InjectorActivity implements Observer {
	private static final String TAG = ObserverActivity.class.getCanonicalName();

	/**
	 * Keys are compared with ==, so two distinct observables that happen to be equal are still
	 * tracked as separate entries.
	 */
	private final IdentityHashMap<Observable, Set<Observes<? extends Observable>>> currentlyObserving = new IdentityHashMap<Observable, Set<Observes<? extends Observable>>>();

	@SuppressWarnings("unchecked")
	protected void observe(Observable observable,
			Observes<? extends Observable> method) {
		synchronized (currentlyObserving) {
			// Debug builds only log here, but in every build the activity is detached and then
			// re-attached below, leaving it registered once with this observable.
			if (currentlyObserving.get(observable) != null) {
				if (Utility.DEBUG) {
					DebugLog.wtf(TAG, observable.toString()
							+ " is already being observed.");
				}
				observable.deleteObserver(this);
			}
			Set<Observes<? extends Observable>> existingMethods = currentlyObserving
					.get(observable);
			if (existingMethods == null) {
				existingMethods = new HashSet<Observes<? extends Observable>>();
				currentlyObserving.put(observable, existingMethods);
			}

			// A method already in the set is not added again, but the registration dropped above
			// is always restored.
			existingMethods.add(method);
			observable.addObserver((Observer) this);
		}
	}

	protected void stopObserving(Observable observable) {
		synchronized (currentlyObserving) {
			// Only debug builds reject an unknown observable; otherwise deleting and removing an
			// absent entry does nothing.
			if (Utility.DEBUG && !currentlyObserving.containsKey(observable)) {
				throw new RuntimeException("Was not already observing "
						+ observable);
			}
			observable.deleteObserver(this);
			currentlyObserving.remove(observable);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onPause() {
		synchronized (currentlyObserving) {
			// Detaches from every tracked observable before clearing, so no update can arrive for
			// an entry that has been forgotten.
			for (Map.Entry<? extends Observable, Set<Observes<? extends Observable>>> entry : currentlyObserving
					.entrySet()) {
				((Observable) entry.getKey()).deleteObserver((Observer) this);
			}
			currentlyObserving.clear();
		}

		// Last, but most importantly
		super.onPause();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void update(Observable observable, Object data) {
		synchronized (currentlyObserving) {
			Set<Observes<? extends Observable>> observesSet = currentlyObserving
					.get(observable);
			if (observesSet != null) {
				// Dispatch runs over a copy of the set because the lock is reentrant: a callback
				// that calls observe on the same observable would otherwise change the set during
				// iteration and cause a ConcurrentModificationException.
				for(Observes<? extends Observable> observes : new HashSet<Observes<? extends Observable>>(observesSet)) {
					((Observes<Observable>) observes).onUpdate(observable, data);
				}
			} else if (Utility.DEBUG) {
				throw new RuntimeException("Observation of " + observable
						+ " not handled");
			}
		}
	}

	/**
	 * Being an inner class, each callback belongs to one activity instance; update casts the
	 * observable to T without a check, so the callback must be registered with an observable of
	 * that type.
	 */
	public abstract class Observes<T extends Observable> {
		public abstract void onUpdate(T observable, @Nullable Object data);
	}
}
