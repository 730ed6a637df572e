/*
 * Price, wait time and uptime figures for posting a player announcement.
 */
package ata.squid.core.models.chat;

import ata.core.meta.Model;

public class PlayerAnnouncementInfo extends Model {
    public int price;
    public long waitTime;
    public boolean priceChanged;
    public int uptime;
}
