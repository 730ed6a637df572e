/*
 * Shows a purchase dialog for one Extra Credit or Doctor's Note product, passed in the fragment
 * arguments as an offer type name and a Product parcelable. onViewCreated looks up the views
 * first. getAndPopulateViewsFromBundle then checks the arguments, and populateViewsFromProduct
 * fills the labels, tag, icon, bonus box lists and buy button; bad arguments make the dialog
 * dismiss itself. The buy button carries the product id as its tag, and a click hands that id to
 * the core store manager with purchaseCallback, which shows a toast and dismisses on success. When
 * the product has a promo end date, an observable timer calls updatePromoTimer on each tick until
 * the time runs out or onPause cancels it.
 */
package ata.squid.pimd.store.ec_dn;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.recyclerview.widget.RecyclerView;

import ata.common.ActivityUtils;
import ata.common.timer.ObservableTickableTimer;
import ata.core.clients.RemoteClient;
import ata.core.models.Product;
import ata.core.util.DebugLog;
import ata.squid.common.BaseDialogFragment;
import ata.squid.common.profile.BoxKeyDetailsCommonActivity;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.pimd.R;
import ata.squid.pimd.store.MarketplaceUtils;
import ata.squid.pimd.widget.RoundedImageView;

import com.qwerjk.better_text.MagicTextView;
import com.safedk.android.utils.Logger;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Dialog showing the details of an Extra Credit or Doctor's Note offer and letting the user buy it.
 */
public class EcDnOfferDialogFragment extends BaseDialogFragment {
    /**
     * Bundle key for the offer type; its value must be the exact name of a ProductOfferType
     * constant, because getAndPopulateViewsFromBundle resolves it with valueOf and dismisses the
     * dialog if that throws.
     */
    public static String ARGS_OFFER_TYPE = "offer_type";
    /**
     * Bundle key for the Product parcelable; any other type stored under it makes the dialog
     * dismiss itself.
     */
    public static String ARGS_PRODUCT = "product";
    public static String FRAGMENT_TAG = "ec-dn-purchase-dialog";

    /**
     * Shared by the user and group bonus box adapters, so taps in either list go through
     * onBonusBoxClicked.
     */
    private final BonusBoxListAdapter.BonusBoxClickListener bonusBoxClickListener =
        item -> onBonusBoxClicked(item);

    /**
     * Passed to purchaseProduct by onBuyClicked; a failure only shows a toast and leaves the
     * dialog open, so the user can press buy again.
     */
    private final RemoteClient.Callback<JSONObject> purchaseCallback = new RemoteClient.Callback<JSONObject>() {
        @Override
        public void onFailure(RemoteClient.Failure error) {
            ActivityUtils.makeToast(getActivity(), R.string.item_failed_purchase, 2).show();
        }

        @Override
        public void onSuccess(JSONObject result) {
            // A null result shows no toast and does not dismiss, so the dialog stays open.
            if (result != null) {
                ActivityUtils.makeToast(getActivity(), R.string.item_purchased, 2).show();

                // Plain dismiss commits a fragment transaction, which fails once state has been
                // saved, so below STARTED the state-loss variant is used instead.
                if (getLifecycle().getCurrentState().compareTo(Lifecycle.State.STARTED) >= 0) {
                    dismiss();
                } else {
                    dismissAllowingStateLoss();
                }
            }
        }
    };

    private RoundedImageView dialogBackground;
    private ImageButton closeButton;
    private MagicTextView productLabel;
    private ImageView productIcon;

    private FrameLayout productTagContainer;
    private MagicTextView productTagLabel;

    private LinearLayout bonusBoxesContainer;
    private LinearLayout promoTimerContainer;
    private MagicTextView promoTimerLabel;

    private LinearLayout userBonusBoxContainer;
    private RecyclerView userBonusBoxList;

    private LinearLayout groupBonusBoxContainer;
    private RecyclerView groupBonusBoxList;

