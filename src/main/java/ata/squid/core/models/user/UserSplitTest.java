/*
 * Holds one split-test assignment for the user: its variation, name and start and end dates.
 * effectiveVariation falls back to the control group outside that window, and the constants name
 * particular tests and their variations.
 */
package ata.squid.core.models.user;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.core.application.SquidApplication;

public class UserSplitTest extends Model {
    public static String UI_ALT_ITEM_IMAGE_SPLIT_TEST_NAME = "ui.alt_item_image";
    public static int VARIATION_CONTROL = 0;
    public static int UI_ALT_ITEM_IMAGE_SHOW = 1;

    public int variation;
    public String name;
    public long testStartDate;
    public long testEndDate;
    @JsonModel.Optional public String baseName;

    // special test names
    public static int FEATURE_NEW_TUTORIAL = 1;
    public static String FEATURE_STARTER_AVATAR_SELECTION = "ui.starter_avatar_selection";

    public static int FEATURE_STARTER_AVATAR_SELECTION_12_NEW = 2;
    public static int FEATURE_STARTER_AVATAR_SELECTION_8_NEW = 1;

    // If the split test isn't currently active, then this returns the control group
    public int effectiveVariation() {
        long time = SquidApplication.sharedApplication.getCurrentServerTime();
        // Compared against server time, so a test that has not started yet, with start after now,
        // gives control.
        if (testStartDate > time) {
            return VARIATION_CONTROL;
        }
        // An end date of 0 means the test never ends. Otherwise, a time past the end gives
        // control; at exactly the end time the test still counts as active.
        if (testEndDate != 0 && testEndDate < time) {
            return VARIATION_CONTROL;
        }
        return variation;
    }
}
