/*
 * Lets the player choose how many times to apply a fixed points-to-gold rate, then asks the points
 * manager to buy that much gold. The two-rate constructor reads the player's points to build a
 * sorted list of affordable multiples, and stores the rates and the list in the fragment
 * arguments, which onCreate reads back. onViewCreated binds the views and buttons, and onStart
 * fills in the balances and the spinner. Choosing a spinner row sets currentMultiple, which the
 * convert button sends as the count.
 */
package ata.squid.common.store;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.BaseDialogFragment;
import ata.squid.common.R;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.player.BankAccount;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.Objects;
import java.util.TreeSet;

public class PointsConversionCommonFragment extends BaseDialogFragment implements AdapterView.OnItemSelectedListener {
    /**
     * ImmutableSet keeps insertion order, so these are visited in ascending order, and the
     * constructor's loop relies on that to stop at the first one the player cannot afford.
     */
    protected static final ImmutableSet<Long> possibleMultiples = ImmutableSet.of(2L, 5L, 10L, 20L, 50L, 100L, 200L, 500L);
    protected ImmutableList<Long> multiples;
    protected TextView pointsAmount;
    protected TextView goldAmount;
    protected Spinner pointsSpinner;
    protected long pointsRate;
    protected long goldRate;
    /**
     * How many rate units to convert; it starts at 1 and is replaced by the spinner's selection.
     */
    protected Long currentMultiple;

    public PointsConversionCommonFragment()
    {
        currentMultiple = 1L;
    }

    public PointsConversionCommonFragment(long pointsRate, long goldRate)
    {
        this.pointsRate = pointsRate;
        this.goldRate = goldRate;
        TreeSet<Long> multiples = Sets.newTreeSet();
        // Offer 1, every preset multiple the player can afford, and the largest affordable multiple
        multiples.add(1L);
        // With pointsRate 10 and 230 points: 2, 5, 10 and 20 cost 20, 50, 100 and 200, so they are
        // added; 50 costs 500, so the loop stops with {1, 2, 5, 10, 20}.
        for (Long multiple : possibleMultiples)
        {
            if (multiple*pointsRate > core.accountStore.getBankAccount().getPoints())
            {
                break;
            }
            multiples.add(multiple);
        }

        // Integer division floors, so 230 / 10 = 23, which is above 20 and is added, giving [1, 2,
        // 5, 10, 20, 23]. When the quotient equals the last entry nothing is added, and with fewer
        // points than one rate the list stays [1].
        if (multiples.last() < core.accountStore.getBankAccount().getPoints() / pointsRate)
        {
            multiples.add((core.accountStore.getBankAccount().getPoints() / pointsRate));
        }
        // The TreeSet iterates in ascending order, so the spinner lists the smallest multiple
        // first.
        this.multiples = ImmutableList.copyOf(multiples);
        currentMultiple = 1L;
        // Kept in the arguments too, so a fragment recreated by the system reads them back in
        // onCreate.
        Bundle args = new Bundle();
        args.putLong("pointsRate", pointsRate);
        args.putLong("goldRate", goldRate);
        args.putSerializable("multiples", this.multiples);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        pointsRate = getArguments().getLong("pointsRate");
        goldRate = getArguments().getLong("goldRate");
        multiples = (ImmutableList<Long>) getArguments().getSerializable("multiples");
        // This is set before the dialog is built, so the dialog shows no title bar.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.points_conversion, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        pointsSpinner = (Spinner) view.findViewById(R.id.points_conversion_spinner);
        pointsAmount = (TextView) view.findViewById(R.id.points_conversion_points);
        goldAmount = (TextView) view.findViewById(R.id.points_conversion_gold);


        view.findViewById(R.id.points_conversion_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        view.findViewById(R.id.points_conversion_convert_button).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                final BaseActivity activity = (BaseActivity) getActivity();

                // The toast uses the activity captured above rather than the fragment, because the
                // fragment is dismissed on the next step.
                core.pointsManager.buyGoldWithCount(currentMultiple.intValue(), Objects.requireNonNull(activity).new ProgressCallback<String>(getString(R.string.store_buying_gold))
                {
                    @Override
                    protected void onResult(String result) throws RemoteClient.FriendlyException
                    {
                        Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
                    }
                });

                dismiss();
            }

        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // The balances are read again each time the dialog starts, so they show the account's
        // current points and gold.
        BankAccount account = core.accountStore.getBankAccount();
        pointsAmount.setText(TunaUtility.formatDecimal(account.getPoints()));
        goldAmount.setText(TunaUtility.formatDecimal(account.getBalance()));
        // The listener is set before the adapter, so the adapter's initial selection of the first
        // row, 1, reaches onItemSelected.
        pointsSpinner.setOnItemSelectedListener(this);
        pointsSpinner.setAdapter(new PointsConversionAdapter());
        // A single entry means the player cannot afford even 2 units, so the spinner is locked and
        // convert sends 1.
        if (multiples.size() == 1) {
            pointsSpinner.setEnabled(false);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The value comes from position, as view is null when a restored selection is dispatched
        // before the spinner has laid out its row.
        currentMultiple = (Long) parent.getItemAtPosition(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Backs the spinner with multiples; each row shows the points spent and the gold received for
     * its multiple.
     */
    protected class PointsConversionAdapter extends BaseAdapter implements SpinnerAdapter {
        @Override
        public int getCount() {
            return multiples.size();
        }

        @Override
        public Long getItem(int position) {
            return multiples.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are unused, since the selection is read from the item at its position.
            return 0L;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Long multiple = getItem(position);
            View view = convertView;
            if (convertView == null) {
                // A new row is inflated only when the spinner has no row to recycle.
                view = getActivity().getLayoutInflater().inflate(R.layout.points_conversion_item, parent, false);
            }
            // Every row is tagged with its multiple, even a recycled one.
            view.setTag(getItem(position));
            TextView points = view.findViewById(R.id.points_conversion_item_points);
            TextView gold = view.findViewById(R.id.points_conversion_item_gold);
            // Both amounts scale with the multiple: for 23 with pointsRate 10 and goldRate 3, the
            // row shows 230 points and 69 gold.
            points.setText(TunaUtility.formatDecimal(multiple * pointsRate));
            gold.setText(TunaUtility.formatDecimal(multiple * goldRate));
            return view;
        }
    }
}
