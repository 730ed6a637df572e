/*
 * Shows the current linked device's last-seen time, a button to disconnect it, and a button that
 * opens the full device list. reloadLinkedDevicesInfo fetches and sorts the linked devices, takes
 * the first as the current device, wires up the views, and then reports success, or a "No devices"
 * failure, to an optional parent callback. Disconnecting passes through two confirmation dialogs,
 * then removes the device, runs account-disconnect cleanup, and either force-quits or restarts the
 * app.
 */
package ata.squid.pimd.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.viewmodel.CreationExtras;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.squid.common.BaseFragment;
import ata.squid.common.widget.SkinnedAlertDialog;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.link.LinkedDevice;
import ata.squid.core.models.link.LinkedDevicesInfo;
import ata.squid.pimd.R;

import com.qwerjk.better_text.MagicTextView;

import java.util.Collections;

public class SettingsAccountDevicesFragment extends BaseFragment {
    private MagicTextView deviceListButton;
    private MagicTextView currentDeviceTimeStamp;
    private MagicTextView currentDeviceDisconnectButton;

    /**
     * Set only when a fetch returns at least one device. The click handlers that use it are
     * attached in setDeviceViews, so they exist only after that.
     */
    private LinkedDevice currentDevice;

    /**
     * Second confirmation. The force-quit note is appended to the message only when the app will
     * quit rather than restart after disconnecting.
     */
    private void confirmRemoveCurrentDevice() {
        SkinnedAlertDialog alertDialog = new SkinnedAlertDialog(getContext());
        alertDialog.setTitle(R.string.device_linking_remove_confirm_title);
        StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.device_linking_remove_confirm_message));
        if (SquidApplication.sharedApplication.forceQuitOnDisconnect) {
            sb.append(getString(R.string.device_linking_force_quit_message));
        }
        alertDialog.setMessage(sb);

        alertDialog.addButton(ActivityUtils.tr(R.string._continue), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Identifies the device to the link manager by its channel and last-seen value.
                core.linkManager.removeDevice(currentDevice.channel, currentDevice.lastSeen,
                        new BaseFragment.ProgressCallback<Void>(getBaseActivity(), getString(R.string.device_linking_removing)) {
                            @Override
                            public void onResult(Void v)
                                    throws RemoteClient.FriendlyException {
                                SquidApplication.sharedApplication.doAccountDisconnectCleanup();

                                if (SquidApplication.sharedApplication.forceQuitOnDisconnect) {
                                    SquidApplication.sharedApplication.forceShutdown(getActivity());
                                } else {
                                    // Restart the app from its launch activity.
                                    Context context = getContext();
                                    // Relaunches from the launch activity with
                                    // FLAG_ACTIVITY_CLEAR_TOP after core.restart, the same as the
                                    // list fragment's current-device path.
                                    Intent intent = context.getPackageManager()
                                            .getLaunchIntentForPackage(context.getPackageName());
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                    core.restart();
                                    startActivity(intent);
                                }
                            }
                        });
                alertDialog.dismiss();
            }
        });
        alertDialog.addButton(ActivityUtils.tr(R.string._cancel), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
            }
        });
        alertDialog.show();
    }

    /**
     * First confirmation. Continue opens confirmRemoveCurrentDevice; Cancel just closes the
     * dialog.
     */
    private void doRemoveCurrentDevice(View view) {
        final SkinnedAlertDialog alertDialog = new SkinnedAlertDialog(getContext());
        alertDialog.setTitle(R.string.device_linking_remove_current_confirm_title);
        alertDialog.setMessage(getString(R.string.device_linking_remove_current_confirm_message));
        alertDialog.addButton(ActivityUtils.tr(R.string._cancel), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
            }
        });
        alertDialog.addButton(ActivityUtils.tr(R.string._continue), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmRemoveCurrentDevice();
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    private void initViews(View parentView) {
        deviceListButton = (MagicTextView) parentView.findViewById(R.id.account_management_device_linking);
        currentDeviceTimeStamp = (MagicTextView) parentView.findViewById(R.id.linked_device_last_seen);
        currentDeviceDisconnectButton = (MagicTextView) parentView.findViewById(R.id.linked_device_remove);
    }

    /**
     * Requires currentDevice to be set. Listeners are attached here, so both buttons do nothing
     * until the first successful fetch.
     */
    private void setDeviceViews() {
        currentDeviceTimeStamp.setText(Utility.formatFuzzyTimeSince(currentDevice.lastSeen));
        currentDeviceDisconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doRemoveCurrentDevice(view);
            }
        });
        currentDeviceDisconnectButton.setTag(Integer.valueOf(0));

        deviceListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = new SettingsAccountDeviceListFragment();
                FragmentTransaction transaction = getBaseActivity().getSupportFragmentManager().beginTransaction();
                // Replaces the content of the settings_page container and adds the change to the
                // back stack, so Back returns to this page.
                transaction.replace(R.id.settings_page, fragment, null);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.settings_page_account_devices, container, false);
        initViews(v);
        return v;
    }

    /**
     * parentCallback may be null. Success is reported with a null value after the views are wired.
     * A null or empty device list leaves the views and currentDevice unchanged and reports a
     * failure instead.
     */
    public void reloadLinkedDevicesInfo(final RemoteClient.Callback parentCallback) {
        DialogInterface.OnCancelListener onFetchDevicesInfoCanceled = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                getBaseActivity().finish();
            }
        };

        // Cancelling the loading dialog finishes the hosting activity.
        core.linkManager.getLinkedDevicesInfo(new ProgressCallback<LinkedDevicesInfo>(getBaseActivity(), getString(R.string._loading), true, onFetchDevicesInfoCanceled) {
            @Override
            public void onResult(final LinkedDevicesInfo info)
                    throws RemoteClient.FriendlyException {
                if (info.devices != null && info.devices.size() > 0) {
                    Collections.sort(info.devices);
                    currentDevice = info.devices.get(0);

                    setDeviceViews();

                    if (parentCallback != null) {
                        parentCallback.onSuccess(null);
                    }
                } else {
                    if (parentCallback != null) {
                        parentCallback.onFailure(new RemoteClient.Failure("No devices"));
                    }
                }
            }
        });
    }

    @Override
    public void updateView() {
        super.updateView();

        // A plain refresh has no one to notify, so no parent callback is passed.
        reloadLinkedDevicesInfo(null);
    }

    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }
}
