/*
 * Two integer-keyed maps hold a long cost and a used-slot count per role.
 */
package ata.squid.core.models.guild;

import ata.core.meta.Model;

import com.google.common.collect.ImmutableMap;

public class GuildRoleInfo extends Model {
    public ImmutableMap<Integer, Long> roleCosts;
    public ImmutableMap<Integer, Integer> usedSlots;
}
