/*
 * Shows a dialog for buying vote tokens for one unit, with a top image and a countdown to the
 * unit's next regeneration. Buy one purchases a single token directly. Buy multiple opens an
 * amount picker, and an OK result that comes back through onActivityResult is purchased the same
 * way; each successful purchase shows a toast and dismisses the dialog. A shared
 * ObservableTickableTimer drives onTick. It is started in onResume or updateView and cleared on
 * pause, on view teardown, on destroy, or when the countdown ends. Dismissal is passed on to the
 * parent fragment if it listens, otherwise to the activity.
 */
package ata.squid.pimd.widget;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.viewmodel.CreationExtras;

import ata.common.ActivityUtils;
import ata.common.timer.ObservableTickableTimer;
import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.squid.common.BaseDialogFragment;
import ata.squid.common.trade.ChooseItemAmountCommonActivity;
import ata.squid.pimd.R;

import org.json.JSONObject;

public class VoteTokenDialog extends BaseDialogFragment implements ObservableTickableTimer.TickableTimerObserver {
	/**
	 * Request code used both to launch the amount picker and to recognise its result in
	 * onActivityResult.
	 */
	public static final int BUY_MORE_ACTIVITY_RESULT_CODE = 3301;
	
	private int unitId;
	private int imageId;
	
	private final ObservableTickableTimer tickableTimer = new ObservableTickableTimer();
	private TextView timerText;
	
	/**
	 * Buys quantity tokens of unitId behind a progress callback. On success it shows toastText and
	 * dismisses the dialog. On failure only a ServerFailure is passed to the superclass handler,
	 * so other failure kinds end without any message here.
	 */
	private void buyTokens(int quantity, final CharSequence toastText) {
		core.purchaseManager.buyItem(unitId, quantity, new ProgressCallback<JSONObject>(getBaseActivity(), getString(R.string.store_buying_item)) {
			@Override
			public void onFailure(RemoteClient.Failure e) {
				// super handles ServerFailures
				if(e instanceof RemoteClient.ServerFailure) {
					super.onFailure(e);
				}
			}

			@Override
			public void onResult(JSONObject result) {
				ActivityUtils.makePrettyToast(VoteTokenDialog.this.getActivity(), toastText, Toast.LENGTH_SHORT).show();
				VoteTokenDialog.this.dismiss();
			}
		});
	}
	
	private void initListeners(View view) {
		TextView cancel = view.findViewById(R.id.token_dialog_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				VoteTokenDialog.this.dismiss();
			}
		});
		
		TextView buyMultiple = view.findViewById(R.id.token_dialog_buy_multiple);
		buyMultiple.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// make them buy from the chooseItemAmount screen
				Intent startWorkIntent = ChooseItemAmountCommonActivity.createIntent(unitId, true);
				// When the dialog has a parent fragment with an activity, the picker is launched
				// from that activity, so its result reaches that activity's onActivityResult
				// rather than this fragment's; only the fallback branch feeds this dialog's own
				// handler.
				if (getParentFragment() != null && getParentFragment().getActivity() != null) {
				    getParentFragment().getActivity().startActivityForResult(startWorkIntent, BUY_MORE_ACTIVITY_RESULT_CODE);
                } else {
					startActivityForResult(startWorkIntent, BUY_MORE_ACTIVITY_RESULT_CODE);
				}
			}
		});
		
		TextView buyOne = view.findViewById(R.id.token_dialog_buy_one);
		buyOne.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buyTokens(1, ActivityUtils.tr(R.string.marketplace_bought));
			}
		});
	}
	
	/**
	 * Call this to construct an instance of this class
	 * @param unitId ID of the unit whose tokens are bought
	 * @param resourceId Drawable ID for the top of this dialog
	 * @return Fragment that can be added to a FragmentManager
	 */
	public static VoteTokenDialog newInstance(int unitId, int resourceId) {
		VoteTokenDialog inst = new VoteTokenDialog();
		inst.unitId = unitId;
		inst.imageId = resourceId;
		
		return inst;
	}
	
	@Override
	public CreationExtras getDefaultViewModelCreationExtras() {
		return CreationExtras.Empty.INSTANCE;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled picker results are ignored; only an OK result with the known request code buys
		// the picked amount.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		switch (requestCode) {
			case BUY_MORE_ACTIVITY_RESULT_CODE:
				int quantity = ChooseItemAmountCommonActivity.getPickedAmount(data);
				buyTokens(quantity, ActivityUtils.tr(R.string.marketplace_bought_multiple));
				break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.competition_vote_token_dialog, container, false);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		tickableTimer.clear();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		tickableTimer.clear();
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		FragmentActivity act = getActivity();
		Fragment parent = getParentFragment();

		// Only one listener is told: a parent fragment that implements OnDismissListener wins, and
		// the activity is used only when the parent is absent or does not implement it.
		if(parent instanceof DialogInterface.OnDismissListener) {
			// the parent fragment is notified
			((DialogInterface.OnDismissListener) parent).onDismiss(dialog);
		}
		else if (act instanceof DialogInterface.OnDismissListener) {
			// the activity is notified
			((DialogInterface.OnDismissListener) act).onDismiss(dialog);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		tickableTimer.clear();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Observing and restarting here pairs with the clear in onPause, so the countdown runs
		// only while the dialog is resumed.
		tickableTimer.addObserver(this);
		tickableTimer.start();
	}
	
	@Override
	public void onTick() {
		// The next regeneration time comes from the incrementer manager for the page held in
		// incrementerHook and this unit. With nextRegen 1000 and server time 940, the text shows
		// 60 seconds formatted by formatHHMMSS; at 0 or below the end text is shown and the timer
		// is cleared so ticks stop.
		int pageId = core.dormBattleManager.incrementerHook;

		int nextRegen = core.incrementerManager.nextRegen(pageId, unitId);
		int timeRemaining = nextRegen - core.getCurrentServerTime();
		
		if(timeRemaining > 0) {
			this.timerText.setText(Utility.formatHHMMSS(timeRemaining));
		}
		else {
			this.timerText.setText(ActivityUtils.tr(R.string.competition_token_timer_end));
			tickableTimer.clear();
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		initListeners(view);
		
		// timerText must be assigned before any tick runs, since onTick writes to it without a
		// null check.
		timerText = (TextView)view.findViewById(R.id.token_dialog_remaining_time_text);
		ImageView image = view.findViewById(R.id.token_dialog_top_image);
		image.setImageResource(imageId);
		
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public void updateView() {
		tickableTimer.addObserver(this);
		tickableTimer.start();
	}

}
