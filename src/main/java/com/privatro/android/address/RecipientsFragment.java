/*
 * Holds the list of addresses for one step of an order, either recipients or addresses to print.
 * It shows that list both as a swipeable list and as a pager of envelope previews, and keeps the
 * two in step. The address kind comes from the fragment arguments in onCreate and decides which
 * host callback receives the list and which fragment comes next. Adding contacts, swiping rows
 * away and each resume call requestPreview, which builds a ProductOrder and starts an estimate
 * fetch. onEstimateFetched stores the estimate and, when asked to move on, saves the list in the
 * host and navigates; editing screens report back through setRecipient and setDraftRecipient.
 */
package com.privatro.android.address;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.privatro.android.Options;
import com.privatro.android.R;
import com.privatro.android.activity.OrderActivity;
import com.privatro.android.adapter.AddressPagerAdapter;
import com.privatro.android.adapter.RecipientAdapter;
import com.privatro.android.callback.AddressPairCallback;
import com.privatro.android.callback.AddressSelectionCallback;
import com.privatro.android.callback.EnvelopeColorCallback;
import com.privatro.android.callback.EnvelopeCountCallback;
import com.privatro.android.callback.EnvelopeStyleCallback;
import com.privatro.android.callback.ItemListSelectionCallback;
import com.privatro.android.callback.ItemSelectionCallback;
import com.privatro.android.callback.OptionFlagsCallback;
import com.privatro.android.callback.OrderTypeCallback;
import com.privatro.android.callback.PrimarySecondaryItems;
import com.privatro.android.callback.ProductCallback;
import com.privatro.android.callback.PromoCodeCallback;
import com.privatro.android.dialog.PermissionDialog;
import com.privatro.android.dialog.PricingTableDialog;
import com.privatro.android.model.Estimate;
import com.privatro.android.model.OrderItem;
import com.privatro.android.model.PostalAddress;
import com.privatro.android.model.ProductOrder;
import com.privatro.android.net.HttpResponse;
import com.privatro.android.task.EstimateCallback;
import com.privatro.android.task.EstimateFetchTask;
import com.privatro.android.task.TrackAnalyticEventTask;
import com.privatro.android.util.CardLayoutUtils;
import com.privatro.android.util.Logger;
import com.privatro.android.util.PreferenceStore;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * A fragment for scaffolding the recipient list/envelope preview paged view that is
 * shared by functionality requiring a list of addresses to send to
 *
 */
public class RecipientsFragment extends Fragment implements PrimarySecondaryItems, AddressSelectionCallback, EstimateCallback {
    private static final String TAG = RecipientsFragment.class.getSimpleName();
    /**
     * The one list this fragment edits: it is sorted in onResume, given to the envelope and list
     * adapters, and handed to the host when moving on.
     */
    private List<PostalAddress> addresses = new ArrayList<PostalAddress>();
    /**
     * Built in onAttach, so it already exists when onCreateView sets it on the pager.
     */
    private AddressPagerAdapter envelopeAdapter;
    private ViewPager envelopePager;
    /**
     * RECIPIENTS or PRINTED_ADDRESSES decides which side of the order this list fills; any other
     * value leaves both address lists out of the preview order.
     */
    private Options.AddressSource addressType;
    private EnvelopeCountCallback countListener;
    private EnvelopeStyleCallback modeProvider;
    private EnvelopeColorCallback colorProvider;
    private ProductCallback productProvider;
    private OrderTypeCallback orderTypeProvider;
    private ItemSelectionCallback printedAddressesListener;
    private OptionFlagsCallback optionFlagsSource;
    private ItemListSelectionCallback recipientsSaver;
    private AddressPairCallback addressSource;
    private PromoCodeCallback promoCodeProvider;
    /**
     * Latest estimate request; starting a new one cancels the one held here first.
     */
    private EstimateFetchTask fetchTask;
    /**
     * Address currently selected through the pager or the list; setRecipient removes it from the
     * list and replaces it with the edited one.
     */
    private PostalAddress selectedAddress;
    /**
     * Address under edit but not yet saved, handed out by getDraftRecipient and cleared by
     * setRecipient.
     */
    private PostalAddress pendingAddress;
    /**
     * False only until the first onCreateView finishes; any later view shows the options panel
     * without animating.
     */
    private boolean viewCreated = false;

