/*
 * Lets the user choose which of three items appear on the envelope: the return address, the
 * printed recipient address and postage. It shows a live two-sided preview of that choice, then
 * moves the order flow to the next screen. onAttach takes four callback roles from the host
 * activity, and onCreateView builds the preview, where each checkbox switches its matching preview
 * view between visible and invisible. Pressing next disables itself, hides two preview items and
 * starts slideOut, whose animation end records the three flags through the host and picks the next
 * fragment from the mailing option. onDetach resets the recorded flags to all false and drops the
 * callbacks, and onResume re-enables the next button.
 */
package com.privatro.android.address;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.privatro.android.Options;
import com.privatro.android.R;
import com.privatro.android.activity.OrderActivity;
import com.privatro.android.callback.AddressPairCallback;
import com.privatro.android.callback.EnvelopeColorCallback;
import com.privatro.android.callback.EnvelopeStyleCallback;
import com.privatro.android.callback.OptionFlagsCallback;
import com.privatro.android.model.EnvelopeStyle;
import com.privatro.android.model.PostalAddress;
import com.privatro.android.util.ImageManager;

/**
 * A fragment for configuring which sections will be printed on the envelope
 *
 */
public class PrintOptionsFragment extends Fragment {
    private static final String TAG = PrintOptionsFragment.class.getSimpleName();
    /**
     * Host activity in its role as source of the mailing option read in slideOut; set in onAttach
     * and null after onDetach.
     */
    private EnvelopeStyleCallback orderCallbacks;
    /**
     * Supplies the envelope colour from which the preview drawables are chosen.
     */
    private EnvelopeColorCallback envelopeCallbacks;
    /**
     * Receives the three print flags: the checkbox states once the slide ends, and all false on
     * detach.
     */
    private OptionFlagsCallback printOptionsListener;
    /**
     * Supplies the return address shown on the back of the preview envelope; when it returns null,
     * sample text is shown instead.
     */
    private AddressPairCallback addressProvider;

