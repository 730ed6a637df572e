/*
 * Converts between org.json containers and Java collections of models or boxed values. The build
 * methods walk a JSONArray by index or a JSONObject by key, and hand each element to
 * getObjectFromList or getObjectFromMap. Those pick a conversion from the requested class: Model
 * subclasses go through Model.create on the nested object, Integer, Boolean, Long, Double and
 * String go through org.json getters, and any other class raises ModelException. Map keys must be
 * decimal integer strings. convertToJSON goes the other way, serializing Model values through
 * their own convertToJSON and putting other values unchanged.
 */
package ata.common;

import ata.squid.core.meta.Model;
import ata.squid.core.meta.ModelException;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONObjects {
	
	public static <E> ImmutableList<E> buildImmutableList(JSONArray jsonList,
			Class<E> modelClass) throws JSONException, ModelException {

		ImmutableList.Builder<E> modelObjects = ImmutableList.builder();

		for (int i = 0; i < jsonList.length(); i++) {
			Object modelObject = getObjectFromList(jsonList, i, modelClass);
			// The cast only restores the generic type; the helper already returned an instance of
			// modelClass.
			modelObjects.add(modelClass.cast(modelObject));
		}

		return modelObjects.build();
	}
	
	public static <E> List<E> buildList(JSONArray jsonList, Class<E> modelClass)
			throws JSONException, ModelException {
		List<E> modelObjects = new ArrayList<E>();

		for (int i = 0; i < jsonList.length(); i++) {
			Object modelObject = getObjectFromList(jsonList, i, modelClass);
			modelObjects.add(modelClass.cast(modelObject));
		}

		return modelObjects;
	}
	
	public static <E> ImmutableMap<Integer, E> buildImmutableMap(
			JSONObject jsonObject, Class<E> modelClass)
			throws JSONException, ModelException {
		
		// build() throws IllegalArgumentException on duplicate keys, so JSON keys "1" and "01"
		// both becoming 1 fail here.
		ImmutableMap.Builder<Integer, E> modelObjectMap = ImmutableMap.builder();

		Iterator<String> iter = jsonObject.keys();
		while (iter.hasNext()) {
			String keyString = iter.next();
			Object modelObject = getObjectFromMap(jsonObject, keyString, modelClass);
			// A key that isn't a decimal integer, such as "abc", throws NumberFormatException.
			modelObjectMap.put(Integer.valueOf(keyString), modelClass.cast(modelObject));
		}

		return modelObjectMap.build();
	}

	public static <E> Map<Integer, E> buildMap(JSONObject jsonObject,
			Class<E> modelClass) throws JSONException, ModelException {

		// A TreeMap orders entries by numeric key, so "10" comes after "9"; keys "1" and "01"
		// collide, and whichever is iterated last wins.
		Map<Integer, E> modelObjectMap = new TreeMap<Integer, E>();
		
		Iterator<String> iter = jsonObject.keys();
		while (iter.hasNext()) {
			String keyString = iter.next();
			Object modelObject = getObjectFromMap(jsonObject, keyString, modelClass);
			modelObjectMap.put(Integer.valueOf(keyString), modelClass.cast(modelObject));
		}

		return modelObjectMap;
	}

	public static JSONArray convertToJSON(List<?> list)
			throws ModelException {
		JSONArray jsonArray = new JSONArray();

		for (Object elem : list) {

			if (elem instanceof Model) {
				Model md = (Model)elem;
				JSONObject elemObj = md.convertToJSON();
				jsonArray.put(elemObj);

			} else {
				// Values that are not models are stored unchanged, so they must be values
				// JSONArray accepts.
				jsonArray.put(elem);
			}
		}

		return jsonArray;
	}

	public static JSONObject convertToJSON(Map<String, Object> map) throws ModelException {
		JSONObject jsonData = new JSONObject();
		try {
			Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Object> entry = it.next();
				Object value = entry.getValue();

				// Model values become nested objects; everything else is put directly under the
				// key's string form.
				if (value instanceof Model) {
					JSONObject obj = ((Model)value).convertToJSON();
					jsonData.put(entry.getKey().toString(), obj);
				} else {
					jsonData.put(entry.getKey().toString(), value);
				}
			}
		} catch (JSONException e) {
			// JSONObject.put rejects, for example, NaN or infinite doubles; that failure surfaces
			// as ModelException.
			throw new ModelException("Bad format.", e);
		}
		return jsonData;
	}
	
	protected static <E> Object getObjectFromList(JSONArray jsonList, int index,
			Class<E> modelClass) throws JSONException, ModelException {
		Object modelObject;

		// Checked first, so any Model subclass is built from a nested JSONObject at that index.
		if (Model.class.isAssignableFrom(modelClass)) {
			modelObject = Model.create(modelClass.asSubclass(Model.class),
					jsonList.getJSONObject(index));
		} else if (modelClass == Integer.class) {
			modelObject = Integer.valueOf(jsonList.getInt(index));

		} else if (modelClass == Boolean.class) {
			// Reads true/false directly; otherwise it falls back to the integer value, so 1 or 2
			// gives true, and 0, a missing value or a non-number gives false.
			modelObject = Boolean.valueOf(jsonList.optBoolean(index,
					jsonList.optInt(index, 0) != 0));

		} else if (modelClass == Long.class) {
			modelObject = Long.valueOf(jsonList.getLong(index));

		} else if (modelClass == Double.class) {
			modelObject = Double.valueOf(jsonList.getDouble(index));

		} else if (modelClass == String.class) {
			modelObject = jsonList.getString(index);

		} else {
			// Any other element class, for example Float, is rejected.
			throw new ModelException(
					"Unsupported list element type "
							+ modelClass.getSimpleName());
		}

		return modelObject;
	}
	
	protected static <E> Object getObjectFromMap(JSONObject jsonMap,
			String key,Class<E> modelClass) throws JSONException, ModelException {
		Object modelObject;

		if (Model.class.isAssignableFrom(modelClass)) {
			// Mirrors getObjectFromList branch for branch, reading by key instead of index.
			modelObject = Model.create(modelClass.asSubclass(Model.class),
					jsonMap.getJSONObject(key));

		} else if (modelClass == Integer.class) {
			modelObject = Integer.valueOf(jsonMap.getInt(key));

		} else if (modelClass == Boolean.class) {
			// Same fallback as for lists: a non-boolean value is true only when it reads as a
			// nonzero integer.
			modelObject = Boolean.valueOf(jsonMap.optBoolean(key,
					jsonMap.optInt(key, 0) != 0));

		} else if (modelClass == Long.class) {
			modelObject = Long.valueOf(jsonMap.getLong(key));

		} else if (modelClass == Double.class) {
			modelObject = Double.valueOf(jsonMap.getDouble(key));

		} else if (modelClass == String.class) {
			modelObject = jsonMap.getString(key);

		} else {
			throw new ModelException("Unsupported map value type "
					+ modelClass.getSimpleName());
		}

		return modelObject;
	}
}
