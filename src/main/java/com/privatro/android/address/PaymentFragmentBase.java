package com.privatro.android.address;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.privatro.android.Options;
import com.privatro.android.R;
import com.privatro.android.activity.OrderActivity;
import com.privatro.android.model.EnvelopeStyle;
import com.privatro.android.model.PostalAddress;
import com.privatro.android.util.ImageManager;
import com.privatro.android.widget.Box;

/**
 * Base of the review and success pages, which both show what was ordered: the card, its envelope
 * when cards are mailed for the user, and the box with the shipping address when cards are shipped
 * to the user.
 */
public class PaymentFragmentBase extends Fragment {

    /**
     * root must hold image_preview, closed_envelope_front and image_box; act must be an
     * OrderActivity, which holds the card preview.
     */
    public void bindOrderPreview(View root, Options.MailMode mailMode, Options.EnvelopeType orderType,
                                 int envelopeColor, PostalAddress shipping, Activity act) {
        ImageView card = (ImageView) root.findViewById(R.id.image_preview);
        card.setImageBitmap(((OrderActivity) act).getPreview());

        if (orderType == Options.EnvelopeType.ENVELOPE && mailMode != Options.MailMode.MAIL_TO_ME) {
            ImageView envelope = (ImageView) root.findViewById(R.id.closed_envelope_front);
            ImageManager.setImageResource(act, envelope, new EnvelopeStyle(envelopeColor).getFrontDrawable(), 1);
            envelope.setVisibility(View.VISIBLE);
        }

        if (mailMode != Options.MailMode.MAIL_FOR_ME) {
            Box box = (Box) root.findViewById(R.id.image_box);
            box.showStack(envelopeColor);
            if (shipping != null) {
                ((TextView) box.findViewById(R.id.shipping_address)).setText(shipping.toFormattedString(false));
            }
            box.setVisibility(View.VISIBLE);
        }
    }
}
