/*
 * Lets a player pick how many of one item to buy, sell or add to a trade, and returns that count
 * with the item id as the activity result. Callers build the launch intent with a createIntent
 * factory; onLogin reads those extras and the inventory, derives limitAmount from the ceiling and
 * the daily buy limit, and fills in prices and labels. The amount field changes by typing and by
 * holding the plus or minus button; button changes are written back to the text, whose watcher
 * sets button and error states. Trades first ask TradeManager how many more the other user can
 * hold.
 */
package ata.squid.common.trade;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import ata.common.ActionBar;
import ata.common.ActivityUtils;
import ata.common.EditTextNoCursor;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.common.widget.CommonWarningDialog;
import ata.squid.common.widget.ItemDetailsCommonDialog;
import ata.squid.core.TunaUtility;
import ata.squid.core.managers.TradeManager;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.player.UserBuyItemCount;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.core.models.trade.TradeMaxItemCountLimit;

import com.qwerjk.better_text.MagicTextView;

import java.util.Locale;

public class ChooseItemAmountCommonActivity extends BaseActivity implements CommonWarningDialog.WarningDialogCallback {

    private static final String TAG = ChooseItemAmountCommonActivity.class.getSimpleName();

    /**
     * Extra keys shared by the launch intents and the result intent; EXTRA_ITEM_ID and
     * EXTRA_PICKED_AMOUNT are read back by getItemId and getPickedAmount, and EXTRA_PICKED_AMOUNT
     * also carries the offered room inside the warning dialog's bundle.
     */
    protected static final String EXTRA_OTHER_USER_ID = "other_user_id";
    protected static final String EXTRA_OTHER_USER_NAME = "other_user_name";
    protected static final String EXTRA_ITEM_ID = "item_id";
    protected static final String EXTRA_AMOUNT_OWNED = "amount_owned";
    protected static final String EXTRA_PICKED_BEFORE = "picked_before";
    protected static final String EXTRA_MAX_AMOUNT = "max_amount";
    protected static final String EXTRA_IS_BUY = "is_buy";
    protected static final String EXTRA_IS_TRADE = "is_trade";
    protected static final String EXTRA_PICKED_AMOUNT = "picked_amount";
    protected static final String EXTRA_SHOW_BUY_SELL_BUTTONS = "show_buy_sell";

    /**
     * Shown when typed input exceeds limitAmount; built in onLogin only after limitAmount is
     * known, with buy and non-buy wording.
     */
    private String errorMessage;
    private EditTextNoCursor amountTextView;
    private TextView amountInfo;
    private Button selectMoreButton;
    private Button selectLessButton;
    public MagicTextView chooseAmountOk;
    private IncrementButtonOnTouchListener incrementButtonOnTouchListener;

    // Refund when selling items
    private final float REFUND_PERCENT = 0.75f;

    /**
     * Currently chosen amount, read by onOkClicked. Starts at 1; the text watcher sets it to 0 for
     * empty or zero input and to limitAmount + 1 for input above the limit, so a tap on minus from
     * an over-limit value lands on exactly limitAmount.
     */
    private int amount;

    private int itemId;
    private int owned;
    /**
     * Count of this item already picked for the trade; subtracted from owned for the default
     * ceiling and from the other user's cap when computing room.
     */
    private int pickedBefore;
    /**
     * Purchases still allowed today; Integer.MAX_VALUE when the item has no daily limit, so it
     * never wins the min that sets limitAmount.
     */
    private int dailyAmount;
    private int maxAmount;
    /**
     * Upper bound used by both the stepping buttons and the text watcher: the smaller of maxAmount
     * and dailyAmount, fixed in onLogin.
     */
    private int limitAmount;
    private String otherUserName;
    private int otherUserId;

    public Item item;
    /**
     * Set only for buys of items with a marketplace conversion: the first input item of the
     * default conversion and how many of it the player holds.
     */
    public Item conversionItem;
    private int conversionItemId;
    public int conversionOwned;

    public LinearLayout numberInputContainer;

