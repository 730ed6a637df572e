/*
 * Inventory update that also carries a result code and description text.
 */
package ata.squid.core.models.player;

public class InventoryUpdateWithResult extends InventoryUpdate {
    public Integer result;
    public String description;
}
