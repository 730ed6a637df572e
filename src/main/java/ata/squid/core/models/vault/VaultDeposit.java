/*
 * Data model of a vault's balance, withdrawn, deposited, vault and points amounts.
 */
package ata.squid.core.models.vault;

import ata.core.meta.Model;

public class VaultDeposit extends Model {
    public long balance;
    public long withdrawn;
    public long deposited;
    public long vault;
    public long points;
}