    public boolean isBuy;
    public boolean isTrade;

    /**
     * Launch intent for adding an item to a trade; no ceiling or buy flag is put, so onLogin falls
     * back to owned minus pickedBefore. Passing a name is what makes onOkClicked check the other
     * user's capacity before returning.
     */
    public static Intent createIntent(int otherUserId, String otherUserName, int itemId,
            int amountOwned, int pickedBefore, boolean isTrade) {
        Intent intent = ActivityUtils.appIntent(ChooseItemAmountCommonActivity.class);
        intent.putExtra(EXTRA_OTHER_USER_ID, otherUserId);
        intent.putExtra(EXTRA_OTHER_USER_NAME, otherUserName);
        intent.putExtra(EXTRA_ITEM_ID, itemId);
        intent.putExtra(EXTRA_AMOUNT_OWNED, amountOwned);
        intent.putExtra(EXTRA_PICKED_BEFORE, pickedBefore);
        intent.putExtra(EXTRA_IS_TRADE, isTrade);
        return intent;
    }

    /**
     * Launch intent for a buy or sell with an explicit ceiling; maxAmount is taken as given, then
     * still capped by the daily limit in onLogin.
     */
    public static Intent createIntent(int itemId, int maxAmount, boolean isBuy) {
        Intent intent = ActivityUtils.appIntent(ChooseItemAmountCommonActivity.class);
        intent.putExtra(EXTRA_ITEM_ID, itemId);
        intent.putExtra(EXTRA_MAX_AMOUNT, maxAmount);
        intent.putExtra(EXTRA_IS_BUY, isBuy);
        return intent;
    }

    /**
     * Use if max amount doesn't matter
     */
    public static Intent createIntent(int itemId, boolean isBuy) {
        // Without EXTRA_MAX_AMOUNT a buy gets 999,999,999 as its ceiling, while a non-buy gets
        // owned minus pickedBefore, which is 0 here since neither extra is put, so such a screen
        // opens with the amount error shown.
        Intent intent = ActivityUtils.appIntent(ChooseItemAmountCommonActivity.class);
        intent.putExtra(EXTRA_ITEM_ID, itemId);
        intent.putExtra(EXTRA_IS_BUY, isBuy);
        return intent;
    }

    /**
     * Repeatedly adjusts the amount, stepping by growing powers of ten
     */
    public class IncrementHandler implements Runnable {
        // Change these constants to set how much amount changes per delay.
        // Delay decreases over time, incrementAmount increases by powers of ten
        private final int INITIAL_DELAY = 500;
        /**
         * Each run lowers delay by DELAY_DECREASE while it is still at least FINAL_DELAY, so the
         * waits go 450, 400, ... 150, 100 ms and then stay at 100.
         */
        private final int FINAL_DELAY = 150;
        private final int DELAY_DECREASE = 50;
        private int delay = INITIAL_DELAY;
        /**
         * Value of amount when the current step size began; the step grows tenfold once amount has
         * moved ten steps away from it.
         */
        private int startAmount;
        private int incrementAmount;
        /**
         * Non-null only while repeating; it doubles as the running flag checked by startIncrement
         * and stopIncrement.
         */
        private Handler handler;

        public IncrementHandler(int incrementAmount) {
            this.incrementAmount = incrementAmount;
        }

