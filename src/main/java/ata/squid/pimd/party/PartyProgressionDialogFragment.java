/*
 * Shows a dialog listing group-mission target meters in sorted order. Each row has the meter's
 * hint, a progress bar, a remaining-over-max count and a star animation, and is styled by how its
 * layer compares with the current layer. newInstance packs the meters and current layer into the
 * arguments. onViewCreated reads them back, sorts the meters and hands them to ProgressionAdapter,
 * which binds the rows. Tapping the row whose layer equals the current layer dismisses the dialog
 * and passes that meter to the host PartyActivity; the other rows only show an alert.
 */
package ata.squid.pimd.party;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.squid.core.models.groupmission.GroupMissionTarget;
import ata.squid.pimd.R;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.RenderMode;
import com.qwerjk.better_text.MagicTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PartyProgressionDialogFragment extends DialogFragment {
    private static final String METERS_TAG = "meters";
    private static final String CURRENT_LAYER_TAG = "currentLayer";
    private List<GroupMissionTarget.TargetMeter> meters;
    private int currentLayer;
    /**
     * Set by newInstance and set again from getActivity() in onViewCreated; the row click handlers
     * use it for alerts and for setCurrMeter.
     */
    private PartyActivity parentActivity;

    /**
     * meters and currentLayer are kept in the arguments and parentActivity is read from the host,
     * so the dialog shows again if the framework recreates this fragment from saved state.
     */
    public static PartyProgressionDialogFragment newInstance(ArrayList<GroupMissionTarget.TargetMeter> meters,
                                                            int currentLayer,
                                                            PartyActivity parentActivity) {
        PartyProgressionDialogFragment f = new PartyProgressionDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(METERS_TAG, meters);
        args.putInt(CURRENT_LAYER_TAG, currentLayer);
        f.setArguments(args);
        f.parentActivity = parentActivity;

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Remove title bar
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window w = getDialog().getWindow();
        // The transparent window background takes away the default dialog background, so only the
        // inflated layout is drawn.
        w.setBackgroundDrawableResource(android.R.color.transparent);

        //Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.party_progression_dialog, container);


        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        meters = (List<GroupMissionTarget.TargetMeter>) getArguments().getSerializable(METERS_TAG);
        currentLayer = getArguments().getInt(CURRENT_LAYER_TAG);
        parentActivity = (PartyActivity) getActivity();

        // Sorts in place by TargetMeter's natural ordering, so row order comes from its compareTo
        // and not from the order the caller passed.
        Collections.sort(meters);
        ListView listView = view.findViewById(R.id.items_list);

        listView.setAdapter(new ProgressionAdapter(
                getActivity(), meters
        ));

    }

    /**
     * The base ArrayAdapter is built without the list, so its own storage stays empty; getCount
     * and getItem are overridden to read from items instead.
     */
    public class ProgressionAdapter extends ArrayAdapter<GroupMissionTarget.TargetMeter> {
        private List<GroupMissionTarget.TargetMeter> items;
        private Context context;

        public ProgressionAdapter(Context context, List<GroupMissionTarget.TargetMeter> items) {
            super(context, R.layout.party_progression_dialog_item);

            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Views are recycled, so the code below sets each row's icon, background and text
            // colour again on every bind rather than relying on the inflated defaults.
            if(convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertView = inflater.inflate(R.layout.party_progression_dialog_item, parent, false);
            }

            GroupMissionTarget.TargetMeter currentMeter = items.get(position);

            MagicTextView description = convertView.findViewById(R.id.item_description);
            description.setText(currentMeter.hint);

            ProgressBar energyProgressBar = convertView.findViewById(R.id.energy_progress_bar);
            // The fraction done treats current as the amount still left. Example: max 10 and
            // current 4 give 0.6, so the bar shows 60 and the text reads "6/10".
            float currentProgress = 1.0f*(currentMeter.max - currentMeter.current)/currentMeter.max;

            energyProgressBar.setProgress((int)(currentProgress*100));

            MagicTextView energyText = convertView.findViewById(R.id.energy_text);
            energyText.setText(String.format("%d/%d", currentMeter.max - currentMeter.current, currentMeter.max));

            LottieAnimationView starAnimView = convertView.findViewById(R.id.star_anim_view);
            starAnimView.setRenderMode(RenderMode.HARDWARE);
            // The star is parked at 0.01 and then limited to play from there up to the row's
            // fraction. Math.max keeps the range from inverting when the fraction is below 0.01; a
            // fraction of 0 gives min and max both 0.01.
            starAnimView.setProgress(0.01f);
            starAnimView.pauseAnimation();
            starAnimView.setMinProgress(starAnimView.getProgress());
            starAnimView.setMaxProgress(Math.max(starAnimView.getProgress(), currentProgress));
            // A meter with current 0 has fraction 1.0 and swaps in the full-star asset before
            // playback starts.
            if(currentMeter.current == 0) {
                starAnimView.setAnimation("EF_StarFull.json");
            }
            starAnimView.playAnimation();

            ImageView rightIcon = convertView.findViewById(R.id.right_icon);
            ImageView background = convertView.findViewById(R.id.background);

            // Layers above the current one get a checkmark on white, the current layer a purple
            // background with white text and no icon, and lower layers a lock on white.
            if (currentMeter.layer > currentLayer) {
                rightIcon.setImageResource(ata.squid.common.R.drawable.icon_checkmark);
                background.setImageResource(ata.squid.common.R.drawable.bt_rec_white_normal);
                description.setTextColor(Color.BLACK);
            }
            else if (currentMeter.layer == currentLayer) {
                rightIcon.setImageDrawable(null);
                background.setImageResource(ata.squid.common.R.drawable.bt_rec_purple_normal);
                description.setTextColor(Color.WHITE);
            }
            else {
                rightIcon.setImageResource(ata.squid.common.R.drawable.icon_lock);
                background.setImageResource(ata.squid.common.R.drawable.bt_rec_white_normal);
                description.setTextColor(Color.BLACK);
            }

            // The lambda captures this row's meter, so a recycled view gets a new listener bound
            // to whatever meter it now shows.
            convertView.setOnClickListener(v -> {
                if (currentMeter.layer > currentLayer) {
                    ActivityUtils.showAlertDialog(parentActivity, "Task completed!");
                }
                else if (currentMeter.layer == currentLayer) {
                    // set the current meter after a short delay, once the dialog is dismissed
                    new Handler().postDelayed(() -> {
                        parentActivity.setCurrMeter(currentMeter);
                    }, 500);
                    // Dismiss runs right after posting, so the delayed call reaches parentActivity
                    // while the dialog is already closing.
                    dismiss();
                }
                else {
                    ActivityUtils.showAlertDialog(parentActivity, "Complete the previous tasks to unlock this");
                    rightIcon.setImageResource(ata.squid.common.R.drawable.icon_lock);
                    background.setImageResource(ata.squid.common.R.drawable.bt_rec_white_normal);
                }
            });

            return convertView;
        }

        @Override
        public GroupMissionTarget.TargetMeter getItem(int position) {
            return items.get(position);
        }

    }

}
