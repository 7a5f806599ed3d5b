/*
 * Lets the user add a postal address to a device contact through a form and saves it to the
 * Android contacts provider. When the arguments carry "contactId", onCreateView reads that
 * contact's display name, splits it to prefill first and last name, and looks up one of its raw
 * contact ids. Those values stay in fields for the Done button that onResume puts in the action
 * bar. On click, the handler checks the form, composes a name, queues insert operations, runs them
 * as one batch and reports the resulting ids to the fragment tagged "contacts".
 */
package com.privatro.android.address;

import android.app.ActionBar;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.privatro.android.R;
import com.privatro.android.callback.PairSelectionListener;
import com.privatro.android.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A fragment for adding a name and postal address to a device contact.
 */
public class AddContactFragment extends Fragment {
    /**
     * Log tag passed to Logger when the contact batch fails.
     */
    private static final String tag = AddContactFragment.class.getSimpleName();
    /**
     * Display name read from the provider for the contact in the arguments; it stays null when
     * there is no such contact or no row. At save, a composed name that differs from it sends the
     * save down the new-contact path.
     */
    private String displayName;

    /**
     * Zero means no existing contact. After a successful save it holds the id parsed from the
     * raw_contacts result URI, so it is a raw contact id on the new-contact path and the original
     * contact id otherwise.
     */
    private int contactId = 0;
    /**
     * Id of the first raw contact row found for contactId, or 0. With an existing contact, an
     * unchanged name and this still 0, no operation is queued and an empty batch is applied.
     */
    private int rawContactId = 0;

    private boolean isFormComplete() {
        View v = getView();
        if (v != null) {
            EditText editFirstName = (EditText) v.findViewById(R.id.edit_first_name);
            EditText editLastName = (EditText) v.findViewById(R.id.edit_last_name);
            EditText editAddress1 = (EditText) v.findViewById(R.id.edit_address1);
            EditText editCity = (EditText) v.findViewById(R.id.edit_city);
            EditText editZip = (EditText) v.findViewById(R.id.edit_zip);
            Spinner spinnerCountry = (Spinner) v.findViewById(R.id.spinner_country);
            boolean firstFilled = editFirstName.getText().toString().length() > 0;
            boolean lastFilled = editLastName.getText().toString().length() > 0;
            boolean address1Filled = editAddress1.getText().toString().length() > 0;
            boolean cityFilled = editCity.getText().toString().length() > 0;
            boolean zipFilled = editZip.getText().toString().length() > 0;
            boolean countryFilled = spinnerCountry.getSelectedItem().toString().length() > 0;
            return firstFilled && lastFilled && address1Filled && cityFilled && zipFilled && countryFilled;
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        String firstName = "";
        String lastName = "";
        
        Bundle args = getArguments();
        if ((args != null) && (args.containsKey("contactId"))) {
            contactId = args.getInt("contactId", 0);
            ContentResolver resolver = getActivity().getContentResolver();
            String[] nameProjection = { ContactsContract.Contacts.DISPLAY_NAME };
            String selection = ContactsContract.Contacts._ID + " = ?";
            String[] selectionArgs = { String.valueOf(contactId) };
            // Looks up the display name by the contact's _ID with a bound argument; a null cursor
            // or no row leaves both name fields empty.
            Cursor nameCursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, nameProjection, selection, selectionArgs, null);
            if (nameCursor != null) {
                if (nameCursor.moveToFirst()) {
                    displayName = nameCursor.getString(0);
                    if (displayName != null) {
                        // split full name into first and last name components
                        String[] arr = displayName.split(" ");
                        // A single word goes to first name: "Cher" gives first "Cher" and last "".
                        // Otherwise the last token is the last name and the rest, rejoined by
                        // spaces, is the first name: "Mary Ann Smith" gives "Mary Ann" and
                        // "Smith". Splitting on one space keeps empty tokens, so " Bob" gives
                        // first "" and last "Bob".
                        if (arr.length == 1) {
                            firstName = displayName;
                            lastName = "";
                        }
                        else if (arr.length > 1) {
                            // todo: internationalized naming scheme
                            lastName = arr[arr.length-1];
                            String firstBuilder = "";
                            for (int i=0; i < arr.length-1; i++) {
                                firstBuilder = firstBuilder + arr[i] + " ";
                            }
                            firstName = firstBuilder.trim();
                        }
                    }
                }
                nameCursor.close();
            }

            String[] rawProjection = { ContactsContract.RawContacts._ID };
            selection = ContactsContract.RawContacts.CONTACT_ID + " = ?";
            selectionArgs = new String[] { String.valueOf(contactId) };
            // Raw contacts belonging to the contact; when it aggregates several, only the first
            // returned row is kept.
            Cursor rawCursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI, rawProjection, selection, selectionArgs, null);
            if (rawCursor != null) {
                if (rawCursor.moveToFirst()) {
                    rawContactId = Integer.valueOf(rawCursor.getString(0));
                }
                rawCursor.close();
            }
        }

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View v = inflater.inflate(R.layout.fragment_add_contact, container, false);
        EditText editFirstName = (EditText) v.findViewById(R.id.edit_first_name);
        EditText editLastName = (EditText) v.findViewById(R.id.edit_last_name);

