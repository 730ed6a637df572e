package ata.squid.common.store;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.core.models.Product;
import ata.squid.common.BaseIABActivity;
import ata.squid.common.R;

import java.util.List;

import org.json.JSONObject;

public abstract class PointsStoreCommonActivity extends BaseIABActivity {
    /**
     * Argument keys read by the points store subclasses to pick which section opens.
     */
    public static final String ARGS_PIMD_ONLY_OPEN_DN = "open_dn";
    public static final String ARGS_PIMD_ONLY_OPEN_EC = "open_ec";
    public static final String ARGS_PIMD_ONLY_OPEN_MR_CASH = "open_mr_cash";

    /**
     * The app's screen sets its content and lists the store products itself; the shared part has
     * nothing to set up before it.
     */
    @Override
    public void onLogin() {
    }

    /**
     * Row of one store product; itemButton buys it.
     */
    public static class ViewHolder {
        @Injector.InjectView(R.id.in_app_store_item_image)
        public ImageView itemImage;
        @Injector.InjectView(R.id.in_app_store_item_name)
        public TextView itemName;
        @Injector.InjectView(R.id.in_app_store_item_description)
        public TextView itemDescription;
        @Injector.InjectView(R.id.in_app_store_item_button)
        public View itemButton;
    }

    /**
     * Lists the store's products. A product is bought through the store's billing flow; the
     * server confirms the purchase before anything is granted.
     */
    public class PointsStoreAdapter extends Injector.InjectorAdapter<ViewHolder, Product> {

        public PointsStoreAdapter(List<Product> products) {
            super(PointsStoreCommonActivity.this, R.layout.in_app_store_item, ViewHolder.class, products);
        }

        @Override
        protected void bindView(int pos, final Product product, View view, ViewGroup parent, ViewHolder holder) {
            core.mediaStore.fetchProductImage(product.productId, holder.itemImage);
            holder.itemName.setText(product.name);
            holder.itemDescription.setText(product.description);
            holder.itemButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    purchaseProduct(product);
                }
            });
        }
    }

    private void purchaseProduct(Product product) {
        core.androidStoreManager.purchaseProduct(product.productId, this, new RemoteClient.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) throws RemoteClient.FriendlyException {
                // A null response means the purchase did not complete.
                if (response != null) {
                    ActivityUtils.makePrettyToast(PointsStoreCommonActivity.this, R.string.points_store_success, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
            }
        });
    }
}
