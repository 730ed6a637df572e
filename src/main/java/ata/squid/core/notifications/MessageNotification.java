/*
 * A generic server notification. Its title is the base message field and its body is the default
 * action string. Tapping opens the stored URI through an ACTION_VIEW intent when one was given.
 */
package ata.squid.core.notifications;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import ata.common.ActivityUtils;
import ata.squid.pimd.R;

import java.util.Date;

class MessageNotification extends LocalNotification{

    /**
     * String representation of Uri
     */
    private final String intentUri;

    public MessageNotification(String title, Date timestamp, String message, String intentUri, int serverType)
    {
        // This calls the base constructor that takes four arguments, with a separate title and
        // message, unlike the other notifications here.
        super(title, timestamp, message, serverType);
        this.intentUri = intentUri;
    }

    @Override
    public String getPrefString() {
        return "other_notification";
    }

    @Override
    public int getType() {
        return 31;
    }

    @Override
    public int getIconRes() {
        return userAlphaOnlyIcon() ? R.drawable.news_general_alpha_only : R.drawable.news_general;
    }

    @Override
    public CharSequence getTitle() {
        // The base message field is shown as the title.
        return message;
    }

    @Override
    public CharSequence getMessage() {
        return ActivityUtils.tr(R.string.notification_action_default);
    }

    @Override
    public Intent getIntent(Context context) {
        // A null URI gives no intent. Otherwise any URI string is parsed and opened with
        // ACTION_VIEW.
        return (intentUri != null) ? new Intent(Intent.ACTION_VIEW, Uri.parse(intentUri)) : null;
    }

    @Override
    public CustomChannels getCustomChannel() {
        return CustomChannels.fromType(serverType);
    }

}
