/*
 * Wraps one contact row from a cursor, reading its display name and id. It can also load that
 * contact's postal addresses with a second query, and each address points back to this contact.
 * Ordering uses the display name, while equality and hashing use only the row id.
 */
package com.privatro.android.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Contact implements Serializable, Comparable{
	
	private String displayName;
	private int rowId;
	
	private List<PostalAddress> addresses = new ArrayList<PostalAddress>();
	
	public Contact() {       
	}
	
	/**
	 * The cursor must be on a row with DISPLAY_NAME and _ID columns, and _ID must hold the contact
	 * id, because the address query below matches it against Data.CONTACT_ID.
	 */
	public Contact(Cursor cursor, Context context, boolean getAddresses) {
		
        displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        
        rowId = cursor.getInt(cursor.getColumnIndex(ContactsContract.Data._ID));

        if(getAddresses){
        
	        ContentResolver resolver = context.getContentResolver();
	        
	        String where = ContactsContract.Data.CONTACT_ID + " = ?";
	        
	        String[] whereParameters = new String[] { String.valueOf(rowId) };
	        
	        // No sort order is passed, so addresses arrive in the provider's default order.
	        Cursor cursorAddresses = resolver.query(StructuredPostal.CONTENT_URI, 
	        		new String[]{StructuredPostal._ID,StructuredPostal.STREET,StructuredPostal.CITY, StructuredPostal.REGION, StructuredPostal.POSTCODE, StructuredPostal.COUNTRY }, 
	        		where, whereParameters, null);
	        
	        if(cursorAddresses != null){
	        
	        	while (cursorAddresses.moveToNext()) {	        	
					PostalAddress address = new PostalAddress(cursorAddresses, context, this);
					addresses.add(address);
	        	}
	        	
	        	// Only the address cursor is closed here; the cursor passed in stays open for the
	        	// caller.
	        	cursorAddresses.close();
	        }
        }
	}
	
	/**
	 * This contact's display name must be non-null, and so must the argument's, because
	 * String.compareTo rejects null.
	 */
	public int compareByName(Contact contact){
		return this.displayName.compareTo(contact.getDisplayName());
	}
	
	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	public List<PostalAddress> getAddresses(){
		return addresses;
	}

	public int compareTo(Object o) {
		return this.compareByName((Contact)o);
	}

	public boolean equals(Object o) {

		if(o instanceof Contact){
			return ((Contact) o).rowId == this.rowId;
		} else {
			return false;
		}

	}

	@Override
	public int hashCode() {		
		return Integer.valueOf(this.rowId).hashCode();
	}

	@Override
	public String toString() {
		return displayName;
	}
}
