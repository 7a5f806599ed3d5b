/*
 * Shows the card preview above an envelope and lets the user pick one of four envelope colors,
 * then plays a short animation and moves on to EnvelopeOptionsFragment. The chosen color lives in
 * selectedColor and in the host activity through EnvelopeColorCallback. onResume redraws from the
 * host's stored color, the Next button saves the color back before animating, and onDetach resets
 * the host to white. selectColor swaps the drawables of every envelope layer and highlights the
 * matching button, and animateAndAdvance chains three animations, each started from the end
 * callback of the one before.
 */
package com.privatro.android.address;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.privatro.android.R;
import com.privatro.android.activity.OrderActivity;
import com.privatro.android.callback.EnvelopeColorCallback;
import com.privatro.android.model.EnvelopeStyle;
import com.privatro.android.util.CardDimensions;
import com.privatro.android.util.CardLayoutUtils;
import com.privatro.android.util.FlipAnimation;
import com.privatro.android.util.ImageManager;

public class EnvelopeColorFragment extends Fragment {

    private static final String tag = EnvelopeColorFragment.class.getSimpleName();

    // the envelope listener
    private EnvelopeColorCallback envelopeListener;

    // members
    private int selectedColor = R.color.envelope_white;

    /**
     * Builds a click listener bound to one color resource id, so the four buttons share
     * selectColor with different arguments.
     */
    private View.OnClickListener colorClickListener(final int color) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               selectColor(color);
            }
        };
    }

    /**
     * Sets the background of every child of color_selector to transparent, which removes the
     * highlight that selectColor put on the previously chosen button.
     */
    private void clearColorSelection() {
        LinearLayout selector = (LinearLayout) getView().findViewById(R.id.color_selector);
        for (int i = 0; i < selector.getChildCount(); i++)
            selector.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Saves the current color on the host first, then runs three steps in sequence. The preview
     * slides down half its own height in 200 ms, the flap flips closed, and the whole envelope
     * slides up 36% of its height in 200 ms before the next fragment is shown.
     */
    private void animateAndAdvance() {
        envelopeListener.setEnvelopeColor(selectedColor);
        final ImageView preview = (ImageView) getView().findViewById(R.id.image_preview);
        final RelativeLayout flap = (RelativeLayout) getView().findViewById(R.id.envelope_flap);
        final ImageView opened = (ImageView) getView().findViewById(R.id.envelope_flap_open);
        final ImageView closed = (ImageView) getView().findViewById(R.id.envelope_flap_closed);
        final ImageView temp = (ImageView) getView().findViewById(R.id.temp_envelope_flap_open);
        final RelativeLayout envelope = (RelativeLayout) getView().findViewById(R.id.envelope);

        // Offsets are relative to the view itself: with a 400 px tall preview, the y offset ends
        // 200 px down.
        TranslateAnimation t = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        // Fill-after keeps the preview at its moved position once the 200 ms slide ends, instead
        // of letting it jump back.
        t.setFillAfter(true);
        t.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                // bring the flap into view and flip it closed
                // when done, hide the image preview and start the
                // envelope translation
                // when that finishes, start the envelope options frag
                flap.setVisibility(View.VISIBLE);
                // The real flap layer is shown and the temporary open flap is hidden, so only one
                // open flap is visible while the flip runs.
                temp.setVisibility(View.INVISIBLE);
                // Flips from the open-flap image to the closed one about the X axis.
                FlipAnimation flip = new FlipAnimation(opened, closed, 0.5, 0.4,
                        FlipAnimation.Axis.X_AXIS);
                flip.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) { }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // hide image preview
                        preview.clearAnimation();
                        // The fill-after state of the first slide is cleared before the preview is
                        // removed from layout with GONE.
                        preview.setVisibility(View.GONE);

                        // start translation
                        TranslateAnimation trans = new TranslateAnimation(
                                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                                0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                                Animation.RELATIVE_TO_SELF, -0.36f);
                        // For a 500 px tall envelope, the -0.36 offset ends 180 px higher, and
                        // fill-after holds it there until the fragment is replaced.
                        trans.setDuration(200);
                        trans.setFillAfter(true);
                        trans.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) { }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // A page that was left on the way stays where it is.
                                if (!isAdded())
                                    return;
                                // start envelope options frag
                                EnvelopeOptionsFragment newFragment = new EnvelopeOptionsFragment();
                                FragmentTransaction transaction = getFragmentManager()
                                        .beginTransaction();
                                // Slide-in and slide-out animate the new fragment entering and
                                // being popped, while the two platform fades cover this fragment
                                // leaving and returning.
                                transaction.setCustomAnimations(
                                        R.anim.slide_in,
                                        android.R.anim.fade_out,
                                        android.R.anim.fade_in,
                                        R.anim.slide_out
                                );
                                transaction.replace(R.id.fragment_container, newFragment,
                                        "envelopeOptions");
                                // On the back stack, Back returns to color selection, where
                                // onResume redraws the saved color and re-enables Next.
                                transaction.addToBackStack(null);
                                // The app may have been left while the envelope moved.
                                transaction.commitAllowingStateLoss();
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) { }
                        });
                        envelope.startAnimation(trans);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) { }
                });
                flap.startAnimation(flip);
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });
        t.setDuration(200);
        preview.startAnimation(t);
    }

    /**
     * Records the color, redraws the five envelope images from an EnvelopeStyle built for it, and
     * highlights the button whose view id the style reports. The 12 dp vertical padding is
     * converted to pixels by density: at density 2.0 that is 24 px on top and bottom, and at 1.5
     * it is 18 px.
     */
    private void selectColor(int color) {
        final DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
        final float density = displayMetrics.density;

        clearColorSelection();

        this.selectedColor = color;

        // first get all the appropriate image views
        ImageView inside = (ImageView) getView().findViewById(R.id.envelope_inside);
        ImageView openFlap = (ImageView) getView().findViewById(R.id.envelope_flap_open);
        ImageView closedFlap = (ImageView) getView().findViewById(R.id.envelope_flap_closed);
        ImageView back = (ImageView) getView().findViewById(R.id.envelope_back);
        ImageView temp = (ImageView) getView().findViewById(R.id.temp_envelope_flap_open);

        // get the selected style
        EnvelopeStyle style = new EnvelopeStyle(color);

        // set their image resources
        ImageManager.setImageResource(getActivity(), inside, style.getInsideDrawable(), 1);
        ImageManager.setImageResource(getActivity(), openFlap, style.getFlapOpenDrawable(), 1);
        ImageManager.setImageResource(getActivity(), closedFlap, style.getFlapClosedDrawable(), 1);
        ImageManager.setImageResource(getActivity(), back, style.getBackDrawable(), 1);
        // The temporary flap gets the same open-flap drawable as the real one, so the two look
        // alike when animateAndAdvance swaps them.
        ImageManager.setImageResource(getActivity(), temp, style.getFlapOpenDrawable(), 1);

        // also select the button
        View button = getView().findViewById(style.getStyleId());
        // getStyleId must name a view in this layout, or findViewById gives null here.
        button.setBackgroundResource(R.drawable.color_selector);
        button.setPadding(0, (int) (12 * density), 0, (int) (12 * density));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host must implement EnvelopeColorCallback, or this cast throws ClassCastException.
        envelopeListener = (EnvelopeColorCallback)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onCreate runs after onAttach, so getActivity is already the OrderActivity here. The
        // header is set once per creation, not on each resume.
        super.onCreate(savedInstanceState);

        // show header
        ((OrderActivity)getActivity()).showHeader(getString(R.string.header_envelope_color),
                EnvelopeColorFragment.class.getSimpleName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_color_envelopes, container,
                false);

        // first attempt to grab the preview bitmap
        Bitmap preview = ((OrderActivity)getActivity()).getPreview();
        // Card dimensions size the views below: the preview takes the inner width and height, and
        // the envelope layers take the full card size.
        CardDimensions card = CardLayoutUtils.computeCardDimensions(getActivity());

        ImageView previewImage = (ImageView) rootView.findViewById(R.id.image_preview);
        previewImage.setImageBitmap(preview);

        // other image views
        ImageView inside = (ImageView) rootView.findViewById(R.id.envelope_inside);
        ImageView back = (ImageView) rootView.findViewById(R.id.envelope_back);
        ImageView temp = (ImageView) rootView.findViewById(R.id.temp_envelope_flap_open);
        RelativeLayout flap = (RelativeLayout) rootView.findViewById(R.id.envelope_flap);

        // load dimensions
        RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(
                card.getInnerWidth(), card.getInnerHeight());
        imageLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        previewImage.setLayoutParams(imageLayoutParams);
        // One LayoutParams object is shared by all four envelope layers, giving them the same size
        // and horizontal centering so they stack on top of one another.
        RelativeLayout.LayoutParams envelopeLayoutParams = new RelativeLayout.LayoutParams(
                card.getCardWidth(), card.getCardHeight());
        envelopeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        inside.setLayoutParams(envelopeLayoutParams);
        back.setLayoutParams(envelopeLayoutParams);
        temp.setLayoutParams(envelopeLayoutParams);
        flap.setLayoutParams(envelopeLayoutParams);

        // there are four buttons to set up
        FrameLayout whiteButton = (FrameLayout) rootView.findViewById(R.id.white);
        ImageView whiteSample = (ImageView) rootView.findViewById(R.id.white_sample);
        // Each sample shows, as a plain ColorDrawable, the same color resource its button selects.
        ColorDrawable white = new ColorDrawable(getResources().getColor(R.color.envelope_white));
        whiteSample.setImageDrawable(white);
        FrameLayout redButton = (FrameLayout) rootView.findViewById(R.id.red);
        ImageView redSample = (ImageView) rootView.findViewById(R.id.red_sample);
        ColorDrawable red = new ColorDrawable(getResources().getColor(R.color.envelope_red));
        redSample.setImageDrawable(red);
        FrameLayout poolButton = (FrameLayout) rootView.findViewById(R.id.pool);
        ImageView poolSample = (ImageView) rootView.findViewById(R.id.pool_sample);
        ColorDrawable pool = new ColorDrawable(getResources().getColor(R.color.envelope_pool));
        poolSample.setImageDrawable(pool);
        FrameLayout craftButton = (FrameLayout) rootView.findViewById(R.id.craft);
        ImageView craftSample = (ImageView) rootView.findViewById(R.id.craft_sample);
        ColorDrawable craft = new ColorDrawable(getResources().getColor(R.color.envelope_craft));
        craftSample.setImageDrawable(craft);

        // each button needs an onClick
        whiteButton.setOnClickListener(colorClickListener(R.color.envelope_white));
        redButton.setOnClickListener(colorClickListener(R.color.envelope_red));
        poolButton.setOnClickListener(colorClickListener(R.color.envelope_pool));
        craftButton.setOnClickListener(colorClickListener(R.color.envelope_craft));

        // final button event
        final Button next = (Button) rootView.findViewById(R.id.btn_next);
        // Next is disabled at the first tap, so the animation chain and its fragment transaction
        // start only once; onResume enables it again.
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // animate, after finished start envelope options frag
                next.setEnabled(false);
                animateAndAdvance();
            }
        });

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // When this fragment is detached, the host's color falls back to white before the listener
        // is released.
        envelopeListener.setEnvelopeColor(R.color.envelope_white);
        envelopeListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws from the host's stored color, which overrides the white default of
        // selectedColor; after Back this shows the color that animateAndAdvance saved.
        selectColor(envelopeListener.getEnvelopeColor());
        getView().findViewById(R.id.btn_next).setEnabled(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only a hint to the runtime.
        System.gc();
    }
}
