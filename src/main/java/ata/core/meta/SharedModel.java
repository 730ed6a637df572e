package ata.core.meta;

import android.os.SystemClock;
import android.view.View;

import ata.core.clients.RemoteClient;
import ata.core.util.ErrorMessage;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.json.JSONObject;

/**
 * Representation of a shared model.
 * 
 * This class is used for models that are to be instantiated only once with a
 * particular unique id even though they could be referenced by several
 * Activities at the same time. It is abstract and needs to be subclassed.
 * 
 * In order to use it, the subclass must provide a no args constructor for "pre"
 * instances and a method to load actual data into an instance.
 * 
 * The main method to get a SharedModel instance is {@link #get(Class, int)}. Do
 * not write your own constructors to instantiate a SharedModel, even though
 * that constructor is necessary for subclassing.
 */
@SuppressWarnings("serial")
public abstract class SharedModel extends JsonModel {
  /* Keep track of where we are during model loading */
  public enum State {
    PLACEHOLDER, REFRESHING, LOADED
  }

  /**
   * Milliseconds of elapsed real time after a load before the model counts as stale: 30 * 1000 =
   * 30 seconds.
   */
  private final static long STALENESS = 30 * 1000;

  /**
   * Callback that fills the model with data loaded from the server.
   */
  public class BackgroundCallback implements RemoteClient.Callback<JSONObject> {

    @Override
    public void onFailure(RemoteClient.Failure failure) {
      failedToLoad(failure);
    }

    @Override
    public void onSuccess(JSONObject result) throws ModelException {
      // A ModelException here propagates to the caller of onSuccess; loadedSuccessfully is then
      // skipped and the state is left unchanged.
      loadFromJSON(result);
      loadedSuccessfully();
    }
  }

  // Instances per model class, keyed by id; weak references let unused models
  // be garbage collected
  private static ConcurrentMap<Class<? extends SharedModel>, ConcurrentMap<Integer, WeakReference<SharedModel>>> sharedModels
      = new ConcurrentHashMap<Class<? extends SharedModel>,
      ConcurrentMap<Integer, WeakReference<SharedModel>>>();

  @NotJson
  private int id;
  @NotJson
  private long lastRefreshedTime;
  @NotJson
  protected State state = State.PLACEHOLDER;

  public int presentability() {
    return isPresentable() ? View.VISIBLE : View.GONE;
  }

  public int progressBarVisibility() {
    return isLoading() ? View.VISIBLE : View.GONE;
  }

  public boolean isPresentable() {
    // REFRESHING counts as presentable because it is only entered when data was already loaded.
    return (state == State.LOADED) || (state == State.REFRESHING);
  }

  public boolean isPlaceholder() {
    return state == State.PLACEHOLDER;
  }

  public boolean isLoading() {
    return (state == State.PLACEHOLDER) || (state == State.REFRESHING);
  }

  public boolean isStale() {
    // Uses elapsedRealtime, which is unaffected by wall-clock changes; a model that was never
    // loaded is never stale.
    return (state == State.LOADED)
        && SystemClock.elapsedRealtime() > (lastRefreshedTime + STALENESS);
  }

  public void setState(State state) {
    // Observers are notified only on an actual change, so repeated calls with the same state stay
    // silent.
    if (state != this.state) {
      this.state = state;
      setChanged();
      notifyObservers();
    }
  }

  /**
   * Once loading is complete, if there is extra work that needs to be done by
   * elements that are listening to model change, do it here.
   */
  public void loadedSuccessfully() {
    loadedSuccessfully(null);
  }

  public void loadedSuccessfully(Object data) {
    // The state is assigned directly rather than through setState so that observers get exactly
    // one notification, optionally carrying data.
    state = State.LOADED;
    lastRefreshedTime = SystemClock.elapsedRealtime();
    setChanged();
    if (data != null) {
      notifyObservers(data);
    } else {
      notifyObservers();
    }
  }

  public void failedToLoad(RemoteClient.Failure failure) {
    // The state is left as it was, so a failed refresh keeps showing the previous data, and a
    // failed first load stays a placeholder.
    setChanged();
    notifyObservers(failure);
  }

  public final int getId() {
    return id;
  }

