/*
 * Shows a dialog describing one received gift item: sender, message, image, name, description,
 * costs, a regift marker and stat bonuses, plus a button that opens the sender's profile.
 * newInstance packs the sender name, recipient name, message, item id and sender id into the
 * fragment arguments. onCreateView restores a previously shown item from JSON, onViewCreated binds
 * the view fields, and onStart then fills them, looking the item up in the tech tree only if
 * nothing was restored. onSaveInstanceState writes the item back as JSON under the same key, so a
 * recreated dialog does not need the tech tree again.
 */
package ata.squid.pimd.social;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.viewmodel.CreationExtras;

import ata.common.ActivityUtils;
import ata.common.Emoji;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.squid.common.BaseDialogFragment;
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.pimd.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewGiftFragment extends BaseDialogFragment {
    protected static final String ARG_FROM = "from";
    protected static final String ARG_FROM_ID = "from_id";
    protected static final String ARG_ITEM_ID = "item_id";
    protected static final String ARG_MESSAGE = "message";
    protected static final String ARG_TO = "to";
    /**
     * Bundle key under which the shown item is kept as a JSON string across recreation.
     */
    private static String GIFT_KEY = "gift";

    protected View currencyContainer;
    protected TextView giftCost;
    protected TextView giftPointsCost;
    protected TextView fromText;
    protected TextView giftDescription;
    protected ImageView giftImage;
    protected TextView giftMessage;
    protected View pointsContainer;
    protected ImageView regiftIcon;
    protected View statsContainer;
    protected TextView strength;
    protected TextView intelligence;
    protected TextView itemName;
    protected Button profileButton;

    /**
     * Item being shown; null until it is restored from saved state or found in the tech tree.
     */
    private Item gift;

    public ViewGiftFragment() {
        super();
        // The dialog has no title bar and uses the item dialog theme; setting the style in the
        // constructor ensures it is in place before the dialog is built.
        setStyle(STYLE_NO_TITLE, R.style.ItemDialog);
    }

    /**
     * Arguments go into a Bundle so they survive recreation; onStart calls getArguments() without
     * a null check, so the fragment has to be created through this method.
     */
    public static ViewGiftFragment newInstance(String from, String to, String message, int itemId, int fromId) {
        ViewGiftFragment viewGiftFragment = new ViewGiftFragment();

        Bundle args = new Bundle();
        args.putString(ARG_FROM, from);
        args.putString(ARG_TO, to);
        args.putString(ARG_MESSAGE, message);
        args.putInt(ARG_ITEM_ID, itemId);
        args.putInt(ARG_FROM_ID, fromId);

        viewGiftFragment.setArguments(args);

        return viewGiftFragment;
    }

    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        // Replaces the default creation extras with an empty set, so view model factories used by
        // this fragment get none of the default extras.
        return CreationExtras.Empty.INSTANCE;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If the JSON cannot be parsed, gift stays null and onStart falls back to the tech tree
        // lookup.
        if (savedInstanceState != null && savedInstanceState.containsKey(GIFT_KEY)) {
            try {
                gift = Model.create(Item.class, new JSONObject(savedInstanceState.getString(GIFT_KEY)));
            } catch (JSONException | ModelException e) {
                // do nothing
            }
        }
        // attachToRoot is false because the dialog framework attaches the returned view itself.
        return inflater.inflate(R.layout.view_gift, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            // Nothing is saved while gift is still null, for example after onStart dismissed
            // early.
            if (gift != null) {
                outState.putString(GIFT_KEY, gift.convertToJSON().toString());
            }
        } catch (ModelException e) {
            // do nothing
        }
    }

    /**
     * Filling the views here relies on onViewCreated having already bound every field.
     */
    @Override
    public void onStart() {
        super.onStart();
        int itemId = getArguments().getInt(ARG_ITEM_ID, -1);
        int fromId = getArguments().getInt(ARG_FROM_ID, -1);
        // Defaults to -1 when absent; it is only used below to decide whether the viewer is the
        // recipient.
        int toId = getArguments().getInt("to_id", -1);
        String from = getArguments().getString(ARG_FROM);
        String message = getArguments().getString(ARG_MESSAGE);

        // need to perform some sanity checks to ensure the itemId is valid
        if (itemId == -1) {
            ActivityUtils.makeToast(getActivity(), R.string.view_item_invalid, Toast.LENGTH_SHORT).show();
            dismiss();
            return;
        }

        // The tech tree is consulted only when no item was restored and the tree is loaded.
        if (gift == null && core.techTree != null) {
            gift = core.techTree.getItem(itemId);
        }

        // Stops before any field is touched when the item is still unknown after both lookups.
        if (gift == null) {
            ActivityUtils.makeToast(getActivity(), R.string.view_item_invalid, Toast.LENGTH_SHORT).show();
            dismiss();
            return;
        }
        core.mediaStore.fetchItemImage(itemId, false, giftImage);
        itemName.setText(gift.name);

        // With no message, the message row is hidden when a player is loaded and is not the
        // recipient; for example toId -1 against a player id of 42 hides it. When no player is
        // loaded, or the ids match, a placeholder naming the sender is shown.
        if (message == null || message.equals("")) {
            fromText.setText(ActivityUtils.tr(R.string.view_gift_from, from));

            if (core.accountStore != null && core.accountStore.getPlayer() != null && toId != core.accountStore.getPlayer().userId) {
                giftMessage.setVisibility(View.GONE);
            } else {
                giftMessage.setText(ActivityUtils.tr(R.string.social_gift_empty_message, from));
            }

        } else {
            fromText.setText(ActivityUtils.tr(R.string.view_gift_from, from));
            giftMessage.setText(Emoji.convertImageEmojiIfNeeded(message));
        }
        giftDescription.setText(gift.getDescription());

        // A zero cost hides the whole currency row instead of showing 0; the points cost below
        // follows the same rule.
        if (gift.cost == 0) {
            currencyContainer.setVisibility(View.GONE);
        } else {
            giftCost.setText(TunaUtility.formatDecimal(gift.cost));
        }

        if (gift.pointsCost == 0) {
            pointsContainer.setVisibility(View.GONE);
        } else {
            giftPointsCost.setText(TunaUtility.formatDecimal(gift.pointsCost));
        }

        int visibility = gift.regift ? View.VISIBLE : View.GONE;
        regiftIcon.setVisibility(visibility);

        // The stat row is hidden only when all four bonuses are zero. Attack values are shown when
        // each attack equals its defence or when both defences are zero. For example attack 5,
        // defense 5, spyAttack 2, spyDefense 2 shows "+ " with 5 and 2, and attack 0, defense 3
        // shows the defence values instead. A "%" is appended when the item is percentage based.
        if (gift.attack != 0 || gift.spyAttack != 0 || gift.defense != 0 || gift.spyDefense != 0) {
            if ((gift.attack == gift.defense && gift.spyAttack == gift.spyDefense) || (gift.defense == 0 && gift.spyDefense == 0)) {
                strength.setText("+ " + TunaUtility.formatFloatDecimal(gift.attack) + (gift.isPercentage ? "%" : ""));
                intelligence.setText("+ " + TunaUtility.formatFloatDecimal(gift.spyAttack) + (gift.isPercentage ? "%" : ""));
            } else {
                strength.setText("+ " + TunaUtility.formatFloatDecimal(gift.defense) + (gift.isPercentage ? "%" : ""));
                intelligence.setText("+ " + TunaUtility.formatFloatDecimal(gift.spyDefense) + (gift.isPercentage ? "%" : ""));
            }
        } else {
            statsContainer.setVisibility(View.GONE);
        }

        // The profile opened is the one for the sender id passed to newInstance.
        profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewProfileCommonActivity.startProfileActivity(getActivity(), fromId);
            }
        });
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        giftCost = view.findViewById(R.id.view_gift_cost);
        giftPointsCost = view.findViewById(R.id.view_gift_points_cost);
        fromText = view.findViewById(R.id.view_gift_from);
        giftDescription = view.findViewById(R.id.view_gift_item_description);
        giftImage = view.findViewById(R.id.view_gift_item_image);
        itemName = view.findViewById(R.id.view_gift_item_name);
        profileButton = view.findViewById(R.id.view_gift_profile_button);
        regiftIcon = view.findViewById(R.id.view_gift_regift_icon);
        giftMessage = view.findViewById(R.id.item_gift_message);
        statsContainer = view.findViewById(R.id.item_stats_container);
        strength = view.findViewById(R.id.strength);
        intelligence = view.findViewById(R.id.intelligence);
        currencyContainer = view.findViewById(R.id.cost1_container);
        pointsContainer = view.findViewById(R.id.cost2_container);

        // The inner container swallows every touch, so taps inside the card never reach the root
        // click listener, which dismisses the dialog.
        view.findViewById(R.id.container).setOnTouchListener((v, event) -> consumeTouch(v, event));
        view.setOnClickListener(this::dismissOnClick);
    }

    private void dismissOnClick(View view) {
        dismiss();
    }


    /**
     * Returning true marks the event as handled, so it does not go on to the root view.
     */
    private static boolean consumeTouch(View v, MotionEvent motionEvent) {
        return true;
    }
}
