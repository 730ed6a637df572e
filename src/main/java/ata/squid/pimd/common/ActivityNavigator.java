/*
 * Default navigation helpers that an implementing activity calls to open the own-pets pager or its
 * room screen, each by building an explicit Intent from the given activity and starting it.
 */
package ata.squid.pimd.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.companion.CompanionType;
import ata.squid.pimd.profile.ScreenSlidePagerActivity;
import ata.squid.pimd.room.ViewRoomDetailActivity;

public interface ActivityNavigator {
    default void showOwnPets(Activity activity) {
        Intent intent = new Intent(activity, ScreenSlidePagerActivity.class);
        intent.putExtra("pets", CompanionType.PET.ordinal());
        activity.startActivity(intent);
    }

    default void showRoom(Activity activity) {
        // getDeclaredField sees only fields declared on the activity's own runtime class, not
        // inherited ones; when no readable field named core exists there, the analytics event is
        // skipped and the room still opens.
        try {
            // Attempt to log profile room click
            Object core = activity.getClass().getDeclaredField("core").get(activity);
            ((SquidApplication) core).firebaseAnalytics.logEvent("OWN_PROFILE_ROOM", new Bundle());
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // No-op
        }

        Intent intent = new Intent(activity, ViewRoomDetailActivity.class);
        intent.putExtra("new_session", true);
        intent.putExtra("is_remote", false);
        activity.startActivity(intent);
    }
}
