/*
 * Carries the numbers for one transient effect: its type, a proc rate and a multiplier.
 * Item.loadFromJSON creates these for the balance-loss multiplier effect. Instances are immutable
 * and compare by value, so they can serve as map values or set members.
 */
package ata.squid.core.models.tech_tree;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.io.Serializable;

public final class TransientData implements Serializable {
    private static final long serialVersionUID = 42L;

    private final TransientType type;
    private final double procRate;
    private final double multiplier;

    public TransientData(TransientType type, double procRate, double multiplier) {
        this.type = type;
        this.procRate = procRate;
        this.multiplier = multiplier;
    }

    @Override
    public boolean equals(Object obj) {
         // The exact-class check means that only another TransientData can be equal.
         if (obj == this) {
             return true;
         }
         else if ((obj == null) || (obj.getClass() != TransientData.class)) {
             return false;
         } else {
            TransientData data = (TransientData) obj;
            // The doubles are boxed and compared with Double.equals, so NaN equals NaN while 0.0
            // and -0.0 differ. hashCode uses the same three fields, which keeps the two
            // consistent.
            return Objects.equal(this.type, data.type) &&
                   Objects.equal(this.procRate, data.procRate) &&
                   Objects.equal(this.multiplier, data.multiplier);
         }
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(type, procRate, multiplier);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                          .add("type", type)
                          .add("proc_rate", procRate)
                          .add("multiplier", multiplier)
                          .toString();
    }
}
