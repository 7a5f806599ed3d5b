/*
 * Serializes a printed-document order to a JSON string by hand. The string holds an "order" object
 * with shipping, promo, document, an "addresses" block and the payment, plus a top-level
 * "api_token". The addresses and the payment each supply their own JSON fragment through toJson,
 * and the promo code supplies its id through getId.
 */
package com.privatro.android.model;

import com.privatro.android.util.StringUtils;

import java.util.List;

public class OrderRequest {
  private String apiToken;
  private String documentId;
  private CardPayment payment;
  private List<PostalAddress> printAddresses;
  private List<PostalAddress> recipients;
  private PostalAddress mailingAddress;
  private PostalAddress returnAddress;
  private PromoCode promoCode;
  private ShippingOption shippingMethod;

  public OrderRequest(String documentId, PostalAddress returnAddress, PostalAddress mailingAddress,
                      ShippingOption shippingOption, List<PostalAddress> recipients, List<PostalAddress> printAddresses,
                      CardPayment payment, PromoCode promoCode, String apiToken) {
    this.documentId = documentId;
    this.returnAddress = returnAddress;
    this.mailingAddress = mailingAddress;
    this.shippingMethod = shippingOption;
    this.recipients = recipients;
    this.printAddresses = printAddresses;
    this.payment = payment;
    this.promoCode = promoCode;
    this.apiToken = apiToken;
  }

  /**
   * Output shape: {"order": {"shipping_method", optional "promo_code_id", "document_id",
   * "distribution_type", "addresses": {optional "return", optional "mailing_address",
   * "recipients", "print_addresses"}, "payment"}, "api_token"}. Optional keys end with a comma
   * because a required key always follows them, so the JSON stays valid when they are left out.
   */
  public String toJson() {
    StringBuilder sb = new StringBuilder();
    sb.append("{");

    sb.append("\"order\": {");

    if (shippingMethod != null) {
      sb.append(String.format("\"shipping_method\": \"%s\",", StringUtils.escapeJson(shippingMethod.getCode())));
    } else {
      sb.append(String.format("\"shipping_method\": \"%s\",", "MM"));
    }

    if (promoCode != null) {
      sb.append(String.format("\"promo_code_id\": \"%s\",", promoCode.getId()));
    }

    sb.append(String.format("\"document_id\": \"%s\",", StringUtils.escapeJson(this.documentId)));
    sb.append("\"distribution_type\": \"printed\",");

    // Addresses
    sb.append("\"addresses\": {");
    if (returnAddress != null) {
      sb.append(String.format("\"return\": %s, ", returnAddress.toJson()));
    }

    if (mailingAddress != null) {
      sb.append(String.format("\"mailing_address\": %s, ", mailingAddress.toJson()));
    }

    sb.append("\"recipients\": [");
    if (recipients != null) {
      // The flag turns true once an item has been written, so a comma goes before every item but
      // the first; three recipients give a,b,c.
      boolean first = false;
      for (PostalAddress recipient : recipients) {
        if (first) {
          sb.append(",");
        }

        sb.append(recipient.toJson());
        first = true;
      }
    }
    // A null list still produces an empty array.
    sb.append("],");

    sb.append("\"print_addresses\": [");

    if (printAddresses != null) {
      boolean first = false;
      for (PostalAddress printAddress : printAddresses) {
        if (first) {
          sb.append(",");
        }

        sb.append(printAddress.toJson());
        first = true;
      }
    }

    sb.append("]").append("},");

    // payment must not be null and must already hold its token, since CardPayment.toJson reads the
    // token id.
    sb.append(String.format("\"payment\": %s", this.payment.toJson()));
    sb.append("},");

    sb.append(String.format("\"api_token\": \"%s\"", StringUtils.escapeJson(this.apiToken)));
    sb.append("}");

    return sb.toString();
  }
}
