/*
 * Counts down toward a quest deadline and rewrites a TextView on each tick with the remaining
 * time. The constructor picks the wording. It can be an exact clock string, or a caller prefix
 * before a rounded duration. It can also be "Failed"/"Completed ... expires in" for a given quest
 * status, or plain "Expires in" by default. When the timer runs out, onFinish writes an ending
 * message, or blank text in exact mode.
 */
package ata.squid.pimd.quest;

import android.os.CountDownTimer;
import android.widget.TextView;
import ata.squid.core.models.quest.UserQuest;

public class UserQuestCountdownTimer extends CountDownTimer {
    /**
     * Stays -1 unless the status constructor sets it.
     */
    private int mStatus = -1;
    private TextView cdTimer;
    private boolean showExactStr;
    private String finishString;
    private String mPrefix;

    public UserQuestCountdownTimer(long millisInFuture, long countDownInterval, TextView txt) {
        super(millisInFuture, countDownInterval);
        cdTimer = txt;
        showExactStr = false;
    }

    public UserQuestCountdownTimer(long millisInFuture, long countDownInterval, TextView txt, boolean showExactString) {
        super(millisInFuture, countDownInterval);
        cdTimer = txt;
        showExactStr = showExactString;
    }

    public UserQuestCountdownTimer(long millisInFuture, long countDownInterval, TextView txt, int status) {
        super(millisInFuture, countDownInterval);
        cdTimer = txt;
        showExactStr = false;
        mStatus = status;
    }

    /**
     * Leaves showExactStr at its false default, so the prefix wording is what formatSeconds uses.
     */
    public UserQuestCountdownTimer(long millisInFuture, long countDownInterval, TextView txt,
                                   String prefix) {
        super(millisInFuture, countDownInterval);
        this.cdTimer = txt;
        mPrefix = prefix;
    }

    /**
     * Splits seconds into days, hours, minutes and seconds. For example, 90061 gives 1 day, and
     * the remainder 3661 gives 1 hour, 1 minute and 1 second. Exact mode beats the prefix, and the
     * prefix beats the status.
     */
    private String formatSeconds(int seconds) {
        long days = seconds / (60 * 60 * 24);
        long remainder = seconds % (60 * 60 * 24);
        long hours = remainder / (60 * 60);
        remainder = remainder % (60 * 60);
        long mins = remainder / (60);
        remainder = remainder % (60);
        long secs = remainder;

        if(showExactStr) return getExactString((int)days, (int)hours, (int)mins, (int)secs);
        if (mPrefix != null) {
            return mPrefix + getApproxString((int)days, (int)hours, (int)mins, (int)secs);
        } else if (mStatus == UserQuest.STATUS_FAILED) {
            return "Failed (expires in " + getApproxString((int)days, (int)hours, (int)mins, (int)secs) + ")";
        } else if (mStatus == UserQuest.STATUS_COMPLETED) {
            return "Completed (expires in " + getApproxString((int)days, (int)hours, (int)mins, (int)secs) + ")";
        } else  if (mStatus == UserQuest.STATUS_COMPLETED) {
            return "Expires in " +  getApproxString((int)days, (int)hours, (int)mins, (int)secs);
        } else {
            return "Expires in " +  getApproxString((int)days, (int)hours, (int)mins, (int)secs);
        }
    }

    /**
     * Only the largest nonzero unit is shown, truncated: 2 h 59 min gives "2 Hours", and 45 s
     * gives "45 Seconds".
     */
    private String getApproxString(int days, int hours, int mins, int secs) {
        if (days == 0) {
            if(hours == 0) {
                if (mins == 0) {
                    return String.format("%d Seconds", secs);
                }
                return String.format("%d Minutes", mins);
            }
            return String.format("%d Hours", hours, mins, secs);
        } else if(days == 1){
            return "1 Day";
        } else {
            return String.format("%d Days", days);
        }
    }

    /**
     * Fields are not zero-padded: 65 seconds gives mins 1 and secs 5, so the text reads "1:5".
     */
    private String getExactString(int days, int hours, int mins, int secs) {
        if(days == 0) {
            if(hours == 0) {
                return String.format("%d:%d",mins, secs);
            } else {
                return String.format("%d:%d:%d", hours, mins, secs);
            }
        } else {
            return String.format("%d D %d:%d:%d", days, hours, mins, secs);
        }
    }

    @Override
    public void onFinish() {
        cdTimer.setText( showExactStr ? "" : "This story has ended!");
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Integer division truncates, so 1999 ms left displays as 1 second.
        int seconds = (int) (millisUntilFinished / 1000);
        String text = formatSeconds(seconds);
        cdTimer.setText(text);
    }
}
