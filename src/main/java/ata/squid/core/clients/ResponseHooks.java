package ata.squid.core.clients;

import ata.common.ActivityUtils;
import ata.squid.pimd.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An interface for hooking specific objects that might be present in a response.
 * For example, our API may respond with experience objects, which imply the player
 * has gained experience.  A hook with the key "exp_data" can be placed on the response
 * dispatcher and will be invoked if the resulting response has a non-null "exp_data"
 * value present.
 */
public class ResponseHooks {

    private static final Map<String, List<Hook>> allHooks = new HashMap<String, List<Hook>>();

    /**
     * Handler run by dispatch when its key holds a non-null value in a response.
     */
    public static interface Hook {
        /**
         * @param jsonPayload the JSON object matching the key of this Hook, or the whole response if that value is not a JSON object
         * @throws JSONException if the payload is malformed
         * @throws RemoteClient.FriendlyException if the response is valid (or more precisely, recoverable), but illegal at this time
         */
        public void responseHookTriggered(JSONObject jsonPayload) throws JSONException, RemoteClient.FriendlyException;
        /**
         * Name inserted into the error message when this hook's payload cannot be parsed.
         */
        public String friendlyName();
    }

    /**
     * Hooks accumulate per key; registering the same hook twice makes it run twice per response.
     */
    public static void register(String jsonKey, Hook hook) {
        List<Hook> hooks;

        if (allHooks.containsKey(jsonKey)) {
            hooks = allHooks.get(jsonKey);
        }
        else {
            hooks = new ArrayList<Hook>();
            allHooks.put(jsonKey, hooks);
        }

        hooks.add(hook);
    }

    /**
     * Runs every hook whose key is present and non-null; a JSONException from any hook stops
     * dispatch and is rethrown as a FriendlyException naming that hook.
     */
    public static void dispatch(JSONObject json) throws RemoteClient.FriendlyException {
        List<String> keysToDelete = new LinkedList<String>();

        for (Map.Entry<String, List<Hook>> entry : allHooks.entrySet()) {
            String key = entry.getKey();

            if (json.has(key) && !json.isNull(key)) {
                List<Hook> hooks = entry.getValue();

                for (Hook hook : hooks) {
                    try {
                        // Exact class comparison: a value that is not a JSONObject, such as a
                        // number or array, passes the whole response to the hook instead.
                        if (json.get(key).getClass() != JSONObject.class)
                            hook.responseHookTriggered(json);
                        else
                            hook.responseHookTriggered(json.getJSONObject(key));
                    } catch (JSONException e) {
                        throw new RemoteClient.FriendlyException(ActivityUtils.tr(R.string.error_invalid_hook_response, hook.friendlyName()), e);
                    }
                }
                keysToDelete.add(key);
            }
        }
    }

    /**
     * Drops all registered hooks for every key.
     */
    public static void reset() {
        allHooks.clear();
    }
}
