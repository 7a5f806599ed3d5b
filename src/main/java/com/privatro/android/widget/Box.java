/*
 * Draws a shipping box from front, inside and lid images and a shipping address label, all sized
 * from the screen width when the view is created. initViews computes boxWidth and boxHeight once,
 * and showStack reuses them to add six envelope images in the given colour, each a little smaller
 * and raised, so that they read as a stack.
 */
package com.privatro.android.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privatro.android.R;
import com.privatro.android.model.EnvelopeStyle;
import com.privatro.android.util.ImageManager;

public class Box extends RelativeLayout {

    private static final String TAG = Box.class.getSimpleName();

    /**
     * Pixel sizes set once in initViews and read by showStack; they do not follow later changes to
     * the view's size.
     */
    private int boxWidth;
    private int boxHeight;

    public Box(Context context) {
        super(context);
        initViews(context);
    }

    public Box(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public Box(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {
        Resources resources = getResources();
        float density = resources.getDisplayMetrics().density;
        RelativeLayout boxLayout = (RelativeLayout) View.inflate(context, R.layout.box, this);

        ImageView front = (ImageView) boxLayout.findViewById(R.id.box_front);
        ImageView inside = (ImageView) boxLayout.findViewById(R.id.box_inside);
        ImageView lid = (ImageView) boxLayout.findViewById(R.id.box_lid);
        TextView shippingAddress = (TextView) boxLayout.findViewById(R.id.shipping_address);

        // initialize dimensions.
        // Box size fills the device's width, up to 435dp.
        boxWidth = (int) Math.min(context.getResources().getDisplayMetrics().widthPixels - 50 * density, 435 * density);
        // The height keeps the image's 435:345 ratio. Example at density 2 on a 720 px screen:
        // width min(620, 870) = 620, height 491, lid width 660, lid height 124.
        boxHeight = (int) (boxWidth * 345.0 / 435.0);
        // The lid is 20dp wider than the box and keeps a 444:84 ratio, with 20dp side margins in
        // place of the box's 25dp.
        int lidWidth = (int) (20 * density) + boxWidth;
        int lidHeight = (int) (lidWidth * 84.0 / 444.0);

        // update box's front image size.
        RelativeLayout.LayoutParams frontParams = (LayoutParams) front.getLayoutParams();
        frontParams.width = boxWidth;
        frontParams.height = boxHeight;
        frontParams.leftMargin = (int) (25 * density);
        frontParams.rightMargin = (int) (25 * density);
        front.setLayoutParams(frontParams);

        // update box's inside image size.
        RelativeLayout.LayoutParams insideParams = (LayoutParams) inside.getLayoutParams();
        insideParams.width = boxWidth;
        insideParams.height = boxHeight;
        insideParams.leftMargin = (int) (25 * density);
        insideParams.rightMargin = (int) (25 * density);
        inside.setLayoutParams(insideParams);

        // update box's lid image size.
        RelativeLayout.LayoutParams lidParams = (LayoutParams) lid.getLayoutParams();
        lidParams.width = lidWidth;
        lidParams.height = lidHeight;
        lidParams.leftMargin = (int) (20 * density);
        lidParams.rightMargin = (int) (20 * density);
        lid.setLayoutParams(lidParams);

        // update shipping address position.
        RelativeLayout.LayoutParams shippingAddressParams = (LayoutParams) shippingAddress.getLayoutParams();
        // Puts the label 25dp above the box's vertical middle; with the example height of 491 at
        // density 2 that is 245 - 50 = 195 px.
        shippingAddressParams.topMargin = boxHeight / 2 - (int)(25 * density);
        shippingAddressParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        shippingAddress.setLayoutParams(shippingAddressParams);
    }

    public void showStack(int envelopeColor) {
        float density = getResources().getDisplayMetrics().density;
        // The envelopes start 40dp smaller than the box in each direction.
        int width = (int) (boxWidth - 40 * density);
        int height = (int) (boxHeight - 40 * density);
        RelativeLayout rootView = (RelativeLayout) getChildAt(0);
        EnvelopeStyle envelopeStyle = new EnvelopeStyle(envelopeColor);

        // Each new envelope goes to index 1, so each later, smaller and higher one comes before
        // the earlier ones in drawing order. Each call adds six more views.
        for (int i=0;i < 6; i++) {
            LayoutParams layoutParams;
            ImageView envelop;

            // updates envelope's image and size.
            envelop = new ImageView(getContext());
            ImageManager.setImageResource(getContext(), envelop, envelopeStyle.getClosedDrawable(), 2);

            // Envelope i is 5dp·i narrower and 2dp·i shorter; at i = 5 that is 25dp and 10dp less.
            layoutParams = new LayoutParams((int) (width - 5 * density * i), (int) (height - 2 * density * i));
            layoutParams.addRule(CENTER_HORIZONTAL);
            layoutParams.topMargin = (int) (20 * density);
            envelop.setLayoutParams(layoutParams);

            // adds envelope between inside and lid of box.
            rootView.addView(envelop, 1);

            // offset envelope upwards so the stack is visible.
            TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, -3 * density * i);
            // A zero-length animation with fillAfter moves the drawn image 3dp·i up at once and
            // holds it there; the layout position does not change.
            translateAnimation.setDuration(0);
            translateAnimation.setFillAfter(true);

            envelop.startAnimation(translateAnimation);
        }
    }
}
