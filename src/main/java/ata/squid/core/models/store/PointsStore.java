/*
 * Holds the points store's exchange and rename prices as public fields, with no logic. Readers use
 * the values as they stand.
 */
package ata.squid.core.models.store;

import ata.core.meta.Model;

/**
 * The points store's rates: moneyCost points buy moneyExchanged cash, a username change costs
 * nameCost points (free with a name token), and url is an optional page shown below the store.
 */
public class PointsStore extends Model {
    public long moneyCost;
    public long moneyExchanged;
    public int nameCost;
    public boolean useNameToken;
    public String url;
}
