/*
 * Lists one round event type's id, name and category, plus regeneration, revive and
 * defender-strength settings.
 */
package ata.squid.core.models.guild;

import ata.core.meta.Model;

public class GuildWarRoundEventType extends Model {
    public int id;
    public String name;
    public int regen_time;
    public int war_regen_limit;
    public int knockout_revive_max_second;
    public boolean defender_too_weak;
    public int category;
    public int knockout_revive_time_buffer;
}
