/*
 * Lets the user type or pick a postal address for one of three roles (return, shipping or
 * recipient) and passes it to that role's callback when Done is tapped. The role comes from the
 * arguments read in onCreateView. onResume then loads the role's draft, or else its saved address,
 * into the form and wires the action bar's Done button. Choosing from contacts first checks
 * READ_CONTACTS, then stores the typed fields as a draft and swaps in AddressContactsFragment on
 * the back stack, so coming back re-runs onResume with that draft. The address field is shared by
 * collectAddress, onResume and the Done handler.
 */
package com.privatro.android.address;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.privatro.android.R;
import com.privatro.android.callback.AddressPairCallback;
import com.privatro.android.callback.PrimarySecondaryItems;
import com.privatro.android.callback.ShippingAddressCallback;
import com.privatro.android.dialog.PermissionDialog;
import com.privatro.android.model.Contact;
import com.privatro.android.model.PostalAddress;

import java.util.Arrays;
import java.util.List;

/**
 * Needs a host activity that implements the return, shipping and permission callbacks; without any
 * of them onAttach fails with a ClassCastException.
 */
public class AddressEditorFragment extends Fragment {
    private final static String TAG = AddressEditorFragment.class.getSimpleName();

    /**
     * Argument keys: newInstance writes them, onCreateView reads the type and onResume reads the
     * country flag.
     */
    private static final String KEY_ADDRESS_TYPE = "addressType";
    private static final String KEY_IS_COUNTRY_SHOWN = "isCountryShown";

    /**
     * Role used when the arguments carry no type or an unknown one; it decides which callback pair
     * every read and write goes through.
     */
    private AddressContactsFragment.AddressType addressType = AddressContactsFragment.AddressType.RETURN;
    /**
     * Latest address, loaded in onResume or rebuilt from the form by collectAddress; null means
     * the form is shown empty.
     */
    private PostalAddress address;

    private AddressPairCallback returnListener;
    private ShippingAddressCallback shippingListener;
    /**
     * Null unless a fragment tagged "recipients" existed at attach time, so every RECIPIENT path
     * checks it first.
     */
    private PrimarySecondaryItems recipientListener;
    private PermissionDialog.PermissionListener permissionListener;

    /**
     * A null addressType leaves the key out, so the fragment runs as RETURN; showCountry is always
     * stored and decides in onResume whether the country spinner is visible.
     */
    public static AddressEditorFragment newInstance(
            String addressType, boolean showCountry) {
        AddressEditorFragment instance = new AddressEditorFragment();
        Bundle args = new Bundle();

        if (addressType != null) {
            args.putString(KEY_ADDRESS_TYPE, addressType);
        }

        args.putBoolean(KEY_IS_COUNTRY_SHOWN, showCountry);

        instance.setArguments(args);
        return instance;
    }

    /**
     * Stores whatever is typed so far as the draft entry before opening contacts. onResume reads
     * that entry before the saved one, so coming back refills the form with it.
     */
    private void showContactPicker() {
        collectAddress();

        AddressContactsFragment addressFragment = new AddressContactsFragment();
        Bundle args = new Bundle();
        switch (addressType) {
            case RETURN:
                returnListener.setDraftReturnAddress(address, false);
                args.putString("addressType", "returnAddress");
                break;
            case SHIPPING:
                shippingListener.setDraftShippingAddress(address, false);
                args.putString("addressType", "shippingAddress");
                break;
            case RECIPIENT:
                if (recipientListener != null)
                    recipientListener.setDraftRecipient(address, false);
                args.putString("addressType", "recipientAddress");
                args.putBoolean("multiSelect", false);
                break;
        }


        addressFragment.setArguments(args);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in, android.R.anim.fade_out,
                android.R.anim.fade_in, R.anim.slide_out);
        // Replacing on the back stack means Back pops the picker and resumes this editor, whose
        // onResume then reads the draft stored above.
        ft.replace(R.id.fragment_container, addressFragment, "contacts");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Returns false when the view is gone. Street line two and state may be empty; the other five
     * fields must be non-empty.
     */
    private boolean isFormFilled() {
        View root = getView();

        if (root != null) {
            EditText name = (EditText) root.findViewById(R.id.edit_name);
            EditText address1 = (EditText) root.findViewById(R.id.edit_address1);
            EditText city = (EditText) root.findViewById(R.id.edit_city);
            EditText zipcode = (EditText) root.findViewById(R.id.edit_zip);
            Spinner country = (Spinner) root.findViewById(R.id.spinner_country);

            // The spinner is read even when hidden, where onResume has selected entry 0, so that
            // entry's text decides the country part of this check.
            return name.getText().toString().length() > 0 &&
                    address1.getText().toString().length() > 0 &&
                    city.getText().toString().length() > 0 &&
                    zipcode.getText().toString().length() > 0 &&
                    country.getSelectedItem().toString().length() > 0;
        }
        return false;
    }

