/*
 * Sends a follower push through the start driver and reads the posted notification by inflating
 * its content view. It then taps the notification and checks that home passed on to the follower's
 * profile. The notification read is the first one Robolectric's notification manager shadow holds,
 * so the check expects no earlier notification from the launch.
 */
package ata.squid.pimd.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import ata.squid.pimd.AppHarness;
import ata.squid.pimd.R;
import ata.squid.pimd.profile.ViewProfileActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.driver.StartDriver;

/**
 * A push (the start driver's push command) reaches the app's messaging service, which posts the
 * notification; its tap opens home, which opens the notice's screen (a new follower's profile).
 */
public class PushTest extends AppHarness {

	@Test
	public void pushedFollowerNoticeShowsAndItsTapOpensTheProfile() {
		StartDriver.player("returning");
		host.launch();
		host.play("wait 2000");
		host.play("push type=3 follower_id=555 follower_username=Rival42");

		Application app = RuntimeEnvironment.getApplication();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// get(0) throws if nothing was posted, so a missing notification fails here.
		Notification posted = shadowOf(manager).getAllNotifications().get(0);
		// contentView is a RemoteViews, and applying it inflates real views into a throwaway
		// FrameLayout so the title TextView can be read.
		TextView text = posted.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.notification_title);
		assertEquals("Rival42 is now following you.", text.getText().toString());

		host.play("tap-notification");
		assertEquals(ViewProfileActivity.class, host.current().getClass());
		// the follower's profile, as the server sent it for that id
		assertEquals(555, host.current().getIntent().getIntExtra("user_id", 0));
		assertTrue(shows("Robin Ally"));
	}
}
