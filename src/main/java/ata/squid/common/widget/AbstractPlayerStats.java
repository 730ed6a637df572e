/*
 * Base for player stat widgets that inflate a given layout into themselves and watch model objects
 * through java.util.Observer. Subclasses decide which observables they register with in
 * startObservation and must undo it in stopObservation.
 */
package ata.squid.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import java.util.Observer;

public abstract class AbstractPlayerStats extends LinearLayout implements Observer {
    /**
     * Static, so every stats widget shares the last seen values. A new widget showing an unchanged
     * amount does not blink again, and -1 makes the first real value count as a change.
     */
    protected static long cachedGold = -1;
    protected static long cachedSoldiers = -1;
    protected static long cachedSpies = -1;

    public AbstractPlayerStats(Context context, AttributeSet attrs, int layout) {
        super(context, attrs);
        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(layout, this, true);
    }

    /**
     * Registers with the models and pushes their current values into the views; stopObservation
     * must be called to unregister.
     */
    public abstract void startObservation();
    public abstract void stopObservation();
}