    private Button buyButton;
    private final View.OnClickListener buyClickListener = view -> onBuyClicked(view);

    /**
     * Epoch time in seconds taken from product.bonusOfferEndDate and compared against
     * core.getCurrentServerTime on each tick; it stays 0 when the product has no promo, and then
     * no timer is created.
     */
    private long promoEndTimeSeconds;

    /**
     * Created only in populateViewsFromProduct and nulled by cancelTimer, so a non-null value
     * means a countdown is running.
     */
    private ObservableTickableTimer promoCountDownTimer;
    private final ObservableTickableTimer.TickableTimerObserver promoCountDownTimerObserver =
        () -> updatePromoTimer();

    public EcDnOfferDialogFragment() {}

    @Override
    public void onPause() {
        super.onPause();
        // Stops the countdown whenever the dialog is paused, so no tick runs updatePromoTimer
        // while the fragment is not in the foreground.
        cancelTimer();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The window only exists once the dialog has been created, so sizing happens here; with no
        // dialog or window there is nothing to size.
        Dialog dialog = getDialog();
        if (dialog == null || dialog.getWindow() == null) {
            return;
        }

        Window window = dialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
    }

    public static EcDnOfferDialogFragment newInstance() {
        return new EcDnOfferDialogFragment();
    }

    /**
     * Returns empty extras, so view models built by the default factory for this fragment receive
     * none of the default keys, such as the arguments bundle.
     */
    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int style = STYLE_NO_TITLE;
        int theme = R.style.ItemDialog;

        // setStyle has to run before onCreateDialog builds the dialog, which is why it is applied
        // in onCreate.
        setStyle(style, theme);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Tapping outside the dialog cancels it.
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ec_dn_purchase_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views are looked up before the argument check, so every field that
        // populateViewsFromProduct touches is already set.
        initializeViews(view);

        if (getArguments() == null) {
            dismiss();
            return;
        }

