/*
 * Maps a model's instance fields to and from org.json objects by reflection. determineJsonMapping
 * builds one FieldMapping per field from the declared fields and the four annotations.
 * convertToJSON and loadFromJSON both cache that list in the static modelSchemas by class name,
 * then walk it field by field. Nested models, lists and maps go through JSONObjects, which in turn
 * uses Model.create and convertToJSON for elements. Loading marks the model changed for each field
 * it handles and notifies Observable observers once, at the end.
 */
package ata.core.meta;

import ata.core.util.ErrorMessage;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extending Observable lets loadFromJSON notify observers after a load completes.
 */
public class JsonModel extends Observable {

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	/**
	 * Indicates a field isn't loaded from or written to json.
	 *
	 */
	public @interface NotJson { }

	/**
	 * On write, the nested model's keys are merged into the parent object, so when a key clashes
	 * the entry put later wins. On read, the whole parent object is passed to the nested model.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	/**
	 * Indicates a field is loaded from the top level document.
	 *
	 */
	public @interface Inline { }

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	/**
	 * Indicates that the supplied key should be used as the key
	 * in the json document instead of the default one derived
	 * from the field name.
	 *
	 */
	public @interface JsonKey {
		String value();
	}

	/**
	 * A key that is present with a JSON null still resets the field; only a key that is absent
	 * leaves the field unchanged.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	/**
	 * Indicates that the field is optional. If it is not present in
	 * the json the field will not change.
	 *
	 */
	public @interface Optional { }

	/**
	 * Holds the mapping for one field. isPrimitive and isCollection are fixed from the declared
	 * type when the mapping is built, so the converters branch on them without inspecting the
	 * field again.
	 */
	public static class FieldMapping {
		public final String jsonKey;
		public final Field field;
		public final boolean isRequired;
		public final boolean isInline;
		public final boolean isPrimitive;
		public final boolean isCollection;

		public FieldMapping(String jsonKey, Field field, boolean isRequired, boolean isInline) {
			this.jsonKey = jsonKey;
			this.field = field;
			this.isRequired = isRequired;
			this.isInline = isInline;

			Class<?> type = field.getType();
			// float, short, byte and char fields are not counted as primitive here and take the
			// object paths.
			isPrimitive = type.equals(Integer.TYPE) ||
					type.equals(Long.TYPE) ||
					type.equals(Boolean.TYPE) ||
					type.equals(Double.TYPE);
			// Only fields declared exactly as List, Map, ImmutableList or ImmutableMap count, so
			// Object, Collection and ArrayList fields do not.
			isCollection = type == List.class ||
					type == Map.class ||
					type == ImmutableList.class ||
					type == ImmutableMap.class;
		}
	}

	/**
	 * Holds one schema per class name and is shared by every instance; ConcurrentHashMap lets
	 * several threads read and fill it.
	 */
	static Map<String, List<FieldMapping>> modelSchemas = new ConcurrentHashMap<String, List<FieldMapping>>();

