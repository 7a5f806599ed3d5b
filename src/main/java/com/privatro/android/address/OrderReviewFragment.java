/*
 * Builds the order review screen from the estimate held by the host activity: tables of mailed
 * items, postage, shipping and tax, a total, a promo code entry and a pay button. The host
 * activity must implement every callback interface used here. onAttach casts the activity to each
 * one and keeps the references, and onDetach cancels running tasks and clears them. onCreateView
 * fills the tables with the promo button showing. Applying a code runs PromoCodeTask, and its
 * listener methods store the code and start EstimateFetchTask with a ProductOrder built from the
 * activity's selections. onEstimateFetched stores the new estimate and rebuilds the tables with
 * the promo outcome shown in place of the button.
 */
package com.privatro.android.address;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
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
import com.privatro.android.model.Estimate;
import com.privatro.android.model.OrderItem;
import com.privatro.android.model.PostalAddress;
import com.privatro.android.model.ProductOrder;
import com.privatro.android.model.PromoCode;
import com.privatro.android.model.Summary;
import com.privatro.android.net.HttpResponse;
import com.privatro.android.task.PromoCodeListener;
import com.privatro.android.task.PromoCodeTask;
import com.privatro.android.task.EstimateCallback;
import com.privatro.android.task.EstimateFetchTask;
import com.privatro.android.util.ImageManager;
import com.privatro.android.util.CardLayoutUtils;
import com.privatro.android.util.PreferenceStore;
import com.privatro.android.util.StringUtils;
import com.privatro.android.widget.UMTypeWriterFontTextView;

import java.net.HttpURLConnection;
import java.text.NumberFormat;
import java.util.List;

/**
 * Implements both task listener interfaces, so the promo lookup result and the repriced estimate
 * are both delivered straight back to this fragment.
 */
public class OrderReviewFragment extends PaymentFragmentBase implements PromoCodeListener, EstimateCallback {

	private static final String TAG = OrderReviewFragment.class.getSimpleName();

	/**
	 * Each of these fields holds the same host activity, cast to a different interface in onAttach
	 * and set back to null in onDetach; the asynchronous callbacks test some of them for null to
	 * detect a detached fragment.
	 */
	private EnvelopeStyleCallback mailingOptionSource;
	private ShippingMethodCallback shippingMethodSource;
	private EnvelopeColorCallback envelopeColorSource;
	private OrderTypeCallback orderTypeSource;
	private ProductCallback orderTotalsSource;
	private OptionFlagsCallback optionFlagsSource;
	private ShippingAddressCallback shippingAddressSource;
	private PromoCodeCallback promoCallbackSource;
	private AddressPairCallback addressSource;
	private ItemListSelectionCallback envelopeSource;
	private ItemSelectionCallback printedAddressSource;
	private EnvelopeCountCallback envelopeCountSource;
	/**
	 * The most recently started tasks, kept only so onDetach can cancel them; promoLookupTask
	 * holds the estimate fetch started by onPromoApplied.
	 */
	private PromoCodeTask promoTask;
	private EstimateFetchTask promoLookupTask;

	/**
	 * Middle cell says whether a return address is printed, based on isPrintReturnAddress(). The blank
	 * outer cells keep the row aligned to the three table columns.
	 */
	@SuppressWarnings("deprecation")
	private View createReturnAddressRow() {
		TableRow row = new TableRow(getActivity());
		UMTypeWriterFontTextView tv = new UMTypeWriterFontTextView(getActivity());
		tv.setText("");
		styleCell(tv, true,false);
		row.addView(tv);
		tv = new UMTypeWriterFontTextView(getActivity());
		if (optionFlagsSource.isPrintReturnAddress())
			tv.setText(getString(R.string.print_return_addresss));
		else
			tv.setText(getString(R.string.no_return_address));
		styleCell(tv, true, false);
		row.addView(tv);
		tv = new UMTypeWriterFontTextView(getActivity());
		tv.setText("");
		styleCell(tv, true, false);
		row.addView(tv);
		return row;
	}

