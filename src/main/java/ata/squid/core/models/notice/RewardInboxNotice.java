/*
 * Notice type with no payload and no content: title, description and Intent are null and the icon
 * is 0, so callers must handle those values.
 */
package ata.squid.core.models.notice;

import android.content.Context;
import android.content.Intent;

public class RewardInboxNotice extends Notice {
    @Override
    public CharSequence getTitle() {
        return null;
    }

    @Override
    public int getIcon() {
        return 0;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public Intent getIntent(Context ctx) {
        return null;
    }
}
