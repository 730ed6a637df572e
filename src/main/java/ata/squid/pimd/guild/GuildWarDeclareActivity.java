/*
 * Provides this package's guild war declaration screen, inheriting all behaviour unchanged.
 */
package ata.squid.pimd.guild;

import ata.squid.common.guild.GuildWarDeclareCommonActivity;

public class GuildWarDeclareActivity extends GuildWarDeclareCommonActivity { }
