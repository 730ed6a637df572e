/*
 * Mutable holder for a reward's type label and numeric amount.
 */
package com.obtavel.android.sdk;

public final class ObtaVelReward {

    private String type;
    private double amount;

    public ObtaVelReward(String type, double amount) {

        this.type = type;
        this.amount = amount;
    }

    /**
     * A null amount becomes 0 and "2.5" becomes 2.5, while non-numeric text makes
     * Double.parseDouble throw NumberFormatException.
     */
    public ObtaVelReward(String type, String amount) {

        this(type, amount == null ? 0 : Double.parseDouble(amount));
    }

    public final String getType() {

        return type;
    }

    public final void setType(String type) {

        this.type = type;
    }

    public final double getAmount() {

        return amount;
    }

    public final void setAmount(double amount) {

        this.amount = amount;
    }
}
