/*
 * Turns on editing for the shared guild info screen by having canEdit return true unconditionally.
 */
package ata.squid.pimd.guild;

import ata.squid.common.guild.GuildInfoCommonActivity;

public class GuildInfoActivity extends GuildInfoCommonActivity {

  @Override
  public boolean canEdit() {
    return true;
  }

}
