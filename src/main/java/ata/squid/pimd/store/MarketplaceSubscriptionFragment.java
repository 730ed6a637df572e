/*
 * Shows a dialog with two swipeable pages of subscription products: plans the player can buy and
 * plans the player currently holds. onCreate builds the two list fragments, onCreateView finds the
 * views, and updateView wires the close controls and starts a two-step load. That load fetches the
 * product list, then the player's subscription statuses, splits the products by expiry and
 * installs fresh adapters on both lists and the pager. Tapping an available plan opens a purchase
 * dialog whose completion callback dismisses this one, while held plans show their renewal state
 * plus terms, privacy and manage buttons.
 */
package ata.squid.pimd.store;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.viewpager.widget.ViewPager;

import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.core.models.Product;
import ata.squid.common.BaseDialogFragment;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.store.UserSubscriptionStatus;
import ata.squid.pimd.R;
import ata.squid.pimd.widget.ListViewFragment;

import com.google.common.collect.ImmutableMap;
import com.qwerjk.better_text.MagicTextView;
import com.safedk.android.utils.Logger;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class MarketplaceSubscriptionFragment extends BaseDialogFragment implements MarketplaceSubscriptionDialog.MarketplaceSubscribeCompleteListener {

    private ViewGroup background;
    private ImageView close;
    private ViewPager viewPager;

    private ListViewFragment availablePlansFragment;
    private ListViewFragment yourPlansFragment;

    private static final String[] PAGE_TITLES = {"Available Plans", "Your Plans"};
    /**
     * Both lists are filled only by loadSubscriptionProducts, and each qualifying product lands in
     * exactly one of them, so the two pages never show the same plan.
     */
    private List<Product> availableSubscriptionProducts = new ArrayList<>();
    private List<Product> subscribedProduct = new ArrayList<>();

    /**
     * Manager used to show the purchase dialog; showMarketplaceSubscriptionFragment sets it before
     * showing, and onCreate falls back to the parent manager when it is still null.
     */
    private FragmentManager fragmentManager;

    /**
     * Latest status map keyed by product id, null until the first load completes;
     * YourPlansListAdapter reads it for every held plan it binds.
     */
    private Map<String, UserSubscriptionStatus> subscriptionsStatus;

    /**
     * Takes a View so it can be passed as a click listener by method reference.
     */
    private void dismiss(View v) {
        dismiss();
    }

    public static MarketplaceSubscriptionFragment instance(Bundle args) {
        MarketplaceSubscriptionFragment sf = new MarketplaceSubscriptionFragment();
        sf.setArguments(args);
        return sf;
    }

    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }

    /**
     * Chains two remote calls: the product list arrives first, and only inside its callback are
     * the statuses requested, so both results are available together when the lists are split.
     */
    private void loadSubscriptionProducts() {
        core.androidStoreManager.getProducts(null, new UICallback<List<Product>>(getBaseActivity()) {
            @Override
            public void onResult(final List<Product> products) throws RemoteClient.FriendlyException {
                // The lists are cleared rather than replaced, so every adapter built over these
                // same list objects keeps pointing at current data.
                availableSubscriptionProducts.clear();
                subscribedProduct.clear();

                // Load user subscriptions
                core.tunaAndroidStoreManager.getUserSubscriptions(core.accountStore.getPlayer().userId, new ProgressCallback<ImmutableMap<String, UserSubscriptionStatus>>(getBaseActivity(), "Loading subscriptions...") {
                    @Override
                    public void onResult(ImmutableMap<String, UserSubscriptionStatus> statusMap) throws RemoteClient.FriendlyException {
                        // Stored before setupAdapter runs, because the held-plan adapter looks up
                        // each product's status here while binding.
                        subscriptionsStatus = statusMap;
                        for (Product p : products) {
                            // Only products that are subscriptions and pass the V1 check are shown
                            // at all. One with a status whose expiry is later than the server time
                            // counts as held; a missing status or null expiry makes it available.
                            if (p.isSubscription && TunaUtility.productIsV1Subscription(p)) {
                                if (statusMap.containsKey((p.productId))
                                        && statusMap.get(p.productId).expiryDate != null
                                        && statusMap.get(p.productId).expiryDate > core.getCurrentServerTime())
                                    subscribedProduct.add(p);
                                else
                                    availableSubscriptionProducts.add(p);
                            }
                        }

                        // Adapters are rebuilt only after both calls succeed; a failure in either
                        // leaves the previous lists on screen.
                        setupAdapter();
                    }
                });

            }
        });

    }

    /**
     * onCreate gave both list fragments a plain ListAdapter; this swaps the held-plans list to
     * YourPlansListAdapter. The pager's list order puts available plans at page 0 and held plans
     * at page 1, matching PAGE_TITLES.
     */
    private void setupAdapter() {
        availablePlansFragment.setAdapter(
                new ListAdapter(getBaseActivity(),
                        R.layout.marketplace_subscription_plan,
                        SubscriptionPlanViewHolder.class,
                        availableSubscriptionProducts)
        );
        yourPlansFragment.setAdapter(
                new YourPlansListAdapter(getBaseActivity(),
                        R.layout.marketplace_subscription_plan,
                        SubscriptionPlanViewHolder.class,
                        subscribedProduct)
        );
        viewPager.setAdapter(new PagerAdapter(Arrays.asList(availablePlansFragment, yourPlansFragment), getChildFragmentManager()));
    }


    /**
     * The manager is stored on the instance before show so onCreate does not replace it with the
     * parent manager.
     */
    public static MarketplaceSubscriptionFragment showMarketplaceSubscriptionFragment(FragmentManager manager) {
        MarketplaceSubscriptionFragment fragment = instance(null);
        fragment.fragmentManager = manager;
        fragment.show(manager, "marketplace_subscription");
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (fragmentManager == null) {
            fragmentManager = getParentFragmentManager();
        }
        availablePlansFragment = ListViewFragment.newInstance(
                new ListAdapter(getBaseActivity(),
                        R.layout.marketplace_subscription_plan,
                        SubscriptionPlanViewHolder.class,
                        availableSubscriptionProducts
                ),
                "No available plans"
        );

        yourPlansFragment = ListViewFragment.newInstance(
                new ListAdapter(getBaseActivity(),
                        R.layout.marketplace_subscription_plan,
                        SubscriptionPlanViewHolder.class,
                        subscribedProduct
                ),
                "No plan found. \n Start a subscription plan today!"
        );

        // Each list fragment is added to the hosting activity only if it is not already attached
        // under a parent fragment.
        if (availablePlansFragment.getParentFragment() == null) {
            getBaseActivity().addFragment(availablePlansFragment);
        }
        if (yourPlansFragment.getParentFragment() == null) {
            getBaseActivity().addFragment(yourPlansFragment);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.marketplace_subscription, container, true);
        background = view.findViewById(R.id.marketplace_subscription_background);
        close = view.findViewById(R.id.marketplace_subscription_close);
        viewPager = view.findViewById(R.id.marketplace_subscription_viewpager);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The pager's adapter is only set again by setupAdapter, which runs after the next load
        // finishes.
        viewPager.setAdapter(null);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void subscribeComplete() {
        // Called when a purchase finishes in the dialog, closing the whole subscription screen.
        dismiss();
    }

    @Override
    public void updateView() {
        super.updateView();
        // Tapping either the background or the close icon dismisses the dialog.
        background.setOnClickListener(this::dismiss);
        close.setOnClickListener(this::dismiss);
        // Each call to updateView triggers a full reload of products and statuses.
        loadSubscriptionProducts();
    }

    @Override
    public int getTheme() {
        return R.style.TitledFragment;
    }


    public class ListAdapter extends Injector.InjectorAdapter<SubscriptionPlanViewHolder, Product> {
        public ListAdapter(Context context, int rowXml, Class<SubscriptionPlanViewHolder> holderClass, List<Product> objects) {
            super(context, rowXml, holderClass, objects);
        }

        /**
         * Hides the controls only held plans use.
         */
        public void clearContent(SubscriptionPlanViewHolder holder) {
            holder.buttons.setVisibility(View.GONE);
            holder.activeBg.setVisibility(View.GONE);
            holder.subscriptionInfo.setVisibility(View.GONE);
        }

        @Override
        public void bindView(int position, Product product, View view, ViewGroup vg, SubscriptionPlanViewHolder holder) {
            // The product id is the key used to look up the plan's carousel image.
            core.mediaStore.fetchSubscriptionCarouselImage(product.productId, holder.image);
            view.setOnClickListener(v -> {
                // The purchase dialog is shown on the stored fragmentManager and reports
                // completion back to subscribeComplete.
                MarketplaceSubscriptionDialog.showMarketplaceSubscriptionDialog(product, MarketplaceSubscriptionFragment.this::subscribeComplete, fragmentManager);
            });
            DecimalFormat decimalFormat = new DecimalFormat("$0.00");
            // The price is held in cents: 499 becomes 4.99 and is formatted as "$4.99".
            String price = decimalFormat.format(product.price / 100.0);
            // A store-supplied localized price wins over the formatted fallback, giving for
            // example "$4.99/month".
            String priceDisplay = product.localizedPrice != null ? product.localizedPrice : price;
            holder.price.setText(priceDisplay + "/month");
            // Runs last so every row bound here ends with the held-plan extras hidden.
            clearContent(holder);
        }
    }



    public class YourPlansListAdapter extends ListAdapter {

        public YourPlansListAdapter(Context context, int rowXml, Class<SubscriptionPlanViewHolder> holderClass, List<Product> objects) {
            super(context, rowXml, holderClass, objects);
        }

        @Override
        public void bindView(int position, Product product, View view, ViewGroup vg, SubscriptionPlanViewHolder holder) {
            // The parent binds image, price and the purchase click first and hides the extras; the
            // lines after it undo the click and re-show the extras, so this order must stay.
            super.bindView(position, product, view, vg, holder);
            view.setOnClickListener(null);
            holder.buttons.setVisibility(View.VISIBLE);
            holder.activeBg.setVisibility(View.VISIBLE);
            holder.subscriptionInfo.setVisibility(View.VISIBLE);
            holder.tosButton.setOnClickListener(v -> {
                Context context = MarketplaceSubscriptionFragment.this.getContext();
                if (context != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.project_tos_url)));
                    startActivityLogged(MarketplaceSubscriptionFragment.this, intent);
                }
            });
            holder.privacyButton.setOnClickListener(v -> {
                Context context = MarketplaceSubscriptionFragment.this.getContext();
                if (context != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.project_privacy_url)));
                    startActivityLogged(MarketplaceSubscriptionFragment.this, intent);
                }
            });
            holder.manageButton.setOnClickListener(v -> {
                // Opens the Google Play subscription page for this product id and the app's
                // package.
                String url = "https://play.google.com/store/account/subscriptions?sku=" + product.productId + "&package=" + core.getPackageName();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivityLogged(MarketplaceSubscriptionFragment.this, intent);
            });
            // Assumes the loader placed a status for every held product, which its expiry check
            // guarantees.
            UserSubscriptionStatus subscriptionStatus = subscriptionsStatus.get(product.productId);
            // Expiry is in seconds and multiplied by 1000 for Date's milliseconds; 1,700,000,000
            // becomes 1,700,000,000,000 ms and then a "MM/dd" string.
            String date = new SimpleDateFormat("MM/dd").format(new Date((long)(subscriptionStatus.expiryDate * 1000)));
            // A cancelled plan gets red text and a green "Renew Plan" button; an active one gets
            // black auto-renew text and a grey "Manage Plan" button.
            if (subscriptionStatus.cancelled) {
                holder.subscriptionInfo.setTextColor(getResources().getColor(R.color.red));
                holder.subscriptionInfo.setText("Subscription cancelled\nEffect will end on " + date);
                holder.manageButton.setText("Renew Plan");
                holder.manageButton.setBackgroundResource(R.drawable.bt_green);
            } else {
                holder.subscriptionInfo.setTextColor(getResources().getColor(R.color.black));
                holder.subscriptionInfo.setText("Auto renews on " + date);
                holder.manageButton.setText("Manage Plan");
                holder.manageButton.setBackgroundResource(R.drawable.bt_grey);
            }

        }

        /**
         * Writes a fixed debug log line, then starts the activity from the given fragment; a null
         * intent is logged but silently ignored.
         */
        public static void startActivityLogged(Fragment fragment, Intent intent) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V");
            if (intent == null) {
                return;
            }
            fragment.startActivity(intent);
        }
    }

    /**
     * Row view references filled by the Injector from the ids in each annotation.
     */
    public static class SubscriptionPlanViewHolder {
        @Injector.InjectView(R.id.marketplace_subscription_plan_image)
        public ImageView image;
        @Injector.InjectView(R.id.marketplace_subscription_plan_price)
        public MagicTextView price;
        @Injector.InjectView(R.id.marketplace_subscription_plan_buttons)
        public LinearLayout buttons;
        @Injector.InjectView(R.id.marketplace_subscription_plan_tos)
        public MagicTextView tosButton;
        @Injector.InjectView(R.id.marketplace_subscription_plan_privacy)
        public MagicTextView privacyButton;
        @Injector.InjectView(R.id.marketplace_subscription_plan_active_bg)
        public ImageView activeBg;
        @Injector.InjectView(R.id.marketplace_subscription_plan_info)
        public MagicTextView subscriptionInfo;
        @Injector.InjectView(R.id.marketplace_subscription_plan_manage)
        public MagicTextView manageButton;
    }



    public class PagerAdapter extends FragmentPagerAdapter {
        public List<Fragment> fragments;

        public PagerAdapter(List<Fragment> fragments, FragmentManager fm) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public int getCount() {
            // The page count comes from PAGE_TITLES (two), so the fragment list must hold at least
            // that many entries or getItem fails.
            return PAGE_TITLES.length;
        }

        @Override
        public Fragment getItem(int pos) {
            return this.fragments.get(pos);
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return PAGE_TITLES[position];
        }
    }
}
