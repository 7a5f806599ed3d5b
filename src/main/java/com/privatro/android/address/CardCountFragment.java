/*
 * Lets the user set how many envelopes to order, writes that count to an activity callback, and
 * asks the server for a price estimate for the current order. One estimate is fetched when the
 * fragment is created and stored without animation; tapping Next fetches again with animation. On
 * success the envelope scales up, a card stack is drawn, the box and address views are animated
 * in, and then the shipping address editor (no shipping address stored) or the shipping-method
 * screen replaces this fragment. The eleven activity callbacks set in onAttach carry the order
 * state; pricingTask keeps only the latest fetch so an older one can be cancelled.
 */
package com.privatro.android.address;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privatro.android.R;
import com.privatro.android.activity.OrderActivity;
import com.privatro.android.callback.AddressPairCallback;
import com.privatro.android.callback.EnvelopeColorCallback;
import com.privatro.android.callback.EnvelopeCountCallback;
import com.privatro.android.callback.EnvelopeStyleCallback;
import com.privatro.android.callback.ItemListSelectionCallback;
import com.privatro.android.callback.ItemSelectionCallback;
import com.privatro.android.callback.OptionFlagsCallback;
import com.privatro.android.callback.OrderTypeCallback;
import com.privatro.android.callback.ProductCallback;
import com.privatro.android.callback.PromoCodeCallback;
import com.privatro.android.callback.ShippingAddressCallback;
import com.privatro.android.dialog.PricingTableDialog;
import com.privatro.android.model.Estimate;
import com.privatro.android.model.EnvelopeStyle;
import com.privatro.android.model.OrderItem;
import com.privatro.android.model.PostalAddress;
import com.privatro.android.model.ProductOrder;
import com.privatro.android.Options;
import com.privatro.android.net.HttpResponse;
import com.privatro.android.task.EstimateCallback;
import com.privatro.android.task.EstimateFetchTask;
import com.privatro.android.util.CardLayoutUtils;
import com.privatro.android.util.ImageManager;
import com.privatro.android.util.PreferenceStore;

import java.net.HttpURLConnection;
import java.util.List;

/**
 * Receives estimate results as the EstimateCallback of each EstimateFetchTask it starts.
 */
public class CardCountFragment extends Fragment implements EstimateCallback {
    private static final String TAG = CardCountFragment.class.getSimpleName();

    private EnvelopeCountCallback cardCountListener;
    private EnvelopeStyleCallback envelopeListener;
    private EnvelopeColorCallback envelopeColorListener;
    private OrderTypeCallback productTypeListener;
    private ProductCallback priceListener;
    private ItemSelectionCallback printedAddressesListener;
    private OptionFlagsCallback optionFlagsListener;
    private ItemListSelectionCallback recipientsListener;
    private AddressPairCallback addressListener;
    private ShippingAddressCallback shippingAddressListener;
    private PromoCodeCallback promoCodeListener;

    /**
     * Latest estimate fetch; replaced by each requestPricing call and cancelled in onStop.
     */
    private EstimateFetchTask pricingTask;

    /**
     * From the "required" argument: when true the count may not go below 1 and starts at 1 instead
     * of 0.
     */
    private boolean required = false;

    /**
     * Reads the count back from the counter text, so the text shown is what the buttons step from;
     * non-numeric text would throw NumberFormatException.
     */
    private int parseCount(TextView counter) {
        String count = counter.getText().toString();
        return Integer.parseInt(count);
    }

