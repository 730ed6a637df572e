/*
 * Loads inbox conversation previews from an endpoint read from string resources, sending a version
 * of 1.1 and a limit of 50 with each request. After the base loader fills previews, the total
 * unread count from the response is copied into the social store.
 */
package ata.squid.core.models.social;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ata.common.ActivityUtils;
import ata.core.ATAApplication;
import ata.core.meta.ModelException;
import ata.core.meta.RemoteSharedModel;
import ata.squid.common.social.SocialCommonActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.pimd.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InboxList extends RemoteSharedModel {
    public static final int COMMON_ID = 0;
    private static final float CURRENT_VERSION = 1.1F;

    public List<InboxPreview> previews = new ArrayList<>();

    /**
     * Ignores context, id, name and allowBlankReply; every call returns the same social-activity
     * intent with sub_type set to inbox.
     */
    public static Intent viewInbox(Context context, int id, String name, boolean allowBlankReply) {
        Intent intent = ActivityUtils.appIntent(SocialCommonActivity.class);
        intent.putExtra("sub_type", "inbox");
        return intent;
    }

    @Override
    public String getRemotePath() {
        return ATAApplication.sharedApplication.getString(R.string.inbox_previews_endpoint);
    }

    @Override
    public Bundle extraGetParameters() {
        // Starts from the base parameters so they stay alongside version and limit.
        Bundle params = super.extraGetParameters();
        params.putFloat("version", CURRENT_VERSION);
        params.putInt("limit", 50);
        return params;
    }

    @Override
    public void loadFromJSON(JSONObject json) throws ModelException {
        super.loadFromJSON(json);

        try {
            // total_unread_message_count is required; if it is missing or not an int, getInt
            // throws and the load fails with the incomplete-inbox error.
            SquidApplication.sharedApplication.socialStore.setMessageUnreadCount(json.getInt("total_unread_message_count"));
        } catch (JSONException e) {
            throw new ModelException(ActivityUtils.tr(R.string.error_incomplete_inbox_update), e);
        }
    }

    @Override
    public String getRemoteIdParameter() {
        return null;
    }
}
