/*
 * Pairs a label with a drawable id for a list row; toString supplies the displayed label.
 */
package ata.squid.common.tutorial;

public class Item {
    public final String text;
    public final int resIcon;
    public Item(String text, int resIcon) {
        this.text = text;
        this.resIcon = resIcon;
    }
    @Override
    public String toString() {
        return text;
    }
}
