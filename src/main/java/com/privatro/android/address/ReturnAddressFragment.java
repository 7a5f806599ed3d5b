/*
 * Shows the order's saved return address on an envelope-back or postcard preview, in read-only
 * fields, and then moves the order on to the next step. The hosting activity supplies all order
 * state through five callback interfaces bound in onAttach. onResume reads the order type,
 * envelope color and saved return address on each return to this screen, and the Next button reads
 * the mailing option and the print flag. Editing happens in a separate editor fragment opened from
 * the form overlay. Coming back from it reruns onResume, which refills the fields and decides
 * again whether Next is enabled.
 */
package com.privatro.android.address;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.privatro.android.R;
import com.privatro.android.activity.OrderActivity;
import com.privatro.android.callback.AddressPairCallback;
import com.privatro.android.callback.EnvelopeColorCallback;
import com.privatro.android.callback.EnvelopeStyleCallback;
import com.privatro.android.callback.OptionFlagsCallback;
import com.privatro.android.callback.OrderTypeCallback;
import com.privatro.android.model.EnvelopeStyle;
import com.privatro.android.model.PostalAddress;
import com.privatro.android.task.TrackAnalyticEventTask;
import com.privatro.android.Options.AddressSource;
import com.privatro.android.Options.EnvelopeType;
import com.privatro.android.Options.MailMode;
import com.privatro.android.util.FlipAnimation;
import com.privatro.android.util.ImageManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Holds no order data of its own; every callback field below is the hosting activity seen through
 * one interface, set in onAttach and cleared in onDetach.
 */
public class ReturnAddressFragment extends Fragment {

	/**
	 * Simple class name, passed with the header title to the activity's showHeader.
	 */
	private static final String tag = ReturnAddressFragment.class.getSimpleName();
	
	private EnvelopeStyleCallback orderListener;
	private EnvelopeColorCallback envelopeColorProvider;
	private OrderTypeCallback envelopeProvider;
	private AddressPairCallback returnAddressProvider;
	private OptionFlagsCallback printProvider;
	
