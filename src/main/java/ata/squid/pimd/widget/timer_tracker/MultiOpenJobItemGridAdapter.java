/*
 * Feeds a RecyclerView with one cell per collection pack job plus an optional footer cell. With no
 * jobs the list shows a single footer inviting the player to open boxes, with a button that opens
 * their own showcase on the box page. When any job is processing, a footer with a processing
 * message and no button follows the jobs. Item count, view type and binding all come from the same
 * job list and hasProcessingJob check, so they must stay consistent with each other.
 */
package ata.squid.pimd.widget.timer_tracker;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ata.common.ActivityUtils;
import ata.squid.common.BaseFragment;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.collection_pack.CollectionPackJob;
import ata.squid.core.models.player.Player;
import ata.squid.pimd.R;
import ata.squid.pimd.profile.ScreenSlidePagerSortedActivity;

import com.qwerjk.better_text.MagicTextView;

import java.util.List;

public class MultiOpenJobItemGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<CollectionPackJob> collectionPackJobs;

    private BaseFragment parentFragment;

    /**
     * View type codes returned by getItemViewType and read by onCreateViewHolder to pick the
     * layout and holder.
     */
    private static final int FOOTER_TYPE = 0;
    private static final int JOB_VIEW_TYPE = 1;

    public MultiOpenJobItemGridAdapter(List<CollectionPackJob> collectionPackJobs, BaseFragment parentFragment) {
        this.collectionPackJobs = collectionPackJobs;
        this.parentFragment = parentFragment;
    }

    private boolean hasProcessingJob()  {
        for (final CollectionPackJob collectionPackJob : collectionPackJobs) {
            if (collectionPackJob.isProcessing()) {
                return true;
            }
        }
        return false;
    }
    @Override
    public int getItemCount() {
        // The count includes the footer: no jobs gives 1, three jobs with one processing gives 4
        // with the footer at position 3, and three jobs with none processing gives 3 with no
        // footer.
        if (collectionPackJobs.isEmpty()) {
            return 1;
        }
        if (hasProcessingJob()) {
            return collectionPackJobs.size() + 1;
        }
        return collectionPackJobs.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Any position at or past the last job index is the footer, which also covers the single
        // cell of an empty list.
        if (collectionPackJobs.isEmpty() || position >= collectionPackJobs.size()) {
            return FOOTER_TYPE;
        } else {
            return JOB_VIEW_TYPE;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MultiOpenJobItemViewHolder) {
            // Job holders are only created for positions below the list size, so this get stays in
            // range.
            CollectionPackJob item = collectionPackJobs.get(position);
            ((MultiOpenJobItemViewHolder) holder).populateJob(item);
        } else if (holder instanceof JobFooterViewHolder) {
            JobFooterViewHolder footerHolder = (JobFooterViewHolder) holder;
            // The processing footer only appears after the jobs; the empty-list footer at position
            // 0 falls through to the no-active-jobs message with the open-boxes button.
            if (hasProcessingJob() && position >= collectionPackJobs.size()) {
                footerHolder.populateFooter(ActivityUtils.tr(R.string.cp_multi_job_processing),
                        null);
            } else {
                footerHolder.populateFooter(ActivityUtils.tr(R.string.cp_multi_no_active_jobs),
                        ActivityUtils.tr(R.string.cp_multi_open_boxes_button));
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == FOOTER_TYPE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.empty_item_section_with_action, parent, false);
            return new JobFooterViewHolder(view);

        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.timer_collection_pack_job, parent, false);
            return new MultiOpenJobItemViewHolder(view, parentFragment);
        }
    }

    public class JobFooterViewHolder extends RecyclerView.ViewHolder {
        private final MagicTextView messageText;
        private final Button actionButton;

        public JobFooterViewHolder(View view) {
            super(view);

            messageText = view.findViewById(R.id.empty_action_section_text);
            actionButton = view.findViewById(R.id.empty_action_item_btn);
            // onActionButtonPressed is a field initializer, which Java runs before this
            // constructor body, so it is already set when attached here.
            actionButton.setOnClickListener(onActionButtonPressed);
        }

        private final View.OnClickListener onActionButtonPressed = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a logged-in player the tap does nothing; otherwise the parent fragment
                // starts the showcase activity on the player's own showcase at the BOX page.
                Player player = SquidApplication.sharedApplication.accountStore.getPlayer();
                if (player != null) {
                    Intent startIntent = new Intent(parentFragment.getActivity(), ScreenSlidePagerSortedActivity.class);
                    startIntent.putExtra("isOwnShowcase", true);
                    startIntent.putExtra("user_id", player.userId);
                    startIntent.putExtra("starting_page_name", ScreenSlidePagerSortedActivity.PageNames.BOX.name());
                    parentFragment.startActivity(startIntent);
                }
            }
        };
        public void populateFooter(CharSequence message, CharSequence buttonText) {
            messageText.setText(message);
            // A null buttonText hides the button with GONE so it takes no space, as in the
            // processing footer.
            if (buttonText != null) {
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setText(buttonText);
            } else {
                actionButton.setVisibility(View.GONE);
            }
        }
    }

}
