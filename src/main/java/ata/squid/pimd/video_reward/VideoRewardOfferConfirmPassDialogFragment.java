/*
 * Confirmation dialog for passing on a video reward offer. Its confirm button runs the callback
 * given to newInstance, if there is one, and then dismisses; its cancel button only dismisses. The
 * two buttons are wired in onCreateView.
 */
package ata.squid.pimd.video_reward;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.viewmodel.CreationExtras;

import ata.squid.common.BaseDialogFragment;
import ata.squid.pimd.R;

public class VideoRewardOfferConfirmPassDialogFragment extends BaseDialogFragment {

    private View.OnClickListener confirmCallback;

    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }

    /**
     * The callback is held only in a field, not in the arguments, so a fragment recreated by the
     * system has a null callback and confirm then only dismisses.
     */
    public static VideoRewardOfferConfirmPassDialogFragment newInstance(View.OnClickListener callback) {
        Bundle args = new Bundle();

        VideoRewardOfferConfirmPassDialogFragment fragment = new VideoRewardOfferConfirmPassDialogFragment();
        fragment.setArguments(args);

        fragment.confirmCallback = callback;
        return fragment;
    }

    public void onCancelPassVideoOffer(View v) {
        dismiss();
    }

    public void onConfirmPassVideoOffer(View v) {
        if (confirmCallback != null) {
            confirmCallback.onClick(v);
        }
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.video_reward_offer_pass_confirm, container, false);

        v.findViewById(R.id.video_offer_confirm_pass_button).setOnClickListener(view -> {
            onConfirmPassVideoOffer(view);
        });

        v.findViewById(R.id.video_offer_cancel_pass_button).setOnClickListener(view -> {
            onCancelPassVideoOffer(view);
        });

        return v;
    }

    @Override
    public int getTheme() {
        // Gives this dialog the TitledFragment style instead of the base class's theme.
        return R.style.TitledFragment;
    }

}
