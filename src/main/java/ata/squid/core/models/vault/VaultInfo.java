/*
 * Data model with the vault's tax rate and its minimum deposit amount.
 */
package ata.squid.core.models.vault;

import ata.core.meta.Model;

public class VaultInfo extends Model {
    public double taxRate;
    public long minimumDeposit;
}
