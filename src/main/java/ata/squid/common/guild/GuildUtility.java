/*
 * Decides whether a guild role grants a power. The role id is first mapped to its client role,
 * then that role's power list in the tech tree is searched; a role missing from the table has no
 * powers.
 */
package ata.squid.common.guild;

import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.tech_tree.GuildRole;

import java.util.Map;

public class GuildUtility {
    public static boolean roleHasPower(int roleId, int powerId) {
        Map<Integer, GuildRole> roles = SquidApplication.sharedApplication.techTree.getGuildRoles();
        GuildRole role = roles.get(mapRoleToClientRole(roleId));
        if (role == null) {
            return false;
        }

        // The loop returns on the first match, so repeated entries in powers change nothing.
        for (Integer power : role.powers) {
            if (power == powerId) {
                return true;
            }
        }
        return false;
    }

	// Role 3 is looked up under client role 160; all other roles map to themselves
	public static int mapRoleToClientRole(int id){
		switch (id){
			case 3:
				return 160;
			default:
				return id;
		}
	}
}
