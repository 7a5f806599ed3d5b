/*
 * Parses a price estimate response into the estimated amount, a Summary, and envelope and postcard
 * price tiers sorted by ascending minimum quantity. Parse errors are logged, not thrown, so
 * callers get a partly filled object rather than an exception.
 */
package com.privatro.android.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.privatro.android.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Estimate implements Serializable {
  private static final String TAG = Estimate.class.getSimpleName();

  private double estimate;
  private List<PriceTier> envelopePrices;
  private List<PriceTier> postcardPrices;
  private Summary summary;

  /**
   * The lists start empty, so the getters never return null. The outer try covers estimate and
   * summary; a missing one leaves summary null and skips pricing. The inner try lets a missing or
   * bad pricing_table still keep estimate and summary.
   */
  public Estimate(JSONObject json) {
    envelopePrices = new ArrayList<>();
    postcardPrices = new ArrayList<>();

    try {
      estimate = json.getDouble("estimate");
      summary = new Summary(json.getJSONObject("summary"));
      try {
        JSONObject pricingJson = json.getJSONObject("pricing_table");
        JSONArray envelopeJson = pricingJson.getJSONArray("envelope");

        // A bad tier stops the loop after the earlier tiers are added. The sort below is then
        // skipped, so this list can be left unsorted and the postcard list left empty.
        for (int i = 0; i < envelopeJson.length(); i++) {
          JSONObject priceJson = envelopeJson.getJSONObject(i);
          double price = priceJson.getDouble("price");
          int min = priceJson.getInt("min");
          int max = priceJson.getInt("max");

          envelopePrices.add(new PriceTier(price, min, max));
        }

        // Sorts by min only, through PriceTier.compareTo; for example, tiers with min 100, 1 and
        // 50 become 1, 50, 100.
        Collections.sort(envelopePrices);

        JSONArray postcardJson = pricingJson.getJSONArray("postcard");
        for (int i = 0; i < postcardJson.length(); i++) {
          JSONObject priceJson = postcardJson.getJSONObject(i);
          double price = priceJson.getDouble("price");
          int min = priceJson.getInt("min");
          int max = priceJson.getInt("max");

          postcardPrices.add(new PriceTier(price, min, max));
        }

        Collections.sort(postcardPrices);
      } catch (JSONException e) {
        Logger.logException(TAG, e);
      }
    } catch (JSONException e) {
      Logger.logException(TAG, e);
    }
  }

  public List<PriceTier> getEnvelopePrices() {
    return envelopePrices;
  }

  public Summary getSummary() {
    return summary;
  }
}
