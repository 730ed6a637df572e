/*
 * Keeps a TextView saying how long ago an update happened, refreshed once a second. It runs a
 * countdown over a very long span and turns the time left back into seconds elapsed, then adds the
 * age the update already had when the timer was built.
 */
package ata.squid.pimd.hunt_event;

import android.os.CountDownTimer;
import android.widget.TextView;

import ata.core.util.Utility;

/*
* last updated countup timer
* */
public class LastUpdatedCountupTimer extends CountDownTimer {
    private static final int maxTime = 1000000;
    private TextView cuTimer;
    public static final int MILLIS_IN_SECOND = 1000;
    private int countFrom;

    public LastUpdatedCountupTimer(TextView cuTimer, int lastUpdateTime) {

        super(maxTime * MILLIS_IN_SECOND, MILLIS_IN_SECOND);

        this.cuTimer = cuTimer;
        countFrom = Utility.getLocalTime() - lastUpdateTime;

    }


    private String getString(int seconds){

        if (seconds < 60) {
            return String.format("Updated %d seconds ago",seconds);
        }else if (seconds < 60 * 2) {
            return "Updated 1 minute ago";
        }else {
            return String.format("Updated %d minutes ago",seconds / 60);
        }
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // This gives the seconds elapsed since the timer started: three seconds in, about 999,997
        // seconds remain, so 1,000,000 minus that gives 3.
        int seconds =  maxTime - (int)(millisUntilFinished/MILLIS_IN_SECOND);
        cuTimer.setText(getString(seconds + countFrom));
    }

    @Override
    public void onFinish() {
        cuTimer.setText("Updated a long time ago");
    }
}
