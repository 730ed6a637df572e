/*
 * Picks a WebView background drawable from the current local date and hour: a seasonal or holiday
 * theme chosen by month and day, each in a day and a night variant.
 */
package ata.squid.util;

import ata.squid.common.R;

import java.util.Calendar;

public class DialogUtil {
    /**
     * @return 根据当前月份和时段选择的WebView背景资源ID
     */
    public static int getWebViewBackgroundResId() {
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so 0 is January and 11 is December.
        int currentMonth = c.get(Calendar.MONTH);
        int currentDays = c.get(Calendar.DATE);
        int currentHour = c.get(Calendar.HOUR_OF_DAY);
        // Daytime runs from 07:00 through 18:59, so hour 19 and later, or any hour before 7, gives
        // the night image.
        boolean isDay = currentHour >= 7 && currentHour < 19;
        // The winter theme starts on December 27 and covers all of January; December 1 to 26 falls
        // through to the Christmas branch below.
        if ((currentMonth == 11 && currentDays >= 27) || currentMonth == 0) {
            return choose(isDay, R.drawable.wv_pimd_winter_day, R.drawable.wv_pimd_winter_night);
        }
        // February splits at the 15th: February 14 gives the Valentine theme and February 15 goes
        // back to winter.
        if (currentMonth == 1 && currentDays < 15) {
            return choose(isDay, R.drawable.wv_pimd_valentines_day, R.drawable.wv_pimd_valentines_night);
        }
        if (currentMonth == 1 && currentDays >= 15) {
            return choose(isDay, R.drawable.wv_pimd_winter_day, R.drawable.wv_pimd_winter_night);
        }
        // March through May give spring, June pride, July and August summer, September and
        // November autumn, and October Halloween.
        if (currentMonth == 2 || currentMonth == 3 || currentMonth == 4) {
            return choose(isDay, R.drawable.wv_pimd_spring_day, R.drawable.wv_pimd_spring_night);
        }
        if (currentMonth == 5) {
            return choose(isDay, R.drawable.wv_pimd_pride_day, R.drawable.wv_pimd_pride_night);
        }
        if (currentMonth == 6 || currentMonth == 7) {
            return choose(isDay, R.drawable.wv_pimd_summer_day, R.drawable.wv_pimd_summer_night);
        }
        if (currentMonth == 8) {
            return choose(isDay, R.drawable.wv_pimd_autumn_day, R.drawable.wv_pimd_autumn_night);
        }
        if (currentMonth == 9) {
            return choose(isDay, R.drawable.wv_pimd_halloween_day, R.drawable.wv_pimd_halloween_night);
        }
        if (currentMonth == 10) {
            return choose(isDay, R.drawable.wv_pimd_autumn_day, R.drawable.wv_pimd_autumn_night);
        }
        if (currentMonth == 11 && currentDays < 27) {
            return choose(isDay, R.drawable.wv_pimd_christmas_day, R.drawable.wv_pimd_christmas_night);
        }
        return R.drawable.wv_pimd;
    }

    /**
     * @param isDay 是否白天
     * @param resId1 白天的资源ID
     * @param resId2 晚上的资源ID
     * @return 白天或者晚上的资源ID
     */
    private static int choose(boolean isDay, int resId1, int resId2) {
        return isDay ? resId1 : resId2;
    }
}
