/*
 * GuildRole is a serializable Model for a guild role, holding its name, description, image and an
 * immutable list of integer powers.
 */
package ata.squid.core.models.tech_tree;

import ata.core.meta.Model;

import com.google.common.collect.ImmutableList;

import java.io.Serializable;

public class GuildRole extends Model implements Serializable {

    private static final long serialVersionUID = 0L;

    public String name;

    public String description;

    public String image;

    public ImmutableList<Integer> powers;
}
