/*
 * Binds one collection-pack multi-open job to a RecyclerView row. populateJob stores the job and
 * shows the pack's image and name, then refreshJobStatus sets the status text, the failure line,
 * an endlessly sliding progress fill and which buttons are shown. The cancel and finish buttons
 * call the multi-open manager remotely. While a call is in flight progressDialog is non-null,
 * which blocks further taps, and each success or failure path dismisses and clears it. Finishing
 * chains two calls, fetching the final rewards and then marking the job viewed, before the
 * box-open screen is launched with the reward JSON. A job must be populated before any button is
 * tapped, because the listeners read job.jobId.
 */
package ata.squid.pimd.widget.timer_tracker;

import static ata.common.ActivityUtils.tr;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.core.util.ErrorMessage;
import ata.squid.common.BaseFragment;
import ata.squid.common.profile.BoxOpenCommonActivity;
import ata.squid.common.widget.SkinnedProgressDialog;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.collection_pack.CollectionPackJob;
import ata.squid.core.models.collection_pack.CollectionPackJobStatus;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.pimd.R;

import com.qwerjk.better_text.MagicTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class MultiOpenJobItemViewHolder extends RecyclerView.ViewHolder {
    private ImageView boxImage;
    private MagicTextView titleText;
    private MagicTextView statusText;
    private ViewGroup failedContainer;
    private MagicTextView failedText;
    private ImageButton failedTooltipButton;
    private Button jobFinishedButton;
    private ViewGroup jobProgressContainer;
    private Button jobCancelButton;
    private FrameLayout jobUpdateBadge;
    private ViewGroup progressBarClippingView;
    private ImageView progressBarFill;

    private ObjectAnimator progressBarAnimator;
    /**
     * Caches the fill's original width from the first animation. Later animations widen the fill,
     * so measuring it again would return the widened value and the slide distance would grow each
     * time.
     */
    private int progressBarFillWidth;

    private CollectionPackJob job;
    private BaseFragment parentFragment;

    /**
     * Non-null only while a remote call started by this row is pending, which makes it a re-entry
     * guard for both the cancel and finish buttons.
     */
    private SkinnedProgressDialog progressDialog;

    private final View.OnClickListener onFailedTooltipClickedListener = (view) -> {
        Activity activity = getParentActivity();
        // A row whose fragment is gone or detached ignores the tap.
        if (activity != null) {
            ActivityUtils.showAlertDialog(activity, tr(R.string.cp_job_progress_failed_tooltip), "");
        }
    };

    private final View.OnClickListener onFinishedClickedListener = (view) -> {
        Activity activity = getParentActivity();
        // The progressDialog check makes a second tap during loading do nothing, so only one
        // rewards request is sent.
        if (activity != null && progressDialog == null) {
            progressDialog = ActivityUtils.showProgressDialog(activity, tr(R.string.cp_multi_job_progress_getting_rewards));

            // Success does not dismiss the dialog here; displayRewards keeps it showing through
            // the mark-as-viewed call and dismisses it itself.
            SquidApplication.sharedApplication.collectionPackMultiOpenManager.getFinalRewardsForJob(job.jobId,
                    new RemoteClient.Callback<JSONObject>() {
                @Override
                public void onFailure(RemoteClient.Failure failure) {
                    handleFailure(failure);
                }

                @Override
                public void onSuccess(JSONObject data) {
                    displayRewards(data);
                }
            });
        }
    };

    private final View.OnClickListener onCancelClickedListener = (view) -> {
        Activity activity = getParentActivity();
        if (activity != null && progressDialog == null) {
            progressDialog = ActivityUtils.showProgressDialog(activity, tr(R.string.cp_multi_job_progress_cancelling));

            SquidApplication.sharedApplication.collectionPackMultiOpenManager.cancelMultiOpenJob(job.jobId,
                    new RemoteClient.Callback<JSONObject>() {
                @Override
                public void onFailure(RemoteClient.Failure failure) {
                    handleFailure(failure);
                }

                @Override
                public void onSuccess(JSONObject data) {
                    // Only the dialog is cleared here. Within this class the labels and buttons
                    // change only when populateJob is called again with updated job data.
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            });
        }
    };

    /**
     * parentFragment may be null; every button then does nothing, because getParentActivity
     * returns null.
     */
    public MultiOpenJobItemViewHolder(@NonNull View itemView, BaseFragment parentFragment) {
        super(itemView);

        boxImage = itemView.findViewById(R.id.cp_job_image);
        titleText = itemView.findViewById(R.id.cp_job_title_label);
        statusText = itemView.findViewById(R.id.cp_job_status_label);
        failedContainer = itemView.findViewById(R.id.cp_job_failed_container);
        failedText = itemView.findViewById(R.id.cp_job_failed_label);
        failedTooltipButton = itemView.findViewById(R.id.cp_job_failure_tooltip_btn);
        jobFinishedButton = itemView.findViewById(R.id.cp_job_finish_btn);
        jobProgressContainer = itemView.findViewById(R.id.cp_job_progress_container);
        jobCancelButton = itemView.findViewById(R.id.cp_job_cancel_btn);
        jobUpdateBadge = itemView.findViewById(R.id.cp_job_badge);
        progressBarClippingView = itemView.findViewById(R.id.cp_job_progress_clip_view);
        progressBarFill = itemView.findViewById(R.id.cp_job_progress_bar_fill);

        this.parentFragment = parentFragment;

        jobCancelButton.setOnClickListener(onCancelClickedListener);
        jobFinishedButton.setOnClickListener(onFinishedClickedListener);
        failedTooltipButton.setOnClickListener(onFailedTooltipClickedListener);
    }

    public void populateJob(CollectionPackJob job) {
        this.job = job;
        // Requires techTree to hold an item for the job's pack id, because item is used without a
        // null check.
        Item item = SquidApplication.sharedApplication.techTree.getItem(job.collectionPackItemId);

        SquidApplication.sharedApplication.mediaStore.fetchItemImage(item.id, true, boxImage);
        titleText.setText(item.name);

        refreshJobStatus();
    }

    private void animateProgressBar(boolean shouldAnimate) {
        // Stopping cancels any existing animator, and starting cancels the previous animator
        // before creating a new one, so refreshJobStatus can be called again for a running job.
        if (!shouldAnimate) {
            if (progressBarAnimator != null) {
                progressBarAnimator.cancel();
            }
            progressBarAnimator = null;

            // Puts the fill back at its resting offset of zero.
            progressBarFill.post(() -> progressBarFill.setTranslationX(0f));
        } else {
            // Posted so the widths are read after layout, since a view that has not been laid out
            // reports a width of 0.
            progressBarClippingView.post(() -> {
                int parentViewWidth = progressBarClippingView.getWidth();
                if (progressBarFillWidth == 0) {
                    progressBarFillWidth = progressBarFill.getWidth();
                }
                int childWidth = progressBarFillWidth;

                // Widen the fill so it can slide across the whole clipping view.
                ViewGroup.LayoutParams params = progressBarFill.getLayoutParams();
                // Example: with a 300px clip view and a 40px fill, the fill becomes 340px wide. As
                // translationX runs from -40 to 0, its left edge moves from -40 to 0 and its right
                // edge from 300 to 340, so the clip view is fully covered at every frame.
                params.width = parentViewWidth + childWidth;
                progressBarFill.setLayoutParams(params);

                if (progressBarAnimator != null) {
                    progressBarAnimator.cancel();
                }
                progressBarAnimator = ObjectAnimator.ofFloat(progressBarFill, "translationX", -childWidth, 0);
                progressBarAnimator.setDuration(1000);
                // Loops for one second per cycle until cancelled by a later call with
                // shouldAnimate false or a restart.
                progressBarAnimator.setRepeatCount(Animation.INFINITE);
                progressBarAnimator.setInterpolator(new LinearInterpolator());
                progressBarAnimator.start();
            });
        }
    }

    private void refreshJobStatus() {
        statusText.setText(generateStatusText());

        // INVISIBLE rather than GONE keeps the failure area's space in the layout, so the row
        // height does not change when failures appear.
        boolean jobIsFailed = job.numFailed > 0;
        failedContainer.setVisibility(jobIsFailed ? View.VISIBLE : View.INVISIBLE);

        if (jobIsFailed) {
            failedText.setText(tr(R.string.cp_job_progress_failed, job.numFailed, job.totalNumPacks));
        }

        final CollectionPackJobStatus status = job.status;

        // CANCEL_PENDING keeps the bar moving, but the cancel button is disabled below because
        // only RUNNING enables it.
        if (status == CollectionPackJobStatus.RUNNING || status == CollectionPackJobStatus.CANCEL_PENDING) {
            jobProgressContainer.setVisibility(View.VISIBLE);
            animateProgressBar(true);
        } else {
            jobProgressContainer.setVisibility(View.GONE);
            animateProgressBar(false);
        }

        // Set on every bind because recycled rows may carry state from a previously shown job.
        jobCancelButton.setText(R.string.cp_job_cancel_button);
        jobCancelButton.setEnabled(job.status == CollectionPackJobStatus.RUNNING);

        if (status == CollectionPackJobStatus.COMPLETED || status == CollectionPackJobStatus.CANCELLED) {
            jobFinishedButton.setVisibility(View.VISIBLE);
            // With zero packs opened the button reads continue. displayRewards then only closes
            // the dialog and launches nothing.
            jobFinishedButton.setText(job.numOpened > 0 ? R.string.cp_job_open_button : R.string.cp_job_continue_button);
            jobUpdateBadge.setVisibility(View.VISIBLE);
        } else {
            jobFinishedButton.setVisibility(View.GONE);
            jobUpdateBadge.setVisibility(View.GONE);
        }
    }

    private void displayRewards(JSONObject data) {
        SquidApplication.sharedApplication.collectionPackMultiOpenManager.markMultiOpenJobAsViewed(job.jobId,
                new RemoteClient.Callback<JSONObject>() {
            @Override
            public void onFailure(RemoteClient.Failure failure) {
                handleFailure(failure);
            }

            @Override
            public void onSuccess(JSONObject response) {
                // numOpened is read when the callback runs, from whatever job this holder is bound
                // to at that moment.
                if (job.numOpened == 0) {
                    // Nothing was opened, so there are no rewards to show.
                    progressDialog.dismiss();
                    progressDialog = null;
                    return;
                }

                Intent rewardsIntent = ActivityUtils.appIntent(BoxOpenCommonActivity.class);
                rewardsIntent.putExtra("box_id", job.collectionPackItemId);

                try {
                    // reward_items and reward_companions are required; if either is missing,
                    // getJSONArray throws and the response is reported as invalid, with no screen
                    // launched.
                    rewardsIntent.putExtra("reward_items", data.getJSONArray("reward_items").toString());
                    rewardsIntent.putExtra("reward_companions", data.getJSONArray("reward_companions").toString());

                    // Skins are optional: the extra is left out when the key is absent, JSON null
                    // or an empty array.
                    if (!data.isNull("reward_companion_skins") &&
                            data.getJSONArray("reward_companion_skins").length() > 0) {
                        rewardsIntent.putExtra("reward_companion_skins",
                                data.getJSONArray("reward_companion_skins").toString());
                    }
                } catch (JSONException e) {
                    handleFailure(new RemoteClient.Failure(ErrorMessage.INVALID_RESPONSE.getMessage(), e));
                    return;
                }

                // The dialog is closed before launching. If the fragment has detached, no screen
                // opens even though the job is already marked viewed.
                progressDialog.dismiss();
                progressDialog = null;

                if (parentFragment != null && parentFragment.getActivity() != null) {
                    parentFragment.startActivity(rewardsIntent);
                }
            }
        });
    }

    private void handleFailure(RemoteClient.Failure failure) {
        // Every failure path of the three remote calls ends here, and each of those calls starts
        // only after progressDialog has been set, so it is non-null at this point.
        progressDialog.dismiss();
        progressDialog = null;

        Activity activity = getParentActivity();
        if (activity != null) {
            // Falls back to a generic localized error when the server supplied no friendly
            // message.
            CharSequence message = failure.friendlyMessage != null ? failure.friendlyMessage : tr(R.string.error_unknown_error);
            ActivityUtils.makeToast(activity, message, Toast.LENGTH_LONG).show();
        }
    }

    private CharSequence generateStatusText() {
        // Statuses not listed here produce an empty label.
        switch (job.status) {
            case RUNNING:
                return tr(R.string.cp_job_progress_opening, job.numOpened, job.totalNumPacks);

            case COMPLETED:
                return tr(R.string.cp_job_progress_completed, job.numOpened, job.totalNumPacks);

            case CANCEL_PENDING:
                return tr(R.string.cp_job_progress_cancel_pending);

            case CANCELLED:
                return tr(R.string.cp_job_progress_cancelled, job.numOpened, job.totalNumPacks);

            default:
                return "";
        }
    }

    /**
     * Returns null when there is no fragment or it is not attached to an activity, so each caller
     * skips its UI work.
     */
    private Activity getParentActivity() {
        if (parentFragment == null) {
            return null;
        }

        return parentFragment.getActivity();
    }
}
