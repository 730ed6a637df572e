/*
 * Model subclass holding the latest invalidation id and the invalidation strings.
 */
package ata.core.media;

import ata.core.meta.Model;

import java.util.List;

public class AssetInvalidationResult extends Model {
	
	public int latestInvalidationId;
	public List<String> invalidations;
}
