package ata.squid.core.meta;

/**
 * Represents a model that can be cached and stored locally.
 */
public abstract class LocalModel extends Model {
	/**
	 * Represents the prevously saved hash for this model
	 */
	@NotJson
	public int cachedHash;
	
	/**
	 * Marked NotJson so it is kept out of the JSON mapping.
	 */
	@NotJson
	public boolean cachedLocally;	
	
	/**
	 * Compared against cachedHash to tell whether the stored copy is stale.
	 */
	public abstract int modelHashCode();
}
