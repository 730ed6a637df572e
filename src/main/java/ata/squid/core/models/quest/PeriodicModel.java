/*
 * Works out whether a periodic window is open at the current server time, and the start, end and
 * iteration index of the current and next period. start_date and end_date are server times in
 * seconds; interval and duration are in minutes, and any of them may be null. With no interval
 * there is a single period from start_date, and with no duration a period runs until end_date. The
 * current-period methods return null whenever periodActive is false, while the next-period methods
 * only look at the dates.
 */
package ata.squid.core.models.quest;

import ata.core.meta.Model;
import ata.squid.core.application.SquidApplication;

import java.io.Serializable;

/**
 * Superclass providing code supporting use of start_date, end_date, duration,
 * and interval fields.
 */
public class PeriodicModel extends Model implements Serializable {
	public Integer start_date;
	public Integer end_date;
	public Integer duration;
	public Integer interval;
	/**
	 * Only an explicit false closes the window whatever the dates are; null leaves the decision to
	 * the date fields.
	 */
	Boolean active;
	
	/**
	 * Returns the current iteration number on a periodic quest or questline.
	 */
	public Integer currentIterationNumber() {
		if (!periodActive()) return null;
		
		Integer currentStartDate = currentPeriodStartDate();
		// A null start_date or interval gives iteration 0 rather than null.
		if (currentStartDate == null || interval == null) {
			return 0;
		}
				
		// Example: start_date 1000, interval 60 and a current period start of 8200 give (8200 -
		// 1000) / 3600 = 2.
		return (currentStartDate - start_date) / (interval * 60);
	}
	
	// return the end of the current iteration based on data from the server.
    public Integer currentPeriodEndDate() {
		if (!periodActive()) return null;
		
    	Integer currStart = currentPeriodStartDate();
    	if ((currStart == null) || (duration == null)) {
    		return end_date;
    	}
    	
    	// The period lasts duration minutes from its start but is clipped to end_date: start 8200
    	// with duration 30 ends at 10000, or at 9500 if end_date is 9500.
    	int endDate = currStart + duration*60;
    	if (end_date != null && end_date < endDate) {
    		endDate = end_date;
    	}
    	return endDate;
    }

    // get the current period start time based on data from the server.
    public Integer currentPeriodStartDate() {
    	if (!periodActive() || start_date == null) return null;
    	
    	if (interval == null) return start_date;
    	int killTime = SquidApplication.sharedApplication.getCurrentServerTime();
    	// Rounds the elapsed minutes down to a multiple of interval. 7300 seconds after start_date
    	// is 121 minutes, and 121 - 121 % 60 = 120, so the period began 7200 seconds after
    	// start_date.
    	return start_date + ((killTime - start_date)/60 - (killTime - start_date)/60 % interval) * 60;
    }

    public Integer nextIterationNumber() {
    	if (start_date == null) return null;
    	int currentServerTime = SquidApplication.sharedApplication.getCurrentServerTime();
    	if (currentServerTime < start_date) return 0;
    	
    	if (interval == null) return null;
    	int currentIteration = (currentServerTime - start_date)/60/interval;
    	
    	// No next iteration exists once end_date falls at or before that iteration's start.
    	if (end_date != null && end_date <= start_date + interval * (currentIteration + 1) * 60) return null;
    	return currentIteration + 1;
    }

    public Integer nextPeriodEndDate() {
        Integer currStart = nextPeriodStartDate();
    	if ((currStart == null)) return null;
    	if (duration == null) return end_date;
    	
    	// As in currentPeriodEndDate, a null duration returns end_date; this is only reached
    	// when a next start exists.
    	int endDate = currStart + duration*60;
    	if (end_date != null && end_date < endDate) {
    		endDate = end_date;
    	}
    	return endDate;
    }
    
    public Integer nextPeriodStartDate() {
    	if (start_date == null) return null;
    	int currentServerTime = SquidApplication.sharedApplication.getCurrentServerTime();
    	if (currentServerTime < start_date) return start_date;
    	
    	if (interval == null) return null;
    	int currentIteration = (currentServerTime - start_date)/60/interval;
    	
    	int nextStart = start_date + interval * (currentIteration + 1) * 60;
    	if (end_date != null && end_date <= nextStart) return null;
    	return nextStart;
    }
    
    public boolean periodActive() {
    	if (active != null && !active) return false;
    	
    	int currentTime = SquidApplication.sharedApplication.getCurrentServerTime();
    	
    	// Without a start_date the window is open until end_date, and duration and interval are
    	// ignored.
    	if (start_date == null) {
    		if (end_date == null || currentTime < end_date) {
    			return true;
    		} else {
    			return false;
    		}
    	}
    	
    	if (currentTime >= start_date && (end_date == null || currentTime < end_date)) {
    		if (duration == null) {
    			return true;
    		}
    		int activeMinutes = (currentTime - start_date)/60;
    		if (interval == null) {
    			return activeMinutes < duration;
    		} else {
    			// Minutes into the current cycle must be under duration: interval 60, duration 30
    			// and 95 elapsed minutes give 35, so the period is closed.
    			return activeMinutes % interval < duration;
    		}
    	}
    	return false;
    }
}