        @Override
        public void run() {
            // Growth example with step 1 from amount 1: runs give 2 through 11; at 11 the distance
            // 10 reaches ten steps, so the step becomes 10, amount rounds down to 10, becomes the
            // new start and moves on to 20, then climbs 30, 40, ... until 110 triggers a step of
            // 100 the same way.
            amount += incrementAmount;

            if (delay >= FINAL_DELAY) {
                delay -= DELAY_DECREASE;
            }

            // The step must still be below 10000 in size before it is multiplied, so the largest
            // step reached is 10000 either way.
            if (Math.abs(amount - startAmount) >= Math.abs(incrementAmount * 10)
                    && Math.abs(incrementAmount) < 10000) {
                incrementAmount *= 10;

                // A value already on a multiple of the new step is kept; otherwise it is rounded
                // toward zero. For a decrement from 50, the run reaching 40 makes the step -10,
                // and 40 is a multiple, so the next runs give 30, 20, 10, 0.
                if (amount == (amount / incrementAmount) * incrementAmount) {
                    startAmount = amount;
                } else {
                    amount = (amount / incrementAmount) * incrementAmount;
                    startAmount = amount;

                    // Only an upward step adds one new step after rounding, since rounding toward
                    // zero already moved a positive amount down, which serves as the downward move
                    // for a negative step.
                    if (incrementAmount > 0) {
                        amount += incrementAmount;
                    }
                }
            }

            // Going below 1 or above limitAmount clamps and ends the repeat; otherwise the next
            // run is scheduled. In the decrement example, 0 becomes 1 and the repeat stops.
            if (amount < 1) {
                amount = 1;
                this.stopIncrement();
            } else if (amount > limitAmount) {
                amount = limitAmount;
                this.stopIncrement();
            } else {
                handler.postDelayed(this, delay);
            }

            // When the value differs from the text this rewrites it, which fires the text watcher
            // from onLogin; it reparses the text into amount and updates the buttons and error
            // state.
            formatInput(amount);
        }

        /**
         * A second press while already running is ignored so the same Runnable is not queued
         * twice. The Handler binds to the calling thread's Looper, the UI thread for touch events,
         * so run can update views.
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
         * Resets delay and shrinks the step back to 1 or -1 keeping its sign, so the next press
         * starts slow again; removing callbacks drops a run already queued.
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
     * Routes touch events from the minus and plus buttons to one IncrementHandler per direction,
     * built from the same step with opposite signs.
     */
    public class IncrementButtonOnTouchListener {
        private IncrementHandler incrementHandler;
        private IncrementHandler decrementHandler;
        private Rect rect = new Rect();

        public IncrementButtonOnTouchListener(int incrementAmount) {
            this.incrementHandler = new IncrementHandler(incrementAmount);
            this.decrementHandler = new IncrementHandler(incrementAmount * -1);
        }

        /**
         * Press stops the other direction and starts this one; release, or a move that leaves the
         * button's bounds, stops it. Because && binds tighter than ||, the bounds test applies
         * only to ACTION_MOVE. Returning false lets the button still handle the event itself.
         */
        public boolean onTouchDecrement(View view, MotionEvent event) {
            // The rect is in parent coordinates, so the event's view-relative x and y get the
            // view's left and top added before the contains test.
            rect.set(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                incrementHandler.stopIncrement();
                decrementHandler.startIncrement();
            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_MOVE
                    && !rect.contains(view.getLeft() + (int) event.getX(),
                    view.getTop() + (int) event.getY())) {
                decrementHandler.stopIncrement();
            }

            return false;
        }

        /**
         * Same handling as onTouchDecrement with the directions swapped.
         */
        public boolean onTouchIncrement(View view, MotionEvent event) {
            rect.set(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                decrementHandler.stopIncrement();
                incrementHandler.startIncrement();
            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_MOVE
                    && !rect.contains(view.getLeft() + (int) event.getX(),
                    view.getTop() + (int) event.getY())) {
                incrementHandler.stopIncrement();
            }

            return false;
        }
    }

    /**
     * Set to US in onLogin so grouping uses commas, which parseInput strips along with any other
     * non-digit.
     */
    Locale locale;

    /**
     * Add the thousands separator to the amount
     */
    private void formatInput(int parsedAmount) {
        // Comparing first keeps setText from firing the watcher again when the text already
        // matches; this ends the loop in which the watcher calls formatInput. Typing 1234 sets
        // "1,234", the watcher runs once more, parses 1234 and finds the text unchanged.
        if (!amountTextView.getText().toString().equals(String.format(locale, "%,d", parsedAmount))) {
            amountTextView.setText(String.format(locale, "%,d", parsedAmount));
        }
    }

