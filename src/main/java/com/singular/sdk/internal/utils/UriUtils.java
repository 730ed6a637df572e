/*
 * Converts org.json data into plain Java collections and checks URIs. toMap and toList call each
 * other for each nested value, so a JSON tree becomes nested HashMaps and ArrayLists. Any failure
 * is logged, and whatever was built so far is returned.
 */
package com.singular.sdk.internal.utils;

import android.net.Uri;

import com.singular.sdk.internal.SingularLog;
import com.singular.sdk.internal.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class UriUtils {

  public static final SingularLog logger = new SingularLog("SLJsonUtils");

  /**
   * A URI passes only if it has a scheme and a hierarchical form. For example, "mailto:x" has a
   * scheme but is opaque, so it fails.
   */
  public static boolean isValid(Uri uri) {
    return (uri != null && uri.isHierarchical() && uri.isAbsolute());
  }

  public static HashMap toMap(JSONObject jsonobj) {
    HashMap map = new HashMap();
    try {
      Iterator<String> keys = jsonobj.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        // JSONObject.NULL is neither array nor object, so it is stored as-is.
        Object value = jsonobj.get(key);
        if (value instanceof JSONArray) {
          value = toList((JSONArray) value);
        } else if (value instanceof JSONObject) {
          value = toMap((JSONObject) value);
        }
        map.put(key, value);
      }
    } catch (Throwable e) {
      // Entries added before the failure stay in the returned map.
      logger.debug(Utils.formatException(e));
    }
    return map;
  }

  public static ArrayList toList(JSONArray array) {
    ArrayList list = new ArrayList();
    try {
      for (int i = 0; i < array.length(); i++) {
        Object value = array.get(i);

        if (value instanceof JSONArray) {
          value = toList((JSONArray) value);
        } else if (value instanceof JSONObject) {
          value = toMap((JSONObject) value);
        }
        list.add(value);
      }
    } catch (Throwable e) {
      logger.debug(Utils.formatException(e));
    }
    return list;
  }
}
