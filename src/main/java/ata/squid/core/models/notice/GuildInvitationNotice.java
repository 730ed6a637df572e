/*
 * Models a guild invitation notice whose fields come from the nested Data model and whose accept
 * and ignore buttons call the guild manager. After the server confirms either action, the notice
 * sets data.removed and hands itself to the news store. From then on hidden() is true, so isPinned
 * and isImportant are false. With an activity attached, each button first shows a confirmation
 * dialog and reports through an activity UI callback. Without one, the call runs at once and
 * failures are ignored.
 */
package ata.squid.core.models.notice;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.pimd.R;

public class GuildInvitationNotice extends Notice {

    public static class Data extends Model {
        public int guildId;
        public int inviteId;
        public String guildName;
        public int fromUserId;
        public String fromUsername;
        public String message;
        public long expireDate;
        /**
         * Marked optional for JSON parsing; an unset boolean field defaults to false in Java.
         */
        @JsonModel.Optional
        public boolean removed;


        public int guildAvatarId;
    }

    protected Data data;

    @Override
    public CharSequence getTitle() {
        return String.format("CLUB INVITATION FROM %s", data.guildName);
    }

    @Override
    public String getDescription() {
        return data.message;
    }

    @Override
    public Integer getGuildAvatarId() {
        return data.guildAvatarId;
    }

    @Override
    public Intent getIntent(Context context) {
        return GuildProfile.viewProfile(data.guildId);
    }

    @Override
    public boolean isPinned() {
        // Pinned and important both hold only while the invite is neither past its expiry nor
        // removed.
        return !expired() && !hidden();
    }

    @Override
    public boolean isImportant() {
        return !expired() && !hidden();
    }

    @Override
    public boolean expired() {
        // Compares with the server time held by core rather than the device clock.
        return getExpireDate() < core.getCurrentServerTime();
    }

    @Override
    public boolean hidden() {
        return data.removed;
    }

    @Override
    public View.OnClickListener getAcceptOnClickListener() {
        // With an activity, the click opens a confirmation dialog, and the inner listener that
        // makes the accept call is passed to that dialog.
        if (baseActivity != null) {
            final GuildInvitationNotice notice = this;
            final View.OnClickListener listener = view -> core.guildManager.acceptInvite(data.guildId, data.inviteId,
                    baseActivity.new UICallback<GuildProfile>() {
                        @Override
                        protected void onResult(GuildProfile result) throws RemoteClient.FriendlyException {
                            data.removed = true;
                            core.newsStore.updateNotice(notice);
                            ActivityUtils.showAlertDialog(baseActivity, String.format("You've joined %s", data.guildName), "Congrats!");
                        }
                    });
            return view -> {
                String message;
                // When the player already belongs to a guild with a name, the prompt warns that
                // accepting leaves it.
                if (core.accountStore.getGuildInfo() != null && core.accountStore.getGuildInfo().guildName != null) {
                    message = String.format("Accept invite from %s? You will quit your current club %s.", data.guildName, core.accountStore.getGuildInfo().guildName);
                } else {
                    message = String.format("Accept invite from %s?", data.guildName);
                }
                ActivityUtils.showConfirmationDialog(baseActivity, message, listener);
            };
        }

        // Without an activity there is no dialog. The accept call runs on click, and a failure
        // leaves the notice unchanged.
        return new View.OnClickListener() {
           @Override
           public void onClick(View v) {
                core.guildManager.acceptInvite(data.guildId, data.inviteId, new RemoteClient.Callback<GuildProfile>() {
                    @Override
                    public void onSuccess(GuildProfile result) throws RemoteClient.FriendlyException {
                        data.removed = true;
                        core.newsStore.updateNotice(GuildInvitationNotice.this);
                    }

                    @Override
                    public void onFailure(RemoteClient.Failure e) {}
                });
           }
       };
    }

    @Override
    public View.OnClickListener getIgnoreOnClickListener() {
        // Follows the same pattern as accept: a dialog first when an activity is attached,
        // otherwise the bare call. Only a successful reject marks the notice removed.
        if (baseActivity != null) {
            final GuildInvitationNotice notice = this;
            final View.OnClickListener listener = view -> core.guildManager.rejectInvite(data.guildId, data.inviteId,
                    baseActivity.new UICallback<Void>() {
                        @Override
                        protected void onResult(Void result) throws RemoteClient.FriendlyException {
                            data.removed = true;
                            core.newsStore.updateNotice(notice);
                        }
                    });
            return view -> {
                String message = String.format("Ignore invite from %s?", data.guildName);
                ActivityUtils.showConfirmationDialog(baseActivity, message, listener);
            };
        }
        final GuildInvitationNotice notice = this;
        return view -> core.guildManager.rejectInvite(data.guildId, data.inviteId, new RemoteClient.Callback<Void>() {
            @Override
            public void onSuccess(Void result) throws RemoteClient.FriendlyException {
                data.removed = true;
                core.newsStore.updateNotice(notice);
            }

            @Override
            public void onFailure(RemoteClient.Failure e) {}
        });
    }

    @Override
    public Long getExpireDate() {
        return data.expireDate;
    }

    @Override
    public int getIcon() {
        return R.drawable.news_guild_dispatch;
    }

}
