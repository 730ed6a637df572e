/*
 * Holds a single list of integers named writePermissionFilter, with no logic.
 */
package ata.squid.core.models.social;

import ata.core.meta.Model;

import java.util.List;

public class UserCommentPermissions extends Model {
	public List<Integer> writePermissionFilter;
}
