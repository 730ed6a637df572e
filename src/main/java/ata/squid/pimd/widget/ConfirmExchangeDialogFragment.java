/*
 * Shows a confirmation dialog for exchanging a player's building for a tech-tree building, with
 * its price. newInstance stores the costs and building ids in the arguments Bundle as well as in
 * the fields. onCreate then rebuilds every field from that Bundle through core.techTree.
 * onCreateView builds the message and wires the buttons. The exchange button forwards to the
 * supplied callback at most once per instance.
 */
package ata.squid.pimd.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import ata.squid.common.BaseDialogFragment;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.player.Building;
import ata.squid.pimd.R;

import com.qwerjk.better_text.MagicTextView;

public class ConfirmExchangeDialogFragment extends BaseDialogFragment {
	View.OnClickListener exchangeCallback;
	long fullCost, valueDiscount;
	Building orig;
	ata.squid.core.models.tech_tree.Building target;
	/**
	 * Set on the first exchange tap and never cleared here, so any later taps on this dialog do
	 * nothing.
	 */
	boolean alreadyClicked = false;
	
	/**
	 * The costs and buildings are kept in the Bundle too, so a fragment recreated by the system
	 * reads them back in onCreate; the callback is not kept and is then null.
	 */
	public static ConfirmExchangeDialogFragment newInstance(View.OnClickListener exchangeCallback, long fullCost, long valueDiscount, Building orig, ata.squid.core.models.tech_tree.Building target) {
		Bundle args = new Bundle();
		args.putLong("fullCost", fullCost);
		args.putLong("valueDiscount", valueDiscount);
		args.putInt("origId", orig.getId());
		args.putInt("origLevel", orig.getLevel());
		args.putInt("targetId", target.id);

		ConfirmExchangeDialogFragment fragment = new ConfirmExchangeDialogFragment();
		fragment.setArguments(args);
		fragment.exchangeCallback = exchangeCallback;
		fragment.fullCost = fullCost;
		fragment.valueDiscount = valueDiscount;
		fragment.orig = orig;
		fragment.target = target;
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fullCost = getArguments().getLong("fullCost");
		valueDiscount = getArguments().getLong("valueDiscount");
		// The original building is rebuilt from its tech-tree entry and its saved level, so the
		// star count in the message survives recreation.
		orig = new Building(core.techTree.getBuilding(getArguments().getInt("origId")), getArguments().getInt("origLevel"), 0);
		target = core.techTree.getBuilding(getArguments().getInt("targetId"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.confirm_exchange_dialog_fragment, container, false);
		
		// Tapping the backdrop behaves like Cancel.
		view.findViewById(R.id.confirm_exchange_dialog_background).setOnClickListener(v -> dismiss());

		view.findViewById(R.id.cancel_button).setOnClickListener(v -> dismiss());

		view.findViewById(R.id.exchange_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (alreadyClicked)
					return;
				alreadyClicked = true;

				// After the system recreates the fragment there is no callback, so the exchange
				// tap only closes the dialog.
				if (exchangeCallback != null) exchangeCallback.onClick(v);
				else dismiss();
			}
		});
		
		// A missing tier in the second stats entry counts as tier 0, for both buildings.
		int currentTier = orig.getBuilding().stats.get(1).tier == null ? 0 : orig.getBuilding().stats.get(1).tier;
		int desiredTier = target.stats.get(1).tier == null ? 0 : target.stats.get(1).tier;
		String s;
		
		// Same tier: the whole offer fits in one sentence, so the cost breakdown is hidden. For
		// example, fullCost 5000 and valueDiscount 1200 give "for $3800".
		if (currentTier == desiredTier) {
			// The stars are level minus one, so level 3 shows two stars. The target gets the same
			// count as the original.
			s = "You are about to exchange " + orig.getBuilding().name + " (T" + currentTier + repeat("\u2b50", orig.getLevel() - 1) + ") against " + target.name + " (T" + desiredTier + " " + repeat("\u2b50",orig.getLevel()-1) + ") for $" + (fullCost - valueDiscount);
			view.findViewById(R.id.cost_subview).setVisibility(View.GONE);
		} else {
			// Different tiers: the sentence leaves out the price, and the subview lists full cost,
			// discount and their difference.
			s = "You are about to exchange " + orig.getBuilding().name + " (T" + currentTier + repeat("\u2b50", orig.getLevel() - 1) + ") against " + target.name + " (T" + desiredTier + ")";
			((MagicTextView) view.findViewById(R.id.exchange_cost_number)).setText(TunaUtility.formatDecimal(fullCost));
			((MagicTextView) view.findViewById(R.id.discount_number)).setText(TunaUtility.formatDecimal(valueDiscount));
			((MagicTextView) view.findViewById(R.id.you_pay_number)).setText(TunaUtility.formatDecimal(fullCost - valueDiscount));
		}
		((MagicTextView) view.findViewById(R.id.description)).setText(s);
		
		return view;
	}
	
	/**
	 * Returns the empty string when numTimes is zero or negative, so a level-1 building shows no
	 * stars.
	 */
	public String repeat(String s, int numTimes) {
		String result = "";
		for (int i=0; i<numTimes; i++) {
			result += s;
		}
		return result;
	}
	
	@Override
	public int getTheme() {
		return R.style.TitledFragment;
	}
}