	/**
	 * Runs the exit animation chain. The options panel slides down over 200 ms and stays there
	 * because of fill-after. When the slide ends, an envelope order swaps in the closed front
	 * image and starts the flip, which opens recipients when it ends. Any other order type opens
	 * recipients as soon as the slide ends.
	 */
	private void flipEnvelope() {
		RelativeLayout envelope1 = (RelativeLayout) getView().findViewById(R.id.envelope_front);
		RelativeLayout envelope2 = (RelativeLayout) getView().findViewById(R.id.envelope_back);
		// Built from the back and front envelope layouts; it is started on the whole fragment
		// view, and only after the slide has finished.
		final FlipAnimation flipAction = new FlipAnimation(envelope2, envelope1, 0.5, 0.5, FlipAnimation.Axis.Y_AXIS);
		flipAction.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				showRecipientsFragment();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		
		LinearLayout options = (LinearLayout) getView().findViewById(R.id.options);
		// X stays at 0 while Y moves from 0 to twice the panel's own height, carrying the panel
		// below where it was drawn.
		TranslateAnimation slideAction = new TranslateAnimation(
				Animation.ABSOLUTE,	0, Animation.ABSOLUTE, 0, 
				Animation.ABSOLUTE,	0, Animation.RELATIVE_TO_SELF, 2);
		slideAction.setFillAfter(true);
		slideAction.setDuration(200L);
		slideAction.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				
				if (envelopeProvider.getOrderType() == EnvelopeType.ENVELOPE) {
					showClosedEnvelope();
					ReturnAddressFragment.this.getView().startAnimation(flipAction);
				} else {
					showRecipientsFragment();
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		options.startAnimation(slideAction);
	}
	
	/**
	 * True only when each of the five fields passed in has at least one character, so whitespace
	 * counts as filled; the check is positional, so the caller decides which form fields are
	 * required.
	 */
	private boolean allFieldsFilled(EditText name, EditText address1, EditText address2, EditText city, EditText zip) {
		return name.getText().toString().length() > 0
				&& address1.getText().toString().length() > 0
				&& address2.getText().toString().length() > 0
				&& city.getText().toString().length() > 0
				&& zip.getText().toString().length() > 0;
	}
	
	/**
	 * Loads the front image for the order's envelope color into the closed-envelope view, hides
	 * the envelope front layout and shows the recipient address and postage areas before the flip
	 * starts.
	 */
	private void showClosedEnvelope() {
		EnvelopeStyle envelopeStyle = new EnvelopeStyle(envelopeColorProvider.getEnvelopeColor());
		ImageView frontImage = (ImageView) getView().findViewById(R.id.closed_envelope_front);
		ImageManager.setImageResource(getActivity(), frontImage, envelopeStyle.getFrontDrawable(), 1);

		getView().findViewById(R.id.envelope_front).setVisibility(View.INVISIBLE);
		getView().findViewById(R.id.envelope_recipient_address).setVisibility(View.VISIBLE);
		getView().findViewById(R.id.envelope_postage).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Replaces this screen with the recipients list. The addressType argument selects printed
	 * addresses when the activity says recipient addresses are printed, and the recipients source
	 * otherwise. The back stack entry lets Back return here.
	 */
	private void showRecipientsFragment() {
		RecipientsFragment recipientsFragment = new RecipientsFragment();
		Bundle args = new Bundle();
		
		if (printProvider.isPrintRecipientAddress()) {
			args.putSerializable("addressType", AddressSource.PRINTED_ADDRESSES);
		} else {
			args.putSerializable("addressType", AddressSource.RECIPIENTS);
		}
		
		recipientsFragment.setArguments(args);

		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.fragment_container, recipientsFragment, "recipients");
		ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Each cast throws ClassCastException unless the activity implements all five interfaces;
		// the references stay usable until onDetach clears them.
		this.orderListener = (EnvelopeStyleCallback) activity;
		this.envelopeProvider = (OrderTypeCallback) activity;
		this.printProvider =  (OptionFlagsCallback) activity;
		this.envelopeColorProvider = (EnvelopeColorCallback) activity;
		this.returnAddressProvider = (AddressPairCallback) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Requires the host to be an OrderActivity; the return address header is shown at
		// creation, before the view exists.
		OrderActivity activity = (OrderActivity) getActivity();
		activity.showHeader(getString(R.string.header_return_address), tag);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_return_address, container, false);
		
		Button nextButton = (Button) view.findViewById(R.id.btn_next);
		nextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				//-- log next button action
				HashMap<String, String> eventData = new HashMap<String, String>();
				eventData.put("button", "From Address From Entry");
				(new TrackAnalyticEventTask(getActivity(), "Recipient Selection Button Action", eventData)).execute();
				
				// Mail to me logic
				final MailMode mailMode = orderListener.getMailingOption();
				// Envelope orders mailed to the customer without printed recipient addresses go
				// straight to card count selection, with required set to true. Every other
				// combination animates into the recipients screen through flipEnvelope.
				if (envelopeProvider.getOrderType() == EnvelopeType.ENVELOPE &&
						mailMode == MailMode.MAIL_TO_ME && !printProvider.isPrintRecipientAddress()) {
					CardCountFragment cardCountFragment = new CardCountFragment();
					Bundle args = new Bundle();
					args.putBoolean("required", true);
					cardCountFragment.setArguments(args);					
					FragmentManager fragmentManager = getFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.replace(R.id.fragment_container, cardCountFragment, "cardCount");
					fragmentTransaction.addToBackStack(null);
					fragmentTransaction.commit();
				} else {
					flipEnvelope();
				}
			}
		});

		// Starts disabled; onResume sets the real state once the fields hold the saved address.
		nextButton.setEnabled(false);
		view.findViewById(R.id.trigger_form).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the address editor over this screen. Its back stack entry returns here,
				// and onResume then reloads whatever return address the activity holds.
				AddressEditorFragment editor = AddressEditorFragment.newInstance(null, true);
				FragmentManager fm = getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.setCustomAnimations(R.anim.slide_in, android.R.anim.fade_out, android.R.anim.fade_in, R.anim.slide_out);
				ft.replace(R.id.fragment_container, editor);
				ft.addToBackStack(null);
				ft.commit();
			}
		});
		
		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		
		// The editor's draft return address is cleared before the callback references are dropped.
		// After that no further callbacks can be made.
		this.returnAddressProvider.setDraftReturnAddress(null, false);
		
		this.orderListener = null;
		this.envelopeColorProvider = null;
		this.envelopeProvider = null;
		this.printProvider = null;
		this.returnAddressProvider = null;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Read on every resume rather than once at creation, so choices made on other screens of
		// the order show up when the user comes back.
		EnvelopeType envType = this.envelopeProvider.getOrderType();
		int styleId = this.envelopeColorProvider.getEnvelopeColor();

		final ActionBar actionBar = getActivity().getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowCustomEnabled(false);
		}
		
		// Expects the activity layout to contain fragment_header, and makes it visible again on
		// each resume.
		final View header = getActivity().findViewById(R.id.fragment_header);
		header.setVisibility(View.VISIBLE);

		// The saved return address stays set for the order; only the editor's draft is reset. With
		// none saved the sample text is shown.
		PostalAddress returnAddress = returnAddressProvider.getReturnAddress();
		
		//-- reset the editor's draft return address to null instance
		returnAddressProvider.setDraftReturnAddress(null, false);
		
		View view = getView();
		View envelope = view.findViewById(R.id.envelope_back);
		View postcard = view.findViewById(R.id.postcard);
		// Envelope orders show the envelope back with the drawable for their color and hide the
		// postcard; any other order type shows the postcard, sized to the screen.
		if (envType == EnvelopeType.ENVELOPE) {
			envelope.setVisibility(View.VISIBLE);
			postcard.setVisibility(View.GONE);
			ImageView backImage = (ImageView) envelope.findViewById(R.id.closed_envelope_back);
			EnvelopeStyle envelopeStyle = new EnvelopeStyle(styleId);
			ImageManager.setImageResource(getActivity(), backImage, envelopeStyle.getBackDrawable(), 1);
		} else {
			envelope.setVisibility(View.GONE);
			postcard.setVisibility(View.VISIBLE);

			final float density = getResources().getDisplayMetrics().density;
			final int screenWidth = getResources().getDisplayMetrics().widthPixels;
			// Keeps a 421:270 aspect over the screen width less 20 dp on each side, subtracts
			// another 20 dp, floors the result at 240 dp, then caps it at 305 dp. At density 2 and
			// 1080 px wide this gives (1080-80)*270/421-40 = 601 px, inside 480..610. At density 3
			// it gives 555.7 px, which is raised to the 720 px floor.
			int height = (int)Math.max((screenWidth - density * 40.0) * 270.0 / 421.0 - 20.0 * density, 240.0 * density);
			
			//-- Max size
			height = (int)Math.min(height, 305f * density);
			
			android.widget.RelativeLayout.LayoutParams params = 
				new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
			params.leftMargin = (int)(density * 20.0);
			params.rightMargin = (int)(density * 20.0);
			params.bottomMargin = (int)(density * 20.0);
			postcard.setLayoutParams(params);
		}
		
		EditText edit_name = (EditText) view.findViewById(R.id.edit_name);
		// None of these fields can take focus, so they only display the address, and changes go
		// through the editor opened from trigger_form.
		edit_name.setFocusable(false);
		
		EditText edit_address1 = (EditText) view.findViewById(R.id.edit_address1);
		edit_address1.setFocusable(false);
		EditText edit_address2 = (EditText) view.findViewById(R.id.edit_address2);
		edit_address2.setFocusable(false);
		EditText edit_city = (EditText) view.findViewById(R.id.edit_city);
		edit_city.setFocusable(false);
		EditText edit_state = (EditText) view.findViewById(R.id.edit_state);
		edit_state.setFocusable(false);
		EditText edit_zip = (EditText) view.findViewById(R.id.edit_zip);
		edit_zip.setFocusable(false);

		final Spinner countryList = (Spinner) view.findViewById(R.id.spinner_country);
		final List<String> countries = Arrays.asList(
				getResources().getStringArray(R.array.country_list));
		countryList.setAdapter(
				new ArrayAdapter<String>(getActivity(), R.layout.state_dropdown_item, countries));
		countryList.setFocusable(false);
		
		TextView postcardText = (TextView) view.findViewById(R.id.postcard_return_address);
		TextView envelopeText = (TextView) view.findViewById(R.id.envelope_return_address);
		if (returnAddress != null) {
			postcardText.setText(returnAddress.toFormattedString(false));
			envelopeText.setText(returnAddress.toFormattedString(true));
			
			edit_name.setText(returnAddress.getContact().getDisplayName());
			edit_address1.setText(returnAddress.getStreet());
			edit_address2.setText(returnAddress.getExtendedAddress());
			edit_city.setText(returnAddress.getLocality());
			edit_state.setText(returnAddress.getRegion());
			edit_zip.setText(returnAddress.getPostalCode());

			// selection ends at the index of the first country equal to the saved one. With no
			// match, or a null country, it would equal the list size, so index 0 is used instead.
			int selection = 0;
			boolean match = false;
			for (String country : countries) {
				if (returnAddress.getCountry() != null && returnAddress.getCountry().equals(country)) {
					match = true;
					break;
				}
				selection += 1;
			}
			if (match) {
				countryList.setSelection(selection);
			} else {
				countryList.setSelection(0);
			}

			// Posted to the main thread's queue, so the scroll to the bottom runs after this
			// method has returned and the fields have been filled.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					ScrollView layout = (ScrollView) getActivity().findViewById(R.id.scroller);
					layout.fullScroll(View.FOCUS_DOWN);
				}
			});
		} else {
			// With no saved address the previews show sample text and every field is emptied,
			// which leaves Next disabled.
			postcardText.setText(getString(R.string.return_address_sample));
			envelopeText.setText(getString(R.string.return_address_sample_newline));

			edit_name.setText("");
			edit_address1.setText("");
			edit_address2.setText("");

			edit_city.setText("");
			edit_state.setText("");
			edit_zip.setText("");
			
			countryList.setSelection(0);
		}

		Button nextButton = (Button) view.findViewById(R.id.btn_next);
		// Enables Next only when name, street, city, state and zip are all non-empty; the second
		// address line and the country are not checked.
		nextButton.setEnabled(allFieldsFilled(edit_name, edit_address1, edit_city, edit_state, edit_zip));
	}

	@Override
	public void onStop() {
		super.onStop();
		
		System.gc();
	}
}
