/*
 * Shows the order's shipping address in read-only fields beside a box preview, and leads on to
 * shipping method selection. The hosting activity supplies the envelope color and the shipping
 * address through two callback interfaces, bound in onAttach and released in onDetach. Tapping
 * either the form overlay or the address text opens the address editor. Returning from the editor
 * reruns onResume, which refills the fields from the activity's address and decides whether Next
 * is enabled.
 */
package com.privatro.android.address;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.privatro.android.R;
import com.privatro.android.activity.OrderActivity;
import com.privatro.android.callback.EnvelopeColorCallback;
import com.privatro.android.callback.ShippingAddressCallback;
import com.privatro.android.model.PostalAddress;
import com.privatro.android.widget.Box;

import java.util.Arrays;
import java.util.List;

public class ShippingAddressFragment extends Fragment {
	
	private static final String tag = ShippingAddressFragment.class.getSimpleName();

	private EnvelopeColorCallback envelopeColorProvider;
	private ShippingAddressCallback shippingAddressProvider;
	
	/**
	 * Builds a new listener on each call. Each one replaces this screen with the editor, tagged
	 * shippingAddress and put on the back stack, so Back returns here.
	 */
	private View.OnClickListener shippingAddressClickListener() {
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AddressEditorFragment editor = AddressEditorFragment.newInstance("shippingAddress", false);
				FragmentManager fm = getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.setCustomAnimations(R.anim.slide_in, android.R.anim.fade_out, android.R.anim.fade_in, R.anim.slide_out);
				ft.replace(R.id.fragment_container, editor, "shippingAddress");
				ft.addToBackStack(null);
				ft.commit();
			}
		};
	}
	
	/**
	 * True only when name, street, city, state, zip and the spinner's selected item text are all
	 * non-empty; the second address line is not checked.
	 */
	private boolean allFieldsFilled(EditText name, EditText address1, EditText city, EditText state, EditText zip,
			Spinner spinner) {
		return name.getText().toString().length() > 0
				&& address1.getText().toString().length() > 0
				&& city.getText().toString().length() > 0
				&& state.getText().toString().length() > 0
				&& zip.getText().toString().length() > 0
				&& spinner.getSelectedItem().toString().length() > 0;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Both casts throw ClassCastException unless the activity implements both interfaces.
		this.envelopeColorProvider = (EnvelopeColorCallback) activity;
		this.shippingAddressProvider =  (ShippingAddressCallback) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		OrderActivity activity = (OrderActivity) getActivity();
		activity.showHeader(getString(R.string.header_shipping_address), tag);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_shipping_address, null);
		
		Button nextButton = (Button) view.findViewById(R.id.btn_next);
		nextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Next always goes to shipping method selection; it can only be tapped once
				// onResume has enabled it.
				ShippingMethodFragment shippingMethodFragment = new ShippingMethodFragment();
				FragmentManager fm = getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(R.id.fragment_container, shippingMethodFragment, "shippingMethod");
				ft.addToBackStack(null);
				ft.commit();
			}
		});
		
		ImageView boxLid = (ImageView) view.findViewById(R.id.box_lid);
		boxLid.setVisibility(View.INVISIBLE);
		
		final View triggerForm = view.findViewById(R.id.trigger_form);
		triggerForm.setOnClickListener(shippingAddressClickListener());
		// Below Honeycomb, once the views are laid out, the overlay is stretched to the measured
		// height of the form container so that it covers the whole form. The cast requires the
		// overlay's parent to be a FrameLayout.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			final View formContainer = view.findViewById(R.id.trigger_form_container);
			triggerForm.post(new Runnable() {
				
				@Override
				public void run() {
					FrameLayout.LayoutParams params = 
							(android.widget.FrameLayout.LayoutParams) triggerForm.getLayoutParams();
					params.height = formContainer.getMeasuredHeight();
					triggerForm.setLayoutParams(params);
				}
			});
		}
		
		TextView shippingAddress = (TextView) view.findViewById(R.id.edit_shipping_address);
		shippingAddress.setVisibility(View.VISIBLE);
		shippingAddress.setOnClickListener(shippingAddressClickListener());
		
		Box orderImage = (Box) view.findViewById(R.id.image_box);
		// The envelope color is read once per view creation, unlike the address, which is read
		// again on every resume.
		orderImage.showStack(this.envelopeColorProvider.getEnvelopeColor());
		
		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		
		// Clear the shipping address in the container
		this.shippingAddressProvider.setShippingAddress(null, false);

		// Both references are dropped only after the shipping address call above, since that call
		// needs shippingAddressProvider.
		this.envelopeColorProvider = null;
		this.shippingAddressProvider = null;
	}

	@Override
	public void onResume() {
		super.onResume();

		ActionBar actionBar = getActivity().getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowCustomEnabled(false);
		}
		
		final View header = getActivity().findViewById(R.id.fragment_header);
		header.setVisibility(View.VISIBLE);

		View view = getView();
		// Read on every resume so that an address saved in the editor appears when the user
		// returns.
		final PostalAddress shipping = shippingAddressProvider.getShippingAddress();
		
		final Button nextButton = (Button) view.findViewById(R.id.btn_next);
		
		EditText edit_name = (EditText) view.findViewById(R.id.edit_name);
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

		//-- Set the country spinner
		Spinner countrySpinner = (Spinner) view.findViewById(R.id.spinner_country);
		final List<String> countries = Arrays.asList(
				getResources().getStringArray(R.array.country_list));
		countrySpinner.setAdapter(
				new ArrayAdapter<String>(getActivity(), R.layout.state_dropdown_item, countries));
		countrySpinner.setFocusable(false);
		// The spinner stays hidden; when an address exists it is set to its first entry, whatever
		// the address's country.
		countrySpinner.setVisibility(View.GONE);
		
		if (shipping != null) {
			TextView shippingAddress = (TextView) view.findViewById(R.id.shipping_address);
			shippingAddress.setText(shipping.toFormattedString(false));
			
			edit_name.setText(shipping.getContact().getDisplayName());
			edit_address1.setText(shipping.getStreet());
			edit_address2.setText(shipping.getExtendedAddress());
			edit_city.setText(shipping.getLocality());
			edit_state.setText(shipping.getRegion());
			edit_zip.setText(shipping.getPostalCode());
			countrySpinner.setSelection(0);
			
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					// The runnable can run after the fragment has left its activity, so it returns
					// early when getActivity gives null.
					if (getActivity() == null) return;
					
					ScrollView layout = (ScrollView) getActivity().findViewById(R.id.scroller);
					layout.fullScroll(View.FOCUS_DOWN);
				}
			});
		}
		
		//-- make certain we have this button enabled for editing depending on the values present
		nextButton.setEnabled(
				allFieldsFilled(edit_name, edit_address1, edit_city, edit_state, edit_zip, countrySpinner));
	}

	@Override
	public void onStop() {
		super.onStop();
		
		System.gc();
	}

}