	/**
	 * Returns null when amount is zero or negative, so callers must check. The first cell is an
	 * invisible copy of the quantity header, which keeps the first column as wide as in the item
	 * tables. The amount uses the device locale's currency format, for example 1.5 becomes $1.50
	 * in a US English locale.
	 */
	@SuppressWarnings("deprecation")
	private View createTaxRow(double amount) {
		TableRow row = null;
		if (amount > 0)
		{
			NumberFormat format = NumberFormat.getCurrencyInstance();
			row = new TableRow(getActivity());
			UMTypeWriterFontTextView tv = new UMTypeWriterFontTextView(getActivity());
			tv.setText(R.string.table_header_qty);
			tv.setVisibility(View.INVISIBLE);
			styleCell(tv, true, false);
			row.addView(tv);
			tv = new UMTypeWriterFontTextView(getActivity());
			tv.setText(R.string.tax);
			styleCell(tv, false, false);
			row.addView(tv);
			tv = new UMTypeWriterFontTextView(getActivity());
			if (amount > 0) {
				tv.setText(format.format(amount));
			} else {
				tv.setText("");
			}
			styleCell(tv, false, false);
			tv.setGravity(Gravity.RIGHT);
			row.addView(tv);
		}
		return row;
	}

	/**
	 * Returns null only when amount is zero or less and top is false. With top set, the label
	 * reports included postage when amount is above 0 and no postage when it is exactly 0;
	 * otherwise it is the plain postage label. createPostageRow(0, true) yields a row reading no
	 * postage with an empty amount cell, and createPostageRow(0, false) yields null. top also
	 * selects the small cell style.
	 */
	@SuppressWarnings("deprecation")
	private View createPostageRow(double amount, boolean top) {
		TableRow row = null;
		if (amount > 0 || top)
		{
			NumberFormat format = NumberFormat.getCurrencyInstance();
			row = new TableRow(getActivity());
			UMTypeWriterFontTextView tv = new UMTypeWriterFontTextView(getActivity());
			tv.setText("");
			styleCell(tv, top, false);
			row.addView(tv);
			tv = new UMTypeWriterFontTextView(getActivity());
			if (top && amount > 0)
				tv.setText(getString(R.string.included_postage));
			else
				if (top && amount == 0)
					tv.setText(getString(R.string.no_postage));
				else
					tv.setText(getString(R.string.postage));
			styleCell(tv, top, false);
			row.addView(tv);
			tv = new UMTypeWriterFontTextView(getActivity());
			if (amount > 0) {
				tv.setText(format.format(amount));
			} else {
				tv.setText("");
			}
			styleCell(tv, top, false);
			tv.setGravity(Gravity.RIGHT);
			row.addView(tv);
		}
		return row;
	}

	/**
	 * top is passed to styleCell as dual, so a top item row is 28dp tall with 5dp top padding
	 * instead of the 46dp single-line height; this lets it sit above the address and postage rows
	 * of its group.
	 */
	@SuppressWarnings("deprecation")
	private View createItemRow(Summary.LineItem item, boolean top) {
		NumberFormat format = NumberFormat.getCurrencyInstance();
		TableRow row = new TableRow(getActivity());
		UMTypeWriterFontTextView tv = new UMTypeWriterFontTextView(getActivity());
		tv.setText(String.valueOf(item.getQuantity()));
		styleCell(tv, false, top);
		row.addView(tv);
		tv = new UMTypeWriterFontTextView(getActivity());
		tv.setText(item.getItem());
		styleCell(tv, false, top);
		row.addView(tv);
		tv = new UMTypeWriterFontTextView(getActivity());
		tv.setText(format.format(item.getItemTotal()));
		styleCell(tv, false, top);
		tv.setGravity(Gravity.RIGHT);
		row.addView(tv);
		return row;
	}

	/**
	 * blank set means the envelopes carry no printed recipient address; the empty outer cells keep
	 * the three-column alignment.
	 */
	@SuppressWarnings("deprecation")
	private View createRecipientAddressRow(boolean blank) {
		TableRow row = new TableRow(getActivity());
		UMTypeWriterFontTextView tv = new UMTypeWriterFontTextView(getActivity());
		tv.setText("");
		styleCell(tv, true, false);
		row.addView(tv);
		tv = new UMTypeWriterFontTextView(getActivity());
		if (!blank)
			tv.setText(getString(R.string.print_recipient_address));
		else
			tv.setText(getString(R.string.no_recipient_address));
		styleCell(tv, true, false);
		row.addView(tv);
		tv = new UMTypeWriterFontTextView(getActivity());
		tv.setText("");
		styleCell(tv, true, false);
		row.addView(tv);
		return row;
	}

