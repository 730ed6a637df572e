package ata.squid.core.models.player;

/**
 * Immutable; a land built from a location alone has no building and is not uncovered.
 */
public final class Land {

	private final Building building;
	private final boolean uncovered;
	private final long location;

	public Land(long location) {
		this.building = null;
		this.uncovered = false;
		this.location = location;
	}

	public Land (Building building, boolean uncovered, long location) {
		this.building = building;
		this.uncovered = uncovered;
		this.location = location;
	}

	/**
	 * @return The building currently on this land.
	 */
	public Building getBuilding() {
		// May be null, always so for lands built with the location-only constructor.
		return building;
	}

	public long getLocation() {
		return location;
	}

	/**
	 * @return true if the land is uncovered, false otherwise. Uncovered lands will not have buildings.
	 */
	public boolean isUncovered () {
		return uncovered;
	}
}
