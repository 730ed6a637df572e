/*
 * Dialog that lets the player pick how many packs of one item to open at once, then starts a
 * multi-open job for that count. show puts the item id in the arguments; onViewCreated reads it,
 * looks up the item, what the player owns and the open cost, and sets both limitAmount and the
 * starting amount to the largest affordable count. Typed text reaches the shared amount field
 * through parseInput and handleQuantityChanged. Holding less or more runs an IncrementHandler that
 * repeats on a Handler and writes back through formatInput. onOkClicked sends the amount and, on
 * success, restarts the home screen on the multi-open timer tab.
 */
package ata.squid.pimd.multi_box_open;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.viewmodel.CreationExtras;

import ata.common.ActivityUtils;
import ata.common.EditTextNoCursor;
import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.squid.common.BaseDialogFragment;
import ata.squid.common.HomeCommonActivity;
import ata.squid.common.widget.ItemDetailsCommonDialog;
import ata.squid.common.widget.SkinnedProgressDialog;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.pimd.R;
import ata.squid.pimd.home.TimerSectionType;

import com.qwerjk.better_text.MagicTextView;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Activity to handle the number selector UI for the multi open feature.
 */
public class OpenQuantitySelectActivity extends BaseDialogFragment {
    private MagicTextView chooseAmountOkButton;
    private Button selectLessButton;
    private Button selectMoreButton;
    private EditTextNoCursor amountTextView;
    private LinearLayout numberInputContainer;
    private Item item;
    private IncrementButtonOnTouchListener incrementButtonOnTouchListener;
    /**
     * Count that OK sends. handleQuantityChanged sets it from parsed input and IncrementHandler
     * steps it directly. It holds limitAmount + 1 for over-limit input and 0 for empty input.
     */
    private int amount;
    private int itemId;

    private MagicTextView cancelButton;
    private static final String ARGS_ITEM_ID = "item_id";
    private int maxQueueCount;
    private ImageButton maxTooltipButton;
    private SkinnedProgressDialog progress;
    private Locale locale;
    private TextView costCountText;
    private long costPerBox;
    /**
     * What the player holds of the opening cost: the cost item's count, the cash balance or the
     * points, chosen by the item's box cost type.
     */
    private long openCostItemOwnedCount;
    /**
     * Largest count allowed: the smallest of the queue cap, the packs owned and, when opening
     * costs something, owned cost divided by cost per box.
     */
    private int limitAmount;

    /**
     * Writes the grouped number only when the text differs, because setText fires the TextWatcher,
     * which calls handleQuantityChanged and then this method again. Typed "1234" becomes "1,234",
     * the watcher reruns, and the second pass finds equal text and stops. The cost line uses the
     * amount field, not the argument, so over-limit input shows the cost of limitAmount + 1.
     */
    private void formatInput(long amount) {
        if (!amountTextView.getText().toString().equals(String.format(locale, "%,d", amount))) {
            amountTextView.setText(String.format(locale, "%,d", amount));
        }
        costCountText.setText("x"+ Utility.formatDecimal(costPerBox * (long)this.amount, true));
    }

    /**
     * Empty or zero input is shown as an error and stored as 0. Input above the limit is stored as
     * limitAmount + 1 and shown as an error. Otherwise the less and more buttons are
     * enabled by whether the amount sits at 1 and/or at limitAmount.
     */
    private void handleQuantityChanged(int amount) {
        if (amountTextView.getText().length() == 0 || amount == 0) {
            showErrorState();
            selectLessButton.setEnabled(false);
            selectMoreButton.setEnabled(true);
            this.amount = 0;
        } else if (amount > limitAmount) { //over limit
            showErrorState();
            this.amount = limitAmount + 1;
            selectLessButton.setEnabled(true);
            selectMoreButton.setEnabled(false);
        } else { // Valid
            clearErrorState();
            this.amount = amount;
            // With limitAmount 1, a value of 1 is both floor and ceiling, so both step buttons are
            // disabled.
            if (amount == 1 && amount == limitAmount) {
                selectLessButton.setEnabled(false);
                selectMoreButton.setEnabled(false);
            } else if (amount == 1) {
                selectLessButton.setEnabled(false);
                selectMoreButton.setEnabled(true);
            } else if (amount == limitAmount) {
                selectLessButton.setEnabled(true);
                selectMoreButton.setEnabled(false);
            } else{
                selectLessButton.setEnabled(true);
                selectMoreButton.setEnabled(true);
            }
        }
        // Passes the received value, so typed text is kept: 7 with a limit of 5 stays "7" in red
        // while the amount field holds 6.
        formatInput(amount);
    }

