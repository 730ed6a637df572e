/*
 * Lets the user pick one entry from a list and returns it to the caller. Display names and values
 * arrive as two array-list extras that are matched by position. The continue button stays disabled
 * until a row is clicked. The value at the checked position is then returned under "selection"
 * with RESULT_OK.
 */
package ata.squid.common;

import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;

import java.util.ArrayList;
import java.util.List;

public class SelectMessageCommonActivity extends BaseActivity {

    public static final String PARAM_TITLE = "title";
    public static final String PARAM_ITEM_NAMES = "item_names";
    public static final String PARAM_ITEM_VALUES = "item_values";

    public static final String RESULT_SELECTION_KEY = "selection";

    @Injector.InjectView(R.id.select_message_continue_button) View continueButton;
    @Injector.InjectView(R.id.select_message_list           ) ListView list;

    protected ArrayList<String> itemNames;
    /**
     * Must line up one-to-one with itemNames, since the checked position in the name list indexes
     * this list.
     */
    protected ArrayList<Parcelable> itemValues;

    public static class SelectMessageItemViewHolder {
        @Injector.InjectView(R.id.select_message_item_name) TextView name;
    }

    public class ItemAdapter extends
            Injector.InjectorAdapter<SelectMessageItemViewHolder, String> {

        public ItemAdapter(List<String> list) {
            super(SelectMessageCommonActivity.this, R.layout.select_message_item,
                SelectMessageItemViewHolder.class, list);
        }

        @Override
        public void bindView(int position, String itemName, View view, ViewGroup parent,
                SelectMessageItemViewHolder holder) {
            holder.name.setText(itemName);
        }
    }

    public void onContinue() {
        // The checked position is read, not the clicked one, so the list needs a single-choice
        // mode for a click to check a row.
        int position = list.getCheckedItemPosition();
        Parcelable itemValue = itemValues.get(position);

        Intent returnIntent = new Intent();
        returnIntent.putExtra(RESULT_SELECTION_KEY, itemValue);

        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        setContentViewWithActionBarShell(R.layout.select_message);

        String title = getIntent().getStringExtra(PARAM_TITLE);
        if (title != null) {
            setTitle(title);
        }

        itemNames = getIntent().getStringArrayListExtra(PARAM_ITEM_NAMES);
        itemValues = getIntent().getParcelableArrayListExtra(PARAM_ITEM_VALUES);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onContinue();
            }

        });
        // Enabled by onItemClick, so onContinue only runs after a row has been clicked.
        continueButton.setEnabled(false);

        // Rows show only the names; the values stay in itemValues until continue.
        ItemAdapter adapter = new ItemAdapter(itemNames);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                continueButton.setEnabled(true);
            }

        });
    }

}
