/*
 * Models a mission target whose meters fall into progress meters, stats meters and a single health
 * meter, plus optional custom actions. allMeters walks them in a fixed order, and the layer and
 * count queries all build on that walk. After each JSON load or target update, two maps keyed by a
 * meter's identity string are refreshed. Any meter with the same name, max and layer can then find
 * this target's meter and its action. updateFromTarget copies a newer target's state in, then
 * notifies observers.
 */
package ata.squid.core.models.groupmission;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.core.meta.ModelException;

import com.annimon.stream.Collectors;
import com.annimon.stream.OptionalInt;
import com.annimon.stream.Stream;
import com.google.common.collect.ImmutableList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class GroupMissionTarget extends Model {

  public static class TargetMeters extends Model {
    public TargetMeter health;
    public ImmutableList<TargetMeter> stats;
    public ImmutableList<TargetMeter> progress;
  }

  public static class TargetMeter extends Model implements Serializable, Comparable<TargetMeter> {
    public String name;
    public int current;
    public int max;
    public int type;
    public int layer;
    public int actionType;
    public int changed;
    public ImmutableList<Integer> itemRestrictions;
    public LocationParams properties;
    public CustomAction action;
    public String hint;

    /**
     * Compares name, layer, actionType and max and ignores current. The parameter is a
     * TargetMeter, so calls typed as Object use the inherited equals instead.
     */
    public boolean equals(TargetMeter other) {
      return other.name.equals(this.name) && other.layer == this.layer && other.actionType == this.actionType && other.max == this.max;
    }

    /**
     * Key for meterMap and actionMap, with name, max and layer joined as text; e.g. name "Gate",
     * max 10, layer 2 gives "Gate102".
     */
    public String identity() {
      return this.name + String.valueOf(this.max) + String.valueOf(this.layer);
    }

    public synchronized void updateFromMeter(TargetMeter other) {
      this.current = other.current; // Only the current value is copied
    }

    @Override
    public int compareTo(TargetMeter other) {
      return other.layer - this.layer;
    }
  }

  public static class CustomAction extends Model implements Serializable {
    private static final long serialVersionUID = 1L;
    public String name;
    public String description;
    @JsonModel.JsonKey("id")
    public int iconId;
    public String urlElement;
    public String successMessage;
  }

  public String name;
  @JsonModel.Optional
  public ImmutableList<CustomAction> actions;
  public TargetMeters meters;
  public String completionStory;
  public String status;
  public String hint;
  public boolean active;
  @JsonModel.Optional
  public ImmutableList<Integer> healthBoundaries;
  @JsonModel.Optional
  public long nextRegen;

  /**
   * Both maps are filled from allMeters after every load or update and are keyed by
   * TargetMeter.identity.
   */
  private HashMap<String, TargetMeter> meterMap;
  private HashMap<String, CustomAction> actionMap;

  /**
   * Null when no action is stored under the meter's identity; the map exists only after
   * loadFromJSON or updateFromTarget has run.
   */
  public CustomAction actionForMeter(TargetMeter meter) {
    return actionMap.get(meter.identity());
  }

  public Iterable<TargetMeter> allMeters() {
    return new Iterable<TargetMeter>() {
      @Override
      public Iterator<TargetMeter> iterator() {
        // Each call makes a fresh iterator, sized from the meter lists present at that moment.
        return new Iterator<TargetMeter>() {
          final int pCount = meters.progress.size();
          final int sCount = meters.stats.size();
          final int numMeters = pCount + sCount;
          int index = 0;

          @Override
          public boolean hasNext() {
            // Uses <= so the walk yields pCount + sCount + 1 meters with health last; e.g. 2
            // progress and 3 stats meters give 6 items.
            return (index <= numMeters);
          }

          @Override
          public TargetMeter next() {
            TargetMeter result;
            // Indexes 0 to pCount-1 map to progress, pCount to numMeters-1 map to stats, and
            // numMeters maps to health.
            if (index < pCount) {
              result = meters.progress.get(index);
            } else if (index < numMeters) {
              result = meters.stats.get(index - pCount);
            } else {
              result = meters.health;
            }
            index += 1;
            return result;
          }

          @Override
          public void remove() {
            // The meter lists are immutable, so removal is not offered.
            throw new UnsupportedOperationException();
          }
        };
      }
    };
  }

  public TargetMeter currentMeter() {
    // Null when no meter has a positive value; otherwise the first current-layer meter in walk
    // order, with progress before stats before health.
    return currentMeters().size() > 0 ? currentMeters().get(0) : null;
  }

  public List<TargetMeter> currentMeters() {
    // Empty when every meter is at zero, in which case no meter is current.
    OptionalInt currentLayerProbably = getCurrentLayer();
    if (!currentLayerProbably.isPresent()) {
      return new ArrayList<>();
    }
    final OptionalInt currentLayer = currentLayerProbably;
    // Keeps meters on the highest active layer that still have a positive value; e.g. meters
    // (layer 1, 5), (layer 2, 0), (layer 2, 3) give only the layer-2 meter holding 3.
    return Stream.of(allMeters()).filter(t -> t.layer == currentLayer.getAsInt() && t.current > 0).collect(Collectors.toList());
  }

  public int finishedTaskCount() {
    // Counts every meter at zero, including health.
    return (int) Stream.of(allMeters()).filter(t -> t.current == 0).count();
  }

  public OptionalInt getCurrentLayer() {
    // Get greatest layer with a non-zero value
    return Stream.of(allMeters()).filter(m -> m.current > 0).mapToInt(m -> m.layer).max();
  }

  public TargetMeter getMeter(TargetMeter meter) {
    // Returns the stored meter matching name, max and layer, so a meter taken from another target
    // object finds this target's copy; null if there is none.
    return meterMap.get(meter.identity());
  }

  @Override
  public void loadFromJSON(JSONObject obj) throws ModelException {
    // Fields load first because the maps are built from the freshly loaded meters.
    super.loadFromJSON(obj);

    // Maps are created once and reused: entries with the same identity are overwritten, and others
    // from earlier loads remain, as do actions for meters that now have none.
    if (actionMap == null) {
      actionMap = new HashMap<>();
    }
    if (meterMap == null) {
      meterMap = new HashMap<>();
    }
    for (TargetMeter meter : allMeters()) {
      meterMap.put(meter.identity(), meter);
      if (meter.action != null) {
        actionMap.put(meter.identity(), meter.action);
      }
    }
  }

  public int taskCount() {
    // Equals progress plus stats plus one for health.
    return (int) Stream.of(allMeters()).count();
  }

  /**
   * Synchronized, so a poll reload does not interleave with updateFromTarget on the same target.
   */
  public synchronized void updateFromPoll(JSONObject obj) throws ModelException {
    loadFromJSON(obj);
  }

  /**
   * Replaces the meter groups wholesale rather than updating each meter, then rebuilds the lookup
   * maps from the new meters.
   */
  public synchronized void updateFromTarget(GroupMissionTarget updated) {
    this.name = updated.name;
    this.status = updated.status;
    this.hint = updated.hint;
    this.completionStory = updated.completionStory;
    this.active = updated.active;
    this.nextRegen = updated.nextRegen;
    this.meters = updated.meters;

    if (actionMap == null) {
      actionMap = new HashMap<>();
    }
    if (meterMap == null) {
      meterMap = new HashMap<>();
    }
    for (TargetMeter meter : allMeters()) {
      meterMap.put(meter.identity(), meter);
      if (meter.action != null) {
        actionMap.put(meter.identity(), meter.action);
      }
    }

    // Actions and health boundaries are optional, so an update that lacks them keeps the current
    // values.
    if (updated.actions != null) {
      this.actions = updated.actions;
    }
    if (updated.healthBoundaries != null) {
      this.healthBoundaries = updated.healthBoundaries;
    }

    // Observers are told only after every field and both maps are updated, so they see the whole
    // update.
    this.setChanged();
    this.notifyObservers();
  }
}
