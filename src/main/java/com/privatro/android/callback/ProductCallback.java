/*
 * Supplies the product id and product, and stores the estimate that the server returns for an
 * order.
 */
package com.privatro.android.callback;

import com.privatro.android.model.Estimate;
import com.privatro.android.model.Product;

public interface ProductCallback {

	public void setEstimate(Estimate estimate);

	public String getProductId();

	public Estimate getEstimate();

	public Product getProduct();

}
