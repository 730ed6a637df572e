/*
 * Routes a parsed server response to callbacks registered under top-level response keys. Callers
 * register hooks by key, and dispatch hands each hook either the nested object at its key or the
 * whole response. The registry is one static map shared across the process until reset or
 * unregisterAll clears it.
 */
package ata.core.clients;

import ata.core.util.ErrorMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseHooks {
    /**
     * Keyed by response field name. It is a HashMap, so keys are visited in no defined order,
     * while hooks under one key run in registration order.
     */
    private static final Map<String, List<Hook>> allHooks = new HashMap<String, List<Hook>>();

    public interface Hook {
        String friendlyName();
        void responseHookTriggered(JSONObject response) throws JSONException, RemoteClient.FriendlyException;

    }

    public static void dispatch(JSONObject jsonResponse) throws RemoteClient.FriendlyException {
        List<String> toRemove = new LinkedList<String>();
        for (Map.Entry<String, List<Hook>> ml : allHooks.entrySet()){
            String key = ml.getKey();
            if (jsonResponse.has(key) && ! jsonResponse.isNull(key)){
                for (Hook hook : ml.getValue() ){
                    try {
                        // This is an exact class check. For example, {"user": {...}} passes the
                        // inner object, while {"count": 3} passes the whole response.
                        if (jsonResponse.get(key).getClass() != JSONObject.class){
                            hook.responseHookTriggered(jsonResponse);
                        }
                        else {
                            hook.responseHookTriggered(jsonResponse.getJSONObject(key));
                        }

                    } catch (JSONException e) {
                       // The first hook that fails aborts dispatch, so no later hook under any key
                       // is called.
                       throw new RemoteClient.FriendlyException(ErrorMessage.INVALID_HOOK_RESPONSE.getMessage(hook.friendlyName()),e);
                    }
                }

                toRemove.add(key);
            }
        }
    }

    public static void register(String key, Hook hook){
        List<Hook> listener;
        if (allHooks.containsKey(key)){
            listener = allHooks.get(key);
        }
        else {
            listener = new ArrayList<Hook>();
            allHooks.put(key,listener);
        }

        // Duplicates are kept, so a hook registered twice runs twice per dispatch.
        listener.add(hook);
    }

    public static void reset() {
        allHooks.clear();
    }

    public static void unregisterAll(String id){
       if (allHooks.containsKey(id)){
           allHooks.remove(id);
       }

    }
}