    /**
     * Reads the item id from a result intent; 0 when absent.
     */
    public static int getItemId(Intent intent) {
        return intent.getIntExtra(EXTRA_ITEM_ID, 0);
    }

    /**
     * Reads the chosen amount from a result intent; 0 when absent. After a no-room offer is
     * accepted this is the room, not the amount typed.
     */
    public static int getPickedAmount(Intent intent) {
        return intent.getIntExtra(EXTRA_PICKED_AMOUNT, 0);
    }

    /**
     * Reads the extras and inventory, works out the limits and labels, then attaches the button
     * and text listeners last, after limitAmount and errorMessage are set, since both listeners
     * read them.
     */
    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        setContentViewWithActionBarShell(R.layout.activity_choose_amount);
        amount = 1;
        numberInputContainer = findViewById(R.id.number_input_container);

        Bundle extras = getIntent().getExtras();
        otherUserId = extras.getInt(EXTRA_OTHER_USER_ID);
        otherUserName = extras.getString(EXTRA_OTHER_USER_NAME);
        itemId = extras.getInt(EXTRA_ITEM_ID);
        owned = extras.getInt(EXTRA_AMOUNT_OWNED);
        pickedBefore = extras.getInt(EXTRA_PICKED_BEFORE);
        dailyAmount = Integer.MAX_VALUE;
        isBuy = extras.getBoolean(EXTRA_IS_BUY);
        isTrade = extras.getBoolean(EXTRA_IS_TRADE);

        // Ceiling choice: an explicit extra wins; buys and buy-sell screens get 999,999,999;
        // otherwise the amount still held, for example owned 8 with 3 already picked gives 5.
        if (extras.containsKey(EXTRA_MAX_AMOUNT)) {
            maxAmount = extras.getInt(EXTRA_MAX_AMOUNT);
        } else if (extras.getBoolean(EXTRA_IS_BUY, false)
                || extras.getBoolean(EXTRA_SHOW_BUY_SELL_BUTTONS, false)) {
            maxAmount = (int) Math.pow(10, 9) - 1;
        } else {
            maxAmount = owned - pickedBefore;
        }

        item = core.techTree.getItem(itemId);
        PlayerItem playerItem = core.accountStore.getInventory().getItem(itemId);

        TextView amountLimit = findViewById(R.id.amount_limit);
        MagicTextView qtyOwnedTextView = findViewById(R.id.qty_owned);
        int totalOwned;

        // totalOwned comes from the whole inventory, unlike owned, which comes from the intent.
        if (playerItem == null) {
            totalOwned = 0;
        } else {
            totalOwned = playerItem.getCount();
        }

        // A nonzero maxCount shows the cap label in place of the owned count.
        if (item.maxCount != 0) {
            amountLimit.setText("Limit " + totalOwned + "/" + item.maxCount);
            amountLimit.setVisibility(View.VISIBLE);
            qtyOwnedTextView.setVisibility(View.GONE);
        } else {
            amountLimit.setVisibility(View.GONE);
        }

        qtyOwnedTextView.setText("You own " + TunaUtility.formatDecimal(totalOwned));

        // The first key in the default conversion's item map is taken as the input item; the same
        // lookup is repeated below for pricing.
        if (item.hasMarketplaceConversion() && isBuy) {
            int defaultConversionId = item.defaultConversionId;

            conversionItemId = item
                    .conversionMap
                    .get(defaultConversionId)
                    .getItems()
                    .entrySet()
                    .asList()
                    .get(0)
                    .getKey();
            PlayerItem pItem = core.accountStore.getInventory().getItem(conversionItemId);
            conversionItem = core.techTree.getItem(conversionItemId);

            if (pItem != null) {
                conversionOwned = pItem.getCount();
            } else {
                conversionOwned = 0;
            }
        }

        UserBuyItemCount userBuyItemCount = core.accountStore.getInventory().getUserBuyItemCounts().get(itemId);
        TextView amountDailyLimitTextView = findViewById(R.id.amount_daily_limit);
        int dailyBought = 0;

