/*
 * Serializable model with an integer id and a name string.
 */
package ata.squid.core.models.tech_tree;

import ata.core.meta.Model;

import java.io.Serializable;

public class QuestNPC extends Model implements Serializable {
    public int id;
    public String name;
}
