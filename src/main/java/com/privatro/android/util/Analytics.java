/*
 * Collects event details into string maps and hands them to several reporting calls: a generic
 * event path, purchase tracking, card-sent tracking and order-flow purchase tracking.
 * trackAnalyticEvent, trackPurchase and trackCardSent merge in the session request headers from
 * SessionManager last, so a header key replaces a field of the same name. trackAnalyticEvent also
 * forwards the caller's original properties through trackEvent, which wraps them in an ApiRequest
 * and passes it to sendEvent. The class is static-only and keeps no state between calls.
 */
package com.privatro.android.util;

import android.content.Context;

import com.google.a.a.a.l;
import com.google.a.a.a.z;
import com.privatro.android.Options;
import com.privatro.android.model.ApiRequest;
import com.privatro.android.model.Product;
import com.privatro.android.model.Summary;
import com.privatro.android.model.response.CheckoutInfo;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public final class Analytics {
    private static final String TAG = Analytics.class.getSimpleName();

    /**
     * The constructor throws, so the class can only be used through its static methods, even when
     * reached via reflection.
     */
    private Analytics() {
        throw new UnsupportedOperationException("Cannot instantiate this class");
    }

    // Events are currently not sent anywhere.
    private static void sendEvent(Context context, ApiRequest event) {
    }

    /**
     * Reports one event three ways: a merged map of properties plus session headers, one z.a call
     * per property key, and the raw properties through trackEvent under the stored user ID. Null
     * properties are allowed: the merged map then holds only headers, no per-key calls happen, and
     * trackEvent receives null metadata.
     */
    public static void trackAnalyticEvent(Context context, String eventName,
                                          HashMap<String, String> properties) {
        // Copying into a fresh map keeps the caller's properties free of header entries, so the
        // per-key loop and trackEvent below see only what the caller passed.
        HashMap<String, String> metadata = new HashMap<>();
        if(properties != null) {
            metadata.putAll(properties);
        }

        // Headers are added after properties, so if a property and a header share a key, the
        // header's value is the one kept in the merged map.
        Map<String, String> header = SessionManager.getRequestHeaders(context);
        if(header != null) {
            metadata.putAll(header);
        }

        com.b.a.a_2.a(eventName, metadata);

        l trackerClient = l.a(context);
        if(properties != null) {
            // Each property becomes its own call carrying the event name and that key/value pair,
            // so a map of three properties yields three calls.
            for (String key : properties.keySet()) {
                trackerClient.a(
                        z.a(eventName, key, properties.get(key), null).a());
            }
        }

        // The category is fixed to "User" and the label to "AnalyticType", and the event name
        // becomes the action.
        trackEvent(context, PreferenceStore.getString("user_id", context),
                "User", eventName, "AnalyticType", properties);

    }

    /**
     * The ApiRequest constructor takes label, action and category in the reverse of this method's
     * order, so any change here must keep that mapping.
     */
    public static void trackEvent(Context context, String userId, String eventCategory,
                                         String eventAction, String eventLabel,
                                         Map<String, String> metadata) {

        ApiRequest apiRequest = new ApiRequest(context, userId, eventLabel, eventAction,
                eventCategory, metadata);

        sendEvent(context, apiRequest);
    }

    /**
     * checkoutInfo and orderType are dereferenced without checks, so both must be non-null. The
     * total is stored in its plain string form, e.g. 12.5 becomes "12.5". The stored user ID goes
     * in as customer_id even when null, unlike in trackCardSent.
     */
    public static void trackPurchase(Context context, Options.EnvelopeType orderType,
                                     String productName, CheckoutInfo checkoutInfo,
                                     double paymentTotal) {
        String customerId = PreferenceStore.getString("user_id", context);
        String orderId = checkoutInfo.getInvoiceNumber();

        HashMap<String, String> metadata = new HashMap<>();
        metadata.put("purchase_type", orderType.name());
        metadata.put("product_purchased", productName);
        metadata.put("customer_id", customerId);
        metadata.put("order_id", orderId);
        metadata.put("order_total_value", String.valueOf(paymentTotal));

        // As in trackAnalyticEvent, headers are merged last and override any purchase field with
        // the same key.
        Map<String, String> header = SessionManager.getRequestHeaders(context);
        if(header != null) {
            metadata.putAll(header);
        }

        com.a.a.a_2.a("YOUR_ANALYTICS_TOKEN", context)
                .a("Purchased", metadata);
    }

    /**
     * Passes the invoice number, product name and ID, order type name, price and quantity in one
     * call, with the currency fixed to USD; checkoutInfo, product and orderType must be non-null.
     */
    public static void trackPurchaseTransaction(Context context, CheckoutInfo checkoutInfo,
                                                Product product, Options.EnvelopeType orderType,
                                                double totalPrice, long quantity) {
        l trackerClient = l.a(context);
        trackerClient.a(
                z.a(
                        checkoutInfo.getInvoiceNumber(),
                        product.getName(),
                        product.getProductId(),
                        orderType.name(),
                        totalPrice,
                        quantity,
                        "USD"
                ).a()
        );
    }

    public static void trackCardSent(Context context, String productName, String sentType) {
        String customerId = PreferenceStore.getString("user_id", context);

        HashMap<String, String> metadata = new HashMap<>();
        metadata.put("sent_type", sentType);
        metadata.put("product_sent", productName);
        // customer_id is left out entirely, rather than stored as null, when no user ID is stored.
        if (customerId != null) {
            metadata.put("customer_id", customerId);
        }


        Map<String, String> header = SessionManager.getRequestHeaders(context);
        if(header != null) {
            metadata.putAll(header);
        }

        com.a.a.a_2.a("YOUR_ANALYTICS_TOKEN", context)
                .a("Card Sent", metadata);
    }

    /**
     * Reads the order totals from summary and logs them as formatted strings, then passes the
     * invoice number, total, tax and shipping with USD currency through l.a and z.a. summary, its
     * shipping object and mailMode must be non-null, since a switch on a null enum throws
     * NullPointerException.
     */
    public static void trackOrderFlowPurchase(Context context, String productName, Summary summary,
                                              Options.MailMode mailMode, CheckoutInfo checkoutInfo) {

        double productPrice = summary.getItemPrice();
        double shippingPrice = summary.getShipping().getTotal();
        double taxCost = summary.getTax();
        double totalPrice = summary.getTotal();
        double promoDiscount = summary.getPromoCodeDiscount();
        // These defaults cover any mail mode other than the two handled below: no postage and a
        // quantity of one.
        double postagePrice = 0;
        int productQuantity = 1;

        switch (mailMode) {
            case MAIL_FOR_ME:
                postagePrice = summary.getMailForMe().getPostage();
                productQuantity = summary.getMailForMe().getQuantity();
                break;
            case MAIL_TO_ME:
                // MAIL_TO_ME splits the order into printed and blank items, so postage and
                // quantity are the sums of both parts; e.g. 3 printed and 2 blank give a quantity
                // of 5.
                postagePrice = summary.getMailToMe().getPrinted().getPostage() +
                        summary.getMailToMe().getBlank().getPostage();
                productQuantity = summary.getMailToMe().getPrinted().getQuantity() +
                        summary.getMailToMe().getBlank().getQuantity();
        }

        // The pattern shows at most two decimals and drops trailing zeros, so 12.5 formats as
        // "$12.5" and 3.0 as "$3".
        DecimalFormat formatter = new DecimalFormat("$#.##");

        Map<String, String> eventData = new HashMap<>();
        eventData.put("Product", productName);
        eventData.put("Product Price", formatter.format(productPrice));
        eventData.put("Product Quantity", String.valueOf(productQuantity));
        eventData.put("Shipping Price", formatter.format(shippingPrice));
        eventData.put("Promo Discount", formatter.format(promoDiscount));
        eventData.put("Postage", formatter.format(postagePrice));
        eventData.put("Tax", formatter.format(taxCost));
        eventData.put("Total Price", formatter.format(totalPrice));

        IntercomHelper.logEvent("Order Flow - Purchased - Android", eventData);

        l trackerClient = l.a(context);
        trackerClient.a(
                z.a(
                        checkoutInfo.getInvoiceNumber(),
                        "Android app",
                        totalPrice,
                        taxCost,
                        shippingPrice,
                        "USD"
                ).a()
        );
    }
}