    /**
     * Slide an envelope off of the screen as the mail animation, then redirect to the
     * intended next screen once the print options have been recorded
     *
     * @param closedEnvelopeFlap the flap of the envelope which should be animated away from the screen
     */
    private void slideOut(final View closedEnvelopeFlap) {

        // Moves the flap from its place to one full parent width to the left (0 to -1 relative to
        // the parent) while Y stays fixed. Fill-after keeps it off screen once the 200 ms run ends
        // instead of snapping back.
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, -1, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
        animation.setFillAfter(true);
        animation.setDuration(200);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A page that was left on the way stays where it is.
                if (!isAdded())
                    return;
                // The boxes are looked up in the fragment's view, which the isAdded check above
                // expects to still be there, so the flags are taken as they stand when the slide
                // ends.
                final CheckBox returnCheck = (CheckBox) getView().findViewById(R.id.chk_return_address);
                final CheckBox printedAddressesCheck = (CheckBox) getView().findViewById(R.id.chk_recipients);
                final CheckBox postageCheck = (CheckBox) getView().findViewById(R.id.chk_postage);

                // Flags go to the host before the next fragment is chosen, in the order return
                // address, printed addresses, postage.
                printOptionsListener.setOptionFlags(returnCheck.isChecked(), printedAddressesCheck.isChecked(), postageCheck.isChecked());
                //Check if the user has already chosen a mailing option, and use that to determine which
                //fragment should be presented next
                Options.MailMode selectedOption = orderCallbacks.getMailingOption();
                // MAIL_TO_ME order: the return address screen if that box is ticked, else the
                // printed-address list if that box is ticked, else a required card count. For
                // example, return unticked and printed ticked opens RecipientsFragment with
                // PRINTED_ADDRESSES. A mailing option other than MAIL_TO_ME or SOME_OF_EACH,
                // including null, records the flags but replaces no fragment.
                if (selectedOption != null && selectedOption == Options.MailMode.MAIL_TO_ME) {
                    if (returnCheck.isChecked()) {
                        ReturnAddressFragment nextFragment = new ReturnAddressFragment();
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.fragment_container, nextFragment, "returnAddress");
                        transaction.addToBackStack(null);
                        // commitAllowingStateLoss lets the replace run even if the activity has
                        // already saved its state when the animation ends, at the cost of the
                        // change not being kept in that saved state.
                        transaction.commitAllowingStateLoss();
                    } else if (printedAddressesCheck.isChecked()) {
                        RecipientsFragment nextFragment = new RecipientsFragment();
                        Bundle args = new Bundle();
                        args.putSerializable("addressType", Options.AddressSource.PRINTED_ADDRESSES);
                        nextFragment.setArguments(args);
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.fragment_container, nextFragment, "recipients");
                        transaction.addToBackStack(null);
                        transaction.commitAllowingStateLoss();
                    } else {
                        CardCountFragment nextFragment = new CardCountFragment();
                        Bundle args = new Bundle();
                        // Card count is marked required on this path, while the SOME_OF_EACH path
                        // below passes false.
                        args.putBoolean("required", true);
                        nextFragment.setArguments(args);
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.fragment_container, nextFragment, "cardCount");
                        transaction.addToBackStack(null);
                        transaction.commitAllowingStateLoss();
                    }
                } else if (selectedOption != null && selectedOption == Options.MailMode.SOME_OF_EACH) {
                    //Check if print addresses are selected
                    if (printedAddressesCheck.isChecked()) {
                        //If print addresses are to be printed, collect them first
                        RecipientsFragment nextFragment = new RecipientsFragment();
                        Bundle args = new Bundle();
                        args.putSerializable("addressType", Options.AddressSource.PRINTED_ADDRESSES);
                        nextFragment.setArguments(args);
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.fragment_container, nextFragment, "recipients");
                        transaction.addToBackStack(null);
                        transaction.commitAllowingStateLoss();
                    } else {
                        //If print addresses are not wanted, go directly to card count input
                        CardCountFragment nextFragment = new CardCountFragment();
                        Bundle args = new Bundle();
                        args.putBoolean("required", false);
                        nextFragment.setArguments(args);
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        // Unlike the other branches, this replace gives the new fragment no tag.
                        transaction.replace(R.id.fragment_container, nextFragment);
                        transaction.addToBackStack(null);
                        transaction.commitAllowingStateLoss();
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // All recording and navigation happen in the listener above, so nothing moves on until
        // this animation finishes.
        closedEnvelopeFlap.startAnimation(animation);
    }

    /**
     * Widens the gap between a box and its label by adding left padding of 50 dp up to Jelly Bean
     * and 20 dp after it. At density 2.0 that adds 100 px or 40 px on top of the box's existing
     * left padding. A second call on the same box would add it again, so onCreateView calls it
     * once per freshly inflated box.
     */
    private void padCheckBox(CheckBox check) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float scale = metrics.density;
        int pad = (int) ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN ? 50 : 20) * scale);

        check.setPadding(check.getPaddingLeft() + pad, check.getPaddingTop(), check.getPaddingRight(), check.getPaddingBottom());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Each cast throws ClassCastException unless the host implements that interface; all four
        // fields hold the same activity object.
        orderCallbacks = (EnvelopeStyleCallback) activity;
        envelopeCallbacks = (EnvelopeColorCallback) activity;
        printOptionsListener = (OptionFlagsCallback) activity;
        addressProvider = (AddressPairCallback) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // After base setup, the host is cast to OrderActivity to show this screen's header and
        // tracking name, so a host of any other class fails here.
        super.onCreate(savedInstanceState);
        ((OrderActivity) getActivity()).showHeader(getString(R.string.header_print_options), PrintOptionsFragment.class.getSimpleName());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View layout = inflater.inflate(R.layout.fragment_print_options, null);

        // The boxes start in whatever state the layout gives them; the preview below is matched to
        // that state before any listener is attached.
        final CheckBox returnCheck = (CheckBox) layout.findViewById(R.id.chk_return_address);
        final CheckBox printedAddressesCheck = (CheckBox) layout.findViewById(R.id.chk_recipients);
        final CheckBox postageCheck = (CheckBox) layout.findViewById(R.id.chk_postage);

        padCheckBox(returnCheck);
        padCheckBox(printedAddressesCheck);
        padCheckBox(postageCheck);

        final View frontEnvelope = layout.findViewById(R.id.front_envelope);
        frontEnvelope.findViewById(R.id.envelope_front).setVisibility(View.VISIBLE);

        final ImageView closedFlap = (ImageView) frontEnvelope.findViewById(R.id.closed_envelope_front);
        final View backEnvelope = layout.findViewById(R.id.back_envelope);
        backEnvelope.findViewById(R.id.envelope_back).setVisibility(View.VISIBLE);
        final ImageView backAddressedClosed = (ImageView) backEnvelope.findViewById(R.id.closed_envelope_back);
        // Both the closed back image and the front flap come from a style built on the host's
        // envelope colour; the flap is the view slideOut animates.
        EnvelopeStyle style = new EnvelopeStyle(envelopeCallbacks.getEnvelopeColor());

        ImageManager.setImageResource(getActivity(), backAddressedClosed, style.getClosedDrawable(), 1);
        ImageManager.setImageResource(getActivity(), closedFlap, style.getFrontDrawable(), 1);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float scale = metrics.density;

        // Offsets the front envelope 60 dp left and 60 dp down from its place; at density 3.0 that
        // is -180 px and +180 px.
        frontEnvelope.setTranslationX(-60 * scale);
        frontEnvelope.setTranslationY(60 * scale);

        final TextView returnAddress = (TextView) backEnvelope.findViewById(R.id.envelope_return_address);
        PostalAddress primaryAddress = addressProvider.getReturnAddress();
        if (primaryAddress != null) {
            returnAddress.setText(primaryAddress.toFormattedString(true));
        } else {
            returnAddress.setText(R.string.return_address_sample);
        }
        // Initial visibility mirrors the box. INVISIBLE rather than GONE keeps the view's space in
        // the layout, so toggling does not shift the preview.
        if (returnCheck.isChecked()) {
            returnAddress.setVisibility(View.VISIBLE);
        } else {
            returnAddress.setVisibility(View.INVISIBLE);
        }

        final ImageView postage = (ImageView) frontEnvelope.findViewById(R.id.envelope_postage);
        if (postageCheck.isChecked()) {
            postage.setVisibility(View.VISIBLE);
        } else {
            postage.setVisibility(View.INVISIBLE);
        }

        final TextView printedAddress = (TextView) frontEnvelope.findViewById(R.id.envelope_recipient_address);
        if (printedAddressesCheck.isChecked()) {
            printedAddress.setVisibility(View.VISIBLE);
        } else {
            printedAddress.setVisibility(View.INVISIBLE);
        }

        final Button nextButton = (Button) layout.findViewById(R.id.btn_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling first stops a second tap from starting another slide and navigation;
                // onResume turns the button back on. Postage and printed address go GONE, so they
                // drop out of the preview before the flap slides.
                nextButton.setEnabled(false);
                postage.setVisibility(View.GONE);
                printedAddress.setVisibility(View.GONE);
                slideOut(closedFlap);
            }
        });

        // This and the two listeners below keep the preview in step with later taps, each
        // switching one view between VISIBLE and INVISIBLE.
        returnCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    returnAddress.setVisibility(View.VISIBLE);
                } else {
                    returnAddress.setVisibility(View.INVISIBLE);
                }
            }
        });
        postageCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    postage.setVisibility(View.VISIBLE);
                } else {
                    postage.setVisibility(View.INVISIBLE);
                }
            }
        });
        printedAddressesCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    printedAddress.setVisibility(View.VISIBLE);
                } else {
                    printedAddress.setVisibility(View.INVISIBLE);
                }
            }
        });
        return layout;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears all three recorded flags in the host while the reference still exists; this call
        // has to stay above the nulling below.
        printOptionsListener.setOptionFlags(false, false, false);
        orderCallbacks = null;
        envelopeCallbacks = null;
        printOptionsListener = null;
        addressProvider = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // getView is null when no view exists; otherwise the next button, disabled by a tap before
        // leaving, works again when the user comes back.
        if (getView() != null) {
            getView().findViewById(R.id.btn_next).setEnabled(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        //Clean up some memory
        System.gc();
    }
}
