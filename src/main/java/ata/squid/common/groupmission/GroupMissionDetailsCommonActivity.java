/*
 * Abstract activity that adds nothing to BaseGuildActivity; subclasses supply all behaviour.
 */
package ata.squid.common.groupmission;

import ata.squid.common.guild.BaseGuildActivity;

public abstract class GroupMissionDetailsCommonActivity extends BaseGuildActivity {
}
