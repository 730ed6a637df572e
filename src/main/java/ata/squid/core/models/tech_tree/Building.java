/*
 * Describes a building with a stats map keyed by integer, and stores its type and sort type as
 * ints that the getters turn into enums by ordinal. Buildings are ordered by the stats under key
 * 1, which both sides of a comparison must have. The placeholder subclass fills keys 1 to 20, so
 * key 1 exists for it as well.
 */
package ata.squid.core.models.tech_tree;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.Serializable;

public class Building extends Model implements Serializable, Comparable<Building> {
    private static final long serialVersionUID = 43;
    
    public static enum Type {
        HOME, ATTACK_DEFENSE, ATTACK, DEFENSE, SPY_ATTACK_DEFENSE, SPY_ATTACK, SPY_DEFENSE, HYBRID;
        
        /**
         * Maps by ordinal, from 0 for HOME up to 7 for HYBRID; a negative or larger value throws
         * ArrayIndexOutOfBoundsException, which the IndexOutOfBoundsException catch takes, so the
         * result is null.
         */
        public static Type fromInt(int value) {
            try {
                return Type.values()[value];
            } catch (IndexOutOfBoundsException e) {
                return null;
            }
        }
    };

    public static class NonexistentBuilding extends Building {
        
        public NonexistentBuilding(int id) {
            this.id = id; 
            name = "Unknown - Reopen Game";
            description = "Unknown Building - Reopen Game";
            // Every key from 1 to 20 shares one stats object whose numbers are all zero, so
            // compareTo finds key 1 and sorts the placeholder ahead of any building with a
            // positive cost.
            ImmutableMap.Builder<Integer, BuildingStats> b = new ImmutableMap.Builder<>();
            BuildingStats stats = new BuildingStats();
            stats.name = "Unknown Unit - Reopen Game";
            for (int i = 1; i <= 20; i++) {
                b.put(i, stats);
            }
            this.stats = b.build();
            return;
        }
        
    }
    
    public static enum SortType {
        MISC, UNIT, UNIT_SPY, DEFENSE, DEFENSE_SPY, HYBRID;
        
        /**
         * Unlike Type.fromInt there is no catch here, so a value outside 0 to 5 throws instead of
         * returning null.
         */
        public static SortType fromInt(int value) {
            return SortType.values()[value];
        }
    };

    public int id;
    public String name;
    public String description;
    public boolean active;
    @JsonModel.Optional
    public ImmutableList<Integer> restrictedToWorlds;
    private int type;
    private int sortType;
    private int tokenId;
    public ImmutableMap<Integer, BuildingStats> stats;
    
    public SortType getSortType() {
        return SortType.fromInt(sortType);
    }
    
    public int getTokenId() {
        return tokenId;
    }
    
    public Building.Type getType() {
        return Type.fromInt(type);
    }

    @Override
    public int compareTo(Building other) {
        // Cheapest first by cost at key 1; ties go to the higher blended attack, then defense, spy
        // attack and spy defense, because those comparisons pass other before this. Example: both
        // cost 100 with attacks 50 and 40, so the one with 50 sorts first.
        return ComparisonChain.start()
                .compare(stats.get(1).cost, other.stats.get(1).cost)
                .compare(other.stats.get(1).getBlendedAttack(), stats.get(1).getBlendedAttack())
                .compare(other.stats.get(1).getBlendedDefense(), stats.get(1).getBlendedDefense())
                .compare(other.stats.get(1).getBlendedSpyAttack(), stats.get(1).getBlendedSpyAttack())
                .compare(other.stats.get(1).getBlendedSpyDefense(), stats.get(1).getBlendedSpyDefense())
                .result();
    }
}
