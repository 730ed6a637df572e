/*
 * Lets the player choose which kinds of users may write on their wall and saves that choice to the
 * server. onViewCreated loads the current filter into existingPermissions, and reloadPermissions
 * builds two lists from all UserPermissionFlag values. One is a real checkable list; the other is
 * a dummy list with every row forced checked, shown in its place while the select-all item is
 * checked. An empty permission set corresponds to select-all. dismiss compares the current
 * selection with existingPermissions and offers to save or discard when they differ.
 */
package ata.squid.pimd.social;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.viewmodel.CreationExtras;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.squid.core.models.social.UserCommentPermissions;
import ata.squid.core.models.social.UserPermissionFlag;
import ata.squid.pimd.R;
import ata.squid.pimd.widget.GenericContainerFragment;

import java.util.ArrayList;
import java.util.HashSet;

public class WallSettingsFragment extends GenericContainerFragment {
    private ListView listView;
    private ListView dummyListView;
    private WallSettingsItemView selectAllItem;
    private HashSet<Integer> existingPermissions;

    /**
     * Checked item ids are flag values, because the adapter reports stable ids equal to
     * getValue(); with select-all checked the result is empty.
     */
    private HashSet<Integer> getCheckedPermissions() {
        final HashSet<Integer> result = new HashSet<>();

        if (!selectAllItem.isChecked()) {
            for (long permissionId : listView.getCheckedItemIds()) {
                result.add((int) permissionId);
            }
        }

        return result;
    }

