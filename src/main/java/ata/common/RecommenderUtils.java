package ata.common;

import ata.core.models.Product;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RecommenderUtils {
	/**
	 * Sorts ascending, so a lower recommendedPriority ranks first.
	 */
	public static class ProductRecommendedPriorityComparator implements Comparator<Product> {
		@Override
		public int compare(Product lhs, Product rhs) {
			if(lhs.recommendedPriority > rhs.recommendedPriority)
				return 1;
			else if(lhs.recommendedPriority < rhs.recommendedPriority)
				return -1;
			else
				return 0;
		}
	}
	
	/** returns a ranked list of Products according to the Recommender */
	public static List<Product> getAllRecommendedProducts(List<Product> allProducts) {
		return getKRecommendedProducts(allProducts, allProducts.size());
	}
		
	/** returns the top k Products from the Recommender */
	public static List<Product> getKRecommendedProducts(List<Product> allProducts, int k) {
		// Copies the input so the caller's list is not reordered. Equal priorities keep their
		// input order.
		List<Product> products = new ArrayList<Product>(allProducts);
		Collections.sort(products, new ProductRecommendedPriorityComparator());
		
		// Returns a view of the sorted copy. A k above the size yields all items, and a negative k
		// throws.
		return products.subList(0, Math.min(k, products.size()));
	}
	
	/** returns the top Product from the Recommender */
	public static Product getRecommendedProduct(List<Product> allProducts) {
		List<Product> p = getKRecommendedProducts(allProducts, 1);
		// An empty input gives null.
		if(p.size() == 0)
			return null;
		
		return p.get(0);
	}
}
