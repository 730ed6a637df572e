/*
 * Lists the devices linked to the signed-in account and lets the user remove one. Each load
 * fetches the devices info, shows its status message in the normal or warning view, sorts the
 * devices by lastSeen (newest first) and inflates one row per device. Each row's remove button
 * carries its row index. doRemoveDevice stores that index in removeIndex, asks an extra
 * confirmation for row 0, then confirmRemoveDevice asks again and sends the removal. Removing row
 * 0 restarts the app; any other removal reloads the list, and removeIndex returns to -1 on cancel
 * or completion.
 */
package ata.squid.common.link;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.common.widget.SkinnedAlertDialog;
import ata.squid.core.Channel;
import ata.squid.core.models.link.LinkedDevice;
import ata.squid.core.models.link.LinkedDevicesInfo;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DeviceLinkingCommonActivity extends BaseActivity {
	/**
	 * Base id for device rows: row i gets DEVICE_ID_0 + i, so rows 0, 1 and 2 get ids 128, 129 and
	 * 130.
	 */
	public static int DEVICE_ID_0 = 128;

	@Injector.InjectView(R.id.device_linking_message_normal)
	TextView messageNormalView;
	@Injector.InjectView(R.id.device_linking_message_warning)
	TextView messageWarningView;
	@Injector.InjectView(R.id.device_linking_devices)
	ViewGroup devicesView;

	/**
	 * Holds the sorted list from the latest load; row indices and remove-button tags index into
	 * it.
	 */
	List<LinkedDevice> devices;
	/**
	 * Row index of the device pending removal, or -1 when none; the removal callbacks read it to
	 * choose between restarting and reloading.
	 */
	int removeIndex = -1;

	@Override
	public void onLogin() throws RemoteClient.FriendlyException {
		setContentViewWithActionBarShell(R.layout.device_linking);
		setTitle(R.string.device_linking_title);

		reloadLinkedDevicesInfo();
	}

	/**
	 * Hides both messages and clears the rows before each fetch, so a reload after a removal
	 * starts from an empty list. Cancelling the loading dialog finishes the activity.
	 */
	public void reloadLinkedDevicesInfo() {
		messageNormalView.setVisibility(View.GONE);
		messageWarningView.setVisibility(View.GONE);
		devicesView.removeAllViews();

		core.linkManager.getLinkedDevicesInfo(new ProgressCallback<LinkedDevicesInfo>(getString(R.string._loading), true, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		}) {
			@Override
			public void onResult(LinkedDevicesInfo result) throws RemoteClient.FriendlyException {
				// NORMAL shows the message in the normal style. Any other value shows it as
				// a warning.
				if (result.status_message_state == LinkedDevicesInfo.State.NORMAL) {
					messageNormalView.setText(result.status_message);
					messageNormalView.setVisibility(View.VISIBLE);
				} else {
					messageWarningView.setText(result.status_message);
					messageWarningView.setVisibility(View.VISIBLE);
				}

				// Most recently seen devices first
				Collections.sort(devices = result.devices, new Comparator<LinkedDevice>() {
					@Override
					public int compare(LinkedDevice a, LinkedDevice b) {
						// Sorts by lastSeen, newest first: for a.lastSeen 100 and b.lastSeen 250,
						// diff is 150, so b sorts before a; the clamps keep a large long
						// difference from wrapping when cast to int.
						long diff = b.lastSeen - a.lastSeen;
						if (diff >= Integer.MAX_VALUE) return Integer.MAX_VALUE;
						if (diff <= Integer.MIN_VALUE) return Integer.MIN_VALUE;
						return (int)diff;
					}
				});

				LayoutInflater inflater = getLayoutInflater();

				View.OnClickListener listener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						doRemoveDevice(v);
					}
				};

				for (int i = 0; i < devices.size(); i++) {
					LinkedDevice device = devices.get(i);

					// With attachToRoot true, inflate returns devicesView itself, so this lookup
					// searches every row inflated so far.
					View deviceView = inflater.inflate(i == 0 ? R.layout.this_linked_device : R.layout.linked_device, devicesView, true).findViewById(R.id.linked_device);

					// Renaming the row's id means the next row's lookup finds only the newly
					// inflated view and not this one.
					deviceView.setId(DEVICE_ID_0 + i);

					// Row 0 uses the this_linked_device layout and gets no channel label.
					if (i != 0) {
						int channel = device.channel;
						// Channels without their own label use the first entry
						if (channel != Channel.IPHONE && channel != Channel.ANDROID) channel = 0;
						((TextView)deviceView.findViewById(R.id.linked_device_channel)).setText(getResources().getStringArray(R.array.channel)[channel]);
					}

					((TextView)deviceView.findViewById(R.id.linked_device_last_seen)).setText(Utility.formatFuzzyTimeSince(device.lastSeen));

					View removeButton = deviceView.findViewById(R.id.linked_device_remove);
					// The index stored here is what doRemoveDevice reads back to find the device.
					removeButton.setTag(i);
					removeButton.setOnClickListener(listener);
				}
			}
		});
	}

	public void doRemoveDevice(View view) {
		removeIndex = (Integer)view.getTag();
		final LinkedDevice device = devices.get(removeIndex);

		// Removing the device in row 0 needs an extra confirmation before the general one; other
		// rows go straight to confirmRemoveDevice.
		if (removeIndex == 0) {
			final SkinnedAlertDialog dialog = new SkinnedAlertDialog(this);
			dialog.setTitle(R.string.device_linking_remove_current_confirm_title);
			dialog.setMessage(getString(R.string.device_linking_remove_current_confirm_message));
			dialog.addButton(ActivityUtils.tr(R.string._cancel), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			});
			dialog.addButton(ActivityUtils.tr(R.string._continue), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Continue opens the second confirmation, which still uses removeIndex; only
					// cancel resets it.
					confirmRemoveDevice();
					dialog.dismiss();
				}
			});
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					removeIndex = -1;
				}
			});
			dialog.show();
		} else confirmRemoveDevice();
	}

	/**
	 * Expects removeIndex to have been set by doRemoveDevice.
	 */
	public void confirmRemoveDevice() {
		final LinkedDevice device = devices.get(removeIndex);

		final SkinnedAlertDialog dialog = new SkinnedAlertDialog(this);
		dialog.setTitle(R.string.device_linking_remove_confirm_title);
		dialog.setMessage(getString(R.string.device_linking_remove_confirm_message));
		dialog.addButton(ActivityUtils.tr(R.string._continue), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The server is given the device's channel and lastSeen to pick the device.
				core.linkManager.removeDevice(device.channel, device.lastSeen, new ProgressCallback<Void>(getString(R.string.device_linking_removing)) {
					@Override
					public void onComplete() {
						super.onComplete();
						// Clears the pending index once the request is done.
						removeIndex = -1;
					}

					@Override
					public void onResult(Void result) throws RemoteClient.FriendlyException {
						// For row 0, clears the product cache, stops billing, logs out of help and
						// restarts core, then relaunches the app's launch intent with CLEAR_TOP;
						// other rows just reload the list.
						if (removeIndex == 0) {
							Intent i = getBaseContext().getPackageManager()
									.getLaunchIntentForPackage(getBaseContext().getPackageName());
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

							// Clear product cache
							core.androidStoreManager.clearProductCache();
							core.tunaAndroidStoreManager.stopBillingService();

							core.helpshiftManager.logout();

							core.restart();

							startActivity(i);
						} else reloadLinkedDevicesInfo();
					}
				});
				dialog.dismiss();
			}
		});
		dialog.addButton(ActivityUtils.tr(R.string._cancel), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				removeIndex = -1;
			}
		});
		dialog.show();
	}
}
