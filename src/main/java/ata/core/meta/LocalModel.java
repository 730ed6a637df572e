package ata.core.meta;

/**
 * LocalModel is for models representing data that is stored
 * locally.
 *
 */
public abstract class LocalModel extends Model {

	/**
	 * A cached hash code of the model. Not written to json.
	 */
	@JsonModel.NotJson
	public int cachedHash;

	/**
	 * True if the object has been loaded from the local storage.
	 */
	@JsonModel.NotJson
	public boolean cachedLocally;

	/**
	 * @return The HashCode of the Object. This is used so that we
	 * can determine if the model object has changed.
	 */
	public abstract int modelHashCode();
}
