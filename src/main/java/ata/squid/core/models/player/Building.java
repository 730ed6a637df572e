/*
 * Pairs a tech-tree building with a level and a unit count; only the count can change after
 * construction, under the object lock.
 */
package ata.squid.core.models.player;

public class Building {
    private final ata.squid.core.models.tech_tree.Building building;
    private final int level;
    private int unitCount;

    public Building(ata.squid.core.models.tech_tree.Building building, int level, int unitCount) {
        this.building = building;
        this.level = level;
        this.unitCount = unitCount;
    }

    /**
     * Clamps at zero: a count of 5 reduced by 8 gives 0 rather than -3.
     */
    public synchronized void decUnitCount(int count) {
        if(unitCount >= count) {
            this.unitCount -= count;
        } else {
            this.unitCount = 0;
        }
    }

    public ata.squid.core.models.tech_tree.Building getBuilding() {
        return building;
    }

    public int getId() {
        return building.id;
    }

    public int getLevel() {
        return level;
    }

    public synchronized int getUnitCount() {
        return unitCount;
    }

    public synchronized void setUnitCount(int count) {
        this.unitCount = count;
    }
}