	/**
	 * orderControls set means the user can still apply a code, so the button shows and summary is
	 * not read. Otherwise summary must be non-null: a discount above 0 shows as a black negative
	 * amount such as -$2.00, and a discount of 0 or less shows a red invalid label. A null
	 * rootView does nothing.
	 */
	private void applyPromoState(View rootView, Summary summary, boolean orderControls) {
		if (rootView != null) {
			Button applyPromo = (Button) rootView.findViewById(R.id.btn_promo);
			TextView promoOutcome = (TextView) rootView.findViewById(R.id.text_promo);
			if (orderControls) {
				applyPromo.setVisibility(View.VISIBLE);
				promoOutcome.setVisibility(View.GONE);
			} else {
				if (summary.getPromoCodeDiscount() > 0) {
					applyPromo.setVisibility(View.GONE);
					promoOutcome.setVisibility(View.VISIBLE);
					NumberFormat format = NumberFormat.getCurrencyInstance();
					promoOutcome.setTextColor(Color.BLACK);
					promoOutcome.setText("-" + format.format(summary.getPromoCodeDiscount()));
				} else {
					applyPromo.setVisibility(View.GONE);
					promoOutcome.setVisibility(View.VISIBLE);
					promoOutcome.setTextColor(Color.RED);
					promoOutcome.setText(R.string.invalid);
				}
			}
		}
	}

