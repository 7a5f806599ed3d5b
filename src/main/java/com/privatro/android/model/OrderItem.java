/*
 * Holds one order line (a color, quantity, shipping option and two flags) and writes it as a JSON
 * object.
 */
package com.privatro.android.model;

import java.util.Locale;

import com.privatro.android.util.StringUtils;

public class OrderItem {

	private int quantity;
	private String color;
	private ShippingOption shipping;
	private boolean printReturnAddress;
	private boolean includePostage;

	public OrderItem(String color, int quantity, ShippingOption option, boolean printReturnAddress, boolean includePostage) {
		this.color = color;
		this.quantity = quantity;
		this.shipping = option;
		this.printReturnAddress = printReturnAddress;
		this.includePostage = includePostage;
	}

	public String toJson(boolean shouldIncludeShipping) {

		StringBuilder jsonBuilder = new StringBuilder();

		jsonBuilder.append("{");
		// Locale.US keeps the lower-casing independent of device language; color must be non-null.
		jsonBuilder.append(String.format("\"color\":\"%s\"", StringUtils.escapeJson(color.toLowerCase(Locale.US))));
		jsonBuilder.append(String.format(", \"quantity\":%d", quantity));

		// Shipping is written only when the caller asks for it and an option is set.
		if(shouldIncludeShipping && shipping != null){
			jsonBuilder.append(String.format(", \"shipping_method\":\"%s\"", StringUtils.escapeJson(shipping.getCode())));
		}

		// Example: "Red", 2, no shipping, true, false gives {"color":"red", "quantity":2,
		// "print_return_address":true, "include_postage":false}.
		jsonBuilder.append(String.format(", \"print_return_address\":%b, \"include_postage\":%b", printReturnAddress, includePostage));
		jsonBuilder.append("}");

		return jsonBuilder.toString();
	}
}
