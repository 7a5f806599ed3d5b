/*
 * Parses the order summary of a price estimate. Money is held as integer cents, and the getters
 * return it as doubles in currency units. The inner Shipping, LineItem and MailToMe classes parse
 * their own nested objects. Each constructor logs JSON errors instead of throwing, leaving unread
 * fields at 0 or null.
 */
package com.privatro.android.model;

import java.io.Serializable;

import com.privatro.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Summary implements Serializable {
  private static final String TAG = Summary.class.getSimpleName();

  /**
   * Amounts are in cents; a total of 1299 makes getTotal return 12.99.
   */
  private int itemPrice;
  private int totalWithoutShipping;
  private int total;
  private MailToMe mailToMe;
  private LineItem mailForMe;
  private int promoCodeDiscount;
  private int totalWithoutTax;
  private int tax;
  private Shipping shipping;

  /**
   * item_price, total_without_shipping, total, mail_to_me and mail_for_me are required. A missing
   * one stops parsing and leaves every later field, optional ones included, at 0 or null. The four
   * optional keys are read only when present, so their absence keeps 0, or null for shipping.
   */
  public Summary(JSONObject json) {
    try {
      this.itemPrice = json.getInt("item_price");
      this.totalWithoutShipping = json.getInt("total_without_shipping");
      this.total = json.getInt("total");
      this.mailToMe = new MailToMe(json.getJSONObject("mail_to_me"));
      this.mailForMe = new LineItem(json.getJSONObject("mail_for_me"));

      if (json.has("promo_code_discount")) {
        this.promoCodeDiscount = json.getInt("promo_code_discount");
      }

      if (json.has("total_without_tax")) {
        this.totalWithoutTax = json.getInt("total_without_tax");
      }

      if (json.has("tax")) {
        this.tax = json.getInt("tax");
      }

      if (json.has("shipping")) {
        this.shipping = new Shipping(json.getJSONObject("shipping"));
      }
    } catch (JSONException e) {
      Logger.logException(TAG, e);
    }
  }

  public MailToMe getMailToMe() {
    return mailToMe;
  }

  public LineItem getMailForMe() {
    return mailForMe;
  }

  public double getItemPrice() {
    return itemPrice / 100.0;
  }

  public double getTotalWithoutShipping() {
    return totalWithoutShipping / 100.0;
  }

  public double getTotal() {
    return total / 100.0;
  }

  public Shipping getShipping() {
    return shipping;
  }

  public double getTax() {
    return tax / 100.0;
  }

  public double getPromoCodeDiscount() {
    return promoCodeDiscount / 100.0;
  }

  /**
   * The inner classes are non-static, so each instance belongs to a Summary and is serialized with
   * it. They log under Summary's TAG.
   */
  public class Shipping implements Serializable {
    private int total;
    private String name;
    private String code;

    public Shipping(JSONObject json) {
      try {
        this.code = json.getString("code");
        this.name = json.getString("name");
        this.total = json.getInt("total");
      } catch (JSONException e) {
        Logger.logException(TAG, e);
      }
    }

    public String getName() {
      return name;
    }

    public double getTotal() {
      return total / 100.0;
    }
  }

  public class LineItem implements Serializable {
    private String item;
    /**
     * quantity is a count, not cents, so getQuantity returns it unchanged.
     */
    private int quantity;
    private int itemTotal;
    private int postage;

    /**
     * Fields are read in order, and the first missing key leaves the rest at null or 0.
     */
    public LineItem(JSONObject json) {
      try {
        this.item = json.getString("item");
        this.quantity = json.getInt("quantity");
        this.itemTotal = json.getInt("item_total");
        this.postage = json.getInt("postage");
      } catch (JSONException e) {
        Logger.logException(TAG, e);
      }
    }

    public String getItem() {
      return item;
    }

    public int getQuantity() {
      return quantity;
    }

    public double getItemTotal() {
      return itemTotal / 100.0;
    }

    public double getPostage() {
      return postage / 100.0;
    }
  }

  public class MailToMe implements Serializable {
    private LineItem blank;
    private LineItem printed;

    /**
     * blank comes from "blank" and printed from "printed_addresses". If blank is missing, printed
     * stays null too.
     */
    public MailToMe(JSONObject json) {
      try {
        this.blank = new LineItem(json.getJSONObject("blank"));
        this.printed = new LineItem(json.getJSONObject("printed_addresses"));
      } catch (JSONException e) {
        Logger.logException(TAG, e);
      }
    }

    public LineItem getBlank() {
      return blank;
    }

    public LineItem getPrinted() {
      return printed;
    }
  }
}