	/**
	 * Builds a new JSONObject from the cached mapping, usually one entry per field and several for
	 * an inline model. It synchronizes on the same lock as loadFromJSON so a write can't
	 * interleave with a load of the same object. Any failure, including one from a nested model,
	 * is rethrown as a ModelException naming this class.
	 */
	public synchronized JSONObject convertToJSON() throws ModelException {
		JSONObject jsonObj = new JSONObject();

		Class<? extends JsonModel> modelClass = getClass();
		// Same getName() key as loadFromJSON, so each class has a single cache entry.
		String classname = modelClass.getName();
		// The schema is computed once per class and then reused. Two threads that both miss
		// compute a list each, and the second put replaces the first.
		List<FieldMapping> mapping = modelSchemas.get(classname);
		if (mapping == null) {
			mapping = determineJsonMapping();
			modelSchemas.put(classname, mapping);
		}

		try {
			for (FieldMapping fieldMapping : mapping) {
				//Skip any fields that are marked notjson.
				Annotation[] annotations = fieldMapping.field.getDeclaredAnnotations();
				boolean isNotJson = false;
				for (int i = 0; i < annotations.length; i++) {
					if (annotations[i].annotationType().equals(NotJson.class)) {
						isNotJson = true;
					}
				}
				if (isNotJson) {
					continue;
				}

				Class<?> type = fieldMapping.field.getType();
				if (fieldMapping.isPrimitive) {
					if (type == Integer.TYPE) {
						jsonObj.put(fieldMapping.jsonKey, fieldMapping.field.getInt(this));
					} else if (type == Long.TYPE) {
						jsonObj.put(fieldMapping.jsonKey, fieldMapping.field.getLong(this));
					} else if (type == Boolean.TYPE) {
						jsonObj.put(fieldMapping.jsonKey, fieldMapping.field.getBoolean(this));
					} else if (type == Double.TYPE) {
						jsonObj.put(fieldMapping.jsonKey, fieldMapping.field.getDouble(this));
					}
				} else {
					// A null field is written as JSONObject.NULL so its key is still present;
					// loading that key later resets the field through the isNull branch.
					if (fieldMapping.field.get(this) == null) {
						jsonObj.put(fieldMapping.jsonKey, JSONObject.NULL);
					} else if (JsonModel.class.isAssignableFrom(type)) {
						JsonModel model = (JsonModel) fieldMapping.field.get(this);
						JSONObject modelJson = model.convertToJSON();
						if (fieldMapping.isInline) {
							// names() returns null for an empty object, which the loop condition
							// guards against.
							JSONArray names = modelJson.names();
							for (int i = 0; names != null && i < names.length(); i++) {
								jsonObj.put(names.getString(i), modelJson.get(names.getString(i)));
							}
						} else {
							jsonObj.put(fieldMapping.jsonKey, modelJson);
						}
					} else if (List.class.isAssignableFrom(type)) {
						List itemList = (List)fieldMapping.field.get(this);
						jsonObj.put(fieldMapping.jsonKey, JSONObjects.convertToJSON(itemList));
					} else if (Map.class.isAssignableFrom(type)) {
						Map itemList = (Map)fieldMapping.field.get(this);
						jsonObj.put(fieldMapping.jsonKey, JSONObjects.convertToJSON(itemList));
					} else if (type == Date.class) {
						Date date = (Date) fieldMapping.field.get(this);
						// Dates are written as seconds with a fraction, so 1500 ms becomes 1.5.
						jsonObj.put(fieldMapping.jsonKey, date.getTime() / 1000.0);
					} else {
						// Remaining types such as String, boxed numbers and JSONObject are put in
						// as they are.
						jsonObj.put(fieldMapping.jsonKey, fieldMapping.field.get(this));
					}
				}
			}
		} catch(Exception ex) {
			throw new ModelException(ErrorMessage.JSON_CONVERSION.getMessage(getClass()), ex);
		}
		return jsonObj;
	}

	/**
	 * Collects declared fields from the runtime class up through its superclasses, stopping before
	 * JsonModel so Observable's fields are never included. It then drops static and NotJson fields
	 * and applies the other annotations.
	 */
	public List<FieldMapping> determineJsonMapping() {
		List<FieldMapping> mapping = new ArrayList<FieldMapping>();
		// ImmutableSet keeps insertion order, so subclass fields come before superclass fields. A
		// subclass field that shadows a superclass field of the same name is a distinct Field, so
		// both are mapped under the same key.
		ImmutableSet.Builder setBuilder = ImmutableSet.builder();

		Class<?> clazz = this.getClass();

		//Walk through the hierarchy of this class so that sub classes
		//can define their fields.
		while (clazz != JsonModel.class) {
			Field[] fields = clazz.getDeclaredFields();
			for (Field field : fields) {
				setBuilder.add(field);
			}
			clazz = clazz.getSuperclass();
		}

		for (Field field : (ImmutableSet<Field>)setBuilder.build()) {
			//Ignore any static fields.
			if ((field.getModifiers() & Modifier.STATIC) == Modifier.STATIC) {
				continue;
			}

			Annotation[] annotations = field.getDeclaredAnnotations();

			String jsonKey = null;
			boolean isRequired = true;
			boolean isInline = false;

			//Search for any annotations we know something about.
			boolean isJsonField = true;
			// Annotations can be combined; NotJson excludes the field whatever else is present.
			for (Annotation annotation : annotations) {
				Class<? extends Annotation> annotationClass = annotation.annotationType();
				if (annotationClass.equals(NotJson.class)) {
					isJsonField = false;
				} else if (annotationClass.equals(Inline.class)) {
					isInline = true;
				} else if (annotationClass.equals(JsonKey.class)) {
					jsonKey = ((JsonKey) annotation).value();
				} else if (annotationClass.equals(Optional.class)) {
					isRequired = false;
				}
			}

			//If we skipped this field continue.
			if (!isJsonField) {
				continue;
			}

			//If the json key hasn't been annotated create the default
			//json key.
			if (jsonKey == null) {
				// For example latestInvalidationId becomes latest_invalidation_id.
				jsonKey = fieldNameToJsonKey(field.getName());
			}

			// Private and protected fields become readable and writable through Field.get and
			// Field.set. Because the mapping is cached, this runs once per field.
			field.setAccessible(true);

			mapping.add(new FieldMapping(jsonKey, field, isRequired, isInline));
		}

		return mapping;
	}

