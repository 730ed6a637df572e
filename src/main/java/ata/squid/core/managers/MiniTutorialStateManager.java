/*
 * Keeps the progress of nine tutorial questlines as integers in a private SharedPreferences file,
 * with one key per questline, behind a process-wide instance. initializeInstance must create that
 * instance before getInstance is called, or getInstance throws. The constructor opens the
 * preferences file into a static field and builds one MiniTutorial subclass per index constant;
 * each subclass supplies its storage key and its default state, and its stored state is read when
 * it is constructed. Callers address a questline by index through getState, incStateUpTo and
 * setState, which delegate to the array entry. completeTutorial is separate: it asks the server to
 * remove the questline's tutorial items and refreshes the AccountStore from the reply, without
 * changing the stored state.
 */
package ata.squid.core.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.squid.core.stores.AccountStore;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MiniTutorialStateManager extends BaseRemoteManager {

    private static final String SHARED_PREFERENCES_NAME = "MINI_TUTORIAL_SHARED_PREFERENCES";
    /**
     * Static so that every inner tutorial class reads the same file; each initializeInstance call
     * reassigns it.
     */
    protected static SharedPreferences sharedPreferences;
    private static MiniTutorialStateManager selfRef;

    /**
     * Throws instead of creating the instance lazily, because construction needs a Client and a
     * Context that only initializeInstance receives.
     */
    public static MiniTutorialStateManager getInstance() {
        if (selfRef == null) {
            throw new RuntimeException("Need to be initialized at session start");
        }
        return selfRef;
    }
    /**
     * Each call builds a fresh instance, so any state cached by the previous instance's tutorials
     * is dropped and read again from preferences.
     */
    public static void initializeInstance(Client client, Context context) {
        selfRef = new MiniTutorialStateManager(client, context);
    }
    /**
     * Opens the same file by name, so it works without an instance. apply saves asynchronously,
     * and an instance that already exists keeps the states it cached in memory.
     */
    public static void clearPrefs(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.clear();
        editor.apply();
    }

    private HashMap<String, MiniTutorial> miniTutorials;

    /**
     * Indexes into tutorials; a value outside 0..8, the array length, makes the delegating methods
     * throw ArrayIndexOutOfBoundsException.
     */
    public static final int SPINNER = 0;
    public static final int TIMER = 1;
    public static final int PETS = 2;
    public static final int FURNITURE = 3;
    public static final int CLUB = 4;
    public static final int EQUIP_FURNITURE = 5;
    public static final int BOX = 6;
    public static final int PET_FOOD = 7;
    public static final int PET_CARE = 8;

    public MiniTutorial[] tutorials = new MiniTutorial[9];

    private MiniTutorialStateManager(Client client, Context context) {
        super(client);

        // Must be assigned before the questlines are built, because each questline constructor
        // reads its stored state through this field.
        sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        // Initialize all tutorials
        tutorials[SPINNER] = new SpinnerQuestline();
        tutorials[TIMER] = new TimerQuestline();
        tutorials[PETS] = new PetsQuestline();
        tutorials[FURNITURE] = new FurnitureQuestline();
        tutorials[CLUB] = new ClubQuestline();
        tutorials[EQUIP_FURNITURE] = new EquipFurnitureQuestline();
        tutorials[BOX] = new BoxQuestline();
        tutorials[PET_FOOD] = new PetFoodQuestline();
        tutorials[PET_CARE] = new PetCareQuestline();
    }

    /**
     * Sends the questline's storage key as tutorial_id. On success the account store is updated
     * before the caller's callback runs, so the callback sees the refreshed inventory. A
     * JSONException from that update is turned into a failure for the caller. A null callback is
     * allowed.
     */
    public void completeTutorial(int tutorial, final AccountStore accountStore, final RemoteClient.Callback<JSONObject> callback) {
        Bundle params = new Bundle();
        params.putString("tutorial_id",tutorials[tutorial].representation);
        client.performRemoteCall("game/inventory/remove_tutorial_items/", params, new RemoteClient.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) throws RemoteClient.FriendlyException {
                try {
                    accountStore.update(response);
                    if (callback != null) {
                        callback.onSuccess(response);
                    }
                } catch(JSONException e) {
                    // Calls this anonymous callback's own onFailure, which forwards the failure to
                    // the caller's callback when there is one.
                    onFailure(new RemoteClient.Failure("Msg Succeeded but " +
                            "updating local inventory failed. Reloading game should fix it"));
                }
            }
            @Override
            public void onFailure(RemoteClient.Failure f) {
                if (callback != null) {
                    callback.onFailure(f);
                }
            }
        });
    }

    public int getState(int which) {
        return tutorials[which].getState();
    }
    public void incStateUpTo(int which, int to) {
        tutorials[which].incStateUpTo(to);
    }
    public void setState(int which, int to) {
        tutorials[which].setState(to);
    }

    /**
     * Holds one questline's progress as a storage key and a cached state. Steps count up from
     * ENTRY (0), and COMPLETED (1000) and BEFORE_START (1001) serve as markers.
     */
    public abstract class MiniTutorial {
        protected String representation;
        protected int state;
        public static final int ENTRY = 0;
        public static final int BEFORE_START = 1001;
        public static final int COMPLETED = 1000;
        /**
         * Order matters: representationValue must run first, because the subclasses' stateValue
         * uses representation as the preference key; swapped, the lookup would run before the key
         * is set.
         */
        MiniTutorial() {
            representation = representationValue();
            state = stateValue();
        }
        public abstract int stateValue();
        public abstract String representationValue();

        /**
         * While the cached value is BEFORE_START, the stored value is read again on every call, so
         * a value written under this key after construction is picked up. Any other cached value
         * is returned without touching storage.
         */
        public int getState() {
            if (state == BEFORE_START) {
                state = sharedPreferences.getInt(representation, BEFORE_START);
            }
            return state;
        }

        /**
         * Compares against the cached field, without the re-read that getState does. Example:
         * state 2, to 3 stores 3; to 2 leaves it unchanged. Because BEFORE_START is 1001, a
         * questline at BEFORE_START does not move this way to a step such as 1 or to COMPLETED
         * (1000); setState does.
         */
        public void incStateUpTo(int to) {
            if (to > state) {
                setState(to);
            }
        }

        /**
         * Updates the cache and writes the key with commit, which writes synchronously, so the
         * value is stored when this returns. There is no ordering check, so the state can move
         * backwards.
         */
        public void setState(int to) {
            SharedPreferences.Editor preferencesEditor = MiniTutorialStateManager.sharedPreferences.edit();
            state = to;
            preferencesEditor.putInt(representation, to);
            preferencesEditor.commit();
        }
    }

    /**
     * Defaults to ENTRY when nothing is stored, while seven of the nine questlines default to
     * BEFORE_START; its own steps are 1 to 4.
     */
    public class SpinnerQuestline extends MiniTutorial {
        public static final int SPINNER_FIRST_WIN = 1;
        public static final int SPINNER_FIRST_AVATAR_HOME = 2;
        public static final int SPINNER_FIRST_AVATAR_PROFILE = 3;
        public static final int SPINNER_FIRST_AVATAR_SELECT = 4;
        @Override
        public String representationValue() {
            // These key strings are the names stored on the device, so changing one leaves that
            // questline's saved progress under the old key.
            return "SPINNER_QUEST";
        }

        @Override
        public int stateValue() {
            return MiniTutorialStateManager.sharedPreferences.getInt(representation, ENTRY);
        }

    }

    public class TimerQuestline extends MiniTutorial {
        public static final int TIMER_FIRST_BOX_OPENING = 1;
        @Override
        public String representationValue() {
            // Also assigns the field itself; the constructor then assigns the same returned value
            // again, so the outcome matches the other questlines.
            this.representation = "TIMER_QUEST";
            return representation;
        }

        @Override
        public int stateValue() {
            return MiniTutorialStateManager.sharedPreferences.getInt(representation, BEFORE_START);
        }


    }

    public class PetsQuestline extends MiniTutorial {
        public static final int CAPSULE_TAB_ENTERED = 1;
        public static final int PET_UNLOCKING = 2;
        public static final int PET_OBTAINED = 3;

        @Override
        public String representationValue() {
            return "PETS_QUEST";
        }

        @Override
        public int stateValue() {
            return MiniTutorialStateManager.sharedPreferences.getInt(representation, BEFORE_START);
        }


    }

    public class FurnitureQuestline extends MiniTutorial {
        public static final int FURNITURE_FIRST_OWNED_TAB = 1;
        public static final int FURNITURE_FIRST_CRAFTING = 2;
        public static final int FURNITURE_FIRST_UPGRADE = 3;

        @Override
        public String representationValue() {
            return "FURNITURE_QUEST";
        }

        @Override
        public int stateValue() {
            return MiniTutorialStateManager.sharedPreferences.getInt(representation, BEFORE_START);
        }


    }

    /**
     * Like SpinnerQuestline, starts at ENTRY rather than BEFORE_START when no value is stored.
     */
    public class ClubQuestline extends MiniTutorial {
        public static final int CLUB_FIRST_FIND_CLUB = 1;

        @Override
        public String representationValue() {
            return "CLUB_QUEST";
        }

        @Override
        public int stateValue() {
            return MiniTutorialStateManager.sharedPreferences.getInt(representation, ENTRY);
        }


    }

    public class EquipFurnitureQuestline extends MiniTutorial {
        public static final int EQUIP_FURNITURE_FIRST_OWNED_TAB = 1;

        @Override
        public String representationValue() {
            return "EQUIP_FURNITURE_QUEST";
        }

        @Override
        public int stateValue() {
            return MiniTutorialStateManager.sharedPreferences.getInt(representation, BEFORE_START);
        }


    }

    /**
     * Has no step constants of its own; only the values inherited from MiniTutorial are named for
     * it.
     */
    public class BoxQuestline extends MiniTutorial {

        @Override
        public String representationValue() {
            return "BOX_QUEST";
        }

        @Override
        public int stateValue() {
            return MiniTutorialStateManager.sharedPreferences.getInt(representation, BEFORE_START);
        }
    }

    public class PetFoodQuestline extends MiniTutorial {
        public static final int FOOD_UNLOCKING = 1;
        public static final int FOOD_SPEED_UP_USED = 2;
        public static final int FOOD_OBTAINED = 3;

        @Override
        public String representationValue() {
            return "PETS_FOOD_QUEST";
        }

        @Override
        public int stateValue() {
            return MiniTutorialStateManager.sharedPreferences.getInt(representation, BEFORE_START);
        }
    }

    public class PetCareQuestline extends MiniTutorial {
        public static final int PET_FED = 1;
        public static final int PET_STYLE_EQUIPPED = 2;

        @Override
        public String representationValue() {
            return "PETS_CARE_QUEST";
        }

        @Override
        public int stateValue() {
            return MiniTutorialStateManager.sharedPreferences.getInt(representation, BEFORE_START);
        }
    }
}