    /**
     * Fade the two envelope pages to either side of the one specified and
     * highlight the one specified
     *
     * @param page the page to highlight and get the neighbours of
     */
    private void loadNeighbourPages(int page) {
        // Fades up to two pages on each side of the given one and highlights it, staying within 0
        // and addresses.size() - 1. page - 1 > 0 means page is at least 2, so page - 2 is never
        // negative. Example: page 3 of 5 fades pages 1, 2 and 4, skips 5 as out of range, and
        // highlights 3.
        if (page - 1 > 0) {
            ((EnvelopeFragment) envelopeAdapter.instantiateItem(envelopePager, page - 2)).fade();
        }
        if (page > 0) {
            ((EnvelopeFragment) envelopeAdapter.instantiateItem(envelopePager, page - 1)).fade();
        }
        if (page + 2 < addresses.size()) {
            ((EnvelopeFragment) envelopeAdapter.instantiateItem(envelopePager, page + 2)).fade();
        }
        if (page + 1 < addresses.size()) {
            ((EnvelopeFragment) envelopeAdapter.instantiateItem(envelopePager, page + 1)).fade();
        }
        ((EnvelopeFragment) envelopeAdapter.instantiateItem(envelopePager, page)).highlight();
    }
    private void showOptions(View layout) {
        final LinearLayout optionsLayout = (LinearLayout) layout.findViewById(R.id.options);
        // Slides the options panel up from one own-height below into place, and makes it visible
        // as the animation starts. When viewCreated is already true the duration is 0, so the
        // panel appears at once.
        TranslateAnimation anim = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
        anim.setFillAfter(false);
        anim.setDuration(viewCreated ? 0 : 300);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                optionsLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        optionsLayout.startAnimation(anim);
    }
    /**
     * Build an order from this fragment's address list and request a price preview for it
     *
     * @param moveOn whether to move on to the next screen once the preview has been fetched
     */
    private void requestPreview(boolean moveOn) {
        List<PostalAddress> recipientAddresses;
        List<PostalAddress> printAddresses;

        // This fragment's list fills its own side of the order; the other side is taken from the
        // host through CardLayoutUtils.
        if (addressType == Options.AddressSource.PRINTED_ADDRESSES) {
            printAddresses = addresses;
            recipientAddresses = CardLayoutUtils.getOrderRecipients(orderTypeProvider, modeProvider, recipientsSaver);
        } else if (addressType == Options.AddressSource.RECIPIENTS) {
            recipientAddresses = addresses;
            printAddresses = CardLayoutUtils.getOrderPrintAddresses(modeProvider, optionFlagsSource, printedAddressesListener);
        } else {
            printAddresses = null;
            recipientAddresses = null;
        }

        OrderItem item;
        if (orderTypeProvider.getOrderType() == Options.EnvelopeType.ENVELOPE) {
            // An envelope count is sent only when a mailing option is set and is not MAIL_FOR_ME;
            // with null or MAIL_FOR_ME the item carries 0 envelopes.
            int count = modeProvider.getMailingOption() != null && modeProvider.getMailingOption() != Options.MailMode.MAIL_FOR_ME ? countListener.getEnvelopeCount() : 0;
            item = new OrderItem("white", count, null, false, false);
        } else {
            // For any order type other than ENVELOPE, neither print addresses nor an envelope item
            // goes into the order, whatever was chosen above.
            printAddresses = null;
            item = null;
        }

        PostalAddress returnAddress = addressSource.getReturnAddress();

        Context context = getContext();
        // The stored API token goes into the order; getContext here is this class's override,
        // which returns the application context.
        String token = PreferenceStore.getString("api_token", context);

        ProductOrder order = new ProductOrder(productProvider.getProductId(), returnAddress, null, recipientAddresses, printAddresses, item, promoCodeProvider.getPromoCode(), token);

        // Cancelling the earlier task before starting the next leaves only the newest request in
        // fetchTask.
        if (fetchTask != null) {
            fetchTask.cancel(true);
        }
        fetchTask = new EstimateFetchTask(this, moveOn);
        fetchTask.execute(order);
    }

    private void refreshEnvelopes() {
        // Handing over the list again and resetting the adapter rebuilds the pages after rows are
        // removed or the list is re-sorted. It then reapplies the fade and highlight around the
        // current page.
        envelopeAdapter.setAddresses(addresses);
        envelopePager.setAdapter(envelopeAdapter);
        loadNeighbourPages(envelopePager.getCurrentItem());
    }

