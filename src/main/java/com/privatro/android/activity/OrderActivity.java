/*
 * Holds the state of one order while its pages run as fragments, and is the callback target those
 * pages share: each page writes a choice through a setter and reads earlier choices through the
 * getters. onCreate takes the product from the intent extras and the preview and current document
 * from the application, then puts CardTypeFragment at the bottom of the back stack. It then
 * reloads the return and shipping addresses stored in preferences. Confirmed addresses are written
 * back under "ra" and "sa" keys as they are set, while drafts stay in memory.
 */
package com.privatro.android.activity;

import android.Manifest;
import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;
import android.view.View;

import com.privatro.android.R;
import com.privatro.android.PrivaTroApplication;
import com.privatro.android.address.CardTypeFragment;
import com.privatro.android.address.HeaderFragment;
import com.privatro.android.address.RecipientsFragment;
import com.privatro.android.callback.AddressPairCallback;
import com.privatro.android.callback.EnvelopeColorCallback;
import com.privatro.android.callback.EnvelopeCountCallback;
import com.privatro.android.callback.EnvelopeStyleCallback;
import com.privatro.android.callback.ItemListCallback;
import com.privatro.android.callback.ItemListSelectionCallback;
import com.privatro.android.callback.ItemSelectionCallback;
import com.privatro.android.callback.OptionFlagsCallback;
import com.privatro.android.callback.OrderTypeCallback;
import com.privatro.android.callback.ProductCallback;
import com.privatro.android.callback.PromoCodeCallback;
import com.privatro.android.callback.ShippingAddressCallback;
import com.privatro.android.callback.ShippingMethodCallback;
import com.privatro.android.callback.ShippingOptionsCallback;
import com.privatro.android.dialog.PermissionDialog;
import com.privatro.android.model.Design;
import com.privatro.android.model.Estimate;
import com.privatro.android.model.PostalAddress;
import com.privatro.android.model.Product;
import com.privatro.android.model.PromoCode;
import com.privatro.android.model.ShippingOption;
import com.privatro.android.model.Template;
import com.privatro.android.Options.EnvelopeType;
import com.privatro.android.Options.MailMode;
import com.privatro.android.Options.ShareType;
import com.privatro.android.util.DateUtils;
import com.privatro.android.util.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

