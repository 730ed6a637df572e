/*
 * Conversion is an immutable value holding an output count and a map of integer keys to integer
 * values, assembled through its mutable Builder. Callers fill a Builder with setOutputCount and
 * addItem in any order, then call build, which freezes the collected entries into an ImmutableMap.
 * Equality and hash code cover both fields, so two conversions match only when their counts and
 * their full maps are equal.
 */
package ata.squid.core.models.tech_tree;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableMap;

import java.io.Serializable;

public final class Conversion implements Serializable {

    /**
     * Reads whatever the builder holds at this moment; an outputCount that was never set stays 0,
     * and Guava's build throws IllegalArgumentException if addItem put the same key twice.
     */
    public Conversion(Builder builder) {
        this.outputCount = builder.outputCount;
        this.items = builder.items.build();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // The class is final, so an exact-class check gives the same result as instanceof and
        // keeps equals symmetric.
        if (obj == null || obj.getClass() != Conversion.class) {
            return false;
        }

        Conversion other = (Conversion) obj;
        return Objects.equal(outputCount, other.outputCount) &&
               Objects.equal(items, other.items);
    }

    public ImmutableMap<Integer, Integer> getItems() {
        return this.items;
    }

    public int getOutputCount() {
        return this.outputCount;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(outputCount, items);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("output_count", getOutputCount())
            .add("items", getItems())
            .toString();
    }

    private static final long serialVersionUID = 42L;

    public static class Builder {
        private int outputCount;
        private ImmutableMap.Builder<Integer, Integer> items = new ImmutableMap.Builder<Integer, Integer>();

        /**
         * Entries keep insertion order in the built map; a repeated key is not replaced here but
         * makes build fail.
         */
        public void addItem(int key, int value) {
            this.items.put(key, value);
        }

        public Conversion build() {
            return new Conversion(this);
        }

        public void setOutputCount(int value) {
            this.outputCount = value;
        }
    }

    /**
     * Output item count
     */
    private final int outputCount;

    private final ImmutableMap<Integer, Integer> items;
}