        // Today's purchases count only while the stored reset time is still ahead of the server
        // clock; once it has passed, dailyBought stays 0.
        if (userBuyItemCount != null && userBuyItemCount.resetDate > core.getCurrentServerTime()) {
            dailyBought = userBuyItemCount.count;
        }

        // Example: dailyLimit 10 with 4 bought gives dailyAmount 6, so a buy with ceiling
        // 999,999,999 ends up with limitAmount 6.
        if (item.dailyLimit != null && item.dailyLimit > 0) {
            amountDailyLimitTextView.setText("Daily Limit " + dailyBought + "/" + item.dailyLimit);
            amountDailyLimitTextView.setVisibility(View.VISIBLE);
            dailyAmount = item.dailyLimit - dailyBought;
        } else {
            amountDailyLimitTextView.setVisibility(View.GONE);
        }

        // Avatars hide the quantity picker, so amount stays at its starting 1 and only the button
        // label changes.
        if (item.getType() == Item.Type.AVATAR) {
            setTitle("Get Avatar");
            findViewById(R.id.quantity_picker_container).setVisibility(View.GONE);
            ((TextView)findViewById(R.id.choose_amount_ok)).setText("Get It");
        } else {
            setTitle("Choose Amount");
        }
        selectLessButton = (Button) findViewById(R.id.select_less);
        selectMoreButton = (Button) findViewById(R.id.select_more);
        // amount starts at 1, the minimum, so minus begins disabled.
        selectLessButton.setEnabled(false);
        amountInfo = findViewById(R.id.amount_info);
        amountTextView = findViewById(R.id.select_amount);
        chooseAmountOk = (MagicTextView) findViewById(R.id.choose_amount_ok);

        // Limit to smaller of 2
        limitAmount = Math.min(maxAmount, dailyAmount);
        // A zero limit disables OK through showErrorMessage; a limit of 1 or less leaves nothing
        // for plus to step up to.
        if (limitAmount == 0) {
            showErrorMessage("AMOUNT");
        }

        if (limitAmount <= 1) {
            selectMoreButton.setEnabled(false);
        }

        if (extras.getBoolean(EXTRA_IS_BUY, false)) {
            errorMessage =  "YOU CAN ONLY OWN " + limitAmount + " MORE";
        } else {
            errorMessage = "YOU ONLY OWN " + limitAmount;
        }

        core.mediaStore.fetchItemImage(item.getImageId(), false, (ImageView) findViewById(R.id.icon));
        ((TextView) findViewById(R.id.title)).setText(item.name);

        // Refund prices show only when EXTRA_IS_BUY is present and false; a missing extra is
        // priced as a buy. The long cast truncates, so cost 5 shows 3 rather than 3.75.
        if (extras.containsKey(EXTRA_IS_BUY) && !extras.getBoolean(EXTRA_IS_BUY)) {
            ((TextView) findViewById(R.id.cost1)).setText(TunaUtility
                    .formatDecimal((long) (item.cost * REFUND_PERCENT)));
            ((TextView) findViewById(R.id.cost2)).setText(TunaUtility
                    .formatDecimal((long) (item.pointsCost * REFUND_PERCENT)));
        } else {
            ((TextView) findViewById(R.id.cost1)).setText(TunaUtility.formatDecimal(item.cost));
            ((TextView) findViewById(R.id.cost2)).setText(TunaUtility.formatDecimal(item.pointsCost));
        }

        // Zero costs are hidden, but a marketplace conversion below shows the first cost row
        // again.
        if (item.cost == 0) {
            findViewById(R.id.cost1_container).setVisibility(View.GONE);
        }

        if (item.pointsCost == 0) {
            findViewById(R.id.cost2_container).setVisibility(View.GONE);
        }