    /**
     * Shows the max-count explanation in an alert; the tooltip button set up in onViewCreated
     * calls it.
     */
    private void onMaxTooltipClicked(View v) {
        ActivityUtils.showAlertDialog(getActivity(), ActivityUtils.tr(R.string.cp_multi_open_max_tooltip_text), "");
    }

    /**
     * Builds the dialog with the item id in its arguments, which onViewCreated needs, and shows it
     * with the class name as its tag; back can cancel it.
     */
    public static OpenQuantitySelectActivity show(int itemId, FragmentManager fragmentManager) {
        Bundle args = new Bundle();
        args.putInt(ARGS_ITEM_ID, itemId);

        OpenQuantitySelectActivity fragment = new OpenQuantitySelectActivity();
        fragment.setArguments(args);
        fragment.setCancelable(true);
        fragment.show(fragmentManager, OpenQuantitySelectActivity.class.getName());
        return fragment;
    }

    /**
     * Valid state, the counterpart of showErrorState: normal text colour and OK enabled.
     */
    public void clearErrorState() {
        amountTextView.setTextColor(getResources().getColor(R.color.quantity_picker_text_color));
        chooseAmountOkButton.setEnabled(true);
    }

    /**
     * Supplies empty creation extras in place of the defaults, so view models created with this
     * fragment as owner get none of its default extras, such as its arguments.
     */
    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // setStyle only takes effect before the dialog is built, so it goes here. STYLE_NO_FRAME
        // leaves the framing to the layout and the given theme.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_Panel_BackgroundDim);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The two-argument inflate attaches the layout only when container is non-null; with null
        // it returns the new layout itself.
        return inflater.inflate(R.layout.activity_open_quantity_select, container);
    }

    /**
     * Shows a progress dialog and asks the multi-open manager to start a job for this.amount. The
     * error state disables OK, so zero and over-limit amounts are not sent from the button. The
     * callbacks can run after the dialog is gone, so each checks for an attached activity before
     * touching the UI.
     */
    public void onOkClicked(View view) {
        progress = ActivityUtils.showProgressDialog(getBaseActivity(), "Loading...");
        SquidApplication.sharedApplication.collectionPackMultiOpenManager.startMultiOpenJob(itemId, this.amount, new RemoteClient.Callback<JSONObject>() {

            @Override
            public void onFailure(RemoteClient.Failure error) {
                if (OpenQuantitySelectActivity.this.getActivity() != null &&
                        OpenQuantitySelectActivity.this.getBaseActivity() != null) {
                    ActivityUtils.hideProgressDialog(progress);
                    ActivityUtils.showAlertDialog(OpenQuantitySelectActivity.this.getBaseActivity(), "Unable to start opening.");
                } else if (SquidApplication.sharedApplication != null) {
                    ActivityUtils.makeToast(SquidApplication.sharedApplication, R.string.unable_to_start_opening, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onSuccess(JSONObject result) throws RemoteClient.FriendlyException {
                // Nothing is shown if the fragment has lost its activity by the time the job
                // starts.
                if (OpenQuantitySelectActivity.this.getActivity() == null ||
                        OpenQuantitySelectActivity.this.getBaseActivity() == null) {
                    return;
                }
                ActivityUtils.hideProgressDialog(progress);
                OpenQuantitySelectActivity.this.dismiss();
                Intent intent = ActivityUtils.appIntent(HomeCommonActivity.class);
                // NEW_TASK with CLEAR_TASK replaces the whole task with a fresh home activity. The
                // extras ask it to open the timer menu on the collection-pack multi-open tab.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("open_timer_menu", true);
                intent.putExtra("starting_tab_name", TimerSectionType.COLLECTION_PACK_MULTI_OPEN.getValue());
                startActivity(intent);
            }
        });
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Bundle.getInt gives 0 when the key is missing, so this relies on the fragment having
        // been built by show.
        itemId = this.getArguments().getInt(ARGS_ITEM_ID);

        // show the quantity picker view
        item = SquidApplication.sharedApplication.techTree.getItem(itemId);
        ImageView image = view.findViewById(R.id.icon);
        SquidApplication.sharedApplication.mediaStore.fetchItemImage(item.getImageId(), false, image);

        // Tapping the item icon opens the item details dialog.
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ItemDetailsCommonDialog.showItemDetails(OpenQuantitySelectActivity.this.itemId, false, false, getFragmentManager());
            }
        });

        TextView title = view.findViewById(R.id.title);
        title.setText(item.name);

        PlayerItem playerPack = SquidApplication.sharedApplication.accountStore.getInventory().getItem(itemId);
        // No inventory entry counts as owning none.
        int amountOwned = playerPack != null ? playerPack.getCount() : 0;
        TextView ownedAmount = view.findViewById(R.id.qty_owned);
        ownedAmount.setText(ActivityUtils.tr(R.string.cp_multi_owned_amount, amountOwned));

        ImageView openCostIcon = view.findViewById(R.id.cost_icon);
        costCountText = view.findViewById(R.id.cost_count);

        costPerBox = item.boxCostAmount;
        // Sets openCostItemOwnedCount and the cost icon from the kind of cost. A type not listed
        // leaves the count as it was (0 on a new fragment) and the icon unchanged.
        switch (item.getBoxCostType()) {
            case BOX_COST_ITEM:
                Item openCostItem = SquidApplication.sharedApplication.techTree.getItem(item.boxCostItemId);
                PlayerItem openCostPlayerItem = SquidApplication.sharedApplication.accountStore.getInventory().getItem(openCostItem.id);
                openCostItemOwnedCount = openCostPlayerItem == null ? 0 : openCostPlayerItem.getCount();
                SquidApplication.sharedApplication.mediaStore.fetchItemImage(openCostItem.getImageId(), false, openCostIcon);
                break;
            case BOX_COST_BALANCE:
                openCostItemOwnedCount = SquidApplication.sharedApplication.accountStore.getBankAccount().getBalance();
                openCostIcon.setImageResource(ata.squid.common.R.drawable.icon_cash_small);
                break;
            case BOX_COST_POINT:
                openCostItemOwnedCount = SquidApplication.sharedApplication.accountStore.getBankAccount().getPoints();
                openCostIcon.setImageResource(ata.squid.common.R.drawable.icon_ec_small);
                break;
        }

        maxQueueCount = SquidApplication.sharedApplication.collectionPackMultiOpenManager.getMaxQueueCount();
        long amountPossible = Math.min(maxQueueCount, amountOwned); // amount are limited by the max count we can do
        // Integer division rounds down to whole boxes. A cap of 20, 12 owned, 50 per box and 430
        // held gives min(20, 12) = 12, then 430 / 50 = 8, so 8. A cost of 0 skips the division and
        // adds no cost limit.
        if(costPerBox > 0){
            amountPossible = Math.min(amountPossible, openCostItemOwnedCount / costPerBox);
        }
        TextView openingAmount = view.findViewById(R.id.opening_amount);
        openingAmount.setText(ActivityUtils.tr(R.string.cp_multi_opening_amount_with_cap, maxQueueCount));

        // The dialog opens at the largest allowed count.
        amount = limitAmount = (int)amountPossible;
        numberInputContainer = view.findViewById(R.id.number_input_container);
        // Tapping anywhere in the input row focuses the number field and asks for the keyboard
        // with SHOW_IMPLICIT.
        numberInputContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                amountTextView.requestFocus();
                InputMethodManager keyboard = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(amountTextView,  1);
            }
        });
        selectLessButton =  view.findViewById(R.id.select_less);
        selectMoreButton =  view.findViewById(R.id.select_more);
        amountTextView = view.findViewById(R.id.select_amount);
        // The text watcher is not attached yet, so this only fills the text and the cost line.
        formatInput(amount);

        chooseAmountOkButton = view.findViewById(R.id.choose_amount_ok);
        chooseAmountOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenQuantitySelectActivity.this.onOkClicked(v);
            }
        });
        cancelButton = view.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenQuantitySelectActivity.this.dismiss();
            }
        });
        maxTooltipButton = view.findViewById(R.id.open_quantity_max_tooltip_btn);
        maxTooltipButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onMaxTooltipClicked(v);
            }
        });

        // Sets button enablement and error state for the starting amount; a limit of 0, for
        // example, shows red text with OK disabled.
        handleQuantityChanged(amount);

        // Setup increment buttons
        incrementButtonOnTouchListener = new IncrementButtonOnTouchListener(1);
        selectLessButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return incrementButtonOnTouchListener.onTouchDecrement(v, event);
            }
        });
        selectMoreButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return incrementButtonOnTouchListener.onTouchIncrement(v, event);
            }
        });

        // Setup number input
        locale = Locale.US;
        InputFilter[] contraints = new InputFilter[1];
        // Limits the field to the length of Integer.MAX_VALUE formatted with US separators, minus
        // 2. "2,147,483,647" is 13 characters, so 11 are allowed, which is up to 9 digits with
        // their commas; eleven plain digits also fit, so parseInput caps what it reads.
        contraints[0] = new InputFilter.LengthFilter(String.format(locale, "%,d", Integer.MAX_VALUE).length() - 2); // Only allow up to 9 digits
        amountTextView.setFilters(contraints);
        // Runs on every change, including formatInput's setText, so typed and stepped values both
        // end in handleQuantityChanged.
        amountTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                int amount = parseInput();
                handleQuantityChanged(amount);
            }
        });

    }

    public int parseInput(){
        if (amountTextView.getText().length() == 0) {
            return 0;
        }
        // Strips grouping commas and any other non-digits before parsing. Text with no digits at
        // all makes parseLong throw. Values past the int range are capped at Integer.MAX_VALUE.
        return (int) Math.min(Long.parseLong(amountTextView.getText().toString().replaceAll("[^\\d]", "")),
                Integer.MAX_VALUE);
    }

    /**
     * Red text and a disabled OK mark zero or over-limit input.
     */
    public void showErrorState() {
        amountTextView.setTextColor(getResources().getColor(R.color.red));
        chooseAmountOkButton.setEnabled(false);
    }

    /**
     * Opens the same item details dialog as tapping the icon.
     */
    public void showItemDetails(View view) {
        ItemDetailsCommonDialog.showItemDetails(itemId, false, false, getFragmentManager());
    }
    
    /**
     * Runnable that repeats one step of amount while a button is held. It re-posts itself on its
     * Handler with a shrinking delay, and its step grows tenfold after ten steps of the current
     * size, up to 10000.
     */
    public class IncrementHandler implements Runnable {
        private Handler handler;
        /**
         * Amount when the repeat started or the step size last changed; step growth is measured
         * from here.
         */
        private long startAmount;


        private final int INITIAL_DELAY = 500;
        private final int FINAL_DELAY = 150;
        private final int DELAY_DECREASE = 50;
        /**
         * Posted delay in ms. Each run lowers it by 50 while it is at least 150, so the waits go
         * 450, 400, ... 150, 100 and stay at 100.
         */
        private int delay = INITIAL_DELAY;

        private int incrementAmount;

        public IncrementHandler(int incrementAmount) {
            this.incrementAmount = incrementAmount;
        }

        @Override
        public void run() {
            amount += incrementAmount;

            if (delay >= FINAL_DELAY) {
                delay -= DELAY_DECREASE;
            }

            // From 3 with step 1, the tenth run reaches 13, a move of 10, so the step becomes 10.
            // Since 13 is not a multiple of 10, amount is cut to 10, which becomes the new start,
            // and one up-step gives 20. The 10000 check stops the step growing past 10000.
            if (Math.abs(amount - startAmount) >= Math.abs(incrementAmount * 10) && Math.abs(incrementAmount) < 10000) {
                incrementAmount *= 10;
                if (amount == (amount / incrementAmount * incrementAmount)) {
                    startAmount = amount;
                } else {
                    // Integer division rounds toward zero, so a down-step run that reaches 47 is
                    // set to 40 with no extra step. Only up-steps add one step after rounding, so
                    // the value keeps rising.
                    amount = amount / incrementAmount * incrementAmount;
                    startAmount = amount;
                    if (incrementAmount > 0) {
                        amount += incrementAmount;
                    }
                }
            }

            // Clamping ends the repeat at the bounds instead of re-posting. With limitAmount 0, an
            // up-step from 0 reaches 1 and is clamped back to 0.
            if (amount < 1) {
                amount = 1;
                stopIncrement();
            } else if (amount > limitAmount) {
                amount = limitAmount;
                stopIncrement();
            } else {
                handler.postDelayed(this, delay);
            }
            // formatInput's setText fires the watcher, which reruns handleQuantityChanged to
            // update the buttons and error state for the new amount.
            formatInput(amount);
        }

        /**
         * A second start while running is ignored. The no-argument Handler uses the calling
         * thread's looper, the UI thread for touch events, and the first step runs at once.
         */
        public void startIncrement() {
            if (handler != null) {
                return;
            }
            startAmount = amount;
            handler = new Handler();
            handler.postDelayed(this, 0);
        }

        /**
         * Resets the delay and the step size, keeping its sign, so the next hold starts slow
         * again; stopping an idle handler does nothing.
         */
        public void stopIncrement() {
            if (handler == null) {
                return;
            }
            delay = INITIAL_DELAY;
            incrementAmount = incrementAmount > 0 ? 1 : -1;
            handler.removeCallbacks(this);
            handler = null;
        }
    }

    /**
     * Gives each button a touch callback that starts its handler on press, stopping the opposite
     * one first, and stops it on release or when the finger slides off the button.
     */
    public class IncrementButtonOnTouchListener {
        private IncrementHandler incrementHandler;
        private IncrementHandler decrementHandler;
        private Rect rect = new Rect();

        public IncrementButtonOnTouchListener(int incrementAmount) {
            incrementHandler = new IncrementHandler(incrementAmount);
            decrementHandler = new IncrementHandler(-incrementAmount);
        }

        public boolean onTouchDecrement(View v, MotionEvent event) {
            // rect is the button's bounds in its parent's coordinates. The event's X and Y are
            // relative to the button, so adding left and top puts the touch point in the same
            // space for the contains test.
            rect.set(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                incrementHandler.stopIncrement();
                decrementHandler.startIncrement();
            } else if (event.getAction() == MotionEvent.ACTION_UP ||
                    (event.getAction() == MotionEvent.ACTION_MOVE && !rect.contains(v.getLeft() + (int)event.getX(), v.getTop() + (int)event.getY()))) {
                decrementHandler.stopIncrement();
            }
            // Returning false leaves the event to the button's own handling, such as its pressed
            // state.
            return false;
        }

        public boolean onTouchIncrement(View v, MotionEvent event) {
            rect.set(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
            // Same as onTouchDecrement, with the two handlers swapped, for the more button.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                decrementHandler.stopIncrement();
                incrementHandler.startIncrement();
            } else if (event.getAction() == MotionEvent.ACTION_UP ||
                    (event.getAction() == MotionEvent.ACTION_MOVE && !rect.contains(v.getLeft() + (int)event.getX(), v.getTop() + (int)event.getY()))) {
                incrementHandler.stopIncrement();
            }
            return false;
        }
    }
}
