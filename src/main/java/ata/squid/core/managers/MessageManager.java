/*
 * Sends chat, comment, feedback and announcement requests to the server's game/message endpoints,
 * wrapping each caller callback so the JSON reply becomes a model (ModelCallback), nothing
 * (VoidCallback) or a custom result (ChainCallback). Two replies also change app-wide state: chat
 * costs and the latest player announcement go into the shared publicChatStore, and a sent
 * announcement uses up inventory items in the accountStore. The three public flags are only stored
 * through their setters; nothing here reads them.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.Model;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.chat.PlayerAnnouncement;
import ata.squid.core.models.chat.PlayerAnnouncementInfo;
import ata.squid.core.models.player.Inventory;
import ata.squid.core.models.social.CanUserSendCommentResponse;
import ata.squid.core.models.social.UserCommentPermissions;
import ata.squid.core.models.social.WallPost;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageManager extends BaseRemoteManager {
    /**
     * Plain holders written by the setters below; no method in this class reads them.
     */
    public boolean showReviewPrompt;
    public boolean showMarketingConsent;
    public boolean askEmailVerification;

    public MessageManager(Client client) {
        super(client);
    }

    /**
     * The reply is parsed into a CanUserSendCommentResponse before it reaches the caller.
     */
    public void canUserSendComment(int recipientUserId, final RemoteClient.Callback<CanUserSendCommentResponse> callback) {
        Bundle params = new Bundle();
        params.putInt("recipient_user_id", recipientUserId);
        client.performRemoteCall("game/message/can_user_send_comment/", params, new ModelCallback<CanUserSendCommentResponse>(callback, CanUserSendCommentResponse.class));
    }

    public void deleteComment(int commentId, final RemoteClient.Callback<Void> callback) {
        Bundle params = new Bundle();
        params.putInt("comment_id", commentId);
        client.performRemoteCall("game/message/delete_comment/", params, new VoidCallback(callback));
    }

    /**
     * The whole id list goes in one request under a single key, unlike deleteComment's single id.
     */
    public void deleteComments(ArrayList<Integer> commentIdList, final RemoteClient.Callback<Void> callback) {
        Bundle params = new Bundle();
        params.putIntegerArrayList("comment_id_list", commentIdList);
        client.performRemoteCall("game/message/delete_comments/", params, new VoidCallback(callback));
    }

    /**
     * Takes no callback and does nothing once the chat store reports its costs are loaded; every
     * call made before that flag is set sends its own request.
     */
    public void getGlobalChatPriceInfo() {
        if (!SquidApplication.sharedApplication.publicChatStore.hasLoadedChatCosts) {
            client.performRemoteCall("game/message/get_global_chat_price_info/", new VoidCallback(null) {
                @Override
                public void onSuccess(JSONObject response) throws RemoteClient.FriendlyException {
                    // The reply feeds the chat store's cost table before the base success handling
                    // runs.
                    SquidApplication.sharedApplication.publicChatStore.updateChatCosts(response);
                    super.onSuccess(response);
                }
            });
        }
    }

    public void getGlobalPlayerAnnouncementInfo(final RemoteClient.Callback<PlayerAnnouncementInfo> callback) {
        client.performRemoteCall("game/message/get_global_player_announcement_info/", new ModelCallback<PlayerAnnouncementInfo>(callback, PlayerAnnouncementInfo.class));
    }

    /**
     * The request carries no parameters; the server works out whose permissions to return.
     */
    public void getUserCommentPermissions(final RemoteClient.Callback<UserCommentPermissions> callback) {
        Bundle params = new Bundle();
        client.performRemoteCall("game/message/get_user_comment_permissions/", params, new ModelCallback<UserCommentPermissions>(callback, UserCommentPermissions.class));
    }

    public void sendComment(int playerId, String comment, final RemoteClient.Callback<WallPost> callback) {
        Bundle params = new Bundle();
        params.putInt("recipient_id", playerId);
        params.putString("comment", comment);
        client.performRemoteCall("game/message/send_comment/", params, new ModelCallback<WallPost>(callback, WallPost.class));
    }

    public void sendFeedback(String feedback, final RemoteClient.Callback<Void> callback) {
        Bundle params = new Bundle();
        params.putString("feedback", feedback);
        client.performRemoteCall("game/message/send_feedback/", params, new VoidCallback(callback));
    }

    /**
     * expectedPrice is final because the reply handler below reads it to decide how many speaker
     * items to use up locally.
     */
    public void sendGlobalPlayerAnnouncement(String message, final int expectedPrice, int expectedUptime, final RemoteClient.Callback<Void> callback) {
        Bundle params = new Bundle();
        params.putString("message", message);
        params.putInt("expected_price", expectedPrice);
        params.putInt("expected_uptime", expectedUptime);

        client.performRemoteCall("game/message/send_global_player_announcement/", params, new ChainCallback<Void>(callback) {
            @Override
            public Void chain(JSONObject response) throws RemoteClient.FriendlyException, JSONException {
                // The reply is parsed as a PlayerAnnouncement and stored as the current one, so
                // chat screens reading publicChatStore see it without a separate fetch.
                PlayerAnnouncement playerAnnouncement = Model.create(PlayerAnnouncement.class, response);
                SquidApplication.sharedApplication.publicChatStore.updatePlayerAnnouncement(playerAnnouncement);

                // one speaker item is used per unit of the price
                for (int i = 0; i < expectedPrice; i++) {
                    // The inventory is fetched again on each pass; e.g. expectedPrice 3 calls
                    // useItem three times on the speaker item id, while 0 or a negative price uses
                    // none.
                    Inventory inventory = SquidApplication.sharedApplication.accountStore.getInventory();
                    inventory.useItem(inventory.getSpeakerItemId());
                }

                // Void result: the caller only learns that the announcement and local updates
                // succeeded.
                return null;
            }
        });
    }

    /**
     * The hours go under the camel-case key "timeHours", unlike the snake-case keys used elsewhere
     * here.
     */
    public void sendRegenNotice(int timeHours, String message, final RemoteClient.Callback<Void> callback) {
        Bundle params = new Bundle();
        params.putInt("timeHours", timeHours);
        params.putString("message", message);

        client.performRemoteCall("game/message/send_regen_notice", params, new VoidCallback(callback));
    }

    public void sendSlackFeedback(String feedback, final RemoteClient.Callback<Void> callback) {
        Bundle params = new Bundle();
        params.putString("feedback", feedback);
        client.performRemoteCall("game/message/send_slack_feedback/", params, new VoidCallback(callback));
    }

    public void setAskEmailVerification(boolean askEmailVerification) {
        this.askEmailVerification = askEmailVerification;
    }

    /**
     * Unlike the other calls, the caller's callback is handed to the client unwrapped and as a raw
     * type, so no model conversion happens here.
     */
    public void setNoticesLastViewedId(int lastViewedId, final RemoteClient.Callback callback) {
        Bundle params = new Bundle();
        params.putInt("last_viewed_id", lastViewedId);
        client.performRemoteCall("game/message/set_notices_last_viewed_id/", params, callback);
    }

    public void setShowMarketingConsent(boolean showMarketingConsent) {
        this.showMarketingConsent = showMarketingConsent;
    }

    public void setShowReviewPrompt(boolean showReviewPrompt) {
        this.showReviewPrompt = showReviewPrompt;
    }

    /**
     * A null filter leaves the key out entirely and sends an empty request; an empty list still
     * sends the key with no entries.
     */
    public void setUserCommentPermissions(ArrayList<Integer> writePermissionFilter, final RemoteClient.Callback<Void> callback) {
        Bundle params = new Bundle();
        if (writePermissionFilter != null) {
            params.putIntegerArrayList("write_permission_filter", writePermissionFilter);
        }
        client.performRemoteCall("game/message/set_user_comment_permissions/", params, new VoidCallback(callback));
    }

    public void trackOpinion(int rating, final RemoteClient.Callback<Void> callback) {
        Bundle params = new Bundle();
        // The rating is sent under the key "opinion".
        params.putInt("opinion", rating);
        client.performRemoteCall("game/message/track_opinion/", params, new VoidCallback(callback));
    }

    public void trackReviewed(final RemoteClient.Callback<Void> callback) {
        Bundle params = new Bundle();
        client.performRemoteCall("game/message/track_reviewed/", params, new VoidCallback(callback));
    }
}
