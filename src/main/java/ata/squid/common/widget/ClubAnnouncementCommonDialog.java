/*
 * Dialog that shows a club announcement with the poster's name, the club's name and the club's
 * current group mission. The mission line is live. setGroupText asks the group mission manager for
 * the guild's mission, then runs a one-second CountDownTimer that rewrites the line as "title:
 * time left" until the guild's instance state end. onStop cancels that timer and onStart requests
 * the mission again. The button and mission setters touch views built in initialize, so they only
 * work after onCreate has run.
 */
package ata.squid.common.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.squid.common.R;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.groupmission.GroupMission;

public class ClubAnnouncementCommonDialog extends AlertDialog {
    CharSequence message;
    protected CharSequence poster;
    CharSequence clubName;
    CharSequence groupMission;
    TextView okButton;
    TextView cancelButton;
    protected View content;
    TextView groupMissionView;
    protected int guildAvatarId;
    /**
     * Drawable resource id decoded when a mission arrives; it stays 0 unless a caller sets it.
     */
    public int clockResource;
    CountDownTimer timer;
    /**
     * Set by onStop when it cancels a running timer, so the next onStart knows to fetch the
     * mission and start a fresh countdown.
     */
    boolean restartTimer;

    public ClubAnnouncementCommonDialog(Context context) {
        super(context);
    }

    /**
     * clubName, poster and guildAvatarId are read from the account store here, replacing anything
     * passed to setClubName or setPoster earlier. message keeps whatever setMessage stored, so
     * setMessage has to come before onCreate for the text to show.
     */
    public void initialize(){
        clubName = SquidApplication.sharedApplication.accountStore.getGuildInfo().guildName;
        poster = SquidApplication.sharedApplication.accountStore.getPlayer().username;
        guildAvatarId = SquidApplication.sharedApplication.accountStore.getGuildInfo().guildAvatarId;
        content = this.getLayoutInflater().inflate(R.layout.club_announcement_dialog, null);
        TextView messageView = content.findViewById(R.id.chat_item_text);
        TextView posterView = content.findViewById(R.id.poster_username);
        TextView clubNameView = content.findViewById(R.id.chat_item_group_name);
        groupMissionView = (TextView) content.findViewById(R.id.chat_text_mission);
        messageView.setText(this.message);
        posterView.setText(this.poster);
        clubNameView.setText(this.clubName);
        groupMissionView.setText(this.groupMission);
        // Starts the remote request at once; its callback may fill in the mission line after the
        // dialog is already showing.
        setGroupText();
        okButton = (TextView) content.findViewById(R.id.postButton);
        cancelButton = (TextView) content.findViewById(R.id.editButton);

        setContentView(content);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Building the views here means okButton, cancelButton and groupMissionView stay null
        // until the dialog is created.
        initialize();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only restarts when onStop really cancelled a timer; a dialog whose mission request
        // failed stays blank.
        if (restartTimer) {
            restartTimer = false;
            setGroupText();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A CountDownTimer keeps ticking after the dialog is hidden, so it is cancelled here and
        // the field cleared.
        if (timer != null) {
            timer.cancel();
            timer = null;
            restartTimer = true;
        }
    }

    public void setCancelButtonAction(View.OnClickListener action) {
        // Throws if called before onCreate, since cancelButton is assigned in initialize.
        this.cancelButton.setOnClickListener(action);
    }

    public void setClubName(CharSequence clubName) {
        // Only changes the field; the club name view is filled once in initialize, which replaces
        // this value.
        this.clubName = clubName;
    }

    public void setGroupMission(CharSequence mission) {
        this.groupMission = mission;
        // Updates the view directly, so it needs initialize to have run.
        this.groupMissionView.setText(mission);
    }

    public void setGroupText() {
        SquidApplication app = SquidApplication.sharedApplication;
        final RemoteClient.Callback<GroupMission> callback = new RemoteClient.Callback<GroupMission>() {
            @Override
            public void onFailure(RemoteClient.Failure failure) {
                // On failure the mission line is blanked rather than left with stale text.
                groupMission = "";
                groupMissionView.setText("");
            }

            @Override
            public void onSuccess(final GroupMission result) throws RemoteClient.FriendlyException {
                setGroupMission(result.title);
                final long end = SquidApplication.sharedApplication.accountStore.getGuildInfo().instanceStateEnd;
                // instanceStateEnd and server time are in seconds and CountDownTimer wants
                // milliseconds. Example: end 1000 and server time 940 give 60 × 1000 = 60000 ms,
                // about 60 one-second ticks.
                final long diff = (end - SquidApplication.sharedApplication.getCurrentServerTime()) * (long) 1000;
                groupMissionView.setText(result.title);
                Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), clockResource);
                bitmap = Bitmap.createScaledBitmap(bitmap, groupMissionView.getLineHeight() - 5, groupMissionView.getLineHeight() - 5, true);
                new ImageSpan(getContext(), bitmap, ImageSpan.ALIGN_BOTTOM);
                // Cancels the timer from an earlier call, so repeated calls never leave two
                // countdowns writing to the same view.
                if (timer != null) {
                    timer.cancel();
                }
                timer = new CountDownTimer(diff, 1000) {
                    @Override
                    public void onFinish() {
                        setGroupMission("");
                    }

                    @Override
                    public void onTick(long millisUntilFinished) {
                        SpannableStringBuilder builder = new SpannableStringBuilder();
                        // Time left is worked out again from server time on each tick instead of
                        // from millisUntilFinished, so the shown value follows the server clock.
                        long secsLeft = (end - SquidApplication.sharedApplication.getCurrentServerTime());
                        String timeLeft = Utility.formatHHMMSS(secsLeft);
                        builder.append(result.title + ": ");
                        builder.append(timeLeft);
                        groupMissionView.setText(builder);
                    }
                };
                timer.start();
            }
        };

        // The request is keyed by the current guild id from the account store.
        app.groupMissionManager.getGroupMission(app.accountStore.getGuildInfo().guildId, callback);
    }

    @Override
    public void setMessage(CharSequence message) {
        // Only stores the text; it reaches the view when initialize runs.
        this.message = message;
    }

    public void setOkButtonAction(View.OnClickListener action) {
        this.okButton.setOnClickListener(action);
    }

    public void setPoster(CharSequence poster) {
        this.poster = poster;
    }
}
