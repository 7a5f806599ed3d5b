/*
 * Offers two mailing choices and, on a tap, records the mail mode and share type with the host
 * activity and moves to the next step. "Mail for me" leads to ReturnAddressFragment tagged
 * "returnAddress", and "ship to me" leads to PrintOptionsFragment tagged "printOptions". Both
 * replace fragment_container and go on the back stack, and on detach the mailing option is reset
 * to null.
 */
package com.privatro.android.address;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.privatro.android.R;
import com.privatro.android.activity.OrderActivity;
import com.privatro.android.callback.EnvelopeStyleCallback;
import com.privatro.android.Options.MailMode;
import com.privatro.android.Options.ShareType;

public class EnvelopeOptionsFragment extends Fragment {

	private EnvelopeStyleCallback listener;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The host must implement EnvelopeStyleCallback, or attaching throws ClassCastException.
		listener = (EnvelopeStyleCallback)activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The host must be an OrderActivity; the header is keyed by this class's simple name.
		OrderActivity activity = (OrderActivity)getActivity();
		activity.showHeader(getString(R.string.header_envelope_options), EnvelopeOptionsFragment.class.getSimpleName());		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_envelope_options, container, false);
		
		Button btnMailForMe = (Button)view.findViewById(R.id.btn_mail_for_me);
		Button btnShipToMe = (Button)view.findViewById(R.id.btn_ship_to_me);

		btnMailForMe.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The mode and the share type are set together before the next screen opens.
				listener.setMailingOption(MailMode.MAIL_FOR_ME);
				listener.setEnvelopeOption(ShareType.MM);

				ReturnAddressFragment fragment = new ReturnAddressFragment();
				
				FragmentManager fm = getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
	            // No enter animation; slide_out on exit, slide_in when popping back, fade_out when
	            // popped.
	            ft.setCustomAnimations(0, R.anim.slide_out, R.anim.slide_in, android.R.anim.fade_out);
				ft.replace(R.id.fragment_container, fragment, "returnAddress");
				ft.addToBackStack(null);
				
				ft.commit();
			}
		});
		
		btnShipToMe.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.setMailingOption(MailMode.MAIL_TO_ME);
				listener.setEnvelopeOption(ShareType.SS);

				PrintOptionsFragment fragment = new PrintOptionsFragment();

				FragmentManager fm = getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
	            ft.setCustomAnimations(0, R.anim.slide_out, R.anim.slide_in, android.R.anim.fade_out);
				ft.replace(R.id.fragment_container, fragment, "printOptions");
				ft.addToBackStack(null);
				
				ft.commit();
			}
		});
		
		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		
		// Clears the host's mailing option before the reference is dropped.
		listener.setMailingOption(null);
		listener = null;
	}

	@Override
	public void onStop() {
		super.onStop();
		
		// Asks for a garbage collection each time the fragment stops; the VM may ignore the
		// request.
		System.gc();
	}

}