        if (item.hasMarketplaceConversion()) {
            findViewById(R.id.cost1_container).setVisibility(View.VISIBLE);
            int defaultConversionId = item.defaultConversionId;

            int inputItem = item
                    .conversionMap
                    .get(defaultConversionId)
                    .getItems()
                    .entrySet()
                    .asList()
                    .get(0)
                    .getKey();
            // This price, in the conversion input item, replaces whatever cost1 text was set
            // above, including a refund price.
            long cost = item.getCostWithInputItem(inputItem);

            Item convertItem = core.techTree.getItem(inputItem);

            core.mediaStore.fetchItemImage(convertItem.getImageId(), false, (ImageView) findViewById(R.id.icon_cash));
            ((MagicTextView) findViewById(R.id.cost1)).setText(TunaUtility.formatDecimal(cost));
            findViewById(R.id.custom_currency_plus).setVisibility(View.GONE);
        }

        // Each held button starts at a step of 1, which IncrementHandler then grows.
        incrementButtonOnTouchListener = new IncrementButtonOnTouchListener(1);
        selectLessButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return incrementButtonOnTouchListener.onTouchDecrement(view, event);
            }
        });
        selectMoreButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return incrementButtonOnTouchListener.onTouchIncrement(view, event);
            }
        });

        locale = Locale.US;
        InputFilter[] inputFilters = new InputFilter[1];
        // The "%,d" form of Integer.MAX_VALUE is "2,147,483,647", which is 13 characters. Minus 2
        // this gives 11 characters, enough for "999,999,999" including commas. Eleven plain digits
        // also fit, so parseInput caps what it reads.
        int maxDigits = String.format(locale, "%,d", Integer.MAX_VALUE).length() - 2;
        inputFilters[0] = new InputFilter.LengthFilter(maxDigits);
        amountTextView.setFilters(inputFilters);

        amountTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Do nothing
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                int parsedInput = parseInput();

                // Empty or zero input sets amount to 0 and disables OK; plus stays on so a tap
                // brings amount back to 1.
                if (amountTextView.getText().length() == 0 || parsedInput == 0) {
                    showErrorMessage("AMOUNT");
                    selectLessButton.setEnabled(false);
                    selectMoreButton.setEnabled(true);
                    amount = 0;
                } else if (parsedInput > limitAmount) {
                    showErrorMessage(errorMessage);
                    amount = limitAmount + 1;
                    selectLessButton.setEnabled(true);
                    selectMoreButton.setEnabled(false);
                } else {
                    clearErrorMessage();
                    amount = parsedInput;

                    // Button states follow the position inside 1..limitAmount; when the limit is 1
                    // both are off.
                    if (amount == 1 && amount == limitAmount) {
                        selectLessButton.setEnabled(false);
                        selectMoreButton.setEnabled(false);
                    } else if (amount == 1) {
                        selectLessButton.setEnabled(false);
                        selectMoreButton.setEnabled(true);
                    } else if (amount == limitAmount) {
                        selectLessButton.setEnabled(true);
                        selectMoreButton.setEnabled(false);
                    } else if (amount > 1 && amount < limitAmount) {
                        selectLessButton.setEnabled(true);
                        selectMoreButton.setEnabled(true);
                    }
                }

                // This also runs in the error branches, so an emptied field is rewritten as "0",
                // which fires the watcher once more through the same zero branch.
                formatInput(parsedInput);
            }
        });
    }

    @Override
    public ActionBar.Action makeActionBarHomeAction() {
        return null;
    }

    /**
     * The only place that sets RESULT_OK; both OK paths end here.
     */
    private void sendResultBackAndFinish(int pickedAmount) {
        Intent result = new Intent();
        result.putExtra(EXTRA_PICKED_AMOUNT, pickedAmount);
        result.putExtra(EXTRA_ITEM_ID, itemId);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Without another user's name the amount is returned at once. For trades the other user's cap
     * is fetched first; room is that cap minus what is already picked, so cap 10 with 4 picked
     * gives 6, picking 8 opens a dialog offering 6, and picking 6 returns directly.
     */
    public void onOkClicked(View v) {
        final int pickedAmount = amount;
        Log.d(TAG, "Picked amount=" + pickedAmount);
        if (otherUserName == null) {
            sendResultBackAndFinish(pickedAmount);
        } else {
            TradeManager.instance().getMaxLimitOfItem(otherUserId, itemId, new ProgressCallback<TradeMaxItemCountLimit>("Checking...") {
                @Override
                public void onResult(TradeMaxItemCountLimit result) throws RemoteClient.FriendlyException {
                    Log.d(TAG, "getMaxLimitOfItem, result=" + result);
                    // room stays 0 when there is no limit, but it is only read when hasLimit is
                    // true.
                    int room = 0;
                    if (result.hasLimit()) {
                        room = result.getLimit() - pickedBefore;
                    }
                    // Check limit first (if any)
                    if (result.hasLimit() && room < pickedAmount) {
                        DialogFragment warningDialogFragment;
                        // A room of zero or less only warns; otherwise room travels in the
                        // dialog's bundle so the dialog callback below can return it.
                        if (room <= 0) {
                            warningDialogFragment = CommonWarningDialog.instance(
                                    "Oops, there's no room!",
                                    otherUserName + " cannot hold any more of this item");
                        } else {
                            Bundle extras = new Bundle();
                            extras.putInt(EXTRA_PICKED_AMOUNT, room);
                            warningDialogFragment = CommonWarningDialog.instance(
                                    "Oops, there's no room!",
                                    String.format("%1$s can only hold %2$d more of this item. Do you want to trade %2$d?", otherUserName, room),
                                    true, extras);
                        }
                        warningDialogFragment.show(getSupportFragmentManager(), "no_room_warning");
                    } else {
                        sendResultBackAndFinish(pickedAmount);
                    }
                }
            });
        }
    }

    /**
     * Returns the parsed int, or zero if the amountTextView is empty
     */
    public int parseInput() {
        if (amountTextView.getText().length() == 0) {
            return 0;
        }

        // The commas added by formatting are stripped before parsing. Values past the int range
        // are capped at Integer.MAX_VALUE.
        return (int) Math.min(Long.parseLong(amountTextView.getText().toString().replaceAll("[^\\d]", "")),
                Integer.MAX_VALUE);
    }

    /**
     * Focuses the amount field and requests the soft keyboard so typing goes straight into it.
     */
    public void selectAmount(View view) {
        amountTextView.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(amountTextView, InputMethodManager.SHOW_IMPLICIT);
    }

    public int getAmount() {
        return amount;
    }

    @Override
    public boolean onOkClicked(Bundle extras) {
        if (extras != null) {
            sendResultBackAndFinish(extras.getInt(EXTRA_PICKED_AMOUNT));
        } else {
            finish();
        }
        return true;
    }

    /**
     * Changes only maxAmount; limitAmount and errorMessage, which the stepper and watcher read,
     * keep the values computed in onLogin.
     */
    public void setMaxAmount(int amount) {
        maxAmount = amount;
    }

    @Override
    public void setupActionBarActions(ActionBar actionBar) {
    }

    public void showItemDetails(View view) {
        ItemDetailsCommonDialog.showItemDetails(itemId, false, false, getSupportFragmentManager());
    }

    /**
     * Error state: red text for the field and its label, and OK disabled so the shown amount
     * cannot be confirmed.
     */
    public void showErrorMessage(String message) {
        amountTextView.setTextColor(getResources().getColor(R.color.red));
        amountInfo.setTextColor(getResources().getColor(R.color.red));
        amountInfo.setText(message);
        chooseAmountOk.setEnabled(false);
    }

    /**
     * Restores the normal colors, resets the label to AMOUNT and re-enables OK; the watcher calls
     * this for any value inside 1..limitAmount.
     */
    public void clearErrorMessage() {
        amountTextView.setTextColor(getResources().getColor(R.color.quantity_picker_text_color));
        amountInfo.setTextColor(getResources().getColor(R.color.quantity_picker_text_color));
        amountInfo.setText("AMOUNT");
        chooseAmountOk.setEnabled(true);
    }
}