	/**
	 * Clears and rebuilds every table on each call, so it can run both from onCreateView and again
	 * after each fetched estimate without duplicating rows. A tiled dotted-underline bitmap is
	 * used as the background of the header rows and of selected body rows.
	 */
	@SuppressWarnings("deprecation")
	private void populateTables(View rootView, boolean orderControls) {
		Bitmap b = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.underline_dotted_checkbox);
		BitmapDrawable bd = new BitmapDrawable(getActivity().getResources(), b);
		// Repeating along X stretches the dotted pattern across the full row width.
		bd.setTileModeX(Shader.TileMode.REPEAT);
		// keep only the header row of each item table, clear the tax table
		TableLayout forMeTable = (TableLayout) rootView.findViewById(R.id.order_table_for_me);
		// Child 0 of each item table is the header row from the layout and is kept; the tax table
		// has no header, so all its rows go.
		if (forMeTable.getChildCount() > 0) {
			forMeTable.removeViews(1, forMeTable.getChildCount() - 1);
		}
		TableLayout toMeTable = (TableLayout) rootView.findViewById(R.id.order_table_to_me);
		if (toMeTable.getChildCount() > 0) {
			toMeTable.removeViews(1, toMeTable.getChildCount() - 1);
		}
		TableLayout taxTable = (TableLayout) rootView.findViewById(R.id.order_table_tax);
		if (taxTable.getChildCount() > 0) {
			taxTable.removeAllViews();
		}
		// Header cells are restyled on each pass with the large single-line style (18sp, 46dp
		// tall) so they match the body rows.
		TableRow headerRow = (TableRow)forMeTable.getChildAt(0);
		for (int i = 0; i < headerRow.getChildCount(); i++) {
			View child = headerRow.getChildAt(i);
			styleCell((TextView)child, false, false);
		}
		ImageManager.setBackgroundCompat(bd, headerRow);
		headerRow = (TableRow)toMeTable.getChildAt(0);
		for (int i = 0; i < headerRow.getChildCount(); i++) {
			View child = headerRow.getChildAt(i);
			styleCell((TextView)child, false, false);
		}
		ImageManager.setBackgroundCompat(bd, headerRow);
		TextView forMeLabel = (TextView)rootView.findViewById(R.id.header_for_me);
		TextView toMeLabel = (TextView)rootView.findViewById(R.id.header_to_me);
		Options.MailMode mailtype = mailingOptionSource.getMailingOption();
		Options.EnvelopeType orderType = orderTypeSource.getOrderType();
		View row;
		// Without an estimate nothing is added: only the headers remain, and the promo state and
		// total text keep their current values.
		if (orderTotalsSource.getEstimate() != null) {
			Summary s = orderTotalsSource.getEstimate().getSummary();
			NumberFormat format = NumberFormat.getCurrencyInstance();
			// The for-me table is made visible only when its line item has a quantity above 0, and
			// the postage row is added only when that item's postage is above 0.
			if (mailtype == Options.MailMode.MAIL_FOR_ME || mailtype == Options.MailMode.SOME_OF_EACH) {
				Summary.LineItem item = s.getMailForMe();
				if (item != null && item.getQuantity() > 0) {
					row = createItemRow(item, false);
					ImageManager.setBackgroundCompat(bd, row);
					forMeTable.setVisibility(View.VISIBLE);
					forMeTable.addView(row);
					if (item.getPostage() > 0) {
						row = createPostageRow(item.getPostage(), false);
						if (row != null) {
							ImageManager.setBackgroundCompat(bd, row);
							forMeTable.addView(row);
						}
					}
				}
			}
			// Only envelope orders in to-me or mixed mode reach this branch. Each blank or printed
			// line with a quantity above 0 adds four rows: item, recipient address state, return
			// address state and postage. Within each group only the postage row gets the dotted
			// background.
			if (orderType == Options.EnvelopeType.ENVELOPE && (mailtype == Options.MailMode.MAIL_TO_ME || mailtype == Options.MailMode.SOME_OF_EACH)) {
				// Set to -1 when either group is added; the table is made visible only then, so a
				// shipping row alone does not reveal it.
				int additionalRowCount = 0;
				Summary.MailToMe mtm = s.getMailToMe();
				Summary.LineItem item = mtm.getBlank();
				if (item != null && item.getQuantity() > 0) {
					toMeTable.addView(createItemRow(item, true));
					toMeTable.addView(createRecipientAddressRow(true));
					toMeTable.addView(createReturnAddressRow());
					row = createPostageRow(item.getPostage(), true);
					if (row != null) {
						toMeTable.addView(row);
						ImageManager.setBackgroundCompat(bd, row);
					}
					additionalRowCount = -1;
				}
				item = mtm.getPrinted();
				if (item != null && item.getQuantity() > 0) {
					toMeTable.addView(createItemRow(item, true));
					toMeTable.addView(createRecipientAddressRow(false));
					toMeTable.addView(createReturnAddressRow());
					row = createPostageRow(item.getPostage(), true);
					if (row != null) {
						ImageManager.setBackgroundCompat(bd, row);
						toMeTable.addView(row);
					}
					additionalRowCount = -1;
				}
				Summary.Shipping shipCost = s.getShipping();
				// A shipping row with the method name and its cost is added only when the shipping
				// total is above 0.
				if (shipCost != null && shipCost.getTotal() > 0) {
					TableRow shipRow = new TableRow(getActivity());
					UMTypeWriterFontTextView tv = new UMTypeWriterFontTextView(getActivity());
					tv.setText("");
					styleCell(tv, false, false);
					shipRow.addView(tv);
					tv = new UMTypeWriterFontTextView(getActivity());
					tv.setText(shipCost.getName());
					styleCell(tv, false,false);
					shipRow.addView(tv);
					tv = new UMTypeWriterFontTextView(getActivity());
					tv.setText(format.format(shipCost.getTotal()));
					styleCell(tv, false, false);
					tv.setGravity(Gravity.RIGHT);
					shipRow.addView(tv);
					ImageManager.setBackgroundCompat(bd, shipRow);
					toMeTable.addView(shipRow);
				}
				if (additionalRowCount == -1) {
					toMeTable.setVisibility(View.VISIBLE);
				}
			}
			if (s.getTax() > 0) {
				row = createTaxRow(s.getTax());
				if (row != null) {
					taxTable.addView(row);
				}
			}
			// Both section labels are shown only in mixed mode; other modes leave them at their
			// layout visibility.
			if (mailtype == Options.MailMode.SOME_OF_EACH) {
				forMeLabel.setVisibility(View.VISIBLE);
				toMeLabel.setVisibility(View.VISIBLE);
			}			
			applyPromoState(rootView, s, orderControls);
			TextView tv = (TextView) rootView.findViewById(R.id.total_cost);
			tv.setText(format.format(s.getTotal()));
		}
	}

	/**
	 * Sizes are in dp, scaled by screen density and truncated to whole pixels. Large single-line
	 * cells (small and dual both false) are 46dp tall at 18sp. Small cells are 28dp at 16sp
	 * whatever dual is. Large dual cells are 28dp at 18sp with 5dp top padding. At density 1.5, a
	 * 46dp row becomes 69px and the 10dp side padding becomes 15px. Text is kept to one line and
	 * cut with an ellipsis at the end.
	 */
	private void styleCell(TextView cell, boolean small, boolean dual) {
		int rowHeight = 28;
		float scale = getResources().getDisplayMetrics().density;
		int font = 18;
		int rowHeightSingleLine = 46;
		if (small) {
			rowHeight = 28;
			font = 16;
			rowHeightSingleLine = 28;
 		}
		if (!dual)
			rowHeight = rowHeightSingleLine;
		cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, font);
		cell.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (rowHeight * scale)));
		if (dual)
			cell.setPadding((int) (10 * scale), (int) (5 * scale), (int) (10 * scale), 0);
		else
			cell.setPadding((int) (10 * scale), 0, (int) (10 * scale), 0);
		cell.setGravity(Gravity.CENTER_VERTICAL);
		cell.setSingleLine();
		cell.setEllipsize(TextUtils.TruncateAt.END);
	}

	@Override
	public void onEstimateFetched(HttpResponse<Estimate> result, boolean isFromCache) {
		// The view and source checks stop a result arriving after the view is gone or the fragment
		// is detached from touching either one. The activity's progress indicator, shown when a
		// code is submitted, is hidden for any result.
		if (getView() != null && orderTotalsSource != null) {
			getActivity().findViewById(R.id.progress).setVisibility(View.GONE);
			// A failed request, or a null response or body, leaves the current tables as they are.
			if (result != null && result.getStatusCode() == HttpURLConnection.HTTP_OK && result.getBody() != null) {
				orderTotalsSource.setEstimate(result.getBody());
				// Rebuilt with orderControls false, so the promo area shows the discount or the
				// invalid label.
				populateTables(getView(), false);
			}
		}
	}

	/**
	 * Called by PromoCodeTask when a code is accepted and by onPromoRemoved with null. It stores
	 * the code, then requests a repriced estimate whose result arrives in onEstimateFetched.
	 */
	@Override
	public void onPromoApplied(PromoCode code) {
		if (getView() != null && promoCallbackSource != null) {
			promoCallbackSource.setPromoCode(code);
			promoLookupTask = new EstimateFetchTask(this, false);
			List<PostalAddress> mailedItems = CardLayoutUtils.getOrderRecipients(orderTypeSource, mailingOptionSource, envelopeSource);
			List<PostalAddress> ownItems = CardLayoutUtils.getOrderPrintAddresses(mailingOptionSource, optionFlagsSource, printedAddressSource);
			OrderItem item = null;
			// Envelope color resource ids map to color names for the order; any id not listed
			// stays white.
			String colorName = getResources().getString(R.string.white);
			switch (envelopeColorSource.getEnvelopeColor()) {
				case R.color.envelope_red:
					colorName = getResources().getString(R.string.red);
					break;
				case R.color.envelope_pool:
					colorName = getResources().getString(R.string.pool);
					break;
				case R.color.envelope_craft:
					colorName = getResources().getString(R.string.craft);
					break;
			}
			// Only envelope orders send an OrderItem with count, shipping method and option flags;
			// for other orders the item stays null and the print-address list is dropped.
			if (orderTypeSource.getOrderType() == Options.EnvelopeType.ENVELOPE) {
				item = new OrderItem(colorName, envelopeCountSource.getEnvelopeCount(), shippingMethodSource.getShippingMethod(), optionFlagsSource.isPrintReturnAddress(), optionFlagsSource.isIncludePostage());
			} else {
				ownItems = null;
			}
			// The API token is read from preferences on each request and sent inside the order.
			String authToken = PreferenceStore.getString("api_token", getContext());
			ProductOrder order = new ProductOrder(orderTotalsSource.getProductId(), addressSource.getReturnAddress(), shippingAddressSource.getShippingAddress(), mailedItems, ownItems, item, code, authToken);
			promoLookupTask.execute(order);
		}
	}

	/**
	 * Expects a non-null code, since its error text is shown in a toast. It then reprices through
	 * onPromoApplied(null), which also clears the stored promo code.
	 */
	@Override
	public void onPromoRemoved(PromoCode code) {
		if (getView() != null && promoCallbackSource != null) {
			Toast.makeText(getContext(), code.getError(), Toast.LENGTH_LONG).show();
			onPromoApplied(null);
		}
	}

	/**
	 * Returns the host activity, which is null while the fragment is not attached.
	 */
	@Override
	public Context getContext() {
		return getActivity();
	}

	/**
	 * A ClassCastException is thrown here if the activity is missing any of these interfaces.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mailingOptionSource = (EnvelopeStyleCallback) activity;
		shippingMethodSource = (ShippingMethodCallback) activity;
		envelopeColorSource = (EnvelopeColorCallback)activity;
		orderTypeSource = (OrderTypeCallback) activity;
		orderTotalsSource = (ProductCallback) activity;
		optionFlagsSource = (OptionFlagsCallback) activity;
		shippingAddressSource = (ShippingAddressCallback) activity;
		promoCallbackSource = (PromoCodeCallback) activity;
		addressSource = (AddressPairCallback) activity;
		envelopeSource = (ItemListSelectionCallback) activity;
		printedAddressSource = (ItemSelectionCallback) activity;
		envelopeCountSource = (EnvelopeCountCallback) activity;
	}

	/**
	 * Runs after onAttach, so the sources are already set. The header reads as a card review only
	 * for mail-for-me orders, and as an envelope review otherwise. The activity must be an
	 * OrderActivity.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String headerText;
		// the order type does not change the header
		Options.EnvelopeType etype = orderTypeSource.getOrderType();
		switch (etype) {
		case ENVELOPE:
		default:
			break;
		}
		Options.MailMode mtype = mailingOptionSource.getMailingOption();
		if (mtype == Options.MailMode.MAIL_FOR_ME) {
			headerText = getString(R.string.header_order_review_card);
		} else {
			headerText = getString(R.string.header_order_review_envelope);
		}
		((OrderActivity) getActivity()).showHeader(headerText, OrderReviewFragment.class.getSimpleName());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The preview is bound from the current selections, and the tables start in the state
		// where a promo code can still be applied.
		View rootView = inflater.inflate(R.layout.fragment_order_review, container, false);

		bindOrderPreview(rootView, mailingOptionSource.getMailingOption(), orderTypeSource.getOrderType(), envelopeColorSource.getEnvelopeColor(), shippingAddressSource.getShippingAddress(), getActivity());
		populateTables(rootView, true);
		final EditText promoCode = (EditText) rootView.findViewById(R.id.edit_promo);
		final Button applyPromo = (Button) rootView.findViewById(R.id.btn_promo);
		final View promoOutcome = rootView.findViewById(R.id.text_promo);
		applyPromo.setOnClickListener(new View.OnClickListener() { 
            @Override
            public void onClick(View v) {
            	String code = promoCode.getText().toString();
            	// An empty code only shows a hint. Otherwise the activity's progress indicator is
            	// shown and the promo lookup starts; onEstimateFetched hides the indicator again.
            	if (StringUtils.isEmpty(code))
				{
					Toast.makeText(getContext(), R.string.enter_promo_code, Toast.LENGTH_LONG).show();
				}
				else {
					getActivity().findViewById(R.id.progress).setVisibility(View.VISIBLE);
					promoTask = new PromoCodeTask(getContext(), OrderReviewFragment.this, code);
					promoTask.execute();
				}
			}				
		});
		// Any edit of the code hides the previous outcome and brings the apply button back, so a
		// stale result is never shown next to new text.
		promoCode.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void afterTextChanged(Editable s) {
				if (getView() != null) {
			    	applyPromo.setVisibility(View.VISIBLE);
			    	promoOutcome.setVisibility(View.GONE);
				}
			}
		});
        Button payNow = (Button) rootView.findViewById(R.id.btn_order);
        // Replaces this screen with the payment screen and adds the change to the back stack, so
        // Back returns to the review.
        payNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	PaymentFragment nextFragment = new PaymentFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, nextFragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
		return rootView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if (promoTask != null)
		{
			promoTask.cancel(true);
			promoTask = null;
		}
		if (promoLookupTask != null)
		{
			promoLookupTask.cancel(true);
			promoLookupTask = null;
		}
		mailingOptionSource = null;
		shippingMethodSource = null;
		envelopeColorSource = null;
		orderTotalsSource = null;
		orderTypeSource = null;
		optionFlagsSource = null;
		shippingAddressSource = null;
		promoCallbackSource = null;
		addressSource = null;
		envelopeSource = null;
		printedAddressSource = null;
		envelopeCountSource = null;
	}

	@Override
	public void onStop() {
		super.onStop();
		System.gc();
	}
}
