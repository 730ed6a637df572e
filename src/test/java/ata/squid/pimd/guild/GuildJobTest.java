package ata.squid.pimd.guild;

import static org.junit.Assert.assertEquals;

import android.view.View;

import ata.squid.pimd.AppHarness;
import ata.squid.pimd.R;

import org.junit.Test;

import stubs.driver.StartDriver;

/**
 * Guild (J21): the home screen's "Club" button opens the guild screen; the login packet gives the
 * player no guild and the stand-in's get_guild_for_user answers none, so the non-member panel shows.
 */
public class GuildJobTest extends AppHarness {

	@Test
	public void playerWithoutAGuildSeesTheNonMemberPanel() {
		StartDriver.player("returning");
		host.launch();
		host.play("wait 3000");
		host.play("tap Club");
		host.play("wait 2000");
		assertEquals(GuildProfileActivity.class, host.current().getClass());
		assertEquals(View.VISIBLE, host.current().findViewById(R.id.guild_profile_non_member_panel).getVisibility());
		assertEquals(View.GONE, host.current().findViewById(R.id.guild_profile_member_panel).getVisibility());
	}
}
