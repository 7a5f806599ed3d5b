/*
 * Shows the order-complete screen: a preview of the order plus three follow-up actions. The host
 * activity must implement the four callback interfaces; onAttach casts it to each, onCreateView
 * reads them to bind the preview, and onDetach clears them. onResume turns off the action bar's up
 * navigation.
 */
package com.privatro.android.address;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.privatro.android.R;
import com.privatro.android.activity.MainActivity;
import com.privatro.android.activity.OrderActivity;
import com.privatro.android.callback.EnvelopeColorCallback;
import com.privatro.android.callback.EnvelopeStyleCallback;
import com.privatro.android.callback.OrderTypeCallback;
import com.privatro.android.callback.ShippingAddressCallback;

public class OrderSuccessFragment extends PaymentFragmentBase {

	private static final String TAG = OrderSuccessFragment.class.getSimpleName();

	private EnvelopeStyleCallback styleCallback;
	private EnvelopeColorCallback colorCallback;
	private OrderTypeCallback orderTypeCallback;
	private ShippingAddressCallback addressCallback;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		styleCallback = (EnvelopeStyleCallback)activity;
		colorCallback = (EnvelopeColorCallback)activity;
		orderTypeCallback = (OrderTypeCallback)activity;
		addressCallback = (ShippingAddressCallback)activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((OrderActivity) getActivity()).showHeader(getString(R.string.header_success), OrderSuccessFragment.class.getSimpleName());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_order_success, container, false);

		bindOrderPreview(rootView, styleCallback.getMailingOption(), orderTypeCallback.getOrderType(), colorCallback.getEnvelopeColor(), addressCallback.getShippingAddress(), getActivity());
        Button sendAgain = (Button) rootView.findViewById(R.id.btn_edit_send_again);
        Button sendDigitally = (Button) rootView.findViewById(R.id.btn_send_digitally);
        Button sendNewCard = (Button) rootView.findViewById(R.id.btn_send_new_card);
    	
        // Finishes the whole order activity, returning to whatever screen started it.
        sendAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	getActivity().finish();
            }
        });
        // Resets the activity's order state, then pops the back stack down to the entry named
        // selectCardType; flag 0 keeps that entry and removes only the ones above it.
        sendDigitally.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	OrderActivity act = (OrderActivity) getActivity();
            	act.reset();
            	getFragmentManager().popBackStack("selectCardType", 0);
            }
        });
        // With CLEAR_TOP, an existing MainActivity in the task is brought forward and the
        // activities above it are closed; this activity then finishes as well.
        sendNewCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent main = new Intent(getActivity(), MainActivity.class);
            	main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	startActivity(main);
            	getActivity().finish();
            }
        });
		return rootView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		styleCallback = null;
		colorCallback = null;
		orderTypeCallback = null;
		addressCallback = null;
	}
	
	/**
	 * Disables the home-as-up arrow and the home button while this screen is showing.
	 */
	@Override
	public void onResume() {
		super.onResume();
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setHomeButtonEnabled(false);
	}
}
