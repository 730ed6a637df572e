/*
 * Companion type enum whose only constant, PET, carries code 1.
 */
package ata.squid.core.models.companion;

public enum CompanionType {
	PET(1);
	public final int value;
	private CompanionType(int v){
		value = v;
	}
}
