/*
 * EquipmentLocationConfig is a Model for one equipment slot, holding its default item, display
 * center, tap rectangle and drawing layer. It orders by zIndex ascending, so a sort puts lower
 * layers first.
 */
package ata.squid.core.models.tech_tree;

import ata.core.meta.Model;

import java.io.Serializable;

public class EquipmentLocationConfig extends Model implements Serializable, Comparable<EquipmentLocationConfig> {

    @Override
    public int compareTo(EquipmentLocationConfig another) {
        return Integer.valueOf(this.zIndex).compareTo(Integer.valueOf(another.zIndex));
    }

    public int id;

    public int defaultItemId;

    public int location;

    public int displayCenterX;

    public int displayCenterY;

    public int tapAreaX;

    public int tapAreaY;

    public int tapAreaWidth;

    public int tapAreaHeight;

    public int zIndex;
}
