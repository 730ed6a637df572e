/*
 * Split test variation that maps an item id to an asset name.
 */
package ata.squid.core.models.user;

import ata.core.meta.Model;

public class ItemImagesTestConfig extends Model {
    public String splitTestName;
    public int variation;
    public int itemId;
    public String assetName;
}
