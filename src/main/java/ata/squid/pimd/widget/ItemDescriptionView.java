/*
 * LinearLayout that inflates the item_dialog_description layout into itself when built in code; it
 * offers only the single-Context constructor.
 */
package ata.squid.pimd.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import ata.squid.pimd.R;

public class ItemDescriptionView extends LinearLayout {
    public ItemDescriptionView(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.item_dialog_description, this);
    }
}
