/*
 * Maps the instance fields of JsonModel subclasses to and from org.json objects by reflection.
 * determineJsonMapping scans a class once, and the resulting FieldMapping list is cached in
 * modelSchemas by class name, where both loadFromJSON and convertToJSON read it. loadFromJSON
 * fills each mapped field from its key, recursing into nested models and lists of models, and then
 * notifies Observable listeners. convertToJSON walks the same list to build a JSONObject. The
 * NotJson, Optional, Inline and JsonKey annotations decide whether a field is mapped, whether it
 * may be absent, and which key it uses.
 */
package ata.squid.core.meta;

import ata.common.ActivityUtils;
import ata.common.JSONObjects;
import ata.squid.core.Utility;
import ata.squid.pimd.R;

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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base model that can be serialied to / from JSON
 */
public class JsonModel extends Observable {
	/** Whether the field is inlined into the current JSONObject **/
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ElementType.FIELD})
	public @interface Inline {
	}
	
	/** Prevents a given field from being treated as JSON **/
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ElementType.FIELD})
	public @interface NotJson {
	}
	
	/** Marks that a field is optional **/
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ElementType.FIELD})
	public @interface Optional {
	}
	
	/** Custom JSON key for a field **/
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ElementType.FIELD})
	public @interface JsonKey {
		// The exact key to use in place of the underscore name that fieldNameToJsonKey would
		// derive.
		String value();
	}
	
	/**
	 * One cached field entry. isPrimitive and isCollection are computed once from the declared
	 * type, so load and convert can branch on them without inspecting the type again.
	 */
	static class FieldMapping {
		public final String jsonKey;
		public final java.lang.reflect.Field field;
		public final boolean isRequired;
		public final boolean isInline;
		public final boolean isPrimitive;
		public final boolean isCollection;
		
		public FieldMapping(String json, Field field, boolean required, boolean inline) {
			super();
			this.jsonKey = json;
			this.field = field;
			this.isRequired = required;
			this.isInline = inline;
			
			Class<?> type = field.getType();
			// Only int, long, boolean and double are flagged here.
			this.isPrimitive = type.equals(int.class) || type.equals(long.class)
				|| type.equals(boolean.class) || type.equals(double.class);
			// True when the declared type is List, Map, ImmutableList, ImmutableMap or a supertype
			// of one of them, because the check asks whether the field's type can hold one.
			this.isCollection = type.isAssignableFrom(List.class) || type.isAssignableFrom(Map.class)
				|| type.isAssignableFrom(ImmutableList.class) || type.isAssignableFrom(ImmutableMap.class);
		}
		
	}
	
	/**
	 * Per-class mapping cache keyed by Class.getName(), filled lazily on the first load or convert
	 * of each class. ConcurrentHashMap lets several threads fill it at once.
	 */
	static Map<String, List<FieldMapping>> modelSchemas = null;
	static {
		modelSchemas = new ConcurrentHashMap<String, List<FieldMapping>>();
	}
	
	protected synchronized void loadFromJSON(JSONObject jsonObj)
	throws ModelException {
		Class<? extends JsonModel> cls = getClass();
		String clsName = cls.getName();
		// If two threads miss at the same time, each builds the list from the same class, and the
		// later put replaces an equivalent list.
		List<FieldMapping> fields = modelSchemas.get(clsName);
		if (fields == null) {
			fields = determineJsonMapping();
			modelSchemas.put(clsName, fields);
		}
		try {
			for (FieldMapping fieldMapping : fields) {
				String fieldKey = fieldMapping.jsonKey;
				Field field = fieldMapping.field;
				Class<?> type = field.getType();
				// An optional field whose key is absent keeps its current value. Required and
				// inline fields are always processed.
				if (!(fieldMapping.isRequired || fieldMapping.isInline || jsonObj.has(fieldKey))) { // Check if optional
					continue;
				}
				// isNull is true both for an absent key and for an explicit JSON null, so a
				// missing required field lands here too. Inline fields skip this check because
				// they read from this same object, not from their key.
				if (!fieldMapping.isInline && jsonObj.isNull(fieldKey)) {
					// Only debug builds reject a missing required field. Release builds reset it
					// the same way as an optional null.
					if (Utility.DEBUG && fieldMapping.isRequired) {
						throw new RuntimeException("Required field " + fieldMapping.jsonKey + " missing in JSON response");
					}
					
					// Primitives get their zero value: an int field becomes 0 and a boolean
					// becomes false.
					if (fieldMapping.isPrimitive) {
						if (type == int.class) {
							field.setInt(this, 0);
						} else if (type == long.class) {
							field.setLong(this, 0);
						} else if (type == boolean.class) {
							field.setBoolean(this, false);
						} else if (type == double.class) {
							field.setDouble(this, 0);
						} else {
							if (Utility.DEBUG) {
								throw new RuntimeException("Primitive field type " + type + " not supported");
							}
						}
					} else if (fieldMapping.isCollection) {
						// A mutable List or Map that already exists is emptied in place, so
						// references held elsewhere stay valid. The immutable types become null.
						if (type == List.class) {
							List<?> existing = (List<?>) field.get(this);
							if (existing == null) {
								field.set(this, new ArrayList<Object>());
							} else {
								existing.clear();
							}
						} else if (type == Map.class) {
							Map<?, ?> existing = (Map<?, ?>) field.get(this);
							if (existing == null) {
								field.set(this, new HashMap<Object, Object>());
							} else {
								existing.clear();
							}
						} else if (type == ImmutableList.class) {
							field.set(this, null);
						} else if (type == ImmutableMap.class) {
							field.set(this, null);
						} else {
							// Any other collection supertype is reset to a fresh instance. An
							// interface or abstract type throws InstantiationException, which
							// clears the field outside debug builds.
							try {
								field.set(this, type.newInstance());
							} catch (InstantiationException e) {
								// If we can't instantiate the object, then clear the field.
								if (Utility.DEBUG) {
									throw new RuntimeException(e);
								} else {
									field.set(this, null);
								}
							}
						}
					} else {
						field.set(this, null);
					}
					continue;
				}
				
				if (fieldMapping.isPrimitive) {
					if (type == int.class) {
						field.setInt(this, jsonObj.getInt(fieldKey));
					} else if (type == long.class) {
						field.setLong(this, jsonObj.getLong(fieldKey));
					} else if (type == boolean.class) {
						// Booleans accept true/false or a number. For 1, optInt gives 1, so
						// optBoolean falls back to true. For true, optInt falls back to 0, but
						// optBoolean reads true directly.
						int defaultVal = jsonObj.optInt(fieldKey, 0);
						field.setBoolean(this, jsonObj.optBoolean(fieldKey, defaultVal != 0));
					} else if (type == double.class) {
						field.setDouble(this, jsonObj.getDouble(fieldKey));
					}
				} else if (fieldMapping.isCollection) {
					if (type == ImmutableList.class) {
						// The element type comes from the field's generic declaration:
						// ImmutableList<Foo> yields Foo.
						Type[] args = ((ParameterizedType)field.getGenericType()).getActualTypeArguments();
						Class<?> elementType = null;
						if (args.length == 1)
							elementType = (Class<?>)args[0];
						else
							throw new ModelException("Bad list type?!");
						try {
							// If building the list fails, the field is cleared before the error is
							// rethrown, so no earlier value remains.
							JSONArray jsonArray = jsonObj.getJSONArray(fieldKey);
							field.set(this, JSONObjects.buildImmutableList(jsonArray, elementType));
						} catch (Exception e) {
							field.set(this, null);
							throw new ModelException("Bad element in the list", e);
						}
					} else if (type == ImmutableMap.class) {
						Type[] args = ((ParameterizedType)field.getGenericType()).getActualTypeArguments();
						Class<?> elementType = null;
						// For ImmutableMap<String, Foo>, the value type Foo is the second type
						// argument.
						if (args.length == 2)
							elementType = (Class<?>)args[1];
						else
							throw new ModelException("Bad map type?!");
						try {
							JSONObject jsonMap = jsonObj.getJSONObject(fieldKey);
							field.set(this, JSONObjects.buildImmutableMap(jsonMap, elementType));
						} catch (Exception e) {
							field.set(this, null);
							throw new ModelException("Bad element in the map", e);
						}
					} else if (type == List.class) {
						Type[] args = ((ParameterizedType)field.getGenericType()).getActualTypeArguments();
						Class<?> elementType = null;
						if (args.length == 1)
							elementType = (Class<?>)args[0];
						else
							throw new ModelException("Bad list type?!");
						try {
							JSONArray jsonArray = jsonObj.getJSONArray(fieldKey);
							@SuppressWarnings("unchecked")
							List<JsonModel> list = (List<JsonModel>)field.get(this);
							// An existing list is refilled in place. Only a newly made list is
							// stored back into the field.
							boolean makeNewList = list == null;
							
							if (makeNewList) {
								list = new ArrayList<JsonModel>();
							} else {
								list.clear();
							}

							int len = jsonArray.length();
							for (int i = 0; i < len; i++) {
								// Each element type needs a no-arg constructor. Each element is
								// loaded from the i-th array entry, which must be a JSON object.
								JsonModel child = (JsonModel)elementType.newInstance();
								child.loadFromJSON(jsonArray.getJSONObject(i));
								list.add(child);
							}
							if (makeNewList) {
								field.set(this, list);
							}
						} catch (InstantiationException e) {
							field.set(this, null);
							throw new ModelException("List elements are not models", e);
						}
					} else {
						// Any other collection type, including a plain Map, is rejected here when
						// a value is present.
						throw new RuntimeException("Mutable map JSON loading not supported");
					}
				} else if (type == String.class) {
					field.set(this, jsonObj.getString(fieldKey));
				} else if (type == Integer.class) {
					field.set(this, jsonObj.getInt(fieldKey));
				} else if (type == Long.class) {
					field.set(this, jsonObj.getLong(fieldKey));
				} else if (type == Boolean.class) {
					field.set(this, jsonObj.getBoolean(fieldKey));
				} else if (type == Double.class) {
					field.set(this, jsonObj.getDouble(fieldKey));
				} else if (type == Date.class) {
					// Dates arrive as seconds, possibly fractional: 1.5 becomes new Date(1500) in
					// milliseconds.
					field.set(this, new Date((long)(jsonObj.getDouble(fieldKey)*1000)));
				} else { //If this is a JsonModel, then create a new instance then populate.
					try {
						JsonModel obj = (JsonModel)type.newInstance();
						// An inline sub-model reads its own keys from this same object. Other
						// sub-models read the nested object stored under their key.
						obj.loadFromJSON(fieldMapping.isInline ? jsonObj : jsonObj.getJSONObject(fieldKey));
						field.set(this, obj);
					} catch (InstantiationException e) {
						field.set(this, null);
						String msg = "Bad sub-model";
						if (Utility.DEBUG) {
							msg += " " + type.getCanonicalName();
						}
						throw new ModelException(msg, e);
					}
				}
				// Marks the model changed for each loaded field. Fields reset by the null branch
				// skip this call, so notifyObservers fires only if at least one field was loaded
				// from a value.
				setChanged();
			}
		} catch (JSONException e) {
			// A JSON error stops the load before notifyObservers, and fields assigned so far keep
			// their new values.
			throw new ModelException(ActivityUtils.tr(R.string.error_invalid_response), e);
		} catch (IllegalAccessException e) {
			throw new ModelException(ActivityUtils.tr(R.string.error_couldnt_load), e);
		} 
		notifyObservers();
	}
	
	public synchronized JSONObject convertToJSON() throws ModelException {
		JSONObject result = new JSONObject();
		Class<? extends JsonModel> cls = getClass();
		// Same getName() key as loadFromJSON, so each class has a single cache entry.
		String clsName = cls.getName();
		List<FieldMapping> fields = modelSchemas.get(clsName);
		if (fields == null) {
			fields = determineJsonMapping();
			modelSchemas.put(clsName, fields);
		}
		try {
			for (FieldMapping fieldMapping : fields) {
				boolean notJson = false;
				for (Annotation annot : fieldMapping.field.getDeclaredAnnotations()) {
					Class<? extends Annotation> annotationType = annot.annotationType();
					if (annotationType.equals(NotJson.class)) {
						notJson = true;
					}
				}
				if (!notJson) {
					Class<?> type = fieldMapping.field.getType();
					if (fieldMapping.isPrimitive) {
						if (type == int.class)
							result.put(fieldMapping.jsonKey, fieldMapping.field.getInt(this));
						else if (type == long.class) 
							result.put(fieldMapping.jsonKey, fieldMapping.field.getLong(this));
						else if (type == boolean.class)
							result.put(fieldMapping.jsonKey, fieldMapping.field.getBoolean(this));
						else if (type == double.class)
							result.put(fieldMapping.jsonKey, fieldMapping.field.getDouble(this));
						else {
							if (Utility.DEBUG) {
								throw new RuntimeException("Primitive field type " + type + " not supported");
							}
						}
					} else {
						// A null object field is written as JSON null rather than left out.
						if (fieldMapping.field.get(this) == null) {
							result.put(fieldMapping.jsonKey, JSONObject.NULL);
						} else if (JsonModel.class.isAssignableFrom(type)) {
								JsonModel nestedObject = (JsonModel) fieldMapping.field.get(this);
								JSONObject nestedJson = nestedObject.convertToJSON();
								// An inline sub-model's keys are copied into this object. A key it
								// shares with one written earlier replaces that earlier value.
								if (fieldMapping.isInline) {
									JSONArray names = nestedJson.names();
									for (int i = 0; names != null && i < names.length(); i++) {
										String name = names.getString(i);
										result.put(name, nestedJson.get(name));
									}
								} else {
									result.put(fieldMapping.jsonKey, nestedJson);
								}
						} else if (List.class.isAssignableFrom(type)) {
							List<?> listObject = (List<?>) fieldMapping.field.get(this);
							result.put(fieldMapping.jsonKey, JSONObjects.convertToJSON(listObject));
						} else if (Map.class.isAssignableFrom(type)) {
							Map<String,Object> mapObject = (Map<String, Object>)fieldMapping.field.get(this);
							result.put(fieldMapping.jsonKey, JSONObjects.convertToJSON(mapObject));
						} else if (type == Date.class) {
							Date date = (Date)fieldMapping.field.get(this);
							// Milliseconds become fractional seconds to match the load side: 1500
							// ms gives 1.5.
							result.put(fieldMapping.jsonKey, date.getTime()/1000.0);
						} else {
							result.put(fieldMapping.jsonKey, fieldMapping.field.get(this));
						}
					}
				}
			}
			return result;
		} catch (Exception e) {
			throw new ModelException(ActivityUtils.tr(R.string.error_json_conversion, getClass()), e);
		}
	}

	@Override
	public String toString() {
		try {
			return convertToJSON().toString();
		} catch (ModelException e) {
			// Falls back to Object's default class-and-hash text when conversion fails.
			return super.toString();
		}
	}
	
	/**
	 * Creates a JSON mapping for the current model. Fields are 
     * treated as required mappings unless the {@link Optional} 
     * annotation is present.
     * 
     * Note: static fields are skipped
     * 
     * @return the built map
     */
    protected List<FieldMapping> determineJsonMapping() {
        List<FieldMapping> fields = new ArrayList<FieldMapping>();
        ImmutableSet.Builder<Field> fieldBuilder = ImmutableSet.builder();
        Class<?> clazz = getClass();
        // Collects declared fields from the runtime class up to, but not including, JsonModel, so
        // fields of JsonModel and Observable are never mapped. ImmutableSet keeps insertion order,
        // so subclass fields come before superclass fields.
        while (clazz != JsonModel.class) { //we check each field in the class hierarchy
        	for(Field f : clazz.getDeclaredFields()) {
        		fieldBuilder.add(f);
        	}
        	clazz = clazz.getSuperclass();
        }
        Set<Field> fieldSet = fieldBuilder.build();
        
        for (Field field : fieldSet) {
            // Static fields are not mapped.
            if ((field.getModifiers() & Modifier.STATIC) != Modifier.STATIC) {
                boolean shouldBeMapped = true;
                boolean isRequired = true;
                boolean inline = false;
                String jsonKey = null;
                
                for (Annotation annot : field.getDeclaredAnnotations()) {
                    Class<? extends Annotation> annotationType = annot.annotationType();
                    
                    if (annotationType.equals(NotJson.class)) {
                        shouldBeMapped = false;
                    } else if (annotationType.equals(Inline.class)) {
                    	inline = true;
                    } else if (annotationType.equals(JsonKey.class)) {
                    	jsonKey = ((JsonKey) annot).value();
                    } else if (annotationType.equals(Optional.class)) {
                        isRequired = false;
                    }
                }
                
                if (shouldBeMapped) {
                    // Enum fields are rejected only in debug builds.
                    if (Utility.DEBUG && field.getType().isEnum()) {
                        throw new RuntimeException("Enum model fields currently not supported: " + field.getName());
                    }
                    
                    if (jsonKey == null) {
                    	jsonKey = fieldNameToJsonKey(field.getName());
                    }
                    // setAccessible lets the later reads and writes reach private and protected
                    // fields.
                    field.setAccessible(true);
                    fields.add(new FieldMapping(jsonKey, field, isRequired, inline));
                }
            }
        }
        
        return fields;
    }
	
	/**
	 * Converts a Java field name into its JSON key equivalent.
	 * 
	 * The sole transformation it makes is to convert a
	 * field from camelCase to underscore_case
	 * 
	 * @param name the field name
	 * @return the JSON key
	 */
	protected String fieldNameToJsonKey(String name) {
		StringBuilder jsonKey = new StringBuilder();
		int len = name.length();
		
		// Starting as true means a leading capital gets no underscore, and a run of capitals gets
		// only one underscore before it: userId becomes user_id, and getHTTPCode becomes
		// get_httpcode.
		boolean lastWasUpperCase = true;
		
		for (int i = 0; i < len; i++) {
			char c = name.charAt(i);
			if (Character.isUpperCase(c)) {
				if (!lastWasUpperCase) {
					jsonKey.append('_');
					lastWasUpperCase = true;
				}
				
				jsonKey.append(Character.toLowerCase(c));
			} else {
				// Debug builds reject any other character in a field name, such as an underscore
				// or a dollar sign.
				if (Utility.DEBUG && !(Character.isLowerCase(c) || Character.isDigit(c))) {
					throw new RuntimeException("Field name '" + name + "' defies field name convention");
				}
				jsonKey.append(c);
				lastWasUpperCase = false;
			}
		}
		
		return jsonKey.toString();
	}
}