        getAndPopulateViewsFromBundle(getArguments());
    }

    /**
     * Stops the promo offer timer.
     */
    private void cancelTimer() {
        if (promoCountDownTimer != null) {
            // Removes observers and stops ticking, then drops the reference so a second call does
            // nothing; when no promo timer was ever created, the whole method does nothing.
            promoCountDownTimer.clear();
            promoCountDownTimer.stop();

            promoCountDownTimer = null;
        }
    }

    private void getAndPopulateViewsFromBundle(Bundle arguments) {
        String offerTypeString = arguments.getString(ARGS_OFFER_TYPE);
        Parcelable productParcelable = arguments.getParcelable(ARGS_PRODUCT);

        // Both values are required; a missing offer type or a parcelable that is not a Product
        // closes the dialog before any view is filled.
        if (offerTypeString == null
            || !(productParcelable instanceof Product)) {
            dismiss();
            return;
        }

        // valueOf throws IllegalArgumentException for a name that matches no constant; the catch
        // logs that or any error from populating and then dismisses.
        try {
            ProductOfferType productOfferType = ProductOfferType.valueOf(offerTypeString);
            Product product = (Product)productParcelable;

            populateViewsFromProduct(productOfferType, product);
        } catch (Exception e) {
            DebugLog.e("EcDnOfferDialogFragment", "Failed to retrieve data from bundle," +
                " e: " + e);

            dismiss();
        }
    }

    private void initializeViews(@NonNull View rootView) {
        dialogBackground = rootView.findViewById(R.id.ec_dn_purchase_dialog_background);
        closeButton = rootView.findViewById(R.id.ec_dn_purchase_close_button);
        productLabel = rootView.findViewById(R.id.ec_dn_purchase_product_label);
        productIcon = rootView.findViewById(R.id.ec_dn_purchase_product_icon);

        productTagContainer = rootView.findViewById(R.id.ec_dn_purchase_tag_container);
        productTagLabel = rootView.findViewById(R.id.ec_dn_purchase_tag_label);

        bonusBoxesContainer = rootView.findViewById(R.id.ec_dn_purchase_bonus_boxes_container);
        promoTimerContainer = rootView.findViewById(R.id.ec_dn_purchase_promo_timer_container);
        promoTimerLabel = rootView.findViewById(R.id.ec_dn_purchase_promo_timer_label);

        userBonusBoxContainer = rootView.findViewById(R.id.ec_dn_purchase_user_bonus_box_container);
        userBonusBoxList = rootView.findViewById(R.id.ec_dn_purchase_user_bonus_box_list);

        groupBonusBoxContainer = rootView.findViewById(R.id.ec_dn_purchase_group_bonus_box_container);
        groupBonusBoxList = rootView.findViewById(R.id.ec_dn_purchase_group_bonus_box_list);

        buyButton = rootView.findViewById(R.id.ec_dn_purchase_buy_button);
    }

    private void onBonusBoxClicked(BonusBoxItem bonusBoxItem) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        Item item = bonusBoxItem.item;
        // Only items that resolve to a box or a key and have a product item for the id and count
        // open the details screen; taps on other bonus items are ignored.
        if (item == null
            || bonusBoxItem.productItem == null
            || !(item.isBox() || item.isKey())) {
            return;
        }

        Intent boxDetailsIntent = ActivityUtils.appIntent(BoxKeyDetailsCommonActivity.class);
        boxDetailsIntent.putExtra("item_id", bonusBoxItem.productItem.itemId);
        boxDetailsIntent.putExtra("item_count", bonusBoxItem.productItem.itemCount);
        boxDetailsIntent.putExtra("use_quantity", true);
        boxDetailsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivityLogged(getActivity(), boxDetailsIntent);
    }

    private void onBuyClicked(View view) {
        // Without the store manager or an activity to host the purchase flow, the dialog just
        // closes.
        if (core.tunaAndroidStoreManager == null
            || getActivity() == null) {
            dismiss();
            return;
        }

        // The tag holds the product.productId set in populateViewsFromProduct; if that id was
        // null, the tag is not a String and the click does nothing.
        Object productIdTag = view.getTag();
        if (productIdTag instanceof String) {
            final String productId = (String)productIdTag;
            core.tunaAndroidStoreManager.purchaseProduct(productId, getActivity(), purchaseCallback);
        }
    }

    private void updatePromoTimer() {
        if (promoTimerLabel == null) {
            return;
        }

        long currentTimeSeconds = core.getCurrentServerTime();
        // Remaining time is clamped at 0, so an end date already in the past closes the dialog on
        // the first tick.
        long remainingTimeSeconds = Math.max(promoEndTimeSeconds - currentTimeSeconds, 0);

        if (remainingTimeSeconds == 0) {
            cancelTimer();
            dismiss();

            return;
        }

        // Example: 93,600 seconds left gives 1 day and 26 total hours, and 26 % 24 = 2, shown as
        // "Ends in 1d 2h"; minutes are dropped, so less than an hour left shows "0d 0h".
        long days = TimeUnit.SECONDS.toDays(remainingTimeSeconds);
        long hours = TimeUnit.SECONDS.toHours(remainingTimeSeconds) % 24;

        String text = String.format(Locale.getDefault(),  "Ends in %dd %dh", days, hours);
        promoTimerLabel.setText(text);
    }

    /**
     * Called once, from getAndPopulateViewsFromBundle, after the views are initialized. It only
     * ever switches containers to VISIBLE, so any section it skips keeps the visibility set by the
     * layout.
     */
    private void populateViewsFromProduct(@NonNull ProductOfferType productOfferType,
                                          @NonNull Product product) {
        // Update product tag and background according to product type
        if (productOfferType == ProductOfferType.EXTRA_CREDIT) {
            dialogBackground.setImageResource(ata.squid.common.R.drawable.bg_ec_orange);

            // Extra Credit takes its tag from product.pointsTag and Doctor's Note from the first
            // product item's tag; a null tag keeps the tag hidden, but an empty string still shows
            // it.
            if (product.pointsTag != null) {
                productTagContainer.setVisibility(View.VISIBLE);
                productTagLabel.setText(product.pointsTag);
            }
        } else if (productOfferType == ProductOfferType.DOCTOR_NOTE) {
            dialogBackground.setImageResource(ata.squid.common.R.drawable.bg_dn_blue);

            if (product.productItemList != null
                && !product.productItemList.isEmpty()) {
                Product.ProductItem productItem = product.productItemList.get(0);

                if (productItem.tag != null) {
                    productTagContainer.setVisibility(View.VISIBLE);
                    productTagLabel.setText(productItem.tag);
                }
            }
        }

        productLabel.setText(product.name);

        // Setup promo timer (if any)
        if (product.bonusOfferEndDate != 0) {
            // The bonus section is shown for a promo even when the product has no bonus items,
            // because the timer container sits inside it.
            promoEndTimeSeconds = product.bonusOfferEndDate;

            bonusBoxesContainer.setVisibility(View.VISIBLE);
            promoTimerContainer.setVisibility(View.VISIBLE);

            // Each tick calls updatePromoTimer, which also cancels the timer and dismisses the
            // dialog when the promo ends.
            promoCountDownTimer = new ObservableTickableTimer();
            promoCountDownTimer.addObserver(promoCountDownTimerObserver);
            promoCountDownTimer.start(true);
        }

        // Setup icon
        if (core.mediaStore != null) {
            core.mediaStore.fetchProductImage(product.productId, productIcon);
        }

        // Setup user bonus box list (if any)
        if (product.bonusUserItems != null
            && !product.bonusUserItems.isEmpty()) {
            bonusBoxesContainer.setVisibility(View.VISIBLE);
            userBonusBoxContainer.setVisibility(View.VISIBLE);

            // Both lists use the same converter with a different BonusBoxItem kind constant, and
            // both share bonusBoxClickListener.
            List<BonusBoxItem> bonusBoxItems = MarketplaceUtils.getBonusBoxesItems(product.bonusUserItems, BonusBoxItem.USER_BONUS_BOX, true);
            BonusBoxListAdapter bonusBoxListAdapter = new BonusBoxListAdapter(bonusBoxItems, core.mediaStore, bonusBoxClickListener);
            userBonusBoxList.setAdapter(bonusBoxListAdapter);
        }

        // Setup group bonus box list (if any)
        if (product.bonusGroupItems != null
            && !product.bonusGroupItems.isEmpty()) {
            bonusBoxesContainer.setVisibility(View.VISIBLE);
            groupBonusBoxContainer.setVisibility(View.VISIBLE);

            List<BonusBoxItem> bonusBoxItems = MarketplaceUtils.getBonusBoxesItems(product.bonusGroupItems, BonusBoxItem.GROUP_BONUS_BOX, true);
            BonusBoxListAdapter bonusBoxListAdapter = new BonusBoxListAdapter(bonusBoxItems, core.mediaStore, bonusBoxClickListener);
            groupBonusBoxList.setAdapter(bonusBoxListAdapter);
        }

        // Setup buy button
        buyButton.setTag(product.productId);

        // Fallback price from cents: a price of 499 gives 4.99, formatted as $4.99; localizedPrice
        // replaces it whenever it is present.
        DecimalFormat decimalFormat = new DecimalFormat("$0.00");
        String defaultPriceText = decimalFormat.format(product.price / 100.0);
        String priceText = product.localizedPrice != null ? product.localizedPrice : defaultPriceText;
        buyButton.setText(priceText);
        buyButton.setOnClickListener(buyClickListener);

        closeButton.setOnClickListener(view -> dismiss());
    }

    /**
     * Logs a fixed message, then starts the intent from the given context; a null intent is
     * ignored after logging. onBonusBoxClicked passes getActivity(), which it checked for null at
     * its start.
     */
    public static void startActivityLogged(final Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
