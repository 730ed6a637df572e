/*
 * A chat group with its id, read from the JSON key "id", an owner, an optional name and an
 * optional member list.
 */
package ata.squid.core.models.social;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import java.util.List;

public class Group extends Model{

    @JsonModel.JsonKey("id")
    public long groupId;
    public int ownerId;

    @JsonModel.Optional
    public String name;

    @JsonModel.Optional
    public List<User> members;

    public static class User extends Model{
        @JsonModel.Optional
        public int userId;

        @JsonModel.Optional
        public String username;

        @JsonModel.Optional
        public int avatarId;

        @JsonModel.Optional
        public int classId;

        @JsonModel.Optional
        public long superpowerExpireDate;

        @JsonModel.Optional
        public int avatarType;

        /**
         * Members match by userId alone, and comparing with a non-User throws ClassCastException.
         */
        public boolean equals(Object u){
            return userId == ((User) u).userId;
        }
    }

    /**
     * Groups match on equal ids or, when this name is non-null, on equal names, so different ids
     * with the same name count as equal; a non-Group argument throws ClassCastException.
     */
    public boolean equals(Object g){
        return (groupId == ((Group) g).groupId) ||
                (name != null && name.equals(((Group) g).name));
    }
}
