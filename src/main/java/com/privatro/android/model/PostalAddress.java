/*
 * Builds a postal address from a contacts-provider postal row. It runs the street text through an
 * address parser and keeps the parsed street, city, region and postal code, falling back to the
 * raw columns. It formats the address for display, checks that five main fields are filled, and
 * writes JSON with the owning contact's name as addressee. Sorting goes by contact name, while
 * equality and hashing use only the row id.
 */
package com.privatro.android.model;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import com.address.parser.api.AddressQuery;
import com.address.parser.api.ParsedAddress;
import com.address.parser.api.impl.AddressParser;
import com.privatro.android.R;
import com.privatro.android.util.StringUtils;

import java.io.Serializable;
import java.util.Arrays;

public class PostalAddress implements Serializable, Comparable{

	private static final String TAG = PostalAddress.class.getSimpleName();
	
	private String extendedAddress;
	private String street;	
	private String locality;	
	private String region;	
	private String postalCode;	
	private String country;	
	private Contact contact;	
	/**
	 * Changed by select and deselect, and not part of equals or hashCode.
	 */
	private boolean selected = false;
	private int rowId;

	/**
	 * Creates an empty contact so toJson and compareByContact have a contact to read, though its
	 * name is still null.
	 */
	public PostalAddress() {
		contact = new Contact();
	}

	/**
	 * The cursor must carry the _ID, STREET, CITY, REGION, POSTCODE and COUNTRY columns of
	 * StructuredPostal, which Contact's address query supplies.
	 */
	public PostalAddress(Cursor cursor, Context context, Contact contact) {

		rowId = cursor.getInt(cursor.getColumnIndex(StructuredPostal._ID));

		String streetAddress = cursor.getString(cursor.getColumnIndex(StructuredPostal.STREET));
		String city = cursor.getString(cursor.getColumnIndex(StructuredPostal.CITY));
		String state = cursor.getString(cursor.getColumnIndex(StructuredPostal.REGION));
		String postalCode = cursor.getString(cursor.getColumnIndex(StructuredPostal.POSTCODE));
		String country = cursor.getString(cursor.getColumnIndex(StructuredPostal.COUNTRY));

		streetAddress = streetAddress != null ? streetAddress : ""; 

		// A missing country falls back to the app's string resource, not the literal that toJson
		// uses.
		this.country = country != null ? country : context.getString(R.string.usa);

		AddressParser parser = new AddressParser();
		// Only the street text, city and postal code feed the parser; the region column is used
		// only as a fallback below.
		AddressQuery addressQuery = new AddressQuery(streetAddress, city, postalCode);
		
		ParsedAddress parsedAddress = parser.parse(addressQuery);

		if (parsedAddress != null) {

			String streetName = parsedAddress.getStreetName();
			String streetPrefix = parsedAddress.getStreetPrefix();
			String streetSuffix = parsedAddress.getStreetSuffix();

			// Parts are joined as name, prefix, suffix, each followed by a space; the trim below
			// removes the final space. Without a name there is no street.
			if (streetName != null) {
				this.street = streetName + " ";
			}
			if (streetPrefix != null && this.street != null) {
				this.street = this.street + streetPrefix + " ";
			}
			if (streetSuffix != null && this.street != null) {
				this.street = this.street + streetSuffix + " ";
			}

			if (this.street != null) {
				this.street = this.street.trim();
			}

			// From here streetAddress becomes leftover text. The parsed locality, a comma, the
			// region and the postal code are stripped from its front in that order, each only when
			// it starts the text. The leftover is used only if no street name was parsed.
			streetAddress = streetAddress.replace("\n", " ");

			this.locality = parsedAddress.getLocality();

			if (this.locality != null && streetAddress.indexOf(this.locality) == 0) {
				streetAddress = streetAddress.replaceFirst(this.locality, "").trim();
			}

			// Example: "Springfield, IL 62704" with locality "Springfield", region "IL" and code
			// "62704" shrinks to ", IL 62704", then "IL 62704", then "62704", then an empty
			// string.
			if (streetAddress.indexOf(",") == 0) {
				streetAddress = streetAddress.replaceFirst(",", "").trim();
			}

			this.region = parsedAddress.getRegion();

			if (this.region != null && streetAddress.indexOf(this.region) == 0) {
				streetAddress = streetAddress.replaceFirst(this.region, "").trim();
			}


			this.postalCode = parsedAddress.getPostalCode();

			if (this.postalCode != null && streetAddress.indexOf(this.postalCode) == 0) {
				streetAddress = streetAddress.replaceFirst(this.postalCode, "").trim();
			}
		} 

		// Each parsed value that is null or empty is replaced by the raw column value. So when the
		// parse fails, the cursor's values and the whole raw street text are kept.
		if (StringUtils.isEmpty(this.street)) {
			this.street = streetAddress;
		}

		if (StringUtils.isEmpty(this.locality)) {
			this.locality = city;
		}

		if (StringUtils.isEmpty(this.region)) {
			this.region = state;
		}

		if (StringUtils.isEmpty(this.postalCode)) {
			this.postalCode = postalCode;
		}

		this.contact = contact;
	}	

	public int getRowId() {
		return this.rowId;
	}

	public int compareByContact(PostalAddress add){
		return this.contact.compareByName(add.getContact());
	}	

