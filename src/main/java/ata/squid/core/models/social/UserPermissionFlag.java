/*
 * Permission groups as bit flags; each value is a distinct power of two, so FRIENDS and
 * GROUP_MEMBERS together give 5.
 */
package ata.squid.core.models.social;

import androidx.annotation.NonNull;

public enum UserPermissionFlag {
	FRIENDS(1, "Friends"),
	FRIENDS_OF_FRIENDS(2, "Friends of Friends"),
	GROUP_MEMBERS(4, "Club Members"),
	USER_FOLLOWED(8, "People I Follow"),
	USER_FOLLOWERS(16, "People Who Follow Me");

	UserPermissionFlag(int value, String name) {
		this.value = value;
		this.name = name;
	}
	
	private final int value;
	private final String name;
	
	public int getValue() {
		return value;
	}
	
	/**
	 * Returns the display label, not the constant name.
	 */
	@Override
	@NonNull
	public String toString() {
		return name;
	}
}
