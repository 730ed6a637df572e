/*
 * Lists the couple dates the user can pick, with a spinner shown while the list loads. On login it
 * fetches the list once through coupleManager and wraps it in an InviteListAdapter. It keeps that
 * adapter, so a later login reuses it without a new request. Each row shows the date's name, short
 * description, image and either its cash or its points cost. The row's button opens
 * RelationshipDateDetailActivity, passing the date's fields as intent extras. refresh() always
 * refetches and installs a fresh adapter.
 */
package ata.squid.pimd.relationship;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ata.core.activity.Injector;
import ata.squid.common.BaseActivity;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.user.CoupleDate;
import ata.squid.pimd.R;
import ata.squid.pimd.common.ActivityNavigator;

import com.google.common.collect.ImmutableList;
import com.qwerjk.better_text.MagicTextView;
import com.qwerjk.better_text.SupportMagicTextView;

public class RelationshipDateActivity extends BaseActivity implements ActivityNavigator{
    @Injector.InjectView(saveState = true,
            value = R.id.relationship_date_list_view)
    protected ListView lv;

    /**
     * Non-null once the first fetch has delivered a result; onLogin checks it to choose between
     * fetching and reusing.
     */
    protected InviteListAdapter adapter;
    protected View progress;

    /**
     * onLogin creates its adapter through this method.
     */
    public InviteListAdapter createInviteListAdapter(ImmutableList<CoupleDate> coupleDate) {
        return new InviteListAdapter(coupleDate);
    }

    @Override
    public void onLogin() {
        setContentViewWithChatShell(R.layout.relationship_date);

        setTitle(R.string.relationship_date_title);

        progress = findViewById(R.id.relationship_date_list_progress);

        // First login, or no result yet: the list stays hidden behind the spinner while the
        // request runs.
        if (adapter == null) {
            progress.setVisibility(View.VISIBLE);
            lv.setVisibility(View.GONE);
            core.coupleManager.getDateList(new BaseActivity.UICallback<ImmutableList<CoupleDate>>() {
                @Override
                public void onComplete() {
                    progress.setVisibility(View.GONE);
                    lv.setVisibility(View.VISIBLE);
                }

                @Override
                public void onResult(ImmutableList<CoupleDate> result) {
                    // The assignment inside the call also stores the adapter, which is what lets a
                    // later onLogin skip the request.
                    lv.setAdapter(adapter = createInviteListAdapter(result));
                }
            });
        } else {
            // Reuses the already loaded rows with no network request.
            lv.setAdapter(adapter);
        }
    }

    public class InviteListAdapter extends BaseAdapter {
        private final ImmutableList<CoupleDate> coupleDates;

        public InviteListAdapter(ImmutableList<CoupleDate> coupleDates) {
            super();
            this.coupleDates = coupleDates;
        }

        @Override
        public int getCount() {
            return coupleDates.size();
        }

        @Override
        public CoupleDate getItem(int position) {
            return coupleDates.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Inflates a row only when the list has no recycled view to offer. It caches the child
         * lookups in a ViewHolder stored as the view's tag, so recycled rows are rebound without
         * calling findViewById again.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.relationship_date_item, parent, false);
                holder = new ViewHolder();
                holder.name = (MagicTextView) convertView
                        .findViewById(R.id.relationship_date_item_date_name);
                holder.description = (MagicTextView) convertView
                        .findViewById(R.id.relationship_date_item_description);
                holder.avatarImg = (ImageView) convertView
                        .findViewById(R.id.relationship_date_item_image);
                holder.dateButton = (TextView) convertView
                        .findViewById(R.id.relationship_date_item_date_button);
                holder.dateCost = (SupportMagicTextView) convertView
                        .findViewById(R.id.relationship_date_cost);
                holder.dateCostIcon = (ImageView) convertView
                        .findViewById(R.id.relationship_date_cost_icon);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Declared final so the click listener below can capture this row's date.
            final CoupleDate date = getItem(position);

            holder.name.setText(date.name);
            holder.description.setText(date.shortDescription);
            core.mediaStore.fetchDateImage(date.dateId, holder.avatarImg);
            // Cash wins whenever it is positive; otherwise the points cost is shown, even if it is
            // 0. For example, balanceCost 0 and pointsCost 500 shows 500 with the EC icon.
            if (date.balanceCost > 0) {
                holder.dateCost.setText(TunaUtility.formatDecimal(date.balanceCost));
                holder.dateCostIcon.setImageResource(ata.squid.common.R.drawable.icon_cash_small);
            } else {
                holder.dateCost.setText(TunaUtility.formatDecimal(date.pointsCost));
                holder.dateCostIcon.setImageResource(ata.squid.common.R.drawable.icon_ec_small);
            }
            // A new listener is set on every bind, replacing the one from the row's previous
            // position, so a recycled button opens the date now shown.
            holder.dateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent moreInfo = new Intent(RelationshipDateActivity.this, RelationshipDateDetailActivity.class);
                    // These extra keys must match the ones RelationshipDateDetailActivity reads in
                    // onLogin.
                    moreInfo.putExtra("dateId", date.dateId);
                    moreInfo.putExtra("name", date.name);
                    moreInfo.putExtra("description", date.description);
                    moreInfo.putExtra("pointsCost", date.pointsCost);
                    moreInfo.putExtra("balanceCost", date.balanceCost);
                    // Cast because the detail screen reads this key with getIntExtra, which
                    // returns its default for a value stored as a long.
                    moreInfo.putExtra("rewardDuration", (int) date.rewardDuration);
                    startActivityForResult(moreInfo, 0);
                }
            });
            return convertView;
        }
    }

    /**
     * Holds one row's child views so getView can rebind them from the tag.
     */
    public static class ViewHolder {
        public MagicTextView name;
        public MagicTextView description;
        public ImageView avatarImg;
        public TextView dateButton;
        public SupportMagicTextView dateCost;
        public ImageView dateCostIcon;
    }

    public void onPetsButtonClicked(View view) {
        hamburgerMenuButtonClickEffect(view);
        showOwnPets(this);
    }

    public void onRoomButtonClicked(View view) {
        hamburgerMenuButtonClickEffect(view);
        showRoom(this);
    }

    /**
     * Always refetches, whatever is cached. It needs progress to be set, which onLogin does, so it
     * must not run before onLogin.
     */
    public void refresh() {
        progress.setVisibility(View.VISIBLE);
        lv.setVisibility(View.GONE);
        core.coupleManager.getDateList(new BaseActivity.UICallback<ImmutableList<CoupleDate>>() {
            @Override
            public void onComplete() {
                progress.setVisibility(View.GONE);
                lv.setVisibility(View.VISIBLE);
            }

            @Override
            public void onResult(ImmutableList<CoupleDate> result) {
                lv.setAdapter(new InviteListAdapter(result));
            }
        });
    }
}
