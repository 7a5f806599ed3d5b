/*
 * Serializes a product order into one flat JSON object. The object holds an optional api token,
 * envelope, product id, return and mailing addresses and promo code, followed by the recipient and
 * print-address arrays. Unlike OrderRequest, it has no payment or shipping part and no wrapping
 * "order" object.
 */
package com.privatro.android.model;

import com.privatro.android.util.StringUtils;

import java.util.List;

public class ProductOrder {
  private OrderItem envelope;
  private String apiToken;
  private String productId;
  private List<PostalAddress> printAddresses;
  private List<PostalAddress> recipients;
  private PostalAddress mailingAddress;
  private PostalAddress returnAddress;
  private PromoCode promoCode;

  public ProductOrder(String productId, PostalAddress returnAddress, PostalAddress mailingAddress,
                      List<PostalAddress> recipients, List<PostalAddress> printAddresses,
                      OrderItem envelope, PromoCode promoCode, String apiToken) {
    this.productId = productId;
    this.returnAddress = returnAddress;
    this.mailingAddress = mailingAddress;
    this.recipients = recipients;
    this.printAddresses = printAddresses;
    this.envelope = envelope;
    this.promoCode = promoCode;
    this.apiToken = apiToken;
  }

  /**
   * Each optional key is written only when its field is non-null, and it ends with a comma. That
   * stays valid because "recipients" and "print_addresses" are always written last. With every
   * field null, the result is {"recipients":[],"print_addresses":[]}.
   */
  public String toJson() {
    StringBuilder sb = new StringBuilder();
    sb.append("{");

    if (apiToken != null) {
      sb.append(String.format("\"api_token\": \"%s\", ", apiToken));
    }

    if (envelope != null) {
      // The envelope is serialized with toJson(true).
      sb.append(String.format("\"envelope\": %s, ", envelope.toJson(true)));
    }

    if (productId != null) {
      sb.append(String.format("\"product_id\":\"%s\", ", StringUtils.escapeJson(productId)));
    }

    if (returnAddress != null) {
      sb.append(String.format("\"return\":%s, ", returnAddress.toJson()));
    }

    if (mailingAddress != null) {
      sb.append(String.format("\"mailing_address\":%s,", mailingAddress.toJson()));
    }

    if (promoCode != null) {
      // The promo code id is written without quotes here, while OrderRequest quotes it.
      sb.append(String.format("\"promo_code_id\":%s,", promoCode.getId()));
    }

    sb.append("\"recipients\":[");
    if (recipients != null) {
      for (int i = 0; i < recipients.size(); i++) {
        // The ", " separator goes before every item after index 0, and a null list gives [].
        if (i > 0) {
          sb.append(", ");
        }

        sb.append(recipients.get(i).toJson());
      }
    }
    sb.append("],");

    sb.append("\"print_addresses\":[");
    if (printAddresses != null) {
      for (int i = 0; i < printAddresses.size(); i++) {
        if (i > 0) {
          sb.append(", ");
        }

        sb.append(printAddresses.get(i).toJson());
      }
    }
    sb.append("]").append("}");

    return sb.toString();
  }
}
