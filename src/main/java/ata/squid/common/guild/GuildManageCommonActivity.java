/*
 * Abstract guild activity with no members of its own; subclasses supply all behavior.
 */
package ata.squid.common.guild;

public abstract class GuildManageCommonActivity extends BaseGuildActivity {
}
