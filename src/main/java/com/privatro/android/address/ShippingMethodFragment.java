/*
 * Lets the user pick one shipping option, asks the server for an order estimate, and then moves on
 * to order review. The host activity supplies all order state through thirteen callback
 * interfaces, which are cast in onAttach and dropped in onDetach. onCreateView turns the host's
 * shipping options into checkboxes held in checkBoxes, and their click handlers allow only one box
 * to be checked; onResume re-checks the box that matches the host's stored method. The Next button
 * stores the choice, builds a ProductOrder and runs an EstimateFetchTask, which reports back to
 * onEstimateFetched. A 200 reply stores the estimate and plays the box-lid animation, and the end
 * of that animation swaps in OrderReviewFragment.
 */
package com.privatro.android.address;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privatro.android.Options;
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
import com.privatro.android.callback.ShippingMethodCallback;
import com.privatro.android.callback.ShippingOptionsCallback;
import com.privatro.android.model.Estimate;
import com.privatro.android.model.OrderItem;
import com.privatro.android.model.PostalAddress;
import com.privatro.android.model.ProductOrder;
import com.privatro.android.model.ShippingOption;
import com.privatro.android.net.HttpResponse;
import com.privatro.android.task.EstimateCallback;
import com.privatro.android.task.EstimateFetchTask;
import com.privatro.android.util.CardLayoutUtils;
import com.privatro.android.util.ImageManager;
import com.privatro.android.util.PreferenceStore;
import com.privatro.android.widget.Box;

import java.net.HttpURLConnection;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Passed to EstimateFetchTask as its callback, so the reply to a Next press arrives in
 * onEstimateFetched.
 */
public class ShippingMethodFragment extends Fragment implements EstimateCallback {
	/**
	 * This and the callback fields below all refer to the host activity; they are set in onAttach
	 * and nulled in onDetach, so they can be used only while the fragment is attached.
	 */
	private EnvelopeCountCallback envelopeCounter;
	private ShippingMethodCallback shippingCallback;
	private EnvelopeStyleCallback styleCallback;
	private EnvelopeColorCallback colorCallback;
	private ProductCallback productCallback;
	private OrderTypeCallback orderTypeCallback;
	private ItemSelectionCallback itemSelectionCallback;
	private OptionFlagsCallback optionFlagsCallback;
	private ItemListSelectionCallback itemListCallback;
	private AddressPairCallback primarySecondaryCallback;
	private ShippingAddressCallback addressCallback;
	private ShippingOptionsCallback shippingOptionsCallback;
	private PromoCodeCallback promoCallback;
	/**
	 * Holds one box per shipping option of the current view, each tagged with its ShippingOption;
	 * the click handlers, the Next handler and onResume all walk this list.
	 */
	private List<CheckBox> checkBoxes = new ArrayList<>();
	/**
	 * The newest estimate request; pressing Next again cancels the earlier one, and onStop cancels
	 * whichever is running.
	 */
	private EstimateFetchTask shippingTask;

