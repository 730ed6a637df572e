/*
 * Evaluates a JSON rule against live account data. The top-level object maps data-source names to
 * predicate objects. For each one, PredicateHelper.parse gathers the variable names it uses, the
 * matching PredicateDataSource turns them into numbers, and PredicateHelper.eval checks the
 * operators against those numbers. Every top-level entry must pass. A null or empty rule string is
 * always true. A JSON parse error is kept in exception and makes every later eval return false.
 */
package ata.squid.core.models.quest;

import ata.core.util.DebugLog;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.content_settings.UserContentSettings;
import ata.squid.core.models.hunt_event.HuntEventInfo;
import ata.squid.core.models.player.PlayerItem;

import com.google.common.base.Predicate;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonPredicate {
  /**
   * A source receives the variable names found in its predicate and returns a number per name. Any
   * name left out of the map makes every comparison on it false.
   */
  public interface PredicateDataSource {
    Map<String, Double> fetchDataWithKeys(Set<String> keys);
  }

  /**
   * Built by a field initializer, so the table exists before the constructor body runs. The
   * sources are inner classes tied to this instance.
   */
  private final Map<String, PredicateDataSource> dataSources = createPredicateDataSource();

  JSONObject jsonData;
  /**
   * Once set, by the constructor or by eval, every later eval returns false without fetching data.
   */
  JSONException exception = null;

  private Map<String, PredicateDataSource> createPredicateDataSource() {
    HashMap<String, PredicateDataSource> dataSources = new HashMap<String, PredicateDataSource>();
    dataSources.put("user_items", new UserItemDataSource());
    dataSources.put("user_stats", new UserStatsDataSource());
    dataSources.put("user_building_stats", new UserBuildingStatsDataSource());
    dataSources.put("user_quests", new UserQuestsDataSource());
    dataSources.put("event_progress", new EventProgressDataSource());
    dataSources.put("split_test", new SplitTestDataSource());
    dataSources.put("user_content_settings", new UserContentSettingsDataSource());

    return dataSources;
  }

  /**
   * An unrecognised source name yields null. eval swaps that for an empty map, so every comparison
   * under that source fails.
   */
  private Map<String, Double> fetchDataForSourceTypeKey(String key,
      JSONObject parameters /* parameters for that data source */
  ) throws JSONException {
    // Returns Map<String, Double> of keyValues to determined values
    if (exception != null) return null; // Shortcircuit on exception

    PredicateDataSource source = dataSources.get(key);
    if (source != null) {
      Set<String> keyValues = PredicateHelper.parse(parameters);
      return source.fetchDataWithKeys(keyValues);
    }

    return null;
  }

  public boolean eval() {
    if (exception != null) return false; // Shortcircuit on exception

    if (jsonData == null || jsonData.length() == 0) return true;

    Iterator<String> iter = jsonData.keys();

    // Top-level entries combine with AND, and the loop stops at the first failing source, so later
    // sources are never fetched.
    while (iter.hasNext()) {
      String key = iter.next();

      try {
        JSONObject predicate = jsonData.getJSONObject(key);
        Map<String, Double> data = fetchDataForSourceTypeKey(key, predicate);

        // Example: {"user_items": {"ge": ["42", 3]}} fetches the count of item 42 and passes when
        // it is at least 3.
        if (! PredicateHelper.eval(predicate, data != null ? data : new HashMap<String, Double>())) {
          return false;
        }
      } catch (JSONException je) {
        exception = je;
        return false;
      }
    }

    return true;
  }

  /**
   * Parse errors are logged through DebugLog and stored instead of thrown.
   */
  public JsonPredicate(String jsonPred) {
    try {
      if (jsonPred == null || jsonPred.length() == 0) {
        jsonData = null;
      } else {
        jsonData = new JSONObject(jsonPred);
      }
    } catch (JSONException je) {
      exception = je;
      DebugLog.e(je.toString());
    }
  }

  public static class PredicateHelper {
    /**
     * Each key of the object is an operator applied to its array, and all of them must hold, so an
     * empty object is true. Example: {"ge": ["net_worth", 1000], "lt": ["net_worth", 5000]} needs
     * both bounds.
     */
    public static boolean eval(JSONObject predicate, Map<String, Double> data) throws JSONException {
      Iterator<String> iter = predicate.keys();

      while (iter.hasNext()) {
        String key = iter.next();

        Predicate<JSONArray> p = predicateWithOperatorKeyAndValues(key, data);
        if (! p.apply(predicate.getJSONArray(key))) {
          return false;
        }
      }

      return true;
    }

    /**
     * any and all take arrays of nested predicate objects and recurse through eval. Every other
     * operator takes [name, value] and compares data.get(name) with the number.
     */
    private static Predicate<JSONArray> predicateWithOperatorKeyAndValues(String key, final Map<String, Double> data) {
      if (key.equals("any")) {
        // any is true as soon as one nested object passes. An empty array, or a malformed element
        // reached before a match, gives false.
        return new Predicate<JSONArray>() {
          @Override
          public boolean apply(JSONArray predicates) {
            try {
              for (int i = 0; i < predicates.length(); ++i) {
                if (eval(predicates.getJSONObject(i), data)) return true;
              }
            } catch(JSONException je) {
              /* On exception, return false */
            }
            return false;
          }
        };
      } else if (key.equals("all")) {
        // all is true for an empty array, and false at the first failing or malformed element.
        return new Predicate<JSONArray>() {
          @Override
          public boolean apply(JSONArray predicates) {
            try {
              for (int i = 0; i < predicates.length(); ++i) {
                if (!eval(predicates.getJSONObject(i), data)) return false;
              }
            } catch(JSONException je) {
              return false;
            }
            return true;
          }
        };
      } else if (key.equals("eq")) {
        return new Predicate<JSONArray>() {
          @Override
          public boolean apply(JSONArray predicate) {
            try {
              Double dataValue = data.get(predicate.getString(0));
              double expectedValue = predicate.getDouble(1);
              // Equality allows an absolute gap of 1e-7, so 2.99999999 equals 3. A missing name is
              // false here, and also for ne.
              return dataValue != null && Math.abs(dataValue - expectedValue) <= 1.0E-7;
            } catch (JSONException je) {
              return false;
            }
          }
        };
      } else if (key.equals("ne")) {
        return new Predicate<JSONArray>() {
          @Override
          public boolean apply(JSONArray predicate) {
            try {
              Double dataValue = data.get(predicate.getString(0));
              double expectedValue = predicate.getDouble(1);
              return dataValue != null && Math.abs(dataValue - expectedValue) > 1.0E-7;
            } catch (JSONException je) {
              return false;
            }
          }
        };
      } else if (key.equals("lt")) {
        return new Predicate<JSONArray>() {
          @Override
          public boolean apply(JSONArray predicate) {
            try {
              Double dataValue = data.get(predicate.getString(0));
              double expectedValue = predicate.getDouble(1);
              // lt and gt are strict and have no tolerance, unlike le and ge.
              return dataValue != null && dataValue < expectedValue;
            } catch (JSONException je) {
              return false;
            }
          }
        };
      } else if (key.equals("le")) {
        return new Predicate<JSONArray>() {
          @Override
          public boolean apply(JSONArray predicate) {
            try {
              Double dataValue = data.get(predicate.getString(0));
              double expectedValue = predicate.getDouble(1);
              // Rearranged, this means data <= expected + 1e-7, the same tolerance as eq.
              return dataValue != null && expectedValue - dataValue > -1.0E-7;
            } catch (JSONException je) {
              return false;
            }
          }
        };
      } else if (key.equals("gt")) {
        return new Predicate<JSONArray>() {
          @Override
          public boolean apply(JSONArray predicate) {
            try {
              Double dataValue = data.get(predicate.getString(0));
              double expectedValue = predicate.getDouble(1);
              return dataValue != null && dataValue > expectedValue;
            } catch (JSONException je) {
              return false;
            }
          }
        };
      } else if (key.equals("ge")) {
        return new Predicate<JSONArray>() {
          @Override
          public boolean apply(JSONArray predicate) {
            try {
              Double dataValue = data.get(predicate.getString(0));
              double expectedValue = predicate.getDouble(1);
              // This means data >= expected - 1e-7.
              return dataValue != null && dataValue - expectedValue > -1.0E-7;
            } catch (JSONException je) {
              return false;
            }
          }
        };
      }

      // Any unknown operator name makes the whole object false.
      return new Predicate<JSONArray>() {
        @Override
        public boolean apply(JSONArray predicate) {
          return false;
        }
      };
    }

    /**
     * Collects the variable names a predicate needs: the first element of each comparison array,
     * recursing into any and all. The Set drops duplicates, and empty arrays add nothing.
     */
    public static Set<String> parse(JSONObject predicate) throws JSONException {
      HashSet<String> keys = new HashSet<String>();

      Iterator<String> iter = predicate.keys();
      while (iter.hasNext()) {
        String key = iter.next();
        if (key.equals("any") || key.equals("all")) {
          JSONArray arr = predicate.getJSONArray(key);
          for (int i = 0; i < arr.length(); ++i) {
            keys.addAll(parse(arr.getJSONObject(i)));
          }
        } else {
          JSONArray arr = predicate.getJSONArray(key);
          if (arr.length() > 0) {
            keys.add(arr.getString(0));
          }
        }
      }
      return keys;
    }

    private PredicateHelper() {}
  }

  /**
   * The constructors are private, so only JsonPredicate creates these sources.
   */
  public class UserItemDataSource implements PredicateDataSource {
    private UserItemDataSource() {}

    @Override
    public Map<String, Double> fetchDataWithKeys(Set<String> keys) {
      HashMap<String, Double> map = new HashMap<String, Double>();
      for (String key : keys) {
        // Keys must be integer strings. A NumberFormatException from parseInt is not a
        // JSONException, so eval does not catch it. Items missing from the inventory count as 0.
        int itemId = Integer.parseInt(key);

        PlayerItem i = SquidApplication.sharedApplication.accountStore.getInventory().getItem(itemId);

        if (i != null) {
          map.put(key, (double)i.getCount());
        } else {
          map.put(key, 0.0);
        }
      }

      return map;
    }

  }

  public class UserStatsDataSource implements PredicateDataSource {
    private UserStatsDataSource() {}

    @Override
    public Map<String, Double> fetchDataWithKeys(Set<String> keys) {
      HashMap<String, Double> map = new HashMap<String, Double>();

      return map;
    }

  }

  public class UserBuildingStatsDataSource implements PredicateDataSource {
    private UserBuildingStatsDataSource() {}

    @Override
    public Map<String, Double> fetchDataWithKeys(Set<String> keys) {
      HashMap<String, Double> map = new HashMap<String, Double>();

      for (String key : keys) {
        // Only net_worth is recognised, and any other name reads as 0 rather than missing.
        if (key.equals("net_worth")) {
          map.put(key, (double)SquidApplication.sharedApplication.accountStore.getNetWorth());
        } else {
          map.put(key, 0.0);
        }
      }

      return map;
    }
  }

  public class UserQuestsDataSource implements PredicateDataSource {
    private UserQuestsDataSource() {}

    /*
     * Returns 0 if no quest found
     *         1 if collect date is set and completed
     *         2 if collect date is set and not completed
     *         3 if no collect date is set
     */
    @Override
    public Map<String, Double> fetchDataWithKeys(Set<String> keys) {
      HashMap<String, Double> map = new HashMap<String, Double>();

      for (String key : keys) {
        // Quest ids go through parseInt the same way, so non-numeric keys throw an uncaught
        // NumberFormatException.
        UserQuest q = QuestData.getUserQuestWithQuestId(Integer.parseInt(key));

        if (q == null) {
          map.put(key, 0.0);
        } else if (q.collectDate != 0) {
          if (q.completed) {
            map.put(key, 1.0);
          } else {
            map.put(key, 2.0);
          }
        } else {
          map.put(key, 3.0);
        }
      }

      return map;
    }
  }

  public class EventProgressDataSource implements PredicateDataSource {
    private EventProgressDataSource() {}

    /*
     * Returns the user's item count for the active event with that item id
     */
    @Override
    public Map<String, Double> fetchDataWithKeys(Set<String> keys) {
      HashMap<String, Double> map = new HashMap<String, Double>();

      // Only events active regardless of their requirements are searched. The first event with the
      // item id supplies the count. Ids with no such event are left out, so comparisons on them
      // fail.
      List<HuntEventInfo> eventList = SquidApplication.sharedApplication.accountStore.getEvents()
              .getActiveEventsIgnoreRequirements();

      for (String key : keys) {
        int itemId = Integer.parseInt(key);

        for (HuntEventInfo info : eventList) {
          if(info.itemId == itemId) {
            map.put(key, (double)info.progress.userItemCount);
            break;
          }
        }
      }

      return map;
    }
  }

  public class SplitTestDataSource implements PredicateDataSource {
    private SplitTestDataSource() {}

    /**
     * Returns test's variation index
     */
    @Override
    public Map<String, Double> fetchDataWithKeys(Set<String> keys) {
      HashMap<String, Double> map = new HashMap<String, Double>();
      for (String key : keys) {
        // Every requested name gets an entry, and the test name is passed straight to the account
        // store.
        map.put(key, (double)SquidApplication.sharedApplication.accountStore.getSplitTestVariationForTest(key));
      }
      return map;
    }
  }

  public class UserContentSettingsDataSource implements PredicateDataSource {
    private UserContentSettingsDataSource() {}

    /*
     * Returns 1 if user content setting value is true, 0 otherwise.
     */
    @Override
    public Map<String, Double> fetchDataWithKeys(Set<String> keys) {
      HashMap<String, Double> map = new HashMap<String, Double>();

      UserContentSettings ucs =
              SquidApplication.sharedApplication.contentSettingsStore.getUserContentSettings();

      // Only social_features_enabled is filled in. Other names stay absent and so fail every
      // comparison.
      for (String key : keys) {
        if (key.equals("social_features_enabled")) {
          map.put(key, ucs.socialFeaturesEnabled ? 1.0 : 0.0);
        }
      }

      return map;
    }
  }
}
