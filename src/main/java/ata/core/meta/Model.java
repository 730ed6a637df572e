package ata.core.meta;

import android.os.Parcel;

import ata.core.util.DebugLog;
import ata.core.util.ErrorMessage;

import java.lang.reflect.Constructor;

import org.json.JSONObject;

/**
 * A basic object which can be serialized to and from JSON.
 */
@SuppressWarnings("serial")
public abstract class Model extends JsonModel {
  /**
   * Creates an instance of a model type from JSON data.
   * 
   * @param modelType The type of model that will be instantiated.
   * @param parameters JSON data.
   * @return The instantiated model type.
   * @throws ModelException If the data was not in the correct format or another
   *           error occurred.
   */
  public static <E extends Model> E create(Class<E> modelType, JSONObject parameters)
      throws ModelException {
    return create(modelType, parameters, null);
  }

  /**
   * Creates an instance of a model type from JSON data.
   * 
   * @param modelType The type of model that will be instantiated.
   * @param parameters JSON data.
   * @param param The enclosing instance passed to the constructor of an inner
   *          class. May be null for non-inner classes.
   * @return The instantiated model type.
   * @throws ModelException If the data was not in the correct format or another
   *           error occurred.
   */
  public static <E extends Model> E create(Class<E> modelType, JSONObject parameters, Object param)
      throws ModelException {
    E result;
    try {
      try {
        // newInstance only works for classes with an accessible no-arg constructor; a non-static
        // inner class has none, so it throws InstantiationException and falls through to the
        // enclosing-instance path below.
        result = modelType.newInstance();
        result.loadFromJSON(parameters);
      } catch (InstantiationException e) {
        // Without an enclosing class or a supplied instance there is no other way to build the
        // object, so the original exception is rethrown.
        if (modelType.getEnclosingClass() != null && param != null) {
          // For inner classes, pass the enclosing instance to the constructor
          Constructor<E> constructor = modelType.getDeclaredConstructor(param
              .getClass());
          result = constructor.newInstance(param);
          result.loadFromJSON(parameters);
        } else {
          throw e;
        }
      }
      return result;
    } catch (Exception e) {
      DebugLog.e("Trying to create model out of JSON: " + parameters);
      DebugLog.e("Could not create " + modelType, e);
      throw new ModelException(ErrorMessage.INVALID_RESPONSE.getMessage(), e);
    }
  }

  /**
   * Reads the JSON string written by writeToParcel; returns null instead of throwing when the
   * string cannot be parsed or loaded, so callers of a Parcelable creator must expect null.
   */
  public static <E extends Model> E openParcel(Class<E> modelType, Parcel in) {
    String s = in.readString();
    try {
      return Model.create(modelType, new JSONObject(s));
    } catch (Exception e) {
      DebugLog.e(modelType.getCanonicalName() + "<CREATOR>",
          "Can't deserialize from parcel",
          e);
      return null;
    }
  }
}
