/*
 * One user's membership in a group, with role, title, and active and exclusive flags.
 */
package ata.squid.core.models.user;

import ata.core.meta.Model;

public class GroupMember extends Model {
    public int groupId;
    public int userId;
    public String groupName;
    public int role;
    public boolean active;
    public boolean exclusive;
    public String title;
}
