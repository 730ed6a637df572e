/*
 * Pairs an item id with a conversion id as an immutable value, filled in through the mutable
 * Builder and created by build. equals and hashCode both use the two ids, so equal pairs match as
 * map keys or set members.
 */
package ata.squid.core.models.tech_tree;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.io.Serializable;

public final class Combination implements Serializable {
    private static final long serialVersionUID = 1L;
    private final int itemId;
    private final int conversionId;

    /**
     * Copies the builder's current values, so later builder changes do not alter a Combination
     * already built.
     */
    public Combination(Builder builder) {
        itemId = builder.itemId;
        conversionId = builder.conversionId;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // The class is final, so the getClass test accepts only Combination instances.
        if (obj == null || obj.getClass() != Combination.class) {
            return false;
        }
        Combination rhs = (Combination) obj;
        return Objects.equal(this.conversionId, rhs.conversionId)
                && Objects.equal(this.itemId, rhs.itemId);
    }

    public int getItemId() {
        return itemId;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(itemId, conversionId);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("itemId", itemId)
                .add("conversionId", conversionId)
                .toString();
    }

    /**
     * An id whose setter is never called stays 0 in the built Combination.
     */
    public static class Builder {

        private int itemId;
        private int conversionId;

        public Combination build() {
            return new Combination(this);
        }

        public void setConversionId(int conversionId) {
            this.conversionId = conversionId;
        }

        public void setItemId(int itemId) {
            this.itemId = itemId;
        }
    }
}
