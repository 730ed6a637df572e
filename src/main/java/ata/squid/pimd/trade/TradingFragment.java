/*
 * Sets up the shared trading screen with this app's filter and sort options. Each option pairs a
 * numeric id with a display label, and during onCreate both lists go to the base class after an
 * ascending default sort order is set.
 */
package ata.squid.pimd.trade;

import android.os.Bundle;
import android.util.Pair;

import ata.squid.common.trade.TradingCommonFragment;

import java.util.ArrayList;
import java.util.Arrays;

public class TradingFragment extends TradingCommonFragment {
    private ArrayList<Pair<Integer, String>> filters = new ArrayList<Pair<Integer, String>>(Arrays.asList(
            new Pair<>(0, "All"),
            new Pair<>(2, "Rewards"),
            new Pair<>(3, "Chests"),
            new Pair<>(5, "Furnishings")
    ));

    private ArrayList<Pair<Integer, String>> sorts = new ArrayList<Pair<Integer, String>>(Arrays.asList(
            new Pair<>(0, "Recent"),
            new Pair<>(1, "Name"),
            new Pair<>(2, "Power")
    ));


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        defaultSortOrderIncreasing = true;
        setFilterAndSortOptions(filters, sorts);
    }
}
