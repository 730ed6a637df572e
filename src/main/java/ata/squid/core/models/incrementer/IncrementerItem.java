/*
 * Holds one incrementer entry as plain public fields on a serializable model, with its start and
 * end times and a flag for showing its message.
 */
package ata.squid.core.models.incrementer;

import ata.core.meta.Model;

import java.io.Serializable;

public class IncrementerItem extends Model implements Serializable {
	public int id;
	public int hookId;
	public int interval;
	public int capMax;
	public String name;
	public int unitId;

	public long startDate;
	public long endDate;

	public String message;
	public boolean showMessage;
}