	/**
	 * Reveals the hidden lid and plays show_down on it; the move to order review happens only when
	 * the animation ends, and nothing happens if the view is already gone.
	 */
	private void animateBoxLid() {
		if (getView() != null) {
			ImageView boxLid = (ImageView) getView().findViewById(R.id.box_lid);
			boxLid.setVisibility(View.VISIBLE);
			Animation showDown = AnimationUtils.loadAnimation(getActivity(), R.anim.show_down);
			showDown.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// A page that was left on the way stays where it is.
					if (!isAdded())
						return;
					// Move on to order review
					OrderReviewFragment orderReviewFragment = new OrderReviewFragment();
					FragmentManager fragmentManager = getFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.replace(R.id.fragment_container, orderReviewFragment, "orderReview");
					// Back from order review returns here, and onResume then re-checks the stored
					// shipping option.
					fragmentTransaction.addToBackStack(null);
					// The animation can end after the activity has saved its state, when a plain
					// commit would throw IllegalStateException.
					fragmentTransaction.commitAllowingStateLoss();
				}
			});
			boxLid.startAnimation(showDown);
		}
	}

	/**
	 * Hides the progress bar whatever the outcome. Only HTTP 200 counts as success: its body is
	 * stored on the host, and the lid animation leads on to review. Any other status shows a toast
	 * and leaves the user on this page to press Next again.
	 */
	@Override
	public void onEstimateFetched(HttpResponse<Estimate> httpResponse, boolean fromCache) {
		getActivity().findViewById(R.id.progress).setVisibility(View.GONE);
		if (httpResponse.getStatusCode() == HttpURLConnection.HTTP_OK) {
			Estimate prod = httpResponse.getBody();
			productCallback.setEstimate(prod);
			animateBoxLid();
		} else {
			Toast.makeText(getActivity(), "There was a problem communicating with the server. Please try again later.", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns the application context rather than the activity; the Next handler reads the API
	 * token through it.
	 */
	@Override
	public Context getContext() {
		return getActivity().getApplicationContext();
	}

	/**
	 * The host must implement all thirteen interfaces; a missing one throws ClassCastException
	 * here, before any view is built.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		envelopeCounter = (EnvelopeCountCallback) activity;
		shippingCallback = (ShippingMethodCallback) activity;
		styleCallback = (EnvelopeStyleCallback) activity;
		colorCallback = (EnvelopeColorCallback) activity;
		productCallback = (ProductCallback) activity;
		orderTypeCallback = (OrderTypeCallback) activity;
		itemSelectionCallback = (ItemSelectionCallback) activity;
		optionFlagsCallback = (OptionFlagsCallback) activity;
		itemListCallback = (ItemListSelectionCallback) activity;
		primarySecondaryCallback = (AddressPairCallback) activity;
		addressCallback = (ShippingAddressCallback) activity;
		shippingOptionsCallback = (ShippingOptionsCallback) activity;
		promoCallback = (PromoCodeCallback) activity;
	}

	/**
	 * Requires the host to be an OrderActivity; the header is tagged with this class's simple
	 * name.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Add the header view
		((OrderActivity) getActivity()).showHeader(getString(R.string.header_shipping_options), ShippingMethodFragment.class.getSimpleName());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_shipping_method, null);
		// The boxes of an earlier view go with it.
		checkBoxes.clear();
		final Button nextButton = (Button) view.findViewById(R.id.btn_next);
		// Stays disabled until a box is clicked; onResume re-enables it when the host already
		// holds a matching option.
		nextButton.setEnabled(false);

		// Must not be null; an empty list leaves only one spacer, and Next can never be enabled.
		final List<ShippingOption> shippingOptions = shippingOptionsCallback.getShippingOptions();
		LinearLayout shippingMethods = (LinearLayout) view.findViewById(R.id.shipping_methods);

		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.underline_dotted);
		BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
		// Repeats the dotted pattern across the width and clamps it vertically, so it draws as one
		// dotted strip.
		drawable.setTileModeX(Shader.TileMode.REPEAT);
		drawable.setTileModeY(Shader.TileMode.CLAMP);

		// Create a two-dp-high spacer of that background
		float scale = getResources().getDisplayMetrics().density;
		FrameLayout spacer = new FrameLayout(getActivity());
		// The height is two dp converted to pixels and truncated: density 1.5 gives 3 px, and
		// density 2.625 gives 5 px (5.25 truncated).
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (scale * 2));
		spacer.setLayoutParams(layoutParams);
		ImageManager.setBackgroundCompat(drawable, spacer);

		// Every view is inserted at index 0, so the options show in reverse: options A then B give
		// spacer, B, spacer, A, spacer from top to bottom.
		shippingMethods.addView(spacer, 0);

		// Add each shipping option to the view
		for (ShippingOption shippingOption : shippingOptions) {
			LinearLayout shippingMethodItem = (LinearLayout) inflater.inflate(R.layout.shipping_method_item, null);
			final CheckBox checkBox = (CheckBox) shippingMethodItem.findViewById(R.id.chk_shipping);
			// The tag maps a box back to its option in the Next handler and in onResume.
			checkBox.setTag(shippingOption);
			checkBox.setText(shippingOption.getName());
			// Formats prices in the currency of the device's default locale.
			NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();
			TextView shippingPrice = (TextView) shippingMethodItem.findViewById(R.id.chk_shipping_price);
			shippingPrice.setText(currencyFormat.format(shippingOption.getPrice()));
			checkBoxes.add(checkBox);
			// A CheckBox has already toggled itself before onClick runs, so setChecked(true) turns
			// a click on the checked box back on, and the loop then unchecks every other box; the
			// result is a single choice that cannot be cleared.
			checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Ensure button is enabled after one box is checked
					nextButton.setEnabled(true);

					// Ensure only one checkbox can be checked at a time
					checkBox.setChecked(true);
					for (CheckBox cb : checkBoxes) {
						if (!cb.equals(checkBox)) {
							cb.setChecked(false);
						}
					}
				}
			});

			shippingMethods.addView(shippingMethodItem, 0);

			// Create a two-dp-high spacer of that background
			spacer = new FrameLayout(getActivity());
			// Every spacer shares the same layout params and drawable.
			spacer.setLayoutParams(layoutParams);
			ImageManager.setBackgroundCompat(drawable, spacer);

			shippingMethods.addView(spacer, 0);
		}

		// Create the "Next" button
		nextButton.setOnClickListener(new View.OnClickListener() {
			// Next is enabled only while a box is checked, so a selection exists when this runs.
			@Override
			public void onClick(View v) {
				// Show the progress bar
				getActivity().findViewById(R.id.progress).setVisibility(View.VISIBLE);

				// Check for selected checkbox
				ShippingOption shippingOption = null;
				// Takes the first checked box; the click handlers keep at most one box checked.
				for (CheckBox cb : checkBoxes) {
					if (cb.isChecked()) {
						shippingOption = (ShippingOption) cb.getTag();
						break;
					}
				}
				// Stored before the order is built, because the OrderItem below reads it back
				// through getShippingMethod.
				shippingCallback.setShippingMethod(shippingOption);

				// Get all the items
				List<PostalAddress> envelopes = CardLayoutUtils.getOrderRecipients(orderTypeCallback, styleCallback, itemListCallback);
				List<PostalAddress> sendableItems = CardLayoutUtils.getOrderPrintAddresses(styleCallback, optionFlagsCallback, itemSelectionCallback);

				// Fill in the order item details
				OrderItem orderItem = null;
				// Only ENVELOPE orders carry an OrderItem and print addresses; other order types
				// send null for both.
				if (orderTypeCallback.getOrderType() == Options.EnvelopeType.ENVELOPE) {
					// White is the default, and any color id other than the three listed keeps it.
					String envelopeColor = getResources().getString(R.string.white);
					switch (colorCallback.getEnvelopeColor()) {
						case R.color.envelope_red:
							envelopeColor = getResources().getString(R.string.red);
							break;
						case R.color.envelope_craft:
							envelopeColor = getResources().getString(R.string.craft);
							break;
						case R.color.envelope_pool:
							envelopeColor = getResources().getString(R.string.pool);
							break;
					}

					// Set # of envelopes to mail if applicable
					int count = 0;
					Options.MailMode mailMode = styleCallback.getMailingOption();
					// The count stays 0 unless the mode is MAIL_TO_ME or SOME_OF_EACH, and a null
					// mode also gives 0.
					if ((mailMode != null) && ((mailMode == Options.MailMode.MAIL_TO_ME) || (mailMode == Options.MailMode.SOME_OF_EACH))) {
						count = envelopeCounter.getEnvelopeCount();
					}

					orderItem = new OrderItem(envelopeColor, count, shippingCallback.getShippingMethod(), optionFlagsCallback.isPrintRecipientAddress(), optionFlagsCallback.isIncludePostage());
				} else {
					sendableItems = null;
				}

				// Get all the addresses
				PostalAddress primaryAddress = primarySecondaryCallback.getReturnAddress();
				PostalAddress shippingAddress = addressCallback.getShippingAddress();

				// Get the user's API token
				String apiToken = PreferenceStore.getString("api_token", getContext());

				// OK, go on to order review and check out
				if (shippingTask != null) {
					// Cancels the earlier request before a new one starts, so shippingTask always
					// refers to the newest request.
					shippingTask.cancel(true);
				}

				// This fragment receives the reply in onEstimateFetched.
				shippingTask = new EstimateFetchTask(ShippingMethodFragment.this, false);

				// The return address goes in as the primary address, and envelopes and
				// sendableItems go in as the recipients and the print addresses.
				ProductOrder productOrder = new ProductOrder(productCallback.getProductId(), primaryAddress, shippingAddress, envelopes, sendableItems, orderItem,
						promoCallback.getPromoCode(), apiToken);
				shippingTask.execute(productOrder);
			}
		});

		// Don't start showing the box lid until the order finalize task is
		// finished
		ImageView boxLid = (ImageView) view.findViewById(R.id.box_lid);
		boxLid.setVisibility(View.INVISIBLE);

		// Show the edit link for the shipping address
		TextView editShippingAddress = (TextView) view.findViewById(R.id.edit_shipping_address);
		editShippingAddress.setVisibility(View.VISIBLE);

		// Set handlers for the 'Edit' view link
		editShippingAddress.setOnClickListener(new View.OnClickListener() {
			// Opens the address editor on the shipping address; when this page shows again,
			// onResume re-reads the host's shipping address.
			@Override
			public void onClick(View view) {
				// Go to the shipping address editor
				AddressEditorFragment editorFragment = new AddressEditorFragment();
				Bundle args = new Bundle();
				args.putString("addressType", "shippingAddress");
				editorFragment.setArguments(args);
				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				// The four animations are the enter and exit animations, then the enter and exit
				// animations for popping back.
				fragmentTransaction.setCustomAnimations(R.anim.slide_in, android.R.anim.fade_out, android.R.anim.fade_in, R.anim.slide_out);
				fragmentTransaction.replace(R.id.fragment_container, editorFragment, "shippingAddress");
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commit();
			}
		});

		// Show the box in the chosen envelope color
		Box imageBox = (Box) view.findViewById(R.id.image_box);
		// Passes the raw color resource id, the same value that the Next handler maps to a color
		// name.
		imageBox.showStack(colorCallback.getEnvelopeColor());

		return view;
	}

	/**
	 * Runs only when the fragment is removed for good, not when another page replaces it on the
	 * back stack. A choice therefore survives a trip to review or the editor and back, but is
	 * cleared once this page is left. The clear must run before shippingCallback is nulled.
	 */
	@Override
	public void onDetach() {
		super.onDetach();

		// Clear chosen shipping method
		shippingCallback.setShippingMethod(null);

		// Null the references just in case
		envelopeCounter = null;
		shippingCallback = null;
		styleCallback = null;
		colorCallback = null;
		productCallback = null;
		orderTypeCallback = null;
		itemSelectionCallback = null;
		optionFlagsCallback = null;
		itemListCallback = null;
		shippingTask = null;
		primarySecondaryCallback = null;
		addressCallback = null;
		shippingOptionsCallback = null;
		promoCallback = null;
	}

	/**
	 * Re-syncs the view with the host's state each time the page shows, including after Back.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		final ActionBar actionBar = getActivity().getActionBar();
		// The activity may have no action bar.
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowCustomEnabled(false);
		}

		// Make sure the header gets shown if back button has been pressed
		getActivity().findViewById(R.id.fragment_header).setVisibility(View.VISIBLE);

		View view = getView();
		if (view != null) {
			PostalAddress shippingAddress = addressCallback.getShippingAddress();
			if (shippingAddress != null) {
				TextView shippingAddressField = (TextView) view.findViewById(R.id.shipping_address);
				shippingAddressField.setText(shippingAddress.toFormattedString(false));
			}

			ShippingOption shippingMethod = shippingCallback.getShippingMethod();
			boolean isChecked = false;
			// Each box is checked exactly when its option equals the stored method; for example, a
			// null stored method unchecks every box and leaves Next disabled.
			for (CheckBox cb : checkBoxes) {
				ShippingOption cbShippingOption = (ShippingOption) cb.getTag();
				cb.setText(cbShippingOption.getName());
				cb.setChecked(cbShippingOption.equals(shippingMethod));
				// Becomes true once any box is checked and never goes back to false.
				isChecked = (cb.isChecked()) ? true : isChecked;
			}

			Button nextButton = (Button) view.findViewById(R.id.btn_next);
			nextButton.setEnabled(isChecked);
		}
	}

	@Override
	public void onStop() {
		// onStop also runs when the app goes to the background, so a request in flight at that
		// point is cancelled as well.
		super.onStop();

		// Stop any active transactions
		if (shippingTask != null) {
			shippingTask.cancel(true);
		}

		// Make sure the progress bar gets hidden if back button has been pressed
		getActivity().findViewById(R.id.progress).setVisibility(View.GONE);

		// Get rid of the garbage
		System.gc();
	}
}
