/*
 * Holds the past and future guild war rounds as two lists.
 */
package ata.squid.core.models.guild;

import ata.core.meta.Model;

import com.google.common.collect.ImmutableList;

public class GuildWarSchedule extends Model {
    public ImmutableList<GuildWarRound> past_rounds;
    public ImmutableList<GuildWarRound> future_rounds;
}