	/**
	 * When a contact is set, its name goes on its own first line, before the address.
	 */
	public String toFormattedString(boolean multiLine) {

		StringBuilder mBuilder = new StringBuilder();

		if (contact != null) {
			mBuilder.append(contact.getDisplayName() + "\n");
		}

		mBuilder.append(formatAddress(multiLine));

		return mBuilder.toString();
	}

	public void setRowId(int rowId) {
		this.rowId = rowId;
	}

	public void setContact(Contact contact) {
		this.contact = contact;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getStreet() {
		return this.street;
	}

	public void setExtendedAddress(String extendedAddress) {
		this.extendedAddress = extendedAddress;
	}

	/**
	 * Example: street "1 Main St", city "Springfield", region "IL", code "62704" and country "USA"
	 * give "1 Main St\nSpringfield, IL 62704 USA". With multiLine, they give "1 Main
	 * St\nSpringfield, IL\n62704 USA".
	 */
	public String formatAddress(boolean multiLine) {

		boolean hasCity = !StringUtils.isEmpty(locality);
		boolean hasState = !StringUtils.isEmpty(region);
		boolean hasZip = !StringUtils.isEmpty(postalCode);		
		boolean hasCountry = !StringUtils.isEmpty(country);
		boolean hasStreet = false;

		StringBuilder builder = new StringBuilder();

		// add street address

		if (!StringUtils.isEmpty(street)) {
			hasStreet = true;
			builder.append(street);
		}

		// A newline is added before it even when there is no street, so the text can then start
		// with a line break.
		if (!StringUtils.isEmpty(extendedAddress)) {
			builder.append("\n");
			builder.append(extendedAddress);
		}

		if (hasCity || hasState || hasZip || hasCountry) {

			if (hasStreet) {
				builder.append("\n");
			}

			// The multi-line layout needs a city: with a postal code but no city, this branch adds
			// nothing, leaving only the country.
			if (multiLine && hasZip) {

				if (hasCity){ 

					builder.append(locality);

					if (hasState) {
						builder.append(String.format(", %s", region));
					}

					if (hasZip) {
						builder.append(String.format("\n%s", postalCode));
					}
				}	

			} else{

				if(hasCity){

					builder.append(locality);

					if (hasState || hasZip) {
						builder.append(", ");
					}
				}

				if (hasState && hasZip) {
					builder.append(String.format("%s %s", region, postalCode));
				} else if (hasState) {
					builder.append(region);
				} else if (hasZip) {
					builder.append(postalCode);
				}
			}

			// The country goes on the same last line, after a space.
			if (hasCountry) {
				builder.append(String.format(" %s", country));
			}
		}

		return builder.toString();
	}

	public void setLocality(String locality) {
		this.locality = locality;
	}

	public String getExtendedAddress() {
		return this.extendedAddress;
	}

	public String getLocality() {
		return this.locality;
	}

	public void setContactName(String contactName) {
		if (contact != null) {
			contact.setDisplayName(contactName);
		}
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public Contact getContact() {
		return contact;
	}

	public void select() {
		this.selected = true;
	}

	public void deselect() {
		this.selected = false;
	}

	public boolean isSelected() {
		return selected;
	}

	/**
	 * The literal text "null" counts as missing, just like a null or empty value.
	 */
	public boolean isComplete() {		

		boolean streetComplete = (this.street != null && !this.street.equals("null")) && (this.street.length() > 0);
		boolean cityComplete = (this.locality != null && !this.locality.equals("null")) && (this.locality.length() > 0);
		boolean regionComplete = (this.region != null && !this.region.equals("null")) && (this.region.length() > 0);
		boolean postalCodeComplete = (this.postalCode != null && !this.postalCode.equals("null")) && (this.postalCode.length() > 0);
		boolean countryComplete = (this.country != null && !this.country.equals("null")) && (this.country.length() > 0);

		return streetComplete && cityComplete && regionComplete && postalCodeComplete && countryComplete;		
	}

	public String toJson() {

		String extendedJson =  String.format("\"street_address\":\"%s\"", StringUtils.escapeJson(street));

		if (this.extendedAddress != null) {
			extendedJson += String.format(", \"extended_address\":\"%s\"", StringUtils.escapeJson(extendedAddress));
		}

		// contact must be non-null. A null country is written as "USA", while other null fields go
		// to escapeJson as they are.
		return String.format("{\"addressee_name\":\"%s\", \"country\":\"%s\"," +
				" \"locality\":\"%s\", \"postal_code\":\"%s\", " +
				"\"region\":\"%s\", %s }"
				, StringUtils.escapeJson(contact.getDisplayName())
				, country == null ? "USA" : StringUtils.escapeJson(country)
				, StringUtils.escapeJson(locality)
				, StringUtils.escapeJson(postalCode)
				, StringUtils.escapeJson(region)
				, extendedJson);
	}

	public int compareTo(Object o) {
		return this.compareByContact((PostalAddress)o);
	}

	public boolean equals(Object o) {

		if(o instanceof PostalAddress){
			return ((PostalAddress) o).getRowId() == this.rowId;
		}else{
			return false;
		}

	}

	@Override
	public int hashCode() {		
		// For a one-element array this is 31 + rowId, so it agrees with equals, which also
		// compares only row ids.
		return Arrays.hashCode(new int[]{rowId});
	}

	@Override
	public String toString() {
		return formatAddress(false);
	}

}