    /**
     * Runs only after a successful fetch started by Next. Uses views looked up in the activity, so
     * the layout from onCreateView must be attached and measured; env.getWidth() is the divisor of
     * the scale factor.
     */
    private void animateEnvelope() {
        final float density = getResources().getDisplayMetrics().density;

        final ImageView env = (ImageView) getActivity().findViewById(R.id.envelope_back);
        final ImageView boxInside = (ImageView) getActivity().findViewById(R.id.box_inside);
        final ImageView boxFront = (ImageView) getActivity().findViewById(R.id.box_front);
        final TextView shippingAddress = (TextView) getActivity().findViewById(R.id.shipping_address);

        View returnContainer = getActivity().findViewById(R.id.envelope_return_address);
        returnContainer.setVisibility(View.GONE);

        // Unfold
        int maxWidth = (int) Math.min(getContext().getResources().getDisplayMetrics().widthPixels - (25 * 2)*density, 435*density);
        // maxWidth is the screen width less 25dp on each side, capped at 435dp. Example at density
        // 2 on a 1080px screen: 1080 - 100 = 980 against 870, so 870, and an envelope 435px wide
        // scales by 2.0.
        float envScale = (float) maxWidth / env.getWidth();
        // Pivot at the horizontal centre and top edge, so the envelope grows downwards and to both
        // sides; fillAfter keeps the enlarged size until onAnimationEnd clears it.
        ScaleAnimation scale = new ScaleAnimation(1, envScale, 1, envScale,
                ScaleAnimation.RELATIVE_TO_SELF, .5f,
                ScaleAnimation.RELATIVE_TO_SELF, 0f);
        scale.setDuration(200);
        scale.setFillAfter(true);

        final float CARD_OFFSET_V = 2f*density;
        final float CARD_OFFSET_H = 5f*density;

        // Keeps the 435:345 shape: 870px wide gives 690px high, and the cards are 40dp smaller in
        // each direction, here 790 by 610 at density 2.
        int scaledEnvHeight = (int) (maxWidth * 345d / 435d);
        final int STACK_COUNT = 5;
        final int cardWidth = (int) (maxWidth - 40*density);
        final int cardHeight = (int) (scaledEnvHeight - 40*density);

        scale.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                int envColor = envelopeColorListener.getEnvelopeColor();
                env.clearAnimation();
                // The scaled envelope is hidden and replaced by the card stack drawn in its
                // parent.
                env.setVisibility(View.INVISIBLE);

                RelativeLayout parent = (RelativeLayout) env.getParent();

                EnvelopeStyle envelope = new EnvelopeStyle(envColor);
                ImageView cardImage;

                // Make a stack of cards
                for (int i = 0; i <= STACK_COUNT; i++) {
                    // The loop runs STACK_COUNT + 1 times, six cards, each 5dp narrower and 2dp
                    // shorter than the one before; at density 2 card 5 is 740 by 590.
                    RelativeLayout.LayoutParams cardParams =
                            new RelativeLayout.LayoutParams((int) (cardWidth - CARD_OFFSET_H * i), (int) (cardHeight - CARD_OFFSET_V * i));

                    cardParams.topMargin = (int) (20*density);
                    cardParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

                    cardImage = new ImageView(getActivity());
                    ImageManager.setImageResource(getContext(), cardImage, envelope.getClosedDrawable(), 1);
                    cardImage.setLayoutParams(cardParams);
                    // Inserting at index 1 keeps every card above the parent's first child and
                    // pushes earlier cards later in the child order, so the largest card (i = 0)
                    // is drawn over the smaller ones.
                    parent.addView(cardImage, 1);

                    // Card i rises by 3dp times i, so the top edges of the smaller cards show
                    // above the larger ones; card 5 moves up 30px at density 2.
                    TranslateAnimation shift = new TranslateAnimation(0, 0, 0, -3f * density * i);
                    shift.setDuration(100);
                    shift.setFillAfter(true);

                    cardImage.startAnimation(shift);
                }

                // Show the box, then let the shipping address appear
                Animation openEnvelopeSides =
                        AnimationUtils.loadAnimation(getActivity(), R.anim.show_up);
                openEnvelopeSides.setFillAfter(true);
                openEnvelopeSides.setDuration(300);

                boxFront.startAnimation(openEnvelopeSides);
                boxInside.startAnimation(openEnvelopeSides);

                Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.show_up);
                fadeIn.setDuration(300);
                fadeIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The next step depends on whether a shipping address is already stored;
                        // either screen is pushed on the back stack so Back returns here.
                        if (shippingAddressListener.getShippingAddress() == null) {
                            ShippingAddressFragment editor = new ShippingAddressFragment();
                            FragmentTransaction ft = getFragmentManager().beginTransaction();
                            ft.replace(R.id.fragment_container, editor, "shippingAddress");
                            ft.addToBackStack(null);
                            ft.commit();
                        } else {
                            ShippingMethodFragment rates = new ShippingMethodFragment();
                            FragmentTransaction ft = getFragmentManager().beginTransaction();
                            ft.replace(R.id.fragment_container, rates, "shippingMethod");
                            ft.addToBackStack(null);
                            ft.commit();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                shippingAddress.startAnimation(fadeIn);
            }
        });

        env.startAnimation(scale);
    }

    /**
     * Sizes the box views with the same maxWidth and 435:345 shape as animateEnvelope so the later
     * animation lines up, and fills in the shipping address text if one is stored.
     */
    private void layoutEnvelope(View main) {
        final float density = getResources().getDisplayMetrics().density;

        final ImageView boxFront = (ImageView) main.findViewById(R.id.box_front);
        final ImageView boxInside = (ImageView) main.findViewById(R.id.box_inside);
        final TextView shippingAddress = (TextView) main.findViewById(R.id.shipping_address);

        int maxWidth = (int) Math.min(getResources().getDisplayMetrics().widthPixels - (25 * 2)*density, 435*density);
        int maxHeight = (int) (maxWidth * 345d / 435d);

        // Fold out envelope parts
        RelativeLayout.LayoutParams front =
                new RelativeLayout.LayoutParams(maxWidth, maxHeight);
        front.addRule(RelativeLayout.CENTER_HORIZONTAL);
        boxFront.setLayoutParams(front);

        RelativeLayout.LayoutParams inside =
                new RelativeLayout.LayoutParams(maxWidth, maxHeight);
        inside.addRule(RelativeLayout.CENTER_HORIZONTAL);
        boxInside.setLayoutParams(inside);

        RelativeLayout.LayoutParams address =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);

        // Places the address text 25dp above the box's middle: 690px high at density 2 gives 345 -
        // 50 = 295px top margin.
        address.topMargin = maxHeight/2 - (int) (25*density);
        address.addRule(RelativeLayout.CENTER_HORIZONTAL);
        shippingAddress.setLayoutParams(address);

        PostalAddress shipping = shippingAddressListener.getShippingAddress();

        if (shipping != null) {
            shippingAddress.setText(shipping.toFormattedString(false));
        }
    }

    /**
     * Any fetch still running is cancelled so only the newest request reports back. shouldAnimate
     * is passed through to onEstimateFetched.
     */
    private void requestPricing(boolean shouldAnimate) {
        // Card recipients and printed-address lists come from CardLayoutUtils, built from the
        // current callback state.
        List<PostalAddress> cards =
                CardLayoutUtils.getOrderRecipients(productTypeListener, envelopeListener, recipientsListener);

        List<PostalAddress> letters =
                CardLayoutUtils.getOrderPrintAddresses(envelopeListener, optionFlagsListener, printedAddressesListener);
        OrderItem billable = null;
        // Only an ENVELOPE order bills envelopes: it adds an OrderItem for the current count and
        // keeps the printed-address list; any other type sends neither.
        if (productTypeListener.getOrderType() == Options.EnvelopeType.ENVELOPE) {
            int count = cardCountListener.getEnvelopeCount();
            billable = new OrderItem("white", count, null, false, false);
        } else {
            letters = null;
        }

        PostalAddress from = addressListener.getReturnAddress();
        // The return address is sent as both sender and recipient.
        PostalAddress to = from;

        // The API token is read from preferences on each request.
        String token = PreferenceStore.getString("api_token", getContext());

        if (pricingTask != null) {
            pricingTask.cancel(true);
        }

        // The task is started with this fragment as its callback, so onEstimateFetched receives
        // the result.
        pricingTask = new EstimateFetchTask(this, shouldAnimate);

        ProductOrder order = new ProductOrder(priceListener.getProductId(), from, to, cards, letters, billable,
                promoCodeListener.getPromoCode(), token);

        pricingTask.execute(order);
    }

    @Override
    public void onEstimateFetched(HttpResponse<Estimate> response, boolean shouldAnimate) {
        getActivity().findViewById(R.id.progress).setVisibility(View.GONE);
        // Only HTTP 200 stores the estimate and, for a Next tap, starts the animation; any other
        // status, including one from the fetch in onCreate, shows the error toast and leaves the
        // stored estimate unchanged.
        if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
            Estimate estimate = response.getBody();
            // Store for later use
            priceListener.setEstimate(estimate);
            if (shouldAnimate) {
                animateEnvelope();
            }
        } else {
            Toast.makeText(getActivity(), R.string.pricing_retrieval_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public Context getContext() {
        return getActivity().getApplicationContext();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // All activities using this fragment MUST implement these
        cardCountListener = (EnvelopeCountCallback) activity;
        envelopeListener = (EnvelopeStyleCallback) activity;
        envelopeColorListener = (EnvelopeColorCallback) activity;
        productTypeListener = (OrderTypeCallback) activity;
        priceListener = (ProductCallback) activity;
        printedAddressesListener = (ItemSelectionCallback) activity;
        optionFlagsListener = (OptionFlagsCallback) activity;
        recipientsListener = (ItemListSelectionCallback) activity;
        addressListener = (AddressPairCallback) activity;
        shippingAddressListener = (ShippingAddressCallback) activity;
        promoCodeListener = (PromoCodeCallback) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetches an estimate in the background as soon as the fragment exists, without animation,
        // so the price table can have data before Next is tapped.
        requestPricing(false);

        // A missing "required" argument reads as false.
        required = getArguments().getBoolean("required");

        String headerText = required ? getString(R.string.header_card_count) : getString(R.string.header_card_count_unaddressed);

        // Tell the order activity to show the header for this step
        ((OrderActivity) getActivity()).showHeader(headerText, CardCountFragment.class.getSimpleName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent, so layout parameters on the layout's root element are not
        // applied.
        View root = inflater.inflate(R.layout.fragment_card_count, null);

        final TextView counter = (TextView) root.findViewById(R.id.counter);
        ImageView moreButton = (ImageView) root.findViewById(R.id.btn_more);
        ImageView lessButton = (ImageView) root.findViewById(R.id.btn_less);
        final Button nextButton = (Button) root.findViewById(R.id.btn_next);

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No upper bound; each change is written both to the counter and to the callback.
                int count = parseCount(counter);
                count++;
                counter.setText(String.valueOf(count));
                cardCountListener.setEnvelopeCount(count);
            }
        });

        lessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int count = parseCount(counter);
                count--;
                // Example with required set: 1 becomes 0 and is rejected. Without it: 1 becomes 0
                // and is accepted, while 0 becomes -1 and is rejected.
                if (count > 0 || (count >= 0 && !required)) {
                    counter.setText(String.valueOf(count));
                    cardCountListener.setEnvelopeCount(count);
                } // Else don't change it
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View progress = getActivity().findViewById(R.id.progress);
                // Stays visible until onEstimateFetched or onStop hides it.
                progress.setVisibility(View.VISIBLE);
                requestPricing(true);
            }
        });

        // Set the image on the envelope
        ImageView envelope = (ImageView) root.findViewById(R.id.envelope_back);
        // The envelope image uses the colour held by the colour callback.
        int envelopeColor = envelopeColorListener.getEnvelopeColor();
        EnvelopeStyle envelopeStyle = new EnvelopeStyle(envelopeColor);
        ImageManager.setImageResource(getContext(), envelope, envelopeStyle.getClosedDrawable(), 1);

        // Add in the dotted borders
        View upperEnv = root.findViewById(R.id.top_border);
        View lowerEnv = root.findViewById(R.id.bottom_border);

        Options.MailMode option = envelopeListener.getMailingOption();
        // The return address is printed only for MAIL_TO_ME orders with isPrintReturnAddress set
        // and a saved return address.
        if (option != null && option == Options.MailMode.MAIL_TO_ME) {
            // Show the return address on the envelope
            TextView returnAddress = (TextView) root.findViewById(R.id.envelope_return_address);
            // The return address text is only filled in here; animateEnvelope later hides its
            // container.
            if (optionFlagsListener.isPrintReturnAddress()) {
                PostalAddress ra = addressListener.getReturnAddress();

                if (ra != null) {
                    returnAddress.setText(ra.toFormattedString(true));
                }
            }
        }

        // The dotted underline bitmap tiles horizontally along both border views.
        Bitmap tile = BitmapFactory.decodeResource(getResources(), R.drawable.underline_dotted);
        BitmapDrawable drawable = new BitmapDrawable(getResources(), tile);
        drawable.setTileModeX(Shader.TileMode.REPEAT);

        ImageManager.setBackgroundCompat(drawable, upperEnv);
        ImageManager.setBackgroundCompat(drawable, lowerEnv);

        layoutEnvelope(root);

        View priceCheck = root.findViewById(R.id.price_check);
        priceCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The estimate is null until a fetch succeeds, so an early tap or a failed fetch
                // shows the error toast.
                Estimate e = priceListener.getEstimate();
                if (e == null) {
                    Toast.makeText(getActivity(),
                            R.string.pricing_retrieval_error, Toast.LENGTH_LONG).show();
                }
                else {
                    Options.EnvelopeType type = productTypeListener.getOrderType();
                    PricingTableDialog pricingDialog = PricingTableDialog.newInstance(e, type);
                    pricingDialog.show(getFragmentManager(), "pricingTable");
                }
            }
        });

        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Resets the stored count before the callback is dropped, so this call must stay above the
        // null assignment below. A later onResume then restarts from 0, or 1 when required.
        cardCountListener.setEnvelopeCount(0);
        cardCountListener = null;
        envelopeListener = null;
        envelopeColorListener = null;
        productTypeListener = null;
        priceListener = null;
        printedAddressesListener = null;
        optionFlagsListener = null;
        recipientsListener = null;
        pricingTask = null;
        addressListener = null;
        shippingAddressListener = null;
        promoCodeListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        int count = cardCountListener.getEnvelopeCount();
        // A required step never shows 0: a stored 0 becomes 1 and is written back to the callback.
        if (count == 0 && required) {
            count = 1;
            cardCountListener.setEnvelopeCount(count);
        }

        final TextView counter = (TextView) getView().findViewById(R.id.counter);
        counter.setText(String.valueOf(count));
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancelled so a late response cannot animate or navigate after the fragment stops. The
        // progress view is hidden because onEstimateFetched will not run.
        if (pricingTask != null) {
            pricingTask.cancel(true);
        }

        getActivity().findViewById(R.id.progress).setVisibility(View.GONE);

        System.gc();
    }
}
