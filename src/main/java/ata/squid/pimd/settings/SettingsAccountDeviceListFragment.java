/*
 * Lists every linked device of the account and lets the user disconnect any one of them.
 * reloadLinkedDevicesInfo fetches the devices behind a progress dialog, sorts them, stores them in
 * devicesInfo and rebuilds the rows; the first entry after sorting is treated as this device and
 * gets its own layout. Removal flows through doRemoveDevice and confirmRemoveDevice, which share
 * the chosen row index in removeIndex (-1 when no removal is in progress). Removing entry 0 runs
 * account-disconnect cleanup and then force-quits or restarts the app; removing any other entry
 * reloads the list.
 */
package ata.squid.pimd.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.viewmodel.CreationExtras;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.squid.common.BaseActivity;
import ata.squid.common.BaseFragment;
import ata.squid.common.widget.SkinnedAlertDialog;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.link.LinkedDevice;
import ata.squid.core.models.link.LinkedDevicesInfo;
import ata.squid.pimd.R;

import com.qwerjk.better_text.MagicTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SettingsAccountDeviceListFragment extends BaseFragment {
    private LinearLayout devicesListView;
    private MagicTextView messageNormalView;
    private MagicTextView messageWarningView;

    /**
     * Rows added to devicesListView on the last build, kept so setDeviceViews can remove exactly
     * those before rebuilding.
     */
    private List<View> devicesViews;
    private LinkedDevicesInfo devicesInfo;

    /**
     * Base for the ids given to rows: row i gets DEVICE_ID_0 + i, for example row 2 gets 130.
     */
    private static int DEVICE_ID_0 = 128;
    /**
     * Row index chosen for removal, read from the button tag. It is reset to -1 on cancel or when
     * the remove request completes.
     */
    private int removeIndex = -1;


    /**
     * Requires removeIndex to point into devicesInfo.devices. The device is captured now, so the
     * request uses it even if the list is later reloaded.
     */
    private void confirmRemoveDevice() {
        final LinkedDevice device = devicesInfo.devices.get(removeIndex);

        SkinnedAlertDialog alertDialog = new SkinnedAlertDialog(getContext());
        alertDialog.setTitle(R.string.device_linking_remove_confirm_title);
        alertDialog.setMessage(getString(R.string.device_linking_remove_confirm_message));
        alertDialog.addButton(ActivityUtils.tr(R.string._continue), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Captured before the asynchronous call, so forceShutdown receives the activity
                // that started the removal.
                final BaseActivity activity = getBaseActivity();
                core.linkManager.removeDevice(device.channel, device.lastSeen, new BaseFragment.ProgressCallback<Void>(activity, getString(R.string.device_linking_removing)) {
                    @Override
                    public void onResult(Void v)
                            throws RemoteClient.FriendlyException {
                        // removeIndex is still set here because onComplete resets it afterwards.
                        // Index 0 is the current device, so the session is torn down instead of
                        // reloading the list.
                        if (removeIndex == 0) {
                            SquidApplication.sharedApplication.doAccountDisconnectCleanup();

                            if (SquidApplication.sharedApplication.forceQuitOnDisconnect) {
                                SquidApplication.sharedApplication.forceShutdown(activity);
                            } else {
                                // Restart the app from its launch activity.
                                Context context = getContext();
                                // Relaunches the launch activity with FLAG_ACTIVITY_CLEAR_TOP.
                                // core.restart runs before the activity starts, so the new screen
                                // sees a restarted core.
                                Intent intent = context.getPackageManager()
                                        .getLaunchIntentForPackage(context.getPackageName());
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                core.restart();
                                startActivity(intent);
                            }
                        } else {
                            reloadLinkedDevicesInfo();
                        }
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        removeIndex = -1;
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
        // Cancelling from either confirmation dialog clears the pending index, so a stale index is
        // not reused.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                removeIndex = -1;
            }
        });
        alertDialog.show();
    }

    private void createDeviceList() {
        for (int i = 0; i < this.devicesInfo.devices.size(); ++i) {
            LinkedDevice device = this.devicesInfo.devices.get(i);
            int layoutId = (i == 0) ? R.layout.this_linked_device : R.layout.linked_device;
            LayoutInflater inflater = getLayoutInflater();
            // With attachToRoot true, inflate returns devicesListView itself, so the lookup below
            // searches every row.
            View root = inflater.inflate(layoutId, devicesListView, true);
            View deviceEntry = root.findViewById(R.id.linked_device);
            // Renaming the found entry means the next iteration's lookup of R.id.linked_device
            // finds the newly inflated row rather than an earlier one.
            deviceEntry.setId(DEVICE_ID_0 + i);

            MagicTextView channel = deviceEntry.findViewById(R.id.linked_device_channel);
            if (i == 0) {
                channel.setText(getResources().getString(R.string.this_linked_device_current_device));
            } else {
                int index = device.channel;
                // Any channel other than 12 or 15 uses entry 0 of the channel array. For example,
                // channel 7 shows channelList[0], while channel 15 shows channelList[15].
                if (index != 12 && index != 15) {
                    index = 0;
                }
                String[] channelList = getResources().getStringArray(R.array.channel);
                channel.setText(channelList[index]);
            }

            MagicTextView lastSeen = deviceEntry.findViewById(R.id.linked_device_last_seen);
            lastSeen.setText(Utility.formatFuzzyTimeSince(device.lastSeen));

            MagicTextView disconnectButton = deviceEntry.findViewById(R.id.linked_device_remove);
            // The row index travels in the tag, and doRemoveDevice reads it back into removeIndex.
            disconnectButton.setTag(Integer.valueOf(i));
            disconnectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    doRemoveDevice(view);
                }
            });

            devicesViews.add(deviceEntry);
        }
    }

    /**
     * Removing the current device (index 0) needs an extra confirmation before the common one.
     * Other rows go straight to confirmRemoveDevice.
     */
    private void doRemoveDevice(View view) {
        removeIndex = ((Integer) view.getTag()).intValue();

        if (removeIndex == 0) {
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
                    confirmRemoveDevice();
                    alertDialog.dismiss();
                }
            });
            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    removeIndex = -1;
                }
            });
            alertDialog.show();
        } else {
            confirmRemoveDevice();
        }
    }

    private void initViews(View rootView) {
        messageNormalView = (MagicTextView) rootView.findViewById(R.id.device_linking_message_normal);
        messageWarningView = (MagicTextView) rootView.findViewById(R.id.device_linking_message_warning);
        devicesListView = (LinearLayout) rootView.findViewById(R.id.device_linking_devices);

        // Both messages stay hidden until setDeviceWarningMsg shows the one that matches the
        // fetched state.
        messageNormalView.setVisibility(View.GONE);
        messageWarningView.setVisibility(View.GONE);
        devicesViews = new ArrayList<View>();
    }

    private void reloadLinkedDevicesInfo() {
        // Cancelling the loading dialog closes the whole activity, not just this fragment.
        DialogInterface.OnCancelListener onFetchDevicesInfoCanceled = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                getBaseActivity().finish();
            }
        };

        core.linkManager.getLinkedDevicesInfo(new ProgressCallback<LinkedDevicesInfo>(getBaseActivity(), getString(R.string._loading), true, onFetchDevicesInfoCanceled) {
            @Override
            public void onResult(final LinkedDevicesInfo info)
                    throws RemoteClient.FriendlyException {
                // Sorting uses LinkedDevice's natural order, which decides which entry becomes
                // index 0 and gets the current-device layout.
                Collections.sort(info.devices);

                devicesInfo = info;

                if (isAdded()) { // The callback onResult might have come in after this fragment became obsolete.
                    setDeviceViews();
                }
            }
        });
    }

    private void setDeviceViews() {
        // Old rows are removed before new ones are added, so a reload does not duplicate entries.
        for (View v : devicesViews) {
            devicesListView.removeView(v);
        }

        setDeviceWarningMsg();
        createDeviceList();
    }

    /**
     * State NORMAL goes to the normal message view; any other state goes to the warning view.
     */
    private void setDeviceWarningMsg() {
        if (devicesInfo.status_message_state == LinkedDevicesInfo.State.NORMAL) {
            messageNormalView.setText(devicesInfo.status_message);
            messageNormalView.setVisibility(View.VISIBLE);
        } else {
            messageWarningView.setText(devicesInfo.status_message);
            messageWarningView.setVisibility(View.VISIBLE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.device_list, container, false);
        initViews(v);
        return v;
    }

    /**
     * Each refresh re-fetches the device list from the link manager.
     */
    @Override
    public void updateView() {
        super.updateView();

        reloadLinkedDevicesInfo();
    }

    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }
}
