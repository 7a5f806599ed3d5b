/*
 * Binds device contacts into a sectioned list. Each row shows a photo, the name and a checkbox,
 * and once checked it also shows the contact's postal addresses and an add-new button. The
 * constructor used fixes addressType and sets exactly one matching callback, and applySelection
 * routes each chosen address to it. In single-select mode a chosen complete address is applied at
 * once. In multi-select mode selections build up in selectedContacts and selectedAddresses, which
 * bindView reads to restore checkbox states on recycled rows.
 */
package com.privatro.android.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privatro.android.R;
import com.privatro.android.address.AddressContactsFragment;
import com.privatro.android.callback.AddressPairCallback;
import com.privatro.android.callback.IntSelectionListener;
import com.privatro.android.callback.PrimarySecondaryItems;
import com.privatro.android.callback.ShippingAddressCallback;
import com.privatro.android.model.Contact;
import com.privatro.android.model.PostalAddress;
import com.privatro.android.util.ImageManager;
import com.privatro.android.util.Logger;
import com.privatro.android.widget.AddressItemView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ContactCursorAdapter extends CursorAdapter {
    private static final String TAG = ContactCursorAdapter.class.getSimpleName();
    /**
     * Fixed at construction; false applies each chosen address immediately, and true accumulates
     * selections.
     */
    private boolean multiSelect = false;
    /**
     * A new Contact is built from the cursor on every bind, so membership checks here rely on
     * Contact.equals.
     */
    private List<Contact> selectedContacts = new ArrayList<>();
    private List<PostalAddress> selectedAddresses = new ArrayList<>();
    // 0 means contact photos are loaded
    private int photoMode = 0;
    private PrimarySecondaryItems recipientListener;
    private IntSelectionListener addNewListener;
    private ShippingAddressCallback shippingListener;
    private AddressPairCallback returnListener;
    private AddressContactsFragment.AddressType addressType;


    public ContactCursorAdapter(Context context, PrimarySecondaryItems recipientListener,
            IntSelectionListener addNewListener, boolean multiSelect) {
        // Starts with no cursor. The flags Integer.MIN_VALUE carry neither FLAG_AUTO_REQUERY nor
        // FLAG_REGISTER_CONTENT_OBSERVER, so rows appear only once a cursor is swapped in, and the
        // adapter does not observe that cursor itself.
        super(context, null, Integer.MIN_VALUE);
        this.multiSelect = multiSelect;
        this.recipientListener = recipientListener;
        this.addNewListener = addNewListener;
        this.addressType = AddressContactsFragment.AddressType.RECIPIENT;
    }

    public ContactCursorAdapter(Context context, AddressPairCallback returnListener,
            IntSelectionListener addNewListener, boolean multiSelect) {
        super(context, null, Integer.MIN_VALUE);
        this.multiSelect = multiSelect;
        this.returnListener = returnListener;
        this.addNewListener = addNewListener;
        this.addressType = AddressContactsFragment.AddressType.RETURN;
    }

    public ContactCursorAdapter(Context context, ShippingAddressCallback shippingListener,
            IntSelectionListener addNewListener, boolean multiSelect) {
        super(context, null, Integer.MIN_VALUE);
        this.multiSelect = multiSelect;
        this.shippingListener = shippingListener;
        this.addNewListener = addNewListener;
        this.addressType = AddressContactsFragment.AddressType.SHIPPING;
    }

    /**
     * Reads the photo blob from the first row of the contact's photo subdirectory and wraps it in
     * a stream; it returns null for a missing cursor, no row or no blob. The cursor is closed
     * before the stream is read, which works because the stream only holds the byte array already
     * fetched.
     */
    private InputStream loadContactPhoto(long contactId, Context context) {
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        Cursor cursor = context.getContentResolver().query(photoUri,
                new String[]{ContactsContract.Contacts.Photo.PHOTO}, null, null, null);
        if (cursor == null) return null;

        try {
            if (cursor.moveToFirst()) {
                byte[] data = cursor.getBlob(0);

                return (null != data) ? new ByteArrayInputStream(data) : null;
            }
        } finally {
            cursor.close();
        }

        return null;
    }

    public List<PostalAddress> getSelectedAddresses() {
        return selectedAddresses;
    }

    /**
     * Redraws only when photos are switched back on (nonzero to 0), so rows bound without photos
     * reload them; switching photos off leaves bound rows as they are until they are rebound.
     */
    public void setPhotoMode(int photoMode) {
        if (this.photoMode != 0 && photoMode == 0) {
            notifyDataSetChanged();
        }

        this.photoMode = photoMode;
    }

    public void applySelection(PostalAddress address) {
        // Each constructor sets only the listener matching its addressType, so this switch reaches
        // the one that exists.
        switch (addressType) {
            case RETURN:
                returnListener.setDraftReturnAddress(address, true);
                break;
            case SHIPPING:
                shippingListener.setDraftShippingAddress(address, true);
                break;
            case RECIPIENT:
                recipientListener.setDraftRecipient(address, true);
                break;
        }
    }

    /**
     * Single select applies the address at once; multi select records the contact and the address
     * without duplicates and redraws so that their checkboxes show as checked.
     */
    public void selectContactAddress(Contact contact, PostalAddress address) {
        if (!multiSelect) {
            applySelection(address);
        } else {
            if (selectedContacts.indexOf(contact) < 0) {
                selectedContacts.add(contact);
            }

            if (selectedAddresses.indexOf(address) < 0) {
                selectedAddresses.add(address);
            }

            notifyDataSetChanged();
        }
    }

    public AddressContactsFragment.AddressType getAddressType() {
        return addressType;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        float density = context.getResources().getDisplayMetrics().density;
        // Peeks at the neighbouring rows to compare first letters, then returns the cursor to pos,
        // because the rest of the bind and the Contact built below read the current row.
        int pos = cursor.getPosition();

        String previousName = "";
        String nextName = "";
        // At the first row moveToPosition(-1) fails, so previousName stays empty; the same holds
        // for nextName at the last row.
        if (cursor.moveToPosition(pos - 1)) {
            previousName = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
        }
        if (cursor.moveToPosition(pos + 1)) {
            nextName = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
        }
        cursor.moveToPosition(pos);

        final int contactId = cursor.getInt(cursor.getColumnIndex(ContactsContract.Data._ID));

        String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
        String section = "";
        if (null != displayName && displayName.length() > 0) {
            section = displayName.substring(0, 1);
        }

        String previousSection = "";
        if (null != previousName && previousName.length() > 0) {
            previousSection = previousName.substring(0, 1);
        }

        String nextSection = "";
        if (null != nextName && nextName.length() > 0) {
            nextSection = nextName.substring(0, 1);
        }

        // A section is the first character, compared case-sensitively. For Adam, Alice, Bob: Adam
        // gets the A header and a border, Alice gets no header and no border because Bob follows,
        // and Bob gets the B header.
        boolean isFirstInSection = !section.equals(previousSection);
        boolean isLastInSection = !section.equals(nextSection);

        final ViewHolder holder = (ViewHolder) view.getTag();
        if (isFirstInSection) {
            holder.headerView.setText(section);
            holder.headerView.setVisibility(View.VISIBLE);
        } else {
            holder.headerView.setVisibility(View.GONE);
        }

        // The last row of a section has its background removed and other rows get the border
        // drawable; the 2dp bottom padding is applied either way.
        if (isLastInSection) {
            ImageManager.setBackgroundCompat(null, holder.wrapperView);
        } else {
            holder.wrapperView.setBackgroundResource(R.drawable.border_contact_list);
        }
        holder.wrapperView.setPadding(0, 0, 0, (int) (2 * density));

        holder.nameView.setText(displayName);

        ImageView photo = holder.photoView;
        InputStream data = null;
        // With photos off, or when no photo exists, a white drawable replaces whatever the
        // recycled view showed.
        if (photoMode == 0) {
            data = loadContactPhoto(contactId, context);
        }

        if (null != data) {
            photo.setImageBitmap(BitmapFactory.decodeStream(data));

            try {
                data.close();
            } catch (IOException e) {
                Logger.logException(TAG, e);
            }
        } else {
            int color = mContext.getResources().getColor(android.R.color.white);
            photo.setImageDrawable(new ColorDrawable(color));
        }

        final LinearLayout addressContainer = holder.addressContainer;
        // Recycled rows keep their old children, so the address views and the button are rebuilt
        // on each bind.
        addressContainer.removeAllViews();

        final Contact contact = new Contact(cursor, context, photoMode == 0);

        final List<AddressItemView> addressViews = new ArrayList<AddressItemView>();
        //add views for all the contact's addresses
        for (int i = 0; i < contact.getAddresses().size(); i++) {
            final AddressItemView addressView;
            final PostalAddress address = contact.getAddresses().get(i);

            if (i > 0) {
                addressView = new AddressItemView(context, address, true);
            } else {
                addressView = new AddressItemView(context, address, false);
            }

            addressView.setTag(address);

            addressContainer.addView(addressView);
            addressViews.add(addressView);

            final CheckBox checkBox = (CheckBox) addressView.findViewById(R.id.chk_selected);
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Incomplete addresses are refused with a toast and the box is unchecked
                    // again. For complete ones, single select applies the address at once, and in
                    // both modes the checked state adds the address to selectedAddresses or
                    // removes it.
                    if (address.isComplete()) {
                        if (!multiSelect) {
                            applySelection(address);
                        }

                        if (checkBox.isChecked()) {
                            selectedAddresses.add(address);
                        } else {
                            selectedAddresses.remove(address);
                        }
                    } else {
                        checkBox.setChecked(false);
                        Toast.makeText(mContext, mContext.getString(R.string.address_error), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Restores the box from selectedAddresses, since this view may have been recycled from
            // another contact.
            checkBox.setChecked(selectedAddresses.indexOf(address) >= 0);
        }

        // The add-new button is inflated fresh on each bind and reports this row's contact id.
        Button button = (Button) ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.contact_button, null);
        button.setText(mContext.getString(R.string.add_new));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addNewListener.onAddNewAddress(contactId);
            }
        });

        // A contact without addresses gets a flat grey button instead of the bordered one.
        if (contact.getAddresses().size() == 0) {
            ColorDrawable grey = new ColorDrawable(Color.parseColor("#e6eded"));
            ImageManager.setBackgroundCompat(grey, button);
        } else {
            button.setBackgroundResource(R.drawable.border_contact_button);
        }

        // The 56dp left padding is converted with density, like the 2dp above.
        button.setPadding((int) (56 * density), 0, 0, 0);

        addressContainer.addView(button);

        final CheckBox cb = holder.selectView;
        // Contact selection comes from selectedContacts. The address container is visible only while
        // the contact is checked.
        cb.setChecked(selectedContacts.indexOf(contact) >= 0);

        cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean checked = cb.isChecked();
                cb.setChecked(checked);

                // Unchecking also drops all of the contact's addresses from selectedAddresses and
                // clears each address view built for this row.
                if (checked) {
                    selectedContacts.add(contact);
                    addressContainer.setVisibility(View.VISIBLE);
                } else {
                    selectedContacts.remove(contact);
                    selectedAddresses.removeAll(contact.getAddresses());
                    addressContainer.setVisibility(View.GONE);

                    for (AddressItemView addressView : addressViews) {
                        addressView.clearSelection();
                    }
                }
            }
        });

        if (cb.isChecked()) {
            addressContainer.setVisibility(View.VISIBLE);
        } else {
            addressContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.contact_item, viewGroup, false);
        ViewHolder holder = new ViewHolder();

        holder.nameView = (TextView) v.findViewById(R.id.contact_name);
        holder.photoView = (ImageView) v.findViewById(R.id.contact_photo);
        holder.addressContainer = (LinearLayout) v.findViewById(R.id.address_container);
        holder.selectView = (CheckBox) v.findViewById(R.id.chk_select_contact);
        holder.headerView = (TextView) v.findViewById(R.id.section_header);
        holder.wrapperView = (LinearLayout) v.findViewById(R.id.contact_wrapper);

        v.setTag(holder);

        return v;
    }

    private static class ViewHolder {
        private TextView nameView;
        private ImageView photoView;
        private LinearLayout addressContainer;
        private CheckBox selectView;
        private TextView headerView;
        private LinearLayout wrapperView;
    }
}