	/**
	 * Converts a field name to a json key by lowercasing uppercase
	 * letters and putting a '_' before an uppercase letter that
	 * follows a non-uppercase one.
	 *
	 * @param fieldName the field name
	 * @return the json key
	 */
	public String fieldNameToJsonKey(String fieldName) {
		// Trace for fooURL: f, o and o are copied and clear the flag, then U adds "_u", and R and
		// L add "r" and "l" with no further underscore, giving foo_url. URLPath gives urlpath.
		StringBuilder jsonKey = new StringBuilder();

		// Starting as true means a leading capital gets no leading underscore.
		boolean insertedUnderscore = true;
		for (int i = 0, l = fieldName.length(); i < l; ++i) {
			char character = fieldName.charAt(i);
			if (Character.isUpperCase(character)) {
				if (!insertedUnderscore) {
					jsonKey.append('_');
					insertedUnderscore = true;
				}
				jsonKey.append(Character.toLowerCase(character));
			} else {
				jsonKey.append(character);
				insertedUnderscore = false;
			}
		}

		return jsonKey.toString();
	}

	/**
	 * Writes each mapped field from jsonObj in mapping order, under the same lock as
	 * convertToJSON. JSONException and IllegalAccessException become a ModelException; a failure
	 * partway leaves the fields already handled with their new values.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public synchronized void loadFromJSON(JSONObject jsonObj) throws ModelException {
		String classname = this.getClass().getName();
		List<FieldMapping> mapping = modelSchemas.get(classname);
		if (mapping == null) {
			mapping = determineJsonMapping();
			modelSchemas.put(classname, mapping);
		}

		try {
			for (FieldMapping fieldMapping : mapping) {
				String key = fieldMapping.jsonKey;
				Field field = fieldMapping.field;
				Class<?> type = field.getType();

				//If this field isn't required or inlined and this json document
				//doesn't have a value for it, continue.
				if (!fieldMapping.isRequired && !fieldMapping.isInline && !jsonObj.has(key)) {
					// Inline fields never skip here, because their data lives in the parent object
					// rather than under their key.
					continue;
				}

				//If this field isn't inlined and no object was provided
				//for the key, reset the value.
				if (!fieldMapping.isInline && jsonObj.isNull(key)) {
					// isNull is true both for an explicit JSON null and for a missing key, so an
					// absent required field is reset here instead of raising an error; for example
					// a missing required int becomes 0.
					if (fieldMapping.isPrimitive) {
						if (type == Integer.TYPE) {
							field.setInt(this, 0);
						} else if (type == Long.TYPE) {
							field.setLong(this, 0);
						} else if (type == Boolean.TYPE) {
							field.setBoolean(this, false);
						} else if (type == Double.TYPE) {
							field.setDouble(this, 0.0);
						}
					} else if (fieldMapping.isCollection) {
						// An existing List or Map is cleared in place, so other holders of the
						// same instance see it empty; only a null field gets a new ArrayList or
						// HashMap.
						if (type == List.class) {
							List list = (List) field.get(this);
							if (list == null) {
								field.set(this, new ArrayList<Object>());
							} else {
								list.clear();
							}
						} else if (type == Map.class) {
							Map map = (Map) field.get(this);
							if (map == null) {
								field.set(this, new HashMap<Object, Object>());
							} else {
								map.clear();
							}
						} else if (type == ImmutableList.class) {
							// An immutable collection can't be cleared, so the field becomes null.
							field.set(this, null);
						} else if (type == ImmutableMap.class) {
							field.set(this, null);
						} else {
							//See if we can set the value to a new instance,
							//For example, a Set<T>()'s default constructor.
							try {
								field.set(this, type.newInstance());
							} catch (InstantiationException e) {
								field.set(this, null);
							}
						}
					} else {
						field.set(this, null);
					}
					// Marks the model changed so the notifyObservers call after the loop reaches
					// observers.
					this.setChanged();
					continue;
				}

				//Set the value for the field on this object.
				//If the field is a primitive int, long boolean
				//or double set it directly.
				if (fieldMapping.isPrimitive) {
					if (type == Integer.TYPE) {
						// The value is read as a long and capped at Integer.MAX_VALUE, so
						// 3000000000 in the document stores 2147483647.
						long value = jsonObj.getLong(key);
						final int maxIntegerValue = Integer.MAX_VALUE;
						if (value > maxIntegerValue) {
							value = maxIntegerValue;
						}
						field.setInt(this, (int) value);
					} else if (type == Long.TYPE) {
						field.setLong(this, jsonObj.getLong(key));
					} else if (type == Boolean.TYPE) {
						// Uses the same fallback as JSONObjects: a JSON boolean is used as it is,
						// otherwise 1 gives true and 0 gives false.
						boolean value = jsonObj.optBoolean(key, (jsonObj.optInt(key, 0) != 0));
						field.setBoolean(this, value);
					} else if (type == Double.TYPE) {
						field.setDouble(this, jsonObj.getDouble(key));
					}
				} else if (fieldMapping.isCollection) {
					if (type == ImmutableList.class) {
						// The element class comes from the field's generic declaration. A wildcard
						// or nested generic argument fails the Class cast inside the try and
						// becomes a ModelException, while a raw declaration fails the
						// ParameterizedType cast before the try.
						ParameterizedType parameterizedType = (ParameterizedType) field.getGenericType();
						Type[] listElementTypes = parameterizedType.getActualTypeArguments();
						if (listElementTypes.length != 1) {
							throw new ModelException("Bad list type?!");
						} else {
							try {
								Class<?> clazz = (Class<?>) listElementTypes[0];
								JSONArray jsonArray = jsonObj.getJSONArray(key);
								field.set(this, JSONObjects.buildImmutableList(jsonArray, this, clazz));
							} catch (Exception ex) {
								// The field is set to null before the rethrow, so after a failure
								// it holds neither the old value nor a partial one.
								field.set(this, null);
								throw new ModelException("Bad element in the list " + key + " caused by " + ex, ex);
							}
						}
					} else if (type == ImmutableMap.class) {
						ParameterizedType parameterizedType = (ParameterizedType) field.getGenericType();
						Type[] mapElementTypes = parameterizedType.getActualTypeArguments();
						if (mapElementTypes.length != 2) {
							throw new ModelException("Bad map type?!");
						} else {
							try {
								Class<?> keyClass = (Class<?>) mapElementTypes[0];
								Class<?> valueClass = (Class<?>) mapElementTypes[1];
								JSONObject jsonObject = jsonObj.getJSONObject(key);
								field.set(this, JSONObjects.buildImmutableMap(jsonObject, this, keyClass, valueClass));
							} catch (Exception ex) {
								field.set(this, null);
								throw new ModelException("Bad element in the map", ex);
							}
						}
					} else if (type == List.class) {
						ParameterizedType parameterizedType = (ParameterizedType) field.getGenericType();
						Type[] listElementTypes = parameterizedType.getActualTypeArguments();
						if (listElementTypes.length != 1) {
							throw new ModelException("Bad list type?!");
						} else {
							Class<?> clazz = (Class<?>) listElementTypes[0];
							JSONArray jsonArray = jsonObj.getJSONArray(key);
							// The new list is built before the existing one is cleared, so a
							// failure while building leaves the old contents in place. An existing
							// instance is refilled rather than replaced.
							List javaList = (List) field.get(this);
							List jsonList = JSONObjects.buildList(jsonArray, this, clazz);
							if (javaList == null) {
								field.set(this, jsonList);
							} else {
								javaList.clear();
								javaList.addAll(jsonList);
							}
						}
					} else {
						// Reached only for fields declared as Map, the last of the four collection
						// types.
						ParameterizedType parameterizedType = (ParameterizedType) field.getGenericType();
						Type[] mapElementTypes = parameterizedType.getActualTypeArguments();
						if (mapElementTypes.length != 2) {
							throw new ModelException("Bad map type?!");
						} else {
							try {
								Type mapValueType = mapElementTypes[1];
								// A Map<K, List<E>> value is built by buildListMap. Any other
								// parameterized value type sets nothing here, and the field keeps
								// its value.
								if (mapValueType instanceof ParameterizedType) {
									ParameterizedType mapValueParamType = (ParameterizedType) mapValueType;
									if (mapValueParamType.getRawType() == List.class) {
										Class<?> keyClass = (Class<?>) mapElementTypes[0];
										Class<?> valueClass = (Class<?>) mapValueParamType.getActualTypeArguments()[0];
										JSONObject jsonObject = jsonObj.getJSONObject(key);
										field.set(this, JSONObjects.buildListMap(jsonObject, this, keyClass, valueClass));
									}
								} else {
									// Unlike the List branch, the field is replaced by the new
									// TreeMap from buildMap, whose keys are sorted.
									Class<?> keyClass = (Class<?>) mapElementTypes[0];
									Class<?> valueClass = (Class<?>) mapValueType;
									JSONObject jsonObject = jsonObj.getJSONObject(key);
									field.set(this, JSONObjects.buildMap(jsonObject, this, keyClass, valueClass));
								}
							} catch (Exception ex) {
								field.set(this, null);
								throw new ModelException("Bad element in the map", ex);
							}
						}
					}
				} else {
					// A type matching none of these branches, such as Float, leaves the field
					// unchanged, yet setChanged below still runs.
					if (type == String.class) {
						field.set(this, jsonObj.getString(key));
					}else if (type == Integer.class) {
						field.set(this, jsonObj.getInt(key));
					}else if (type == Long.class) {
						field.set(this, jsonObj.getLong(key));
					}else if (type == Boolean.class) {
						field.set(this, jsonObj.getBoolean(key));
					}else if (type == Double.class) {
						field.set(this, jsonObj.getDouble(key));
					}else if (type == Date.class) {
						// The document holds seconds, so 1.5 becomes 1500 ms; any fraction of a
						// millisecond is dropped by the cast.
						Object value = new Date((long) (jsonObj.getDouble(key) * 1000.0));
						field.set(this, value);
					}else if (type == JSONObject.class) {
						field.set(this, jsonObj.getJSONObject(key));
					}else if (type == JSONArray.class) {
						field.set(this, jsonObj.getJSONArray(key));
					}else if (Model.class.isAssignableFrom(type)) {
						// An inline model is given the whole current document, and this model is
						// passed as its parent.
						JSONObject modelObject = fieldMapping.isInline ? jsonObj : jsonObj.getJSONObject(key);
						Object modelObj = Model.create((Class<? extends Model>)type, modelObject, this);
						field.set(this, modelObj);
					}

				}
				this.setChanged();
			}
		}catch(JSONException ex) {
			// ModelException from nested builders is not caught here and passes through unchanged.
			throw new ModelException(ErrorMessage.INVALID_RESPONSE.getMessage(), ex);
		}catch(IllegalAccessException ex) {
			throw new ModelException(ErrorMessage.COULDNT_LOAD.getMessage(), ex);
		}
		// Observable calls observers only when the changed flag is set, as it is once any field
		// has been handled. They run while this model's lock is held, and not at all if an
		// exception ended the load.
		this.notifyObservers();
	}

	/**
	 * Falls back to Object's default text when conversion throws a ModelException.
	 */
	public String toString() {
		try {
			return convertToJSON().toString();
		} catch(ModelException ex) {
			return super.toString();
		}
	}
}
