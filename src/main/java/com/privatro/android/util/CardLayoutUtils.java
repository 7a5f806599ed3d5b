/*
 * Derives on-screen card sizes from display metrics and picks which address lists an order needs
 * from the callbacks that hold the order's choices. The list methods only read the callbacks and
 * return null when a list does not apply.
 */
package com.privatro.android.util;

import android.content.Context;

import com.privatro.android.Options;
import com.privatro.android.callback.EnvelopeStyleCallback;
import com.privatro.android.callback.ItemListSelectionCallback;
import com.privatro.android.callback.ItemSelectionCallback;
import com.privatro.android.callback.OptionFlagsCallback;
import com.privatro.android.callback.OrderTypeCallback;
import com.privatro.android.model.PostalAddress;

import java.util.List;

public final class CardLayoutUtils {

    /**
     * Card width is the smaller of 372dp and the screen width minus 80dp, and height keeps the
     * 372:429 ratio; the inner area repeats this inside the card with 250dp and 353dp. For density
     * 2 and a 720px screen: width min(744, 560) = 560, height 560 × 858 / 744 = 645 after
     * truncation, inner width min(500, 400) = 400, inner height 706 × 400 / 500 = 564.
     */
    public static CardDimensions computeCardDimensions(Context context) {
        CardDimensions dimensions = new CardDimensions();

        float density = context.getResources().getDisplayMetrics().density;
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

        double maxCardWidth = 372f * density;
        double paddingInline = 80f * density;

        dimensions.setCardWidth((int) Math.min(maxCardWidth, screenWidth - paddingInline));
        dimensions.setCardHeight((int)
                ((double) dimensions.getCardWidth() * (429f * density)/ maxCardWidth));

        double maxCardInnerWidth = 250f * density;

        dimensions.setInnerWidth((int)
                Math.min(maxCardInnerWidth, dimensions.getCardWidth() - paddingInline));
        dimensions.setInnerHeight(
                (int) ((double) (353f * density) * dimensions.getInnerWidth() /
                        maxCardInnerWidth));

        return dimensions;
    }

    /**
     * Returns null unless recipient addresses are printed and the mailing option is MAIL_TO_ME or
     * SOME_OF_EACH.
     */
    public static List<PostalAddress> getOrderPrintAddresses(
            EnvelopeStyleCallback styleCallback,
            OptionFlagsCallback optionFlagsCallback,
            ItemSelectionCallback itemSelectionCallback) {
        List<PostalAddress> printAddresses = null;

        // The null check is needed because switching on a null enum throws; MAIL_FOR_ME and any
        // other option fall through and leave the result null.
        if (optionFlagsCallback.isPrintRecipientAddress() && styleCallback.getMailingOption() != null) {
            switch (styleCallback.getMailingOption()) {
                case MAIL_TO_ME:
                case SOME_OF_EACH:
                    printAddresses = itemSelectionCallback.getPrintAddresses();
                    break;
            }
        }

        return printAddresses;
    }

    public static List<PostalAddress> getOrderRecipients(
            OrderTypeCallback orderTypeCallback,
            EnvelopeStyleCallback styleCallback,
            ItemListSelectionCallback itemListCallback) {
        List<PostalAddress> recipients = null;

        // Envelope orders take recipients only for SOME_OF_EACH or MAIL_FOR_ME, while every other
        // order type always takes the recipient list. SOME_OF_EACH therefore yields both print
        // addresses and recipients.
        if (orderTypeCallback.getOrderType() == Options.EnvelopeType.ENVELOPE) {
            if (styleCallback.getMailingOption() != null) {
                switch (styleCallback.getMailingOption()) {
                    case SOME_OF_EACH:
                    case MAIL_FOR_ME:
                        recipients = itemListCallback.getRecipients();
                        break;
                }
            }
        } else {
            recipients = itemListCallback.getRecipients();
        }
        return recipients;
    }
}