  /**
   * If the object is a placeholder, will load it with information from the
   * server and return the SharedModel. Otherwise, will return the object
   * immediately.
   */
  public static <E extends SharedModel> E get(Class<E> type, int id)
      throws ModelException {
    SharedModel outcome = lookup(type, id);

    // Locking the shared instance means concurrent callers for the same id start at most one load
    // while it is a placeholder.
    synchronized (outcome) {
      if (outcome.isPlaceholder()) {
        outcome.loadFromServer();
      }
    }

    return type.cast(outcome);
  }

  /**
   * Get a SharedModel instance without it attempting to load from the server.
   */
  public static <E extends SharedModel> E getPlaceholder(Class<E> type, int id)
      throws ModelException {
    SharedModel previousInstance = lookup(type, id);
    return type.cast(previousInstance);
  }

  /**
   * Creates a new SharedModel instance filled with the given JSON data if no
   * instance of it already exists. Returns the instance with the id specified.
   */
  public static <E extends SharedModel> E loadFromJSON(Class<E> sharedModelType,
      int id, JSONObject data) throws ModelException {
    SharedModel instance = SharedModel.lookup(sharedModelType, id);

    synchronized (instance) {
      // Data is applied only to a placeholder; an instance that is already loaded or refreshing
      // keeps its current contents and the passed data is ignored.
      if (instance.isPlaceholder()) {
        // Fill the placeholder with data
        instance.loadFromJSON(data);
        instance.loadedSuccessfully();
      }
    }

    return sharedModelType.cast(instance);
  }

  /**
   * Normally called from get, but you can call it if there is a sub-object of
   * this element that you want to load.
   */
  public static <E extends SharedModel> E lookup(Class<E> sharedModelType,
      int id) throws ModelException {
    ConcurrentMap<Integer, WeakReference<SharedModel>> sharedModelsClass = sharedModels
        .get(sharedModelType);
    // putIfAbsent resolves a race in which two threads create the per-class map at once; the loser
    // adopts the winner's map.
    if (sharedModelsClass == null) {
      sharedModelsClass = new ConcurrentHashMap<Integer, WeakReference<SharedModel>>();
      ConcurrentMap<Integer, WeakReference<SharedModel>> existingClassRef = sharedModels
          .putIfAbsent(sharedModelType, sharedModelsClass);
      if (existingClassRef != null) {
        sharedModelsClass = existingClassRef;
      }
    }

    try {
      WeakReference<SharedModel> idRef = sharedModelsClass.get(id);
      SharedModel instance = null;

      if (idRef != null) {
        // Referenced by id, but weak reference is no longer valid
        instance = idRef.get();
        if (instance == null) {
          instance = sharedModelType.newInstance();
          instance.id = id;
          WeakReference<SharedModel> replacement = new WeakReference<SharedModel>(
              instance);
          // replace succeeds only if the entry still holds the stale ref, so a concurrent thread's
          // fresh instance is not overwritten.
          if (!sharedModelsClass.replace(id, idRef, replacement)) {
            // Someone else may have replaced the ref for that id
            idRef = sharedModelsClass.get(id);
            // This can still be null if the other thread's instance was also collected; the block
            // below then creates another one.
            instance = idRef.get();
          }
        }
      }

      if (instance == null) {
        instance = sharedModelType.newInstance();
        instance.id = id;
        WeakReference<SharedModel> ref = new WeakReference<SharedModel>(
            instance);
        WeakReference<SharedModel> existingRef = sharedModelsClass
            .putIfAbsent(id, ref);
        if (existingRef != null) {
          instance = existingRef.get();

          if (instance == null) {
            // Old instance is no longer in memory
            instance = sharedModelType.newInstance();
            instance.id = id;
            ref = new WeakReference<SharedModel>(instance);
            // replace succeeds only if the entry still holds the stale ref; otherwise another
            // thread stored a ref for that id, so look it up again.
            if (!sharedModelsClass.replace(id, existingRef, ref)) {
              return lookup(sharedModelType, id);
            }
          }
        }
      }

      return sharedModelType.cast(instance);
    } catch (IllegalAccessException e) {
      throw new ModelException(ErrorMessage.MODEL_CREATION
          .getMessage(sharedModelType), e);
    } catch (InstantiationException e) {
      throw new ModelException(ErrorMessage.MODEL_INSTANCE_CREATION
          .getMessage(sharedModelType), e);
    }
  }

  /**
   * Return an implementation of the Callback<> interface for use in fetching
   * data from the server
   */
  public SharedModel.BackgroundCallback backgroundCallback() {
    return new SharedModel.BackgroundCallback();
  }

  /**
   * Load the model from its server location.
   */
  public abstract void loadFromServer();
}