    @Override
    public PostalAddress getRecipient() {
        return selectedAddress;
    }
    @Override
    public void onEstimateFetched(HttpResponse<Estimate> response, boolean next) {
        // Progress is hidden whatever the outcome. Only HTTP 200 stores the estimate; any other
        // status shows a toast and leaves the user here with the list unchanged.
        getActivity().findViewById(R.id.progress).setVisibility(View.GONE);
        if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
            productProvider.setEstimate(response.getBody());
            //Move on to the next fragment
            if (next) {
                // The list is saved in the host only now, after a successful estimate, on the side
                // that matches addressType.
                if (addressType == Options.AddressSource.RECIPIENTS) {
                    Logger.log(TAG, String.format("Adding %d recipient addresses", addresses.size()));
                    recipientsSaver.setRecipients(addresses);
                } else if (addressType == Options.AddressSource.PRINTED_ADDRESSES) {
                    Logger.log(TAG, String.format("Adding %d printed addresses", addresses.size()));
                    printedAddressesListener.setPrintAddresses(addresses);
                }

                Options.MailMode selectedOption = modeProvider.getMailingOption();
                // Next screen: recipients in SOME_OF_EACH mode go to print options, printed
                // addresses go to an optional card count, and every other case goes to order
                // review.
                if (selectedOption != null && selectedOption == Options.MailMode.SOME_OF_EACH && addressType == Options.AddressSource.RECIPIENTS) {
                    PrintOptionsFragment nextFragment = new PrintOptionsFragment();
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragment_container, nextFragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                } else if (addressType == Options.AddressSource.PRINTED_ADDRESSES) {
                    CardCountFragment nextFragment = new CardCountFragment();
                    Bundle args = new Bundle();
                    args.putBoolean("required", false);
                    nextFragment.setArguments(args);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragment_container, nextFragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                } else {
                    OrderReviewFragment nextFragment = new OrderReviewFragment();
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragment_container, nextFragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            }
        } else {
            Toast.makeText(getActivity(), "There was a problem communicating with the server. Please try again later.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void setAddress(PostalAddress address) {
        // Scrolls the pager smoothly to the address's page and records it as selected. indexOf
        // compares with equals, so an equal address counts as a match.
        int index = addresses.indexOf(address);
        envelopePager.setCurrentItem(index, true);
        selectedAddress = address;
    }

    @Override
    public void setRecipient(PostalAddress item, boolean move) {
        // Replaces the selected address with the edited one by removing the old entry, appending
        // the new one and clearing the draft. With no selection, remove(null) removes nothing from
        // a list without null entries, so the call just appends. When move is true, the top
        // back-stack entry is popped.
        addresses.remove(selectedAddress);
        selectedAddress = null;
        pendingAddress = null;
        addresses.add(item);
        if (move) {
            getFragmentManager().popBackStack();
        }
    }

    public void addAddresses(List<PostalAddress> addresses) {
        for (PostalAddress address : addresses) {
            // Skips any address equal to one already in the list, so picking the same contact
            // twice adds it once. The preview is requested even when nothing was added.
            if (this.addresses.indexOf(address) < 0) {
                this.addresses.add(address);
            }
        }
        requestPreview(false);
    }

    @Override
    public PostalAddress getDraftRecipient() {
        return pendingAddress;
    }

    @Override
    public void setDraftRecipient(PostalAddress item, boolean move) {
        pendingAddress = item;
        if (move) {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public Context getContext() {
        // Overrides the fragment's own getContext to return the application context. It needs an
        // attached activity, since getActivity() is null otherwise.
        return getActivity().getApplicationContext();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Each cast throws ClassCastException unless the host implements that interface; all ten
        // fields hold the same activity.
        countListener = (EnvelopeCountCallback) activity;
        modeProvider = (EnvelopeStyleCallback) activity;
        colorProvider = (EnvelopeColorCallback) activity;
        productProvider = (ProductCallback) activity;
        orderTypeProvider = (OrderTypeCallback) activity;
        printedAddressesListener = (ItemSelectionCallback) activity;
        optionFlagsSource = (OptionFlagsCallback) activity;
        recipientsSaver = (ItemListSelectionCallback) activity;
        addressSource = (AddressPairCallback) activity;
        promoCodeProvider = (PromoCodeCallback) activity;

        PostalAddress source = addressSource.getReturnAddress();
        Options.EnvelopeType layout = orderTypeProvider.getOrderType();
        // The pager adapter receives the return address, order type and envelope colour as they
        // stand at attach time.
        envelopeAdapter = new AddressPagerAdapter(source, addresses, layout, colorProvider.getEnvelopeColor(), getFragmentManager());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title;
        String trackingHint = RecipientsFragment.class.getSimpleName();
        // Without arguments the fragment edits recipients. PRINTED_ADDRESSES picks the address
        // title and appends p to the tracking name; any other kind appends r.
        if (getArguments() != null) {
            addressType = (Options.AddressSource) getArguments().getSerializable("addressType");
        } else {
            addressType = Options.AddressSource.RECIPIENTS;
        }
        switch (addressType) {
            case PRINTED_ADDRESSES:
                title = getString(R.string.who_should_we_address);
                trackingHint += "p";
                break;
            default:
                title = getString(R.string.who_should_we_mail);
                trackingHint += "r";
                break;
        }
        ((OrderActivity) getActivity()).showHeader(title, trackingHint);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_recipients, container, false);

        final Button nextButton = ((Button) layout.findViewById(R.id.btn_next));
        // Starts disabled; onResume enables it once the list holds at least one address. A tap
        // shows progress and requests an estimate with moveOn set.
        nextButton.setEnabled(false);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().findViewById(R.id.progress).setVisibility(View.VISIBLE);
                requestPreview(true);
            }
        });

        Button addButton = (Button) layout.findViewById(R.id.btn_add_recipient);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As in the address editor: contacts access is asked for first.
                if (AddressEditorFragment.canReadContacts(getActivity(), (PermissionDialog.PermissionListener) getActivity())) {
                    showContactPicker();
                }
            }
        });

        envelopePager = (ViewPager) layout.findViewById(R.id.envelope_container);

        float screenWidth = getResources().getDisplayMetrics().widthPixels;
        // A negative margin of half the screen width makes neighbouring pages overlap the current
        // one; at 1080 px wide the margin is -540 px. Two pages are kept on each side, the same
        // reach loadNeighbourPages fades.
        int margin = -(getResources().getDisplayMetrics().widthPixels / 2);
        envelopePager.setPageMargin(margin);
        envelopePager.setOffscreenPageLimit(2);
        envelopePager.setAdapter(envelopeAdapter);
        envelopePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps list and pager in step: the row at the same position becomes the only
                // selected row and the selected address. This relies on rows and pages following
                // the same order.
                loadNeighbourPages(position);
                SwipeListView listView = (SwipeListView) getActivity().findViewById(R.id.recipients_list);
                RecipientAdapter adapter = (RecipientAdapter) listView.getAdapter();
                if (adapter != null) {
                    adapter.clearSelections();
                    adapter.getItem(position).select();
                    adapter.notifyDataSetChanged();
                    selectedAddress = adapter.getItem(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float scale = metrics.density;

        // Pager height follows a 305/421 ratio of the screen width minus 40 dp, less 20 dp, then
        // is held between 270 dp and 325 dp. Example at 1440 px and density 2.0: 1360 * 305 / 421
        // ≈ 985, minus 40 ≈ 945, above the 540 px floor, so it is cut to the 650 px ceiling.
        double limit = screenWidth - scale * 40.0;
        int height = (int) Math.max(limit * 305.0 / 421.0 - 20.0 * scale, 270.0 * scale);

        height = (int) Math.min(height, scale * 325.0F);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, height);
        envelopePager.setLayoutParams(params);

        View priceCheckContainer = layout.findViewById(R.id.price_check);
        priceCheckContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pricing dialog shows whatever estimate the host last stored, for the current
                // order type.
                PricingTableDialog priceDialog = PricingTableDialog.newInstance(productProvider.getEstimate(), orderTypeProvider.getOrderType());
                priceDialog.show(getFragmentManager(), PricingTableDialog.TAG);
            }
        });

        showOptions(layout);
        viewCreated = true;
        return layout;
    }

    private void showContactPicker() {
        // Opens the contacts screen in multi-select mode for recipient addresses, placed on the
        // back stack. It then logs the button tap as an analytics event.
        AddressContactsFragment nextFragment = new AddressContactsFragment();
        Bundle args = new Bundle();
        args.putString("addressType", "recipientAddress");
        args.putBoolean("multiSelect", true);
        nextFragment.setArguments(args);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, nextFragment, "contacts");
        transaction.addToBackStack(null);
        transaction.commit();
        HashMap<String, String> buttonProperties = new HashMap<String, String>();
        buttonProperties.put("button", "To Address From Entry");
        TrackAnalyticEventTask buttonTask = new TrackAnalyticEventTask(getActivity(), "Recipient Selection Button Action", buttonProperties);
        buttonTask.execute();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // As in the address editor: only code 5, and an empty grantResults counts as a denial.
        if (requestCode == 5) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showContactPicker();
            } else {
                Toast.makeText(getActivity(), R.string.permission_no_contacts, Toast.LENGTH_LONG).show();
            }
        }
        // The base class is called for every request code, including ones this fragment ignores.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Before the host references are dropped, the host's copy of this side is cleared: printed
        // addresses become an empty list and recipients become null.
        if (addressType == Options.AddressSource.PRINTED_ADDRESSES) {
            printedAddressesListener.setPrintAddresses(new ArrayList<PostalAddress>());
        } else if (addressType == Options.AddressSource.RECIPIENTS) {
            recipientsSaver.setRecipients(null);
        }
        countListener = null;
        modeProvider = null;
        colorProvider = null;
        productProvider = null;
        orderTypeProvider = null;
        printedAddressesListener = null;
        optionFlagsSource = null;
        recipientsSaver = null;
        fetchTask = null;
        addressSource = null;
        promoCodeProvider = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to this screen shows the home icon without a title or custom view and makes
        // the shared header visible.
        ActionBar bar = getActivity().getActionBar();
        bar.setDisplayShowHomeEnabled(true);
        bar.setDisplayShowTitleEnabled(false);
        bar.setDisplayShowCustomEnabled(false);
        getActivity().findViewById(R.id.fragment_header).setVisibility(View.VISIBLE);
        // A fresh estimate is requested on every resume, without moving on.
        requestPreview(false);

        View layout = getView();
        final Button nextButton = (Button) layout.findViewById(R.id.btn_next);
        // Next is usable only when at least one address is present.
        nextButton.setEnabled(addresses != null && addresses.size() > 0);
        if (addresses != null) {
            // List order follows PostalAddress ordering. Sorting here also places any address
            // appended by setRecipient.
            Collections.sort(addresses);
            final SwipeListView listView = (SwipeListView) layout.findViewById(R.id.recipients_list);
            listView.setSwipeListViewListener(new BaseSwipeListViewListener() {
                @Override
                public void onDismiss(int[] reverse) {
                    RecipientAdapter adapter = (RecipientAdapter) listView.getAdapter();
                    for (int row : reverse) {
                        addresses.remove(row);
                    }
                    requestPreview(false);
                    adapter.notifyDataSetChanged();
                    adapter.clearSelections();
                    nextButton.setEnabled(addresses.size() > 0);
                    refreshEnvelopes();
                    if (addresses.size() > 0) {
                        getView().findViewById(R.id.empty_list).setVisibility(View.GONE);
                    } else {
                        getView().findViewById(R.id.empty_list).setVisibility(View.VISIBLE);
                    }
                    listView.f();
                }

                @Override
                public int onChangeSwipeMode(int position) {
                    listView.f();
                    return super.onChangeSwipeMode(position);
                }
            });

            // A new list adapter is built on the sorted list at every resume, with selections
            // cleared.
            RecipientAdapter adapter = new RecipientAdapter(getActivity(), addresses, this, getFragmentManager());
            listView.setAdapter(adapter);
            adapter.clearSelections();
            if (addresses.size() > 0) {
                getView().findViewById(R.id.empty_list).setVisibility(View.GONE);
                //Scroll to the bottom of the view hierarchy
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        ((ScrollView) getActivity().findViewById(R.id.scroller)).fullScroll(View.FOCUS_DOWN);
                    }
                });
            } else {
                getView().findViewById(R.id.empty_list).setVisibility(View.VISIBLE);
            }
        }
        // The envelope pager is rebuilt 100 ms later on the main thread from the list as it stands
        // then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshEnvelopes();
            }
        }, 100);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels any pending estimate and hides the shared progress view, so it does not stay up
        // after this screen stops.
        if (fetchTask != null) {
            fetchTask.cancel(true);
        }
        getActivity().findViewById(R.id.progress).setVisibility(View.GONE);
        //Clean up some memory
        System.gc();
    }
}
