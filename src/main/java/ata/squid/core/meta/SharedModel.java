package ata.squid.core.meta;

import android.os.SystemClock;
import android.view.View;

import ata.common.ActivityUtils;
import ata.squid.core.Utility;
import ata.squid.core.clients.RemoteClient;
import ata.squid.pimd.R;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.Nullable;

import org.json.JSONObject;

/**
 * A model type that is intended to be shared by multiple views in an Android app.  Instances are
 * shared through a weakly referenced cache, and Views that hold references to SharedModels should be
 * Observers.  When a SharedModel is loaded successfully or has a failure, it will call
 * setChanged() and notifyObservers(), passing its result object to any Observers.  Views are
 * expected to update themselves based on the changes to their corresponding model instances.
 */
public abstract class SharedModel extends JsonModel {
  /**
   * Different levels of model instance state.
   */
  public enum State {
    /**
     * PLACEHOLDER is the state of a fresh instance; REFRESHING still counts as presentable, so old
     * data stays on screen while a reload runs.
     */
    PLACEHOLDER, REFRESHING, LOADED, FAILURE
  }

  /**
   * Thirty seconds after the last successful load, a LOADED model reports itself stale.
   */
  private static final long STALENESS = 30 * 1000L; // 30s

  // Uses weak references to shared models to avoid holding onto them forever (including the Java
  // objects they reference) after nothing else in the app is using them.
  private static ConcurrentMap<Class<? extends SharedModel>, ConcurrentMap<Integer, WeakReference<SharedModel>>> sharedModels = new ConcurrentHashMap<Class<? extends SharedModel>, ConcurrentMap<Integer, WeakReference<SharedModel>>>();

  // The cross-SharedModel ID for this model type from the server
  @NotJson
  private int id;

  // Updated when in LOADED state with elapsedRealtime (i.e. unaffected by system clock changes)
  @NotJson
  private long lastRefreshedTime;

  @NotJson
  protected State state;

  {
    state = State.PLACEHOLDER;
  }

  public final int getId() {
    return id;
  }

  public boolean isPlaceholder() {
    return state == State.PLACEHOLDER;
  }

  public boolean isLoading() {
    return state == State.PLACEHOLDER || state == State.REFRESHING;
  }

  public boolean isPresentable() {
    return state == State.LOADED || state == State.REFRESHING;
  }

  public boolean isFailure() {
    return state == State.FAILURE;
  }

  public boolean isStale() {
    // Only LOADED models can be stale; a model that is refreshing, failed or still a placeholder
    // never reports stale.
    return state == State.LOADED && SystemClock.elapsedRealtime() > lastRefreshedTime + STALENESS;
  }

  /**
   * Helper for binding to the android:visibility property of a View that represents the content.
   *
   * @return {@value android.view.View#GONE} if the item hasn't been loaded yet,
   *         {@value android.view.View#VISIBLE} if it has.
   */
  public int presentability() {
    return isPresentable() ? View.VISIBLE : View.GONE;
  }

  /**
   * Helper for binding a progress bar to the android:visibility property of its View.
   *
   * @return {@value android.view.View#VISIBLE} if loading, {@value android.view.View#GONE}
   *         otherwise.
   */
  public int progressBarVisibility() {
    return isLoading() ? View.VISIBLE : View.GONE;
  }

  public static <E extends SharedModel> E get(Class<E> cls, int id) throws ModelException {
    E result = lookup(cls, id);
    // Locking the shared instance means that when two callers race on the same placeholder, only
    // one starts a server load.
    synchronized (result) {
      if (result.isPlaceholder()) {
        // A placeholder stays in PLACEHOLDER until the load completes, so a caller that gets the
        // lock later and still sees PLACEHOLDER could start a second load.
        result.loadFromServer();
      }
    }
    return result;
  }

  public static <E extends SharedModel> E loadFromJSON(Class<E> cls, int id, JSONObject json)
      throws ModelException {
    E result = lookup(cls, id);
    synchronized (result) {
      // JSON is applied only to a placeholder; a model that is already loaded, refreshing or
      // failed keeps its state and ignores this json.
      if (result.isPlaceholder()) {
        result.loadFromJSON(json);
        result.loadedSuccessfully();
      }
    }
    return result;
  }

  /**
   * Fetches an instance, does NOT start a load job if one does not exist.
   *
   * Use only if you plan to wrap the instance with an Observable and listen for update.
   */
  public static <E extends SharedModel> E getPlaceholder(Class<E> cls, int id) throws ModelException {
    return lookup(cls, id);
  }

