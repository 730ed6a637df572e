/*
 * Builds a local notification for support conversation replies. The title is a fixed localized
 * string, and the body is the inherited message passed through emoji conversion. Tapping it opens
 * HomeActivity with a boolean extra that asks that screen to show the conversation. The channel,
 * icon and preference key follow the same pattern as the sibling notification types.
 */
package ata.squid.core.notifications.types;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.common.Emoji;
import ata.squid.common.R;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.notifications.CustomChannels;
import ata.squid.core.notifications.LocalNotification;
import ata.squid.pimd.HomeActivity;

import java.util.Date;

public class HelpshiftNotification extends LocalNotification{
    public HelpshiftNotification(String id, Date timeStamp, int serverType) {
        super(id, timeStamp, serverType);
    }

    @Override
    public int getType() {
        return 351;
    }

    @Override
    public CustomChannels getCustomChannel() {
        // The channel comes from the serverType given to the constructor, not from getType(), so
        // the two values need not match.
        return CustomChannels.fromType(serverType);
    }

    @Override
    public int getIconRes() {
        if(userAlphaOnlyIcon())
            return R.drawable.news_general_alpha_only;
        else
            return R.drawable.news_general;
    }

    @Override
    public CharSequence getTitle() {
        return ActivityUtils.tr(ata.squid.pimd.R.string.notification_helpshift);
    }

    @Override
    public CharSequence getMessage() {
        return Emoji.convertImageEmojiIfNeeded(this.message);
    }

    @Override
    public Intent getIntent(Context context) {
        Intent helpShiftIntent = new Intent(context, HomeActivity.class);
        // The extra's key is read from a string resource through the application singleton rather
        // than the passed context, and the receiving activity has to use the same key to find the
        // flag.
        helpShiftIntent.putExtra(SquidApplication.sharedApplication.getString(ata.squid.pimd.R.string.helpshift_show_conversation_extra), true);
        return helpShiftIntent;
    }

    @Override
    public String getPrefString() {
        return "other_notification";
    }
}
