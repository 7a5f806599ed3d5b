/*
 * Draws one envelope front showing a recipient address over an image chosen by EnvelopeStyle from
 * a color, and switches it between a highlighted and a faded look. newInstance packs the color,
 * the envelope type's ordinal and both addresses into arguments, and onCreate unpacks them.
 * onCreateView builds a two-layer image whose top layer highlight and fade then change. Both
 * toggles act only while the view exists, and each brings this fragment's view to the front of its
 * parent.
 */
package com.privatro.android.address;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privatro.android.R;
import com.privatro.android.model.EnvelopeStyle;
import com.privatro.android.model.PostalAddress;
import com.privatro.android.Options.EnvelopeType;
import com.privatro.android.util.ImageManager;

public class EnvelopeFragment extends Fragment {

	public static final String TAG = EnvelopeFragment.class.getSimpleName();
	
	private PostalAddress recipientAddress;
	private PostalAddress returnAddress;
	
	private int color;
	
	private EnvelopeType orderType;
	
	/**
	 * The type is stored by ordinal and restored by indexing values(), so reordering EnvelopeType
	 * constants changes which type a saved fragment restores; the addresses go through
	 * putSerializable.
	 */
	public static EnvelopeFragment newInstance(int color, EnvelopeType type, PostalAddress returnAddress, PostalAddress recipientAddress) {
		EnvelopeFragment fragment = new EnvelopeFragment();
		
		Bundle args = new Bundle();
		args.putInt("color", color);
		args.putInt("orderType", type.ordinal());
		args.putSerializable("returnAddress", returnAddress);
		args.putSerializable("recipientAddress", recipientAddress);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	/**
	 * Converts dp to pixels; at density 2.0 this gives 20, 20, 36 and 40 px for left, top, right
	 * and bottom. fade applies it and highlight resets it to zero.
	 */
	private void applyPadding(View envelope) {
		float density = getResources().getDisplayMetrics().density;
		envelope.setPadding((int)(10 * density), (int)(10 * density), (int)(18 * density), (int)(20 * density));
	}
	
	public PostalAddress getRecipientAddress() {
		return recipientAddress;
	}
	
    @SuppressLint("NewApi")
	public void highlight() {
		if(getView() != null) {
			View envelope = getView().findViewById(R.id.envelope_front);
			TextView content = (TextView)envelope.findViewById(R.id.envelope_recipient_address);

			// Highlighted state: bordered, fully opaque address text and postage.
			content.setBackgroundResource(R.drawable.border_envelope);
			content.setAlpha(1F);
			
			envelope.findViewById(R.id.envelope_postage).setAlpha(1F);

			ImageView closedEnvelope = (ImageView)getView().findViewById(R.id.closed_envelope_front);
			// Index 1 is the envelope bitmap layer built in onCreateView; the cast relies on the
			// LayerDrawable set there.
			Drawable envelopeLayer = ((LayerDrawable)closedEnvelope.getDrawable()).getDrawable(1);
			
			// 255 is fully opaque; fade uses 204, about 80 percent.
			envelopeLayer.setAlpha(255);
			
			envelope.setPadding(0, 0, 0, 0);
			
			getView().bringToFront();
		}
	}
	
	public void fade() {
		if(getView() != null) {
			View envelope = getView().findViewById(R.id.envelope_front);
			TextView content = (TextView)envelope.findViewById(R.id.envelope_recipient_address);
			
			// Removes the border that highlight set.
			ImageManager.setBackgroundCompat(null, content);
			// Text drops to 10 percent opacity and the postage is hidden entirely.
			content.setAlpha(0.1f);
			
			envelope.findViewById(R.id.envelope_postage).setAlpha(0f);

			ImageView closedEnvelope = (ImageView)getView().findViewById(R.id.closed_envelope_front);
			Drawable envelopeLayer = ((LayerDrawable)closedEnvelope.getDrawable()).getDrawable(1);
			
			envelopeLayer.setAlpha(204);
			applyPadding(envelope);

			getView().bringToFront();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = this.getArguments();
		
		color = args.getInt("color");
		// An ordinal outside the range of EnvelopeType values throws
		// ArrayIndexOutOfBoundsException here.
		orderType = EnvelopeType.values()[args.getInt("orderType")];
		returnAddress = (PostalAddress)args.getSerializable("returnAddress");
		recipientAddress = (PostalAddress)args.getSerializable("recipientAddress");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup envelopeView = (ViewGroup)inflater.inflate(R.layout.envelope, container, false);
		EnvelopeStyle style = new EnvelopeStyle(color);
		
		ImageView closedEnvelopeFront = (ImageView)envelopeView.findViewById(R.id.closed_envelope_front);

		// The bitmap is decoded from the front drawable that EnvelopeStyle picks for the color.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), style.getFrontDrawable()); 
		BitmapDrawable envelopeImg = new BitmapDrawable(getResources(), bitmap);
		
		Drawable backgroundImg = getResources().getDrawable(R.drawable.envelope_inactive);
		
		// Envelope image drawn over the inactive background; layer 1 is faded or highlighted
		LayerDrawable layerList = new LayerDrawable(new Drawable[] { backgroundImg, envelopeImg });

		closedEnvelopeFront.setImageDrawable(layerList);
		
		// Forces the front, address and postage views visible whatever the layout's default.
		envelopeView.findViewById(R.id.envelope_front).setVisibility(View.VISIBLE);
		envelopeView.findViewById(R.id.envelope_recipient_address).setVisibility(View.VISIBLE);
		envelopeView.findViewById(R.id.envelope_postage).setVisibility(View.VISIBLE);

        TextView content = (TextView)envelopeView.findViewById(R.id.envelope_recipient_address);
        // With no recipient address the text keeps the layout's content.
        if(recipientAddress != null) {
	        content.setText(recipientAddress.toFormattedString(false));
        }
        
        // Fills the parent's width and wraps the envelope's height.
        envelopeView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        
		return envelopeView;
	}

}
