/*
 * Holds two public final references. equals and hashCode are Object's, so two tuples with equal
 * values are still unequal.
 */
package ata.common;

/**
 * An immutable pair of values.
 */
public class Tuple<X, Y> {
	public final X x;
	public final Y y;

	public Tuple(X x, Y y) {
		this.x = x;
		this.y = y;
	}

	public static <X, Y> Tuple<X, Y> of(X x, Y y) {
		return new Tuple<X, Y>(x, y);
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ")";
	}
}
