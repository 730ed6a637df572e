/*
 * Model of a timer that compares its start and end values with the application's current server
 * time. The remaining time feeds three results: a formatted countdown, a cost that shrinks as time
 * runs out, and a points value interpolated from a conversion table.
 */
package ata.squid.core.models.player;

import ata.core.ATAApplication;
import ata.core.meta.Model;
import ata.squid.core.TunaUtility;

import java.sql.Timestamp;
import java.util.Map;
import java.util.TreeMap;

public class TimerBox extends Model {
  public long getElapsedTime()
  {
    Timestamp startTime = new Timestamp(startDate);
    Timestamp currentTime = new Timestamp(ATAApplication.sharedApplication.getCurrentServerTime());
    return currentTime.getTime() - startTime.getTime();
  }

  public String getFormattedRemainingTime()
  {
    return TunaUtility.getTimerRemainingString(getRemainingTime(), "");
  }

  public int timerBoxItemId;

  public int startDate;
  public int endDate;

  public long getRemainingTime()
  {
    Timestamp endTime = new Timestamp(this.endDate);
    Timestamp currentTime = new Timestamp(ATAApplication.sharedApplication.getCurrentServerTime());

    return endTime.getTime() - currentTime.getTime();
  }

  public long getRemainingTimeToFree(TreeMap<Integer,Integer> freeConversionMap)
  {
    Timestamp endTime = new Timestamp(this.endDate);
    Timestamp currentTime = new Timestamp(ATAApplication.sharedApplication.getCurrentServerTime());

    long timeDiff = endTime.getTime() - currentTime.getTime();

    // The smallest map key that is zero or more is subtracted from the remaining time. The map
    // must hold such a key, because ceilingKey otherwise returns null and unboxing it throws.
    long leastTime = freeConversionMap.ceilingKey(0).intValue();

    return timeDiff - leastTime;
  }

  public enum TimerBoxPosition{
    BOXES(1),
    EGGS(2),
    PET(3);

    public final int value;

    private TimerBoxPosition(int value){
      this.value = value;
    }

    /**
     * Constants are declared in value order, so value n maps to values()[n - 1]. Zero, negatives
     * and anything above 3 fall outside the array and give null.
     */
    public static TimerBoxPosition fromInt(int value) {
      try {
        return TimerBoxPosition.values()[value - 1];
      } catch(IndexOutOfBoundsException e) {
        return null;
      }
    }
  }

  public int slotNumber;
  public int position;

  public String getTimerFormattedRemainingTime() {
    // The remaining time is treated as seconds here. Example: 93784 gives hours 26, minutes 3 and
    // secs 4. Since hours exceeds 24, that becomes 1 day and 2 hours, giving "1day 02:03:04".
    long seconds = getRemainingTime();

    int hours = (int)Math.floor(seconds / 3600);
    int minutes = (int)Math.floor( (seconds / 60) % 60 );
    int secs = (int)Math.floor(seconds % 60);

    String retVal = "";

    //create longform version if > 24 hours
    if (hours > 24) {
      // Only more than 24 hours switches format, so exactly 24 hours still shows "24:00:00". A
      // whole 48 hours shows "2days", with no space.
      int days = hours / 24;
      hours %= 24;
      String dayString = days > 1 ? "days" : "day";
      //if only days remaining, don't show remainder of hours, mins, secs
      if(hours == 0 && minutes == 0 && secs == 0)
        retVal = "" + days + dayString;
      else
        retVal = "" + days + dayString + " "
                  + (hours < 10 ? "0" + hours : "" + hours) + ":"
                  + (minutes < 10 ? "0" + minutes : "" + minutes) + ":"
                  + (secs < 10 ? "0" + secs : "" + secs);
    } else {
      retVal = (hours < 10 ? "0" + hours : "" + hours) + ":"
                + (minutes < 10 ? "0" + minutes : "" + minutes) + ":"
                + (secs < 10 ? "0" + secs : "" + secs);
    }
    return retVal;
  }

  // Calculate timer item cost
  public long getTimerItemCost(long maxCost, long maxTime)
  {
    // Cost falls linearly with the elapsed share of maxTime, and the deducted part is rounded up.
    // Example: maxCost 100, maxTime 3600 and remaining 900 give 100 - ceil(0.75 * 100) = 25.
    long currentTime = getRemainingTime();

    //return the new cost based off the time remaining and the max value/max time possible
    return (long) (maxCost - Math.ceil((double) (((double) maxTime - currentTime) / (double) maxTime) * (double) maxCost));
  }

  // Calculate points converted when using timer item
  public int getTimerItemPointsConversion(TreeMap<Integer, Integer> timeConversionMap)
  {
    int currentTime = (int) getRemainingTime();

    //if the time exists in the map, return value
    if(timeConversionMap.containsKey(currentTime ))
    {
      return timeConversionMap.get(currentTime);
    } else
    {
      // Between keys, the value is interpolated linearly from the nearest lower and upper entries.
      // Example: map {60:10, 120:20} with remaining 100 gives ceil(10 * -20 / 60 + 20) = 17.
      Map.Entry<Integer, Integer> upperLimit = timeConversionMap.ceilingEntry(currentTime);
      Map.Entry<Integer, Integer> lowerLimit = timeConversionMap.floorEntry(currentTime);

      // Below the smallest key there is no floor entry, so the result is 0. Above the largest key
      // ceilingEntry is null, so the remaining time must not exceed the largest key.
      if(lowerLimit == null)
        return 0;

      double offset = (double)currentTime - (double)upperLimit.getKey();
      double range = (double)upperLimit.getValue() - (double)lowerLimit.getValue();

      //return value between the upper and lower values in the map
      return (int) Math.ceil(range * offset / ((double)upperLimit.getKey() - (double)lowerLimit.getKey()) + (double)upperLimit.getValue());
    }
  }

  public boolean isReadyToOpen() {
    return ATAApplication.sharedApplication.getCurrentServerTime() >= endDate;
  }
}
