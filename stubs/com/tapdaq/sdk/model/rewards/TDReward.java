// Stand-in for com.tapdaq.sdk.model.rewards.TDReward (Tapdaq SDK, not served): the getters TapdaqStore
// reads. The stand-in SDK never grants a reward, so none is ever made.
package com.tapdaq.sdk.model.rewards;

import org.json.JSONObject;

public class TDReward {
    private String eventId;
    private String tag;
    private String name;
    private int value;
    private boolean valid;
    private JSONObject customJson;

    public String getEventId() {
        return eventId;
    }

    public String getTag() {
        return tag;
    }

    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }

    public boolean isValid() {
        return valid;
    }

    public JSONObject getCustom_json() {
        return customJson;
    }
}
