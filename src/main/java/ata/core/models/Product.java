/*
 * Describes a purchasable product loaded from JSON through Model, with ProductItem lists for its
 * contents and bonuses, an integer product type decoded by ProductType, and promo times checked
 * against the application's server clock. Product and ProductItem each parcel themselves as a
 * single string from toString() and are rebuilt by Model.openParcel, which parses that string as
 * JSON and passes it to Model.create. Fields set by neither JSON nor a constructor keep Java
 * defaults of 0, null or false, and a zero time or type has meaning below.
 */
package ata.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import ata.core.ATAApplication;
import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import com.google.common.collect.ImmutableList;

public class Product extends Model implements Parcelable {
  @JsonModel.Optional
  public ImmutableList<ProductItem> bonusGroupItems;
  @JsonModel.Optional
  public ImmutableList<ProductItem> bonusUserItems;
  @JsonModel.Optional
  public String balanceTag;
  public String description;
  public String name;
  @JsonModel.Optional
  public ImmutableList<ProductItem> originalItems;
  @JsonModel.Optional
  public String pointsTag;
  public String productId;
  public ImmutableList<ProductItem> productItemList;
  @JsonModel.Optional
  public int balancePriority;
  @JsonModel.Optional
  public long bonusOfferEndDate;
  @JsonModel.Optional
  public long bonusOfferStartDate;
  @JsonModel.Optional
  public boolean isSubscription;
  @JsonModel.Optional
  public long localizedPriceAmount;
  @JsonModel.Optional
  public String localizedPrice;
  @JsonModel.Optional
  public long originalBalance;
  @JsonModel.Optional
  public long originalPoints;
  @JsonModel.Optional
  public int pointsPriority;
  public int price;
  public long productBalance;
  public long productPoints;
  @JsonModel.Optional
  public int productType;
  @JsonModel.Optional
  public long promoEndTime;
  @JsonModel.Optional
  public long promoStartTime;
  @JsonModel.Optional
  public String promoImageName;
  @JsonModel.Optional
  public long recommendedPriority;
  @JsonModel.Optional
  public SubscriptionTierDisplayDetails subscriptionDisplayDetails;

  public enum ProductType {
    REGULAR(1),
    PROMO(2),
    VIP(3),
    TARGETED_OFFER(5),
    SUBSCRIPTION(6);

    private ProductType(int type) {
      this.type = type;
    }

    /**
     * Linear scan over the five constants by their number; a value with no match, such as 4 or 0,
     * returns null, so callers of getProductType must handle null.
     */
    public static ProductType fromInt(int productType) {
      for (ProductType t : ProductType.values()) {
        if (t.type == productType)
          return t;
      }
      return null;
    }

    public final int type;
  }

  /**
   * Decodes the raw productType field, giving null when the stored number matches no constant.
   */
  public ProductType getProductType() {
    return ProductType.fromInt(productType);
  }

  /**
   * True when either bonus list exists and holds at least one item; a null list and an empty list
   * count the same.
   */
  public boolean hasUserOrGroupBonusItems() {
    return ((bonusUserItems != null && !bonusUserItems.isEmpty()) ||
        (bonusGroupItems != null && !bonusGroupItems.isEmpty()));
  }

  /**
   * A start time of 0 always gives false, while an end time of 0 leaves the promo open-ended.
   * Example: start 100, end 0, server time 150 gives true; start 100, end 140, server time 150
   * gives false because the end has passed. Both bounds are strict, so at exactly the start or end
   * time the promo is inactive.
   */
  public boolean isPromoActive() {
    ATAApplication app = (ATAApplication) ATAApplication.sharedApplication;
    return (promoStartTime != 0 && promoStartTime < app.getCurrentServerTime())
        && (promoEndTime == 0 || promoEndTime > app.getCurrentServerTime());
  }

  /**
   * Model.create builds instances through newInstance, which needs this public no-argument
   * constructor.
   */
  public Product() {
    // for JSON deserialization
  }

  /**
   * Fields not taken here, such as the promo times and productType, stay 0, so isPromoActive
   * returns false and getProductType returns null for such a product.
   */
  public Product(String productId,
      ImmutableList<ProductItem> productItemList, String name,
      String description, int price) {
    this.productId = productId;
    this.productItemList = productItemList;
    this.name = name;
    this.description = description;
    this.price = price;
  }

  public Product(String productId,
      ImmutableList<ProductItem> productItemList, String name,
      String description, int price, long promoStartTime, long promoEndTime,
      String promoImageName) {
    this.productId = productId;
    this.productItemList = productItemList;
    this.name = name;
    this.description = description;
    this.price = price;
    this.promoStartTime = promoStartTime;
    this.promoEndTime = promoEndTime;
    this.promoImageName = promoImageName;
  }

  public static class ProductItem extends Model implements Parcelable {
    public ProductItem() {
      // for JSON deserialization
    }

    public ProductItem(int itemCount, int itemId,
        int priority, String tag) {
      this.itemCount = itemCount;
      this.itemId = itemId;
      this.priority = priority;
      this.tag = tag;
    }

    /**
     * Same as the four-argument constructor with priority fixed at 0.
     */
    public ProductItem(int itemCount, int itemId, String tag) {
      this.itemCount = itemCount;
      this.itemId = itemId;
      this.priority = 0;
      this.tag = tag;
    }

    public int itemCount;
    public int itemId;
    public int priority;
    public String tag;

    /**
     * Rebuilds an item from the string written by writeToParcel; openParcel logs and returns null
     * if that string cannot be parsed or loaded, so the result may be null.
     */
    public static final Parcelable.Creator<ProductItem> CREATOR =
        new Parcelable.Creator<ProductItem>() {
          @Override
          public ProductItem createFromParcel(Parcel in) {
            return Model.openParcel(ProductItem.class, in);
          }

          @Override
          public ProductItem[] newArray(int size) {
            return new ProductItem[size];
          }
        };

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      // Writes the whole item as one string; the creator parses it as JSON, so this relies on
      // toString producing JSON that Model.create accepts.
      dest.writeString(toString());
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Must stay in step with Product.CREATOR, which reads back exactly one string and parses it as
    // JSON.
    dest.writeString(toString());
  }

  /**
   * Like ProductItem.CREATOR, this may yield null when the parcelled string fails to parse or
   * load.
   */
  public static final Parcelable.Creator<Product> CREATOR =
      new Parcelable.Creator<Product>() {
        @Override
        public Product createFromParcel(Parcel in) {
          return Model.openParcel(Product.class, in);
        }

        @Override
        public Product[] newArray(int size) {
          return new Product[size];
        }
      };
}
