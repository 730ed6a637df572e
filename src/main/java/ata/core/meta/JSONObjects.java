/*
 * Converts between org.json values and Java lists and maps whose entries are Model objects, boxed
 * numbers, booleans or strings. The writers turn each Model entry into its own JSON through
 * convertToJSON and put any other value in as it is. The readers walk an array by index or an
 * object by key. Each key goes through keyFromString and each value through getObjectFromList or
 * getObjectFromMap, which build Model values with Model.create and the given parent. The overloads
 * without a parent pass null.
 */
package ata.core.meta;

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

	/**
	 * JSONArray.put(Object) declares no checked exception, so nothing is caught here; an empty
	 * list gives an empty array.
	 */
	public static JSONArray convertToJSON(List<?> objects) throws ModelException {
		JSONArray objectArray = new JSONArray();
		for (Object obj : objects) {
			if (obj instanceof Model) {
				objectArray.put(((Model) obj).convertToJSON());
			} else {
				objectArray.put(obj);
			}
		}
		return objectArray;
	}

	/**
	 * Each key is written under its toString(), so two keys with the same text leave only the
	 * value put later.
	 */
	public static JSONObject convertToJSON(Map<?, ?> objects) throws ModelException {
		JSONObject objectObject = new JSONObject();
		try {
			for (Object key : objects.keySet()) {
				Object obj = objects.get(key);
				if (obj instanceof Model) {
					objectObject.put(key.toString(), ((Model) obj).convertToJSON());
				} else {
					objectObject.put(key.toString(), obj);
				}
			}
		} catch (JSONException ex) {
			// A JSONException from put, for example for a non-finite double value, is rethrown as
			// a ModelException.
			throw new ModelException("Bad getMessage.", ex);
		}
		return objectObject;
	}

	/**
	 * Uses Integer keys and a null parent, and reads each value as valueClass.
	 */
	public static <V> ImmutableMap<Integer, V> buildImmutableMap(JSONObject jsonObject,
			Class<V> valueClass) throws JSONException, ModelException {
		return JSONObjects.buildImmutableMap(jsonObject, null, Integer.class, valueClass);
	}

	public static <K, V> Map<K, V> buildMap(JSONObject jsonObject, Object parent, Class<K> keyClass,
			Class<V> valueClass) throws JSONException, ModelException {
		Map<K, V> map = new TreeMap<K, V>();
		// The TreeMap sorts entries by key, and keys that parse to the same value collapse: with
		// Integer keys, "1" and "01" leave one entry holding whichever value came last.
		Iterator itr = jsonObject.keys();
		while (itr.hasNext()) {
			String keyString = (String) itr.next();
			Object key = JSONObjects.keyFromString(keyString, keyClass);
			Object value = JSONObjects.getObjectFromMap(jsonObject, parent, keyString, valueClass);

			map.put(keyClass.cast(key), valueClass.cast(value));
		}
		return map;
	}

	public static <K, V> Map<K, V> buildListMap(JSONObject jsonObject, Object parent,
			Class<K> keyClass, Class valueClass) throws JSONException, ModelException {
		Map<K, V> map = new TreeMap<K, V>();
		Iterator itr = jsonObject.keys();
		while (itr.hasNext()) {
			String keyString = (String) itr.next();
			Object key = JSONObjects.keyFromString(keyString, keyClass);
			List value = JSONObjects.buildList(jsonObject.getJSONArray(keyString), valueClass);
			// Each value must be a JSON array whose elements are read as valueClass. The resulting
			// list is stored under an unchecked cast to V.
			map.put(keyClass.cast(key), (V) value);
		}
		return map;
	}

	public static <K, V> ImmutableMap<K, V> buildImmutableMap(JSONObject jsonObject, Object parent,
			Class<K> keyClass, Class<V> valueClass) throws JSONException, ModelException {
		ImmutableMap.Builder mapBuilder = ImmutableMap.builder();
		Iterator itr = jsonObject.keys();
		while (itr.hasNext()) {
			String keyString = (String) itr.next();
			Object key = JSONObjects.keyFromString(keyString, keyClass);
			Object value = JSONObjects.getObjectFromMap(jsonObject, parent, keyString, valueClass);

			// ImmutableMap.Builder rejects duplicate keys when build() runs. So with Integer keys,
			// "1" and "01" make build() throw IllegalArgumentException instead of collapsing as
			// they do in buildMap.
			mapBuilder.put(keyClass.cast(key), valueClass.cast(value));
		}
		return mapBuilder.build();
	}

	public static <E> List<E> buildList(JSONArray jsonArray, Class<E> elementClass) throws JSONException, ModelException {
		return JSONObjects.buildList(jsonArray, null, elementClass);
	}

	public static <E> ImmutableList<E> buildImmutableList(JSONArray jsonArray, Class<E> elementClass) throws JSONException, ModelException {
		return JSONObjects.buildImmutableList(jsonArray, null, elementClass);
	}

	/**
	 * Elements are read in array order, and an empty array gives an empty ArrayList.
	 */
	public static <E> List<E> buildList(JSONArray jsonArray, Object parent, Class<E> elementClass) throws JSONException, ModelException {
		List<E> list = new ArrayList<E>();
		for (int i = 0; i < jsonArray.length(); i++) {
			Object element = JSONObjects.getObjectFromList(jsonArray, parent, i, elementClass);
			list.add(elementClass.cast(element));
		}
		return list;
	}

	public static <E> ImmutableList<E> buildImmutableList(JSONArray jsonArray, Object parent, Class<E> elementClass) throws JSONException, ModelException {
		ImmutableList.Builder listBuilder = ImmutableList.builder();
		for (int i = 0; i < jsonArray.length(); i++) {
			Object element = JSONObjects.getObjectFromList(jsonArray, parent, i, elementClass);
			listBuilder.add(elementClass.cast(element));
		}
		return listBuilder.build();
	}

	/**
	 * Text that is not numeric for a numeric key class, such as "abc" with Integer.class, throws
	 * an unchecked NumberFormatException; any other key class is a ModelException.
	 */
	public static <E> Object keyFromString(String key, Class<E> keyClass) throws ModelException {
		if (keyClass == Integer.class) {
			return Integer.parseInt(key);
		} else if (keyClass == Long.class) {
			return Long.parseLong(key);
		} else if (keyClass == Double.class) {
			return Double.parseDouble(key);
		} else if (keyClass == String.class) {
			return key;
		} else {
			throw new ModelException("Unsupported key type " + keyClass.getSimpleName());
		}
	}

	public static <E> Object getObjectFromList(JSONArray jsonArray, Object parent, int index, Class<E> elementClass) throws JSONException, ModelException {
		// A Model element type needs a JSON object at the index, which Model.create turns into an
		// instance linked to parent.
		if (Model.class.isAssignableFrom(elementClass)) {
			JSONObject modelObject = jsonArray.getJSONObject(index);
			Model valueObj = Model.create(elementClass.asSubclass(Model.class), modelObject, parent);

			return valueObj;
		} else if (elementClass == Integer.class) {
			return jsonArray.getInt(index);
		} else if (elementClass == Boolean.class) {
			// A JSON boolean is used as it is; otherwise the value is read as a number, so 1 gives
			// true and 0, a missing value or text that is not a number gives false.
			return jsonArray.optBoolean(index, jsonArray.optInt(index, 0) != 0);
		} else if (elementClass == Long.class) {
			return jsonArray.getLong(index);
		} else if (elementClass == Double.class) {
			return jsonArray.getDouble(index);
		} else if (elementClass == String.class) {
			return jsonArray.getString(index);
		} else {
			throw new ModelException("Unsupported list element type " +
					elementClass.getSimpleName());
		}
	}

	/**
	 * Follows the same type rules and boolean fallback as getObjectFromList, but for a named
	 * value. The typed getters throw JSONException when the key is missing or its value can't be
	 * coerced.
	 */
	public static <E> Object getObjectFromMap(JSONObject jsonObject, Object parent, String key, Class<E> valueClass) throws JSONException, ModelException {
		if (Model.class.isAssignableFrom(valueClass)) {
			JSONObject modelObject = jsonObject.getJSONObject(key);
			Model valueObj = Model.create(valueClass.asSubclass(Model.class), modelObject, parent);

			return valueObj;
		} else if (valueClass == Integer.class) {
			return jsonObject.getInt(key);
		} else if (valueClass == Boolean.class) {
			return jsonObject.optBoolean(key, jsonObject.optInt(key, 0) != 0);
		} else if (valueClass == Long.class) {
			return jsonObject.getLong(key);
		} else if (valueClass == Double.class) {
			return jsonObject.getDouble(key);
		} else if (valueClass == String.class) {
			return jsonObject.getString(key);
		} else {
			throw new ModelException("Unsupported map value type " +
					valueClass.getSimpleName());
		}
	}
}
