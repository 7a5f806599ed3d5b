/*
 * Holds one shipping choice: a code given by the caller, plus a name, two texts and a price read
 * from a JSON object.
 */
package com.privatro.android.model;

import org.json.JSONException;
import org.json.JSONObject;

import com.privatro.android.util.Logger;

public class ShippingOption {

	private static final String TAG = ShippingOption.class.getSimpleName();

	private String code;
	private String name;
	private String description;
	private String subDescription;
	private int priceCents;

	public ShippingOption(String code, JSONObject data) {

		this.code = code;

		// A missing key is logged, and every field after it stays null or 0.
		try {
			this.name = data.getString("name");
			this.description = data.getString("copy");
			this.subDescription = data.getString("subcopy");
			this.priceCents = data.getInt("price");
		} catch (JSONException exception) {
			Logger.logException(TAG, exception);
		}

	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public double getPrice() {
		// The price is stored in cents, so 1299 returns 12.99.
		return priceCents / 100.;
	}
}
