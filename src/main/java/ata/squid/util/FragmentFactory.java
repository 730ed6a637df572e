/*
 * Creates item-details fragments from a Bundle; callers reach the implementation through the
 * static sharedInstance field.
 */
package ata.squid.util;

import android.os.Bundle;

import ata.squid.common.widget.ItemDetailsCommonFragment;

public abstract class FragmentFactory {

    public static FragmentFactory sharedInstance;

    public abstract ItemDetailsCommonFragment createItemDetailsFragment(Bundle bundle);

}