public class OrderActivity extends DialogHostActivity implements PermissionDialog.PermissionListener,
        EnvelopeCountCallback, ItemListCallback, ShippingMethodCallback, EnvelopeStyleCallback,
        EnvelopeColorCallback, ProductCallback, OrderTypeCallback, OptionFlagsCallback, ItemSelectionCallback,
        PromoCodeCallback, ItemListSelectionCallback, AddressPairCallback, ShippingAddressCallback,
        ShippingOptionsCallback {


    /**
     * Taken from PrivaTroApplication.getCachedBitmap in onCreate; null until then.
     */
    private Bitmap preview;

    /**
     * Set only from the "product" intent extra; without it getProduct, getProductId and
     * getTemplate all return null.
     */
    private Product product;

    /**
     * The application's current document, read once in onCreate and handed out by getOrder.
     */
    private Design order;

    /**
     * Starts as ENVELOPE and is only read afterwards, through getOrderType; reset leaves it as is.
     */
    private EnvelopeType envelopeType;

    /**
     * Holds a color resource id, not a resolved color; the constructor and reset both set it to
     * envelope_white.
     */
    private int envelopeColor;

    private Estimate estimate;

    /**
     * Second flag of setOptionFlags; reset sets it and the other two flags back to false.
     */
    private boolean printRecipientAddresses;

    private boolean includePostage;

    /**
     * Starts at zero and reset puts it back to zero.
     */
    private int envelopeCount;

    /**
     * Follows the return address until a separate shipping address is set, as setReturnAddress and
     * onCreate arrange; confirmed values are persisted under the "sa" keys.
     */
    private PostalAddress shippingAddress;

    /**
     * Kept only in memory; reset clears it and nothing here writes it to preferences.
     */
    private PostalAddress draftReturnAddress;

    private List<ShippingOption> shippingOptions;

    /**
     * Replaced wholesale by setRecipients, which may store null; reset checks for that before
     * clearing.
     */
    private List<PostalAddress> recipients;

    private PostalAddress draftShippingAddress;

    private ShippingOption shippingMethod;

    private boolean printReturnAddress;

    private List<PostalAddress> printedAddresses;

    private PostalAddress returnAddress;

    private PromoCode promoCode;

    private MailMode mailMode;

    private ShareType envelopeOption;

    /**
     * Time of the last back press that was acted on; later presses within 500 ms of it are
     * ignored.
     */
    private long lastBackPressTime;

    private static final String TAG = OrderActivity.class.getSimpleName();

    /**
     * Lists start empty rather than null so the getters and reset can use them at once; addresses,
     * estimate, promo code and modes stay null and the flags false until pages set them.
     */
    public OrderActivity() {
        shippingOptions = new ArrayList<>();
        recipients = new ArrayList<>();
        printedAddresses = new ArrayList<>();
        preview = null;
        envelopeType = EnvelopeType.ENVELOPE;
        envelopeColor = R.color.envelope_white;
        envelopeCount = 0;
        lastBackPressTime = 0;
    }

    /**
     * Pops the current page and, when a header was shown over it, that header too, so one back
     * step removes both.
     */
    private void popFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Reads the top entry at index count - 1, so the back stack must hold at least one entry.
        FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1);
        String tag = entry.getName();
        // A header fragment sits on its own back stack entry above the page it belongs to
        if (tag != null && tag.equals("header")) {
            fragmentManager.popBackStack();
        }
        // Example: with entries selectCardType, page, header, the two queued pops leave
        // selectCardType on top; without a header only the page goes.
        fragmentManager.popBackStack();
    }

    /**
     * Rebuilds the return address from the "ra" preference keys written by saveReturnAddressFields.
     * Returns null when isComplete() is false, so a partly stored address is never used.
     */
    private PostalAddress buildReturnAddress() {
        PostalAddress address = new PostalAddress();
        address.setContactName(PreferenceStore.getString("raName", this));
        address.setStreet(PreferenceStore.getString("raAddress1", this));
        address.setExtendedAddress(PreferenceStore.getString("raAddress2", this));
        address.setLocality(PreferenceStore.getString("raCity", this));
        address.setRegion(PreferenceStore.getString("raState", this));
        address.setPostalCode(PreferenceStore.getString("raZip", this));
        address.setCountry(PreferenceStore.getString("raCountry", this));
        return !address.isComplete() ? null : address;
    }

    /**
     * Keys must stay in step with buildReturnAddress. A null return address writes nothing, so the
     * earlier stored values remain.
     */
    private void saveReturnAddressFields() {
        if (returnAddress != null) {
            PreferenceStore.setString("raName", returnAddress.getContact().getDisplayName(), this);
            PreferenceStore.setString("raAddress1", returnAddress.getStreet(), this);
            PreferenceStore.setString("raAddress2", returnAddress.getExtendedAddress(), this);
            PreferenceStore.setString("raCity", returnAddress.getLocality(), this);
            PreferenceStore.setString("raState", returnAddress.getRegion(), this);
            PreferenceStore.setString("raZip", returnAddress.getPostalCode(), this);
            PreferenceStore.setString("raCountry", returnAddress.getCountry(), this);
        }
    }

    /**
     * Same as buildReturnAddress, but for the shipping address under the "sa" keys.
     */
    private PostalAddress buildShippingAddress() {
        PostalAddress address = new PostalAddress();
        address.setContactName(PreferenceStore.getString("saName", this));
        address.setStreet(PreferenceStore.getString("saAddress1", this));
        address.setExtendedAddress(PreferenceStore.getString("saAddress2", this));
        address.setLocality(PreferenceStore.getString("saCity", this));
        address.setRegion(PreferenceStore.getString("saState", this));
        address.setPostalCode(PreferenceStore.getString("saZip", this));
        address.setCountry(PreferenceStore.getString("saCountry", this));
        return !address.isComplete() ? null : address;
    }

    /**
     * Persists the shipping address. Keys must match buildShippingAddress, and a null address
     * leaves the stored values untouched.
     */
    private void saveShippingAddressFields() {
        if (shippingAddress != null) {
            PreferenceStore.setString("saName", shippingAddress.getContact().getDisplayName(), this);
            PreferenceStore.setString("saAddress1", shippingAddress.getStreet(), this);
            PreferenceStore.setString("saAddress2", shippingAddress.getExtendedAddress(), this);
            PreferenceStore.setString("saCity", shippingAddress.getLocality(), this);
            PreferenceStore.setString("saState", shippingAddress.getRegion(), this);
            PreferenceStore.setString("saZip", shippingAddress.getPostalCode(), this);
            PreferenceStore.setString("saCountry", shippingAddress.getCountry(), this);
        }
    }

    @Override
    public PostalAddress getReturnAddress() {
        return returnAddress;
    }

    /**
     * Hands out the live list, not a copy, so changes a page makes show up here and reset empties
     * what the page holds.
     */
    @Override
    public List<PostalAddress> getRecipients() {
        return recipients;
    }

    @Override
    public List<PostalAddress> getPrintAddresses() {
        return printedAddresses;
    }

    @Override
    public PromoCode getPromoCode() {
        return promoCode;
    }

    /**
     * Clears per-order state before a new flow. product, preview, order, envelopeType and
     * envelopeOption are kept. The lists are emptied in place, so once the list setters have run this
     * empties the lists their callers passed in. Recipients withdrawn by their page (null) stay so.
     */
    public void reset() {
        shippingOptions.clear();
        if (recipients != null) {
            recipients.clear();
        }
        printedAddresses.clear();
        draftReturnAddress = null;
        returnAddress = null;
        draftShippingAddress = null;
        shippingAddress = null;
        estimate = null;
        envelopeColor = R.color.envelope_white;
        mailMode = null;
        shippingMethod = null;
        promoCode = null;
        printReturnAddress = false;
        printRecipientAddresses = false;
        includePostage = false;
        envelopeCount = 0;
    }

    /**
     * Stores and persists the return address. Shipping follows it while no separate shipping
     * address is set: a null return address clears shipping, and an empty shipping slot takes the
     * return address. When next is true the current page is popped.
     */
    @Override
    public void setReturnAddress(PostalAddress address, boolean next) {
        returnAddress = address;
        saveReturnAddressFields();
        if (address == null) {
            shippingAddress = null;
        }
        // Example: with shipping S already set, changing return to R leaves shipping S; setting
        // return to null and then to R leaves shipping R.
        if (shippingAddress == null) {
            shippingAddress = address;
        }
        if (next) {
            popFragment();
        }
    }

    @Override
    public void setEnvelopeColor(int color) {
        envelopeColor = color;
    }

    @Override
    public void setMailingOption(MailMode mode) {
        mailMode = mode;
    }

    @Override
    public void setEnvelopeOption(ShareType option) {
        envelopeOption = option;
    }

    @Override
    public void setPromoCode(PromoCode code) {
        promoCode = code;
    }

    /**
     * Called when the user agrees in PermissionDialog; asks for reading and writing contacts with
     * request code 5, and the outcome arrives in onRequestPermissionsResult.
     */
    @Override
    public void onAccept() {
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, 5);
    }

    /**
     * Requests go through ActivityCompat on this activity, so the result is handed on to the page,
     * which handles its own request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                .onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void setShippingMethod(ShippingOption option) {
        shippingMethod = option;
    }

    @Override
    public void setEstimate(Estimate estimate) {
        this.estimate = estimate;
    }

    /**
     * Adds a HeaderFragment with the given text into fragment_header, on a back stack entry named
     * "header", the name popFragment looks for. Nothing happens when the layout lacks that
     * container or a fragment with this tag is already added, so repeated calls for one page add a
     * single header. Before the add, the parent of any header_text view in other fragments is
     * hidden so only the new header shows.
     */
    public void showHeader(String text, String tag) {
        View view = findViewById(R.id.fragment_header);
        if (view != null) {
            Fragment fragment = new HeaderFragment();
            Bundle args = new Bundle();
            args.putString("headerText", text);
            fragment.setArguments(args);
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager.findFragmentByTag(tag) == null) {
                List<Fragment> fragments = fragmentManager.getFragments();
                // getFragments can hold null slots and fragments without a view, so both are
                // skipped.
                for (Fragment f : fragments) {
                    if (f != null && f.getView() != null) {
                        View headerText = f.getView().findViewById(R.id.header_text);
                        if (headerText != null) {
                            View headerLayout = (View) headerText.getParent();
                            headerLayout.setVisibility(View.GONE);
                        }
                    }
                }
                // commitAllowingStateLoss lets the header be added even after state was saved,
                // accepting that such a header may not come back on restore.
                fragmentManager.beginTransaction()
                        .add(R.id.fragment_header, fragment, tag)
                        .addToBackStack("header")
                        .commitAllowingStateLoss();
            }
        }
    }

    /**
     * Called when an address picker returns: one plain pop removes the picker's entry, and a
     * non-empty list is handed to the fragment tagged "recipients". A null or empty list only
     * pops.
     */
    @Override
    public void onAddressesPicked(List<PostalAddress> itemList) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.popBackStack();
        if (itemList != null && itemList.size() > 0) {
            // The pop is still queued here, so the recipients fragment is found by tag while it
            // may still sit beneath the picker; the cast assumes it is a RecipientsFragment.
            Fragment fragment = fragmentManager.findFragmentByTag("recipients");
            ((RecipientsFragment) fragment).addAddresses(itemList);
        }
    }

    /**
     * Flag order matters: one is read back by isPrintReturnAddress, two by
     * isPrintRecipientAddress and three by isIncludePostage.
     */
    @Override
    public void setOptionFlags(boolean one, boolean two, boolean three) {
        printReturnAddress = one;
        printRecipientAddresses = two;
        includePostage = three;
    }

    @Override
    public void setEnvelopeCount(int count) {
        envelopeCount = count;
    }

    /**
     * Unlike setReturnAddress this leaves the return address alone. A null address clears the
     * value in memory but writes nothing, so the stored "sa" values come back on the next
     * onCreate.
     */
    @Override
    public void setShippingAddress(PostalAddress address, boolean next) {
        shippingAddress = address;
        saveShippingAddressFields();
        if (next) {
            popFragment();
        }
    }

    /**
     * Stored in draftShippingAddress, which getDraftShippingAddress returns.
     */
    @Override
    public void setDraftShippingAddress(PostalAddress address, boolean next) {
        // Not written to preferences, unlike setShippingAddress; reset clears it.
        draftShippingAddress = address;
        if (next) {
            popFragment();
        }
    }

    /**
     * Stored in draftReturnAddress, which getDraftReturnAddress returns.
     */
    @Override
    public void setDraftReturnAddress(PostalAddress address, boolean next) {
        // Kept only in memory, like the shipping draft.
        draftReturnAddress = address;
        if (next) {
            popFragment();
        }
    }

    /**
     * Keeps the caller's list itself, so a later reset clears that list in place.
     */
    @Override
    public void setShippingOptions(List<ShippingOption> options) {
        shippingOptions = options;
    }

    /**
     * May store null; getRecipients then returns null and reset skips clearing.
     */
    @Override
    public void setRecipients(List<PostalAddress> addresses) {
        recipients = addresses;
    }

    /**
     * Keeps the caller's list itself; reset clears it in place.
     */
    @Override
    public void setPrintAddresses(List<PostalAddress> items) {
        printedAddresses = items;
    }

    @Override
    public PostalAddress getDraftReturnAddress() {
        return draftReturnAddress;
    }

    @Override
    public String getProductId() {
        return product != null ? product.getProductId() : null;
    }

    public Bitmap getPreview() {
        return preview;
    }

    @Override
    public int getEnvelopeColor() {
        return envelopeColor;
    }

    @Override
    public EnvelopeType getOrderType() {
        return envelopeType;
    }

    @Override
    public MailMode getMailingOption() {
        return mailMode;
    }

    @Override
    public ShareType getEnvelopeOption() {
        return envelopeOption;
    }

    @Override
    public boolean isPrintReturnAddress() {
        return printReturnAddress;
    }

    /**
     * When a fragment tagged "success" exists, the user goes back to MainActivity: CLEAR_TOP drops
     * activities stacked above an existing MainActivity, and this one finishes. Otherwise presses
     * within 500 ms of the last handled one are dropped. For example, with a press handled at
     * 1000, one at 1300 is ignored and leaves the timestamp alone, so one at 1600 is handled. With
     * more than two entries the current page goes; with two or fewer the activity slides out.
     */
    @Override
    public void onBackPressed() {
        long now = DateUtils.currentTimeMillis();
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment success = fragmentManager.findFragmentByTag("success");
        if (success != null) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else if (now - lastBackPressTime > 500) {
            if (fragmentManager.getBackStackEntryCount() > 2) {
                popFragment();
            } else {
                super.finish();
                overridePendingTransition(R.anim.stay, R.anim.slide_out);
            }
            lastBackPressTime = now;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);
        Bundle arguments = getIntent().getExtras();
        // Without the "product" extra, product stays null.
        if (arguments != null && arguments.containsKey("product")) {
            product = (Product) arguments.get("product");
        }
        // The preview and document come from the application, not from the intent.
        preview = PrivaTroApplication.getCachedBitmap();
        order = PrivaTroApplication.getCurrentDocument();
        if (findViewById(R.id.fragment_container) != null) {
            // On recreation the fragment manager restores the pages itself; this early return also
            // skips the address reload below.
            if (savedInstanceState != null) {
                return;
            }
            // Clears per-order fields before the first page; product, preview and order read just
            // above survive it.
            reset();
            Fragment fragment = new CardTypeFragment();
            // CardTypeFragment becomes the bottom entry, "selectCardType", the first of the
            // entries onBackPressed counts.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, fragment)
                    .addToBackStack("selectCardType")
                    .commit();
        }
        // Order matters: the return address is applied first and fills the empty shipping slot,
        // then a complete stored shipping address overrides it.
        setReturnAddress(buildReturnAddress(), false);
        PostalAddress address = buildShippingAddress();
        // An incomplete stored shipping address yields null, so shipping stays equal to the return
        // address.
        if (address != null) {
            setShippingAddress(address, false);
        }
    }

    /**
     * Home finishes at once, skipping onBackPressed's success check, page pops and 500 ms delay.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Enables the up arrow on each resume; getActionBar is null when the theme has no action bar.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean isPrintRecipientAddress() {
        return printRecipientAddresses;
    }

    @Override
    public boolean isIncludePostage() {
        return includePostage;
    }

    @Override
    public ShippingOption getShippingMethod() {
        return shippingMethod;
    }

    @Override
    public int getEnvelopeCount() {
        return envelopeCount;
    }

    @Override
    public PostalAddress getShippingAddress() {
        return shippingAddress;
    }

    @Override
    public PostalAddress getDraftShippingAddress() {
        return draftShippingAddress;
    }

    public Design getOrder() {
        return order;
    }

    /**
     * Null when no product extra was given.
     */
    public Template getTemplate() {
        return product != null ? product.getTemplate() : null;
    }

    @Override
    public Estimate getEstimate() {
        return estimate;
    }

    @Override
    public List<ShippingOption> getShippingOptions() {
        return shippingOptions;
    }

    @Override
    public Product getProduct() {
        return product;
    }

}