    /**
     * Rebuilds address from the current widgets; does nothing when the view is gone, leaving the
     * previous address in place.
     */
    private void collectAddress() {
        View root = getView();

        if (root != null) {
            EditText name = (EditText) root.findViewById(R.id.edit_name);
            EditText address1 = (EditText) root.findViewById(R.id.edit_address1);
            EditText address2 = (EditText) root.findViewById(R.id.edit_address2);
            EditText city = (EditText) root.findViewById(R.id.edit_city);
            EditText state = (EditText) root.findViewById(R.id.edit_state);
            EditText zipcode = (EditText) root.findViewById(R.id.edit_zip);
            Spinner country = (Spinner) root.findViewById(R.id.spinner_country);

            // The row id of the address being replaced is carried over so the rebuilt one keeps
            // the same row; with no previous address it is 0.
            int id = 0;

            if (address != null) {
                id = address.getRowId();
            }

            // A new object is built on each call, so an address already passed to a callback is
            // not edited in place by later calls.
            address = new PostalAddress();
            Contact contact = new Contact();
            contact.setDisplayName(name.getText().toString());
            address.setRowId(id);
            address.setContact(contact);
            address.setStreet(address1.getText().toString());
            address.setExtendedAddress(address2.getText().toString());
            address.setLocality(city.getText().toString());
            address.setRegion(state.getText().toString());
            address.setPostalCode(zipcode.getText().toString());
            address.setCountry(country.getSelectedItem().toString());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // All activities using this fragment MUST implement these callbacks
        returnListener = (AddressPairCallback) activity;
        shippingListener  = (ShippingAddressCallback) activity;
        permissionListener = (PermissionDialog.PermissionListener) activity;

        // The recipient callback comes from a fragment tagged "recipients", not from the activity;
        // it stays null when no such fragment is found.
        Fragment recipients = getFragmentManager().findFragmentByTag("recipients");
        if (recipients != null) {
            recipientListener = (PrimarySecondaryItems) recipients;
        }

        // Hide the header
        View headerContainer = activity.findViewById(R.id.fragment_header);
        if (headerContainer != null) {
            headerContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_address_form, container, false);

        // Maps the stored type string onto the role; any other value keeps the RETURN default.
        // These are the same strings showContactPicker passes to the picker.
        if (getArguments() != null && getArguments().containsKey(KEY_ADDRESS_TYPE)) {
            String destination = getArguments().getString(KEY_ADDRESS_TYPE);
            if (destination.equals("recipientAddress")) {
                addressType = AddressContactsFragment.AddressType.RECIPIENT;
            } else if (destination.equals("returnAddress")) {
                addressType = AddressContactsFragment.AddressType.RETURN;
            } else if (destination.equals("shippingAddress")) {
                addressType = AddressContactsFragment.AddressType.SHIPPING;
            }
        }

        Button contactBtn = (Button) mainView.findViewById(R.id.btn_select_from_contacts);
        contactBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When permission is missing, the picker is not opened here; it opens later
                // through onRequestPermissionsResult once access is granted.
                if (canReadContacts(getActivity(), permissionListener)) {
                    showContactPicker();
                }
            }
        });
        return mainView;
    }

    /**
     * Granted: true, and the page opens the picker at once. Otherwise false after asking: with a
     * rationale needed, the explanation dialog; else the listener's onAccept takes over, and a
     * later grant for request code 5 opens the picker in the page's onRequestPermissionsResult.
     */
    static boolean canReadContacts(FragmentActivity activity, PermissionDialog.PermissionListener listener) {
        int permission = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.READ_CONTACTS);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is false both before the first request and
            // after the user chose not to be asked again, so both of those cases go to onAccept.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.READ_CONTACTS)) {
                PermissionDialog dialog = PermissionDialog.newInstance(
                        activity.getString(R.string.permission_contacts));
                dialog.show(activity.getSupportFragmentManager(),
                        PermissionDialog.TAG);
            } else {
                listener.onAccept();
            }
            return false;
        }
        return true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so no callback keeps the detached activity or fragment reachable.
        recipientListener = null;
        returnListener = null;
        shippingListener = null;
        permissionListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard when the editor is paused so it does not stay up over whatever
        // replaces this screen.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 5:
                // An empty result array, as when the request is interrupted, is treated like a
                // denial and only shows the toast.
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    showContactPicker();
                } else {
                    Toast.makeText(getActivity(),
                            R.string.permission_no_contacts, Toast.LENGTH_LONG).show();
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The action bar is switched to a custom view holding Done; its listener is set again on
        // each resume so it acts on the current addressType.
        ActionBar ab = getActivity().getActionBar();
        ab.setDisplayShowHomeEnabled(false);
        ab.setDisplayShowTitleEnabled(false);
        ab.setDisplayShowCustomEnabled(true);
        ab.setCustomView(R.layout.done_button);

        TextView doneButton = (TextView) ab.getCustomView().findViewById(R.id.btn_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The draft entry is cleared before the saved one is set. The next onResume
                // then falls back to this saved address instead of an old draft.
                if (isFormFilled()) {
                    collectAddress();
                    switch (addressType) {
                        case RETURN:
                            returnListener.setDraftReturnAddress(null, false);
                            returnListener.setReturnAddress(address, true);
                            break;
                        case SHIPPING:
                            shippingListener.setDraftShippingAddress(null, false);
                            shippingListener.setShippingAddress(address, true);
                            break;
                        case RECIPIENT:
                            if (recipientListener != null)
                                recipientListener.setRecipient(address, true);
                            break;
                    }
                } else {
                    // Nothing is saved; the validation message is shown and the typed text stays
                    // in place.
                    View root = getView();
                    root.findViewById(R.id.validation_text).setVisibility(View.VISIBLE);
                }
            }
        });

        // Get any saved value, or a default value, then set it on the form

        switch (addressType) {
            // A draft or picked contact wins over the saved address. When both are
            // null the form is cleared below.
            case RETURN:
                address = returnListener.getDraftReturnAddress();
                if (address == null)
                    address = returnListener.getReturnAddress();
                break;
            case SHIPPING:
                address = shippingListener.getDraftShippingAddress();
                if (address == null)
                    address = shippingListener.getShippingAddress();
                break;
            case RECIPIENT:
                // As in the done button, there is no listener without a "recipients" fragment.
                if (recipientListener == null)
                    break;
                address = recipientListener.getDraftRecipient();
                if (address == null)
                    address = recipientListener.getRecipient();
                break;
        }

        final View root = getView();

        EditText name = (EditText) root.findViewById(R.id.edit_name);
        EditText address1 = (EditText) root.findViewById(R.id.edit_address1);
        EditText address2 = (EditText) root.findViewById(R.id.edit_address2);
        EditText city = (EditText) root.findViewById(R.id.edit_city);
        EditText state = (EditText) root.findViewById(R.id.edit_state);
        final EditText zipcode = (EditText) root.findViewById(R.id.edit_zip);
        Spinner country = (Spinner) root.findViewById(R.id.spinner_country);

        // The adapter is rebuilt from the country_list array on every resume, which resets the
        // spinner before the selection below is applied.
        String[] countryArray = getResources().getStringArray(R.array.country_list);

        List<String> countryList = Arrays.asList(countryArray);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                R.layout.state_dropdown_item, countryList);

        country.setAdapter(adapter);

        final boolean showCountry = getArguments().getBoolean(KEY_IS_COUNTRY_SHOWN);
        // A hidden spinner still keeps a selection, which collectAddress and isFormFilled read.
        country.setVisibility(showCountry ? View.VISIBLE: View.GONE);

        // Next from the city field moves focus to the zip field and clicks the state field;
        // returning true stops the default focus move, so the state field is skipped for typing.
        city.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    zipcode.requestFocus();
                    state.performClick();
                    return true;
                }
                return false;
            }
        });

        if (address != null) {
            name.setText(address.getContact().getDisplayName());
            address1.setText(address.getStreet());
            address2.setText(address.getExtendedAddress());
            city.setText(address.getLocality());
            state.setText(address.getRegion());
            zipcode.setText(address.getPostalCode());

            // Finds the stored country's position in the list. Example: list A, B, C with stored C
            // gives index 2 and a match; a null or unknown country leaves no match, and the index
            // then equals the list size and is not used.
            boolean countryInList = false;
            int index = 0;
            for (String c : countryList) {
                if (address.getCountry() != null && address.getCountry().equals(c)) {
                    countryInList = true;
                    break;
                }
                index++;
            }

            // With the spinner hidden, a stored country other than entry 0 is dropped in favour of
            // entry 0 and the user is told so.
            if (countryInList) {
                if (showCountry) {
                    country.setSelection(index);
                } else {
                    country.setSelection(0);
                    if (index != 0) {
                        Toast.makeText(getActivity(), R.string.unable_to_ship_outside_us, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                country.setSelection(0);
            }

        } else {
            // No draft or saved address: all fields are blanked and entry 0 selected, so nothing
            // typed earlier stays in the form.
            name.setText("");
            address1.setText("");
            address2.setText("");
            city.setText("");
            state.setText("");
            zipcode.setText("");
            country.setSelection(0);
        }
    }
}