        editFirstName.setText(firstName);
        editLastName.setText(lastName);

        final EditText editState = (EditText) v.findViewById(R.id.edit_state);
        final EditText editCity = (EditText) v.findViewById(R.id.edit_city);
        final EditText editZip = (EditText) v.findViewById(R.id.edit_zip);
        // On the keyboard's Next action in the city field, focus moves to zip and a click is then
        // performed on the state field. Returning true consumes the action so the default Next
        // handling does not also run; other actions return false.
        editCity.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                boolean consumed = false;
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    editZip.requestFocus();
                    editState.performClick();
                    consumed = true;
                }
                return consumed;
            }
        });

        Spinner spinnerCountry = (Spinner) v.findViewById(R.id.spinner_country);
        String[] countries = getResources().getStringArray(R.array.country_list);
        List<String> countryList = Arrays.asList(countries);
        // Entries come from the country_list array resource. The spinner preselects the first
        // entry, so isFormComplete checks that entry's text unless the user picks another.
        spinnerCountry.setAdapter(new ArrayAdapter(getActivity(), R.layout.state_dropdown_item, countryList));

        return v;
    }

    @Override
    public void onResume() {
        // Runs on every resume, so the custom Done view is set again and given a fresh click
        // listener each time.
        super.onResume();

        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        // Select the custom mode by inflating layout and setting it to actionbar
        actionBar.setCustomView(R.layout.done_button);
        TextView v = (TextView) actionBar.getCustomView().findViewById(R.id.btn_done);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An incomplete form only reveals the validation text and returns; nothing is
                // written to the provider.
                if (!isFormComplete()) {
                    View doneFeedbackTextView = getView().findViewById(R.id.validation_text);
                    doneFeedbackTextView.setVisibility(View.VISIBLE);
                    return;
                }

                String name;
                View v = getView();
                EditText editFirstName = (EditText) v.findViewById(R.id.edit_first_name);
                EditText editLastName = (EditText) v.findViewById(R.id.edit_last_name);
                EditText editSpouseFirstName = (EditText) v.findViewById(R.id.edit_spouse_first_name);
                EditText editSpouseLastName = (EditText) v.findViewById(R.id.edit_spouse_last_name);
                // Spouse names are joined only when both spouse fields are filled. With John Doe
                // and spouse Jane Doe the name is "John + Jane Doe"; with spouse Jane Roe it is
                // "John Doe + Jane Roe"; with either spouse field empty it is "John Doe". The
                // last-name match is case-sensitive.
                if ((!editSpouseFirstName.getText().toString().equals("")) && (!editSpouseLastName.getText().toString().equals(""))) {
                    if (editSpouseLastName.getText().toString().equals(editLastName.getText().toString())) {
                        name = String.format("%s + %s %s", editFirstName.getText().toString(), editSpouseFirstName.getText().toString(), editLastName.getText().toString());
                    }
                    else {
                        name = String.format("%s %s + %s %s", editFirstName.getText().toString(), editLastName.getText().toString(), editSpouseFirstName.getText().toString(), editSpouseLastName.getText().toString());
                    }
                }
                else {
                    name = String.format("%s %s", editFirstName.getText().toString(), editLastName.getText().toString());
                }

                EditText editAddress1 = (EditText) v.findViewById(R.id.edit_address1);
                EditText editAddress2 = (EditText) v.findViewById(R.id.edit_address2);
                EditText editCity = (EditText) v.findViewById(R.id.edit_city);
                EditText editZip = (EditText) v.findViewById(R.id.edit_zip);
                EditText editState = (EditText) v.findViewById(R.id.edit_state);
                Spinner spinnerCountry = (Spinner) v.findViewById(R.id.spinner_country);
                // The two lines are joined by a newline and then trimmed, so an empty second line
                // leaves "1 Main St" rather than "1 Main St\n".
                String address = (editAddress1.getText().toString() + "\n" + editAddress2.getText().toString()).trim();

                ContentResolver resolver = getActivity().getContentResolver();
                ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

                // A new raw contact with name and address is created when no contact was passed in
                // or the composed name no longer equals the stored display name. Example: a
                // contact named "Mary Ann Smith", saved with the same names and no spouse, matches
                // and takes the else branch. Adding a spouse changes the name, so a separate
                // contact is created and the old one is left as it was.
                if ((contactId == 0) || (!name.equals(displayName))) {
                    // Operation 0 is the raw contact, inserted with null account type and name.
                    ops.add(
                            ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                                    .build()
                    );
                    // Back reference 0 fills RAW_CONTACT_ID with the id returned by operation 0.
                    ops.add(
                            ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
                                    .build()
                    );
                    contactId = 0;
                    // contactId is now 0, so the back reference points at the new raw contact
                    ops.add(
                            ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, contactId)
                                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, address)
                                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, editCity.getText().toString())
                                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, editState.getText().toString())
                                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, spinnerCountry.getSelectedItem().toString())
                                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, editZip.getText().toString())
                                    .build()
                    );
                }
                else if (rawContactId != 0) {
                    // Existing contact with an unchanged name: one postal row is added to the
                    // known raw contact, typed TYPE_OTHER through the DATA2 column, which
                    // StructuredPostal uses for its type. The contact's name rows are left
                    // untouched.
                    ops.add(
                            ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, address)
                                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, editCity.getText().toString())
                                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, editState.getText().toString())
                                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, spinnerCountry.getSelectedItem().toString())
                                    .withValue(ContactsContract.CommonDataKinds.Contactables.DATA2, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER)
                                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, editZip.getText().toString())
                                    .build()
                    );
                }

                int addressRowId = 0;
                String resultUri;
                try {
                    // All operations run as one batch. On any exception it is logged and shown,
                    // and the form stays for another try.
                    ContentProviderResult[] results = resolver.applyBatch(ContactsContract.AUTHORITY, ops);
                    // Example on the new-contact path: results for raw_contacts/57, data/301 and
                    // data/302 leave contactId 57 and addressRowId 302, the postal row.
                    for (ContentProviderResult r : results) {
                        resultUri = r.uri.toString();
                        // Results are distinguished by URI path. The raw contact's id replaces
                        // contactId, and each data row overwrites addressRowId, so the postal row
                        // inserted last wins.
                        if (resultUri.contains("raw_contacts")) {
                            contactId = (int) ContentUris.parseId(r.uri);
                        }
                        else if (resultUri.contains("data")) {
                            addressRowId = (int) ContentUris.parseId(r.uri);
                        }
                    }
                }
                catch (Exception e) {
                    // contactId was already reset to 0 on the new-contact path, so another click
                    // takes that path again.
                    Logger.logException(tag, e);
                    Toast.makeText(getActivity(), R.string.contact_save_error, Toast.LENGTH_LONG).show();
                    return;
                }

                // hide keyboard
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden only after a successful batch, before control passes to
                // the listener.
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // The fragment tagged "contacts" must be in the same FragmentManager and implement
                // PairSelectionListener, or the cast or the call fails.
                PairSelectionListener listener = (PairSelectionListener) getFragmentManager().findFragmentByTag("contacts");
                // Receives contactId as updated above and the id of the last data row inserted,
                // which is 0 when none was inserted.
                listener.onAddressSaved(contactId, addressRowId);
            }
        });
    }

}
