/*
 * Pairs a sticker's name with the item id that the sticker menu uses to fetch its image and check
 * the inventory.
 */
package ata.squid.pimd.social;

import ata.core.meta.Model;

public class StickerInfo extends Model {
    public String name;
    public Integer stickerId;

    public StickerInfo(String name, Integer stickerId) {
        this.name = name;
        this.stickerId = stickerId;
    }
}
