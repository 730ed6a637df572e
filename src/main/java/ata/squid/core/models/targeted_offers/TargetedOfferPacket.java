/*
 * Holds one delivery of offers, with regular and store offers in separate lists and a flag for new
 * offers.
 */
package ata.squid.core.models.targeted_offers;

import ata.core.meta.Model;

import java.util.List;

/**
 * The active targeted offers the server sends with the login packet and on request: regular offers
 * (bought with points, cash or items) and store (IAP) offers in separate lists.
 */
public class TargetedOfferPacket extends Model {
    public boolean hasNewOffers;
    public List<TargetedOfferInstance> targetedOffers;
    public List<TargetedOfferInstance> targetedOffersIap;
}
