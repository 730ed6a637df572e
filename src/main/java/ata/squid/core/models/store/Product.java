/*
 * Holds a store product: its identifier, name, description, integer price and an immutable list of
 * entries, each pairing an item id with a count of that item.
 */
package ata.squid.core.models.store;

import ata.squid.core.meta.Model;

import com.google.common.collect.ImmutableList;

public class Product extends Model {
  public String productId;
  public ImmutableList<ProductItem> productItemList;
  public String name;
  public String description;
  public int price;

  @SuppressWarnings("unused")
  public Product() {}

  /**
   * Stores the given list reference as-is.
   */
  public Product(String productId, ImmutableList<ProductItem> productItemList, String name,
      String description, int price) {
    this.productId = productId;
    this.productItemList = productItemList;
    this.name = name;
    this.description = description;
    this.price = price;
  }

  public static class ProductItem extends Model {
    public int itemCount;
    public int itemId;
  }
}