  protected static <E extends SharedModel> E lookup(Class<E> cls, int id) throws ModelException {
    // Zero is not a valid id; this is checked only when assertions are enabled.
    assert id != 0;

    // In the common case where the model class has already been seen, performance is equivalent to
    // using a single ConcurrentMap<Pair<Class, Integer>, SharedModel> (one hash table lookup plus
    // one extra pointer dereference).
    ConcurrentMap<Integer, WeakReference<SharedModel>> inner = sharedModels.get(cls);
    if (inner == null) {
      inner = new ConcurrentHashMap<Integer, WeakReference<SharedModel>>();
      // putIfAbsent makes every thread use the same inner map for a class, even when several
      // threads create one at the same time.
      ConcurrentMap<Integer, WeakReference<SharedModel>> tmp = sharedModels.putIfAbsent(cls, inner);
      if (tmp != null) {
        inner = tmp;
      }
    }

    SharedModel result = null;
    try {
      // Note: In race conditions, multiple unique instances of the shared model may be constructed
      // to hand out to different clients.

      WeakReference<SharedModel> ref = inner.get(id);
      if (ref != null) {
        result = ref.get();
        // The entry exists but its model was collected, so a new instance replaces the dead
        // reference.
        if (result == null) {
          result = cls.newInstance();
          result.id = id;
          WeakReference<SharedModel> newRef = new WeakReference<SharedModel>(result);
          // replace succeeds only if the entry still holds the same dead reference, so a live
          // instance put there by another thread is never overwritten.
          if (inner.replace(id, ref, newRef)) {
            // Success, go on our merry way.
          } else {
            // Looks like someone beat us to the punch.
            ref = inner.get(id);
            // The winning reference can also be collected by now, leaving result null; the
            // putIfAbsent branch below then covers that case.
            result = ref.get();
          }
        }
      }

      if (result == null) {
        result = cls.newInstance();
        result.id = id;
        ref = new WeakReference<SharedModel>(result);
        WeakReference<SharedModel> tmp = inner.putIfAbsent(id, ref);
        if (tmp != null) {
          ref = tmp;
          result = ref.get();

          // The entry another thread won with was already collected; debug builds throw here,
          // other builds overwrite the entry.
          if (result == null) {
            if ( Utility.DEBUG ) {
              throw new RuntimeException("WTF we lost to a dead weak reference?");
            }
            // Just blow away the old one then.
            result = cls.newInstance();
            result.id = id;
            ref = new WeakReference<SharedModel>(result);
            inner.put(id, ref);
          }
        }
      }
    } catch (IllegalAccessException e) {
      throw new ModelException(ActivityUtils.tr(R.string.error_model_creation, cls), e);
    } catch (InstantiationException e) {
      throw new ModelException(ActivityUtils.tr(R.string.error_model_instance_creation, cls), e);
    }

    return (E)result;
  }

  protected void setState(State state) {
    // Failure goes through failedToLoad so that the Failure object reaches observers.
    assert state != State.FAILURE;
    // Observers are notified only when the state actually changes, so setting the same state again
    // is silent.
    if (state != this.state) {
      this.state = state;
      setChanged();
      notifyObservers();
    }
  }

  protected void loadedSuccessfully() {
    loadedSuccessfully(null);
  }

  protected void loadedSuccessfully(@Nullable Object loadedResponse) {
    // State is set unconditionally, so observers are notified even if the model was already
    // LOADED.
    this.state = State.LOADED;
    this.lastRefreshedTime = SystemClock.elapsedRealtime();
    setChanged();
    // Observers get the response object when one is given; otherwise they get no argument.
    if (loadedResponse != null) {
      notifyObservers(loadedResponse);
    } else {
      notifyObservers();
    }
  }

  protected void failedToLoad(RemoteClient.Failure failure) {
    this.state = State.FAILURE;
    setChanged();
    notifyObservers(failure);
  }

  public BackgroundCallback backgroundCallback() {
    return new BackgroundCallback();
  }

  /**
   * Callback for a server load: it fills the model from the JSON response and marks it loaded, or
   * records the failure for observers.
   */
  public class BackgroundCallback implements RemoteClient.Callback<JSONObject> {
    @Override
    public void onSuccess(JSONObject response) throws ModelException {
      loadFromJSON(response);
      loadedSuccessfully();
    }

    @Override
    public void onFailure(RemoteClient.Failure failure) {
      failedToLoad(failure);
    }
  }

  /**
   * Performs an API request to obtain this model's data from the server.
   */
  public abstract void loadFromServer();
}