    private void onSave(View view) {
        ArrayList<Integer> selectedPermissions = new ArrayList<>(getCheckedPermissions());
        // Saving is refused when select-all is off and no row is checked, because an empty list
        // already means select-all. For example, unchecking select-all and every row shows the
        // alert and sends nothing.
        if (!selectAllItem.isChecked() && selectedPermissions.isEmpty()) {
            ActivityUtils.showAlertDialog(requireActivity(), ActivityUtils.tr(R.string.wall_settings_nothing_selected));
            return;
        }

        // The selected flag values are sent as a list; an empty list is sent when select-all is
        // checked.
        core.messageManager.setUserCommentPermissions(selectedPermissions, new RemoteClient.Callback<Void>() {
            @Override
            public void onSuccess(Void v) {
                final Activity activity = getBaseActivity();
                // Skips the toast and the dismiss when the activity is gone or closing.
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                ActivityUtils.makeToast(activity, R.string.wall_settings_updated, Toast.LENGTH_LONG).show();
                // Calls the base dismiss directly, because existingPermissions is not updated
                // after a save and the overridden dismiss would otherwise prompt again.
                WallSettingsFragment.super.dismiss();
            }

            @Override
            public void onFailure(RemoteClient.Failure e) {
                final Activity activity = getBaseActivity();
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                ActivityUtils.makeToast(activity, R.string.default_error_message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onToggleSelectAll(View view) {
        // Only the visible list changes; the real list keeps its checks while hidden, so
        // unchecking select-all brings back the earlier choice.
        selectAllItem.toggle();
        listView.setVisibility(selectAllItem.isChecked() ? View.GONE : View.VISIBLE);
        dummyListView.setVisibility(selectAllItem.isChecked() ? View.VISIBLE : View.GONE);
    }

    private void reloadPermissions() {
        final UserPermissionFlag[] available = UserPermissionFlag.values();
        // If the user is not blocking any kind of users then check all permissions again.
        final boolean selectAll = existingPermissions.isEmpty();

        selectAllItem.setVisibility(View.VISIBLE);
        selectAllItem.setChecked(selectAll);

        // The dummy list always shows every row checked, since its adapter forces the checked
        // state.
        dummyListView.setAdapter(new WallSettingsListAdapter(requireContext(), available, true));
        dummyListView.setVisibility(selectAll ? View.VISIBLE : View.GONE);

        listView.setAdapter(new WallSettingsListAdapter(requireContext(), available, false));
        listView.setVisibility(selectAll ? View.GONE : View.VISIBLE);

        // Check already allowed permissions.
        for (int i = 0; i < available.length; ++i) {
            // Row i matches available[i] because both adapters are built from this same array.
            if (existingPermissions.contains(available[i].getValue())) {
                listView.setItemChecked(i, true);
            }
        }
    }

    @Override
    public void dismiss() {
        // Check for any unsaved changes.
        final HashSet<Integer> permissions = selectAllItem.isChecked() ? new HashSet<>() : getCheckedPermissions();

        if (!permissions.equals(existingPermissions)) {
            // Save goes through onSave, which closes the fragment only after the server accepts;
            // Don't save closes it without another check.
            ActivityUtils.showConfirmationDialog(
                    requireActivity(),
                    ActivityUtils.tr(R.string.wall_settings_unsaved_changes_message),
                    R.string._save, R.string._dont_save,
                    this::onSave,
                    view -> super.dismiss());
        } else {
            super.dismiss();
        }
    }

    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        // Replaces the default creation extras with an empty set, so view model factories used
        // here get none of the default extras.
        return CreationExtras.Empty.INSTANCE;
    }

    @Override
    public String getTitle() {
        return ActivityUtils.tr(R.string.wall_settings_title).toString();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        core.messageManager.getUserCommentPermissions(new RemoteClient.Callback<UserCommentPermissions>() {
            @Override
            public void onSuccess(UserCommentPermissions settings) {
                // Ignores the reply if the fragment is no longer attached, so the views are not
                // touched after they are gone.
                if (getActivity() == null || !WallSettingsFragment.this.isAdded()) return;
                existingPermissions = new HashSet<>();
                // A null filter is treated as empty, which reloadPermissions shows as select-all.
                if (settings.writePermissionFilter != null) {
                    existingPermissions.addAll(settings.writePermissionFilter);
                }
                reloadPermissions();
            }

            @Override
            public void onFailure(RemoteClient.Failure e) {
                // On failure only a toast is shown; the lists stay empty and the select-all item
                // stays hidden.
                if (getBaseActivity() != null && WallSettingsFragment.this.isAdded()) {
                    ActivityUtils.makeToast(getBaseActivity(), R.string.default_error_message, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public View setupView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.wall_settings_dialog, container, false);
        listView = view.findViewById(R.id.wall_settings_list);
        dummyListView = view.findViewById(R.id.wall_settings_dummy_list);

        final ViewGroup selectAllParent = view.findViewById(R.id.wall_settings_item_select_all_parent);
        // The select-all row is built in code and kept hidden until reloadPermissions runs, so it
        // cannot be toggled before the data arrives.
        selectAllParent.addView(selectAllItem = new WallSettingsItemView(requireContext()));
        selectAllItem.setVisibility(View.GONE);
        selectAllItem.setOnClickListener(this::onToggleSelectAll);
        selectAllItem.setText(R.string.wall_settings_select_all);

        view.findViewById(R.id.wall_settings_save).setOnClickListener(this::onSave);

        return view;
    }

    /**
     * Maps each permission flag to one row; with forceCheck every row is drawn checked, which the
     * dummy list uses.
     */
    public static class WallSettingsListAdapter extends ArrayAdapter<UserPermissionFlag> {
        private final UserPermissionFlag[] availablePermissions;
        private final boolean forceCheck;
        private final Context context;

        public WallSettingsListAdapter(@NonNull Context context, UserPermissionFlag[] availablePermissions, boolean forceCheck) {
            super(context, R.layout.wall_settings_item, availablePermissions);
            this.context = context;
            this.availablePermissions = availablePermissions;
            this.forceCheck = forceCheck;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public long getItemId(int position) {
            // The row id is the flag's value, which getCheckedPermissions turns back into an int.
            return availablePermissions[position].getValue();
        }

        @NonNull
        @Override
        public View getView(int position, View view, @NonNull ViewGroup parent) {
            WallSettingsItemView itemView = (WallSettingsItemView) view;
            // Recycled rows are reused; the cast assumes every row view is a WallSettingsItemView,
            // which this method alone creates.
            if (itemView == null) {
                itemView = new WallSettingsItemView(this.context);
            }

            itemView.setText(availablePermissions[position].toString());
            // Without forceCheck the checked state is not set here, so the real list's choices are
            // not changed by the adapter.
            if (forceCheck) {
                itemView.setChecked(true);
            }

            return itemView;
        }
    }
}
