/*
 * Keeps the client's hunt events by id and decides which of them to show, count or count down,
 * measured against server time. updateEvents parses a batch, attaches a UserEventProgress looked
 * up by event id to each event, starts its server load and then notifies observers once. Responses
 * carrying "events_progress" reach responseHookTriggered and update progress entries looked up by
 * the same id. Shown dialogue ids persist in private shared preferences as one comma-separated
 * string.
 */
package ata.squid.core.models.hunt_event;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import ata.core.clients.RemoteClient;
import ata.core.clients.ResponseHooks;
import ata.core.meta.JSONObjects;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.core.meta.SharedModel;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.quest.JsonPredicate;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HuntEvents extends Observable implements ResponseHooks.Hook {
  private static final String SHARED_PREFS_FILENAME = "hunt_events";
  private static final String SHARED_PREFS_KEY_DIALOGUES_SHOWN = "dialogues_shown";

  /**
   * Keyed by the id field of each event's JSON, so a repeated id replaces the earlier event.
   */
  @SuppressLint("UseSparseArrays") public Map<Integer, HuntEventInfo> events = new HashMap<>();

  private volatile SharedPreferences sharedPrefs;

  /**
   * Null until updateTopPlayersFromLastEvent runs.
   */
  private List<Integer> topPlayersFromLastEvent;

  public HuntEvents() {
    // Registers for the "events_progress" key so that responses carrying it reach
    // responseHookTriggered.
    ResponseHooks.register("events_progress", this);
  }

  // Lazily loaded with double-checked locking
  private SharedPreferences getSharedPreferences() {
    if (sharedPrefs == null) {
      synchronized (this) {
        if (sharedPrefs == null) {
          sharedPrefs = SquidApplication.sharedApplication.getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
        }
      }
    }

    return sharedPrefs;
  }

  @Override public String friendlyName() {
    return "events";
  }

  /**
   * Gets events that have started but not have ended. Will also include events that have ended but have not yet been cleaned up OR that have
   * ended but the user has a reward tier and has not yet collected their rewards.
   *
   * @return Active events.
   */
  public List<HuntEventInfo> getActiveEvents() {
    int currentServerTime = SquidApplication.sharedApplication.getCurrentServerTime();

    // active = event has not been cleaned up yet
    // valid = requirements predicate that may hide events

    ArrayList<HuntEventInfo> result = new ArrayList<>();
    for (HuntEventInfo event : events.values()) {
      boolean valid = false;
      try {
        // A null or empty requirements string means no requirement. If the predicate throws, the
        // error goes to Crashlytics and the event is treated as invalid.
        valid = event.requirementsJson == null || event.requirementsJson.equals("") || new JsonPredicate(event.requirementsJson).eval();
      } catch (Exception ex) {
        FirebaseCrashlytics.getInstance().recordException(ex);
      }

      // Without an explicit cleanUpDate an event stays active for one day (86400 s) after it ends,
      // so an endDate of 1000 gives a cleanupTime of 87400.
      int cleanupTime = event.cleanUpDate == null ? (event.endDate + 86400) : event.cleanUpDate;
      if (event.startDate < currentServerTime && valid) {
        boolean active = cleanupTime > currentServerTime;
        // An ended event is still listed while the user holds an uncollected reward tier and the
        // progress is presentable.
        boolean preparingRewards = event.progress != null && event.progress.isPresentable() && !event.progress.rewardCollected && event.progress.currentRewardTierId != null;
        if (active || preparingRewards) {
          result.add(event);
        }
      }
    }
    return result;
  }

  /**
   * Applies the same filter as getActiveEvents but skips the requirements predicate.
   */
  public List<HuntEventInfo> getActiveEventsIgnoreRequirements() {
    int currentServerTime = SquidApplication.sharedApplication.getCurrentServerTime();
    ArrayList<HuntEventInfo> result = new ArrayList<>();
    for (HuntEventInfo event : events.values()) {
      int cleanupTime = event.cleanUpDate == null ? (event.endDate + 86400) : event.cleanUpDate;
      if (event.startDate < currentServerTime) {
        boolean active = cleanupTime > currentServerTime;
        boolean preparingRewards = event.progress != null && event.progress.isPresentable() && !event.progress.rewardCollected && event.progress.currentRewardTierId != null;
        if (active || preparingRewards) {
          result.add(event);
        }
      }
    }
    return result;
  }

  public HuntEventInfo getBestDisplayableEvent() {
    SquidApplication.sharedApplication.getCurrentServerTime();

    HuntEventInfo bestEvent = null;
    for (HuntEventInfo event : getActiveEvents()) {
      // Keeps the active event that ends soonest, with the higher id winning on equal end dates.
      // Events (end 500, id 2), (500, id 5) and (700, id 1) yield id 5.
      boolean isBetterEndDate = bestEvent == null || bestEvent.endDate > event.endDate;
      boolean isSameEndDate = bestEvent != null && bestEvent.endDate.equals(event.endDate);
      if (isBetterEndDate || (isSameEndDate && bestEvent.id < event.id)) {
        bestEvent = event;
      }
    }
    return bestEvent;
  }

  public long getLowestCountdown(Set<String> allowedHuntEventNameSet) {
    long currentTimeS = SquidApplication.sharedApplication.getCurrentServerTime();
    // Starts at Integer.MAX_VALUE, which is returned unchanged when no allowed event has a
    // positive countdown.
    long timeLeftS = Integer.MAX_VALUE;

    for (HuntEventInfo huntEventInfo : HuntEvents.this.getActiveEvents()) {
      // The set holds event ids as strings, so id 7 matches "7".
      if (!allowedHuntEventNameSet.contains(String.valueOf(huntEventInfo.id))) {
        continue;
      }
      long eventEnds = huntEventInfo.endDate - currentTimeS;
      // use reward date if past event ends
      if (eventEnds < 0) {
        // Once the end has passed, the countdown runs to startRewardDate instead: now 1000,
        // endDate 900 and startRewardDate 1300 give 300.
        eventEnds = huntEventInfo.startRewardDate - currentTimeS;
      }

      // Only positive countdowns compete, and the smallest one wins.
      if (eventEnds > 0 && timeLeftS > eventEnds) {
        timeLeftS = eventEnds;
      }
    }
    return Math.max(timeLeftS, 0);
  }

  public int getRewardAvailableEventCount() {
    int rewardAvailableEventCount = 0;
    for (HuntEventInfo eventInfo : getActiveEvents()) {
      if (eventInfo.progress.isPresentable() && eventInfo.progress.rewardAvailable) {
        rewardAvailableEventCount++;
      }
    }
    return rewardAvailableEventCount;
  }

  public List<Integer> getShownDialogues() {
    String shownDialoguesString = getSharedPreferences().getString(SHARED_PREFS_KEY_DIALOGUES_SHOWN, "");

    // A missing or empty stored value reads as an empty list; otherwise "3,7" parses to [3, 7].
    if (shownDialoguesString.isEmpty()) {
      return Collections.emptyList();
    }

    List<Integer> shownDialogues = new ArrayList<>();
    String[] shownDialoguesArray = shownDialoguesString.split(",");

    for (String shownDialogue : shownDialoguesArray) {
      shownDialogues.add(Integer.parseInt(shownDialogue));
    }

    return shownDialogues;
  }

  public boolean hasDisplayableEvent() {
    return getBestDisplayableEvent() != null;
  }

  public void markDialogueAsShown(int dialogueId) {
    SharedPreferences sharedPreferences = getSharedPreferences();

    StringBuilder shownDialoguesStringBuilder = new StringBuilder(sharedPreferences.getString(SHARED_PREFS_KEY_DIALOGUES_SHOWN, ""));

    // Separate from existing entries with a comma
    if (shownDialoguesStringBuilder.length() > 0) {
      shownDialoguesStringBuilder.append(",");
    }
    // No duplicate check is made, so an id marked twice is stored twice. With "3,7" stored,
    // marking 9 saves "3,7,9".
    shownDialoguesStringBuilder.append(Integer.toString(dialogueId));

    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putString(SHARED_PREFS_KEY_DIALOGUES_SHOWN, shownDialoguesStringBuilder.toString());
    editor.apply();
  }

  public int playerRankInLastEvent(int playerId) {
    if (topPlayersFromLastEvent == null) {
      return -1;
    }
    // Returns the zero-based position in the last event's top list, or -1 when the player is
    // absent or the list is unset; [42, 7, 13] gives 1 for player 7.
    return topPlayersFromLastEvent.indexOf(playerId);
  }

  @Override public void responseHookTriggered(JSONObject response) throws JSONException, RemoteClient.FriendlyException {
    try {
      updateProgress(response.getJSONArray("events_progress"));
    } catch (ModelException e) {
      // ModelException is rethrown as a JSONException with the same message, to fit the hook's
      // declared exceptions.
      throw new JSONException(e.getMessage());
    }
  }

  public synchronized void updateEvent(JSONObject jsonObject) throws JSONException, ModelException {
    HuntEventInfo event = Model.create(HuntEventInfo.class, jsonObject);
    // Progress is taken from SharedModel by event id, the same lookup that updateProgress uses for
    // pushed progress.
    UserEventProgress eventProgress = SharedModel.getPlaceholder(UserEventProgress.class, event.id);
    event.progress = eventProgress;
    eventProgress.loadFromServer();
    events.put(jsonObject.getInt("id"), event);
  }

  public synchronized void updateEvents(JSONArray eventArray) throws JSONException, ModelException {
    for (int i = 0; i < eventArray.length(); ++i) {
      JSONObject eventInfo = eventArray.getJSONObject(i);
      updateEvent(eventInfo);
      // setChanged only flags a change, so notifyObservers after the loop fires once; an empty
      // array leaves nothing flagged and notifies nobody.
      setChanged();
    }
    notifyObservers();
  }

  public void updateProgress(JSONArray eventProgressArray) throws JSONException, ModelException {
    for (int i = 0; i < eventProgressArray.length(); ++i) {
      JSONObject progressObj = eventProgressArray.getJSONObject(i);
      // Each progress object names its event by event_id.
      UserEventProgress eventProgress = SharedModel.getPlaceholder(UserEventProgress.class, progressObj.getInt("event_id"));
      eventProgress.updateProgress(progressObj);
    }
  }

  public void updateTopPlayersFromLastEvent(JSONArray response) throws JSONException, ModelException {
    topPlayersFromLastEvent = JSONObjects.buildImmutableList(response, Integer.class);
  }
}
