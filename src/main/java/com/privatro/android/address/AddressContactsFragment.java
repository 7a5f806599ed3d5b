/*
 * Lists the device's visible contacts so the user can pick postal addresses for one of three
 * roles, then hands the picks to the host activity. onAttach takes the host activity as the
 * return, shipping and item-list callback and looks up a fragment tagged "recipients" as the
 * recipient source. onActivityCreated reads the role from the arguments, builds a
 * ContactCursorAdapter for that role and starts a cursor loader whose results are swapped into the
 * adapter. Adding a contact or an address opens AddContactFragment on the back stack, and
 * onAddressSaved selects the saved address and pops back.
 */
package com.privatro.android.address;

import android.app.ActionBar;
import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.privatro.android.R;
import com.privatro.android.adapter.ContactCursorAdapter;
import com.privatro.android.callback.AddressPairCallback;
import com.privatro.android.callback.IntSelectionListener;
import com.privatro.android.callback.ItemListCallback;
import com.privatro.android.callback.PairSelectionListener;
import com.privatro.android.callback.PrimarySecondaryItems;
import com.privatro.android.callback.ShippingAddressCallback;
import com.privatro.android.model.Contact;
import com.privatro.android.model.PostalAddress;

/**
 * LoaderCallbacks is implemented as a raw type, so onLoadFinished receives its data as Object and
 * casts it to Cursor itself.
 */
public class AddressContactsFragment extends Fragment 
							implements LoaderManager.LoaderCallbacks, 
									   IntSelectionListener, 
									   PairSelectionListener {

	/**
	 * Chooses which of the three sources the adapter is built with in onActivityCreated.
	 */
	public enum AddressType {
		RECIPIENT,
		RETURN,
		SHIPPING
	};

	private static final String TAG = AddressContactsFragment.class.getSimpleName();
	
	private ContactCursorAdapter adapter;

	/**
	 * RETURN applies when there are no arguments, no "addressType" key, or a type string that
	 * matches none of the three known values.
	 */
	private AddressType addressType = AddressType.RETURN;

	/**
	 * Stays null when no fragment tagged "recipients" exists, in which case a RECIPIENT adapter is
	 * built with a null source.
	 */
	private PrimarySecondaryItems recipientSource;
	private AddressPairCallback returnSource;
	private ShippingAddressCallback shippingSource;

	private ItemListCallback callback;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Only the RECIPIENT adapter uses this flag; RETURN and SHIPPING adapters are always built
		// with false.
		boolean multiSelect = true;
		
		if(getArguments() != null) {
			if(getArguments().containsKey("addressType") == true) {
				String type = getArguments().getString("addressType");

				if(type.equals("returnAddress") == true) {
					this.addressType = AddressType.RETURN;
					multiSelect = true;
				} else if(type.equals("recipientAddress") == true) {
					this.addressType = AddressType.RECIPIENT;
					// getBoolean yields false when the caller left out "multiSelect".
					multiSelect = getArguments().getBoolean("multiSelect");
				} else if(type.equals("shippingAddress") == true) {
					this.addressType = AddressType.SHIPPING;
					multiSelect = true;
				}
			}
		}
		
		ListView list = (ListView)getView().findViewById(android.R.id.list);
		
		// The adapter is rebuilt only when it is missing or was built for another role, so coming
		// back with the same role reuses the existing adapter instance.
		if(adapter == null || adapter.getAddressType().equals(addressType) == false) {
			switch (addressType) {
				case RECIPIENT:
					adapter = new ContactCursorAdapter(this.getActivity(), recipientSource, this, multiSelect);
					break;
				case RETURN:
					adapter = new ContactCursorAdapter(this.getActivity(), returnSource, this, false);
					break;
				case SHIPPING:
					adapter = new ContactCursorAdapter(this.getActivity(), shippingSource, this, false);
					break;
			}
		}
		
		list.setAdapter(adapter);
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Passes the raw scroll state (idle, touch scroll or fling) to the adapter each
				// time it changes.
				adapter.setPhotoMode(scrollState);
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
			}
		});
		
		// Loader id 0 is reused if it already exists; forceLoad makes it query again each time the
		// activity is created.
		this.getLoaderManager().initLoader(0, null, this).forceLoad();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// These casts throw ClassCastException if the host activity does not implement all three
		// interfaces.
		returnSource = (AddressPairCallback)activity;
		shippingSource = (ShippingAddressCallback)activity;
		callback = (ItemListCallback)activity;

		Fragment fragment = this.getActivity().getSupportFragmentManager().findFragmentByTag("recipients");

		if(fragment != null) {
			recipientSource = (PrimarySecondaryItems)fragment;
		}

		// Hides the activity's shared header while this list is attached; the activity layout must
		// contain fragment_header or this line throws.
		activity.findViewById(R.id.fragment_header).setVisibility(View.GONE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without this, onCreateOptionsMenu is never called and the add-contact item does not
		// appear.
		setHasOptionsMenu(true);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Null projection returns all columns; the "1" binds to IN_VISIBLE_GROUP so only contacts
		// in visible groups are listed, sorted by display name.
		return new CursorLoader(getActivity(), ContactsContract.Contacts.CONTENT_URI, null, 
							    ContactsContract.Contacts.IN_VISIBLE_GROUP + " = ?", 
							    new String[] { "1" }, 
							    ContactsContract.Contacts.DISPLAY_NAME + " ASC");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.contacts, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_contacts, container, false);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		
		// Drops every reference taken in onAttach so the detached fragment no longer holds the
		// host activity or the recipients fragment.
		this.recipientSource = null;
		this.callback = null;
		
		this.returnSource = null;
		this.shippingSource = null;
	}

	@Override
	public void onAddNewAddress(int contactId) {
		// The contactId argument tells the add screen which contact the new address belongs to;
		// addToBackStack lets Back, or onAddressSaved, return to this list.
		AddContactFragment fragment = new AddContactFragment();
		Bundle args = new Bundle();
		args.putInt("contactId", contactId);
		
		fragment.setArguments(args);
		
		FragmentManager fm = this.getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.fragment_container, fragment);
		ft.addToBackStack(null);
		
		ft.commit();
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		this.swapContactsCursor(loader, (Cursor)data);
	}

	@Override
	public void onLoaderReset(Loader loader) {
        // Releases the adapter's cursor when the loader's data becomes unavailable.
        adapter.swapCursor(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch(item.getItemId()) {
		case R.id.add_contact:
			AddContactFragment fragment = new AddContactFragment();
			// An empty bundle, unlike onAddNewAddress, so no contactId is passed.
			fragment.setArguments(new Bundle());
			
			FragmentManager fm = this.getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.fragment_container, fragment); 
			ft.addToBackStack(null);
			
			ft.commit();
			
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		
		return handled;
	}

	@Override
	public void onAddressSaved(int contactId, int addrId) {
		// Re-reads the single contact by _ID to rebuild its Contact model with addresses, then
		// selects the address whose row id equals addrId; if none matches, nothing is selected.
		Cursor cur = this.getActivity().getContentResolver().query(
				ContactsContract.Contacts.CONTENT_URI, 
				null, 
				ContactsContract.Contacts._ID + " = ?",
				new String[] { String.valueOf(contactId) }, 
				null);
		
		if(cur.moveToFirst() == true) {
			Contact contact = new Contact(cur, this.getActivity(), true);

			if(contact != null) {
				for(PostalAddress addr : contact.getAddresses()) {
					if(addr.getRowId() == addrId) {
						adapter.selectContactAddress(contact, addr);
						break;
					}
				}
			}
		}
		
		// The cursor is closed whether or not a row was found.
		cur.close();
		
		// Removes the AddContactFragment transaction pushed by onAddNewAddress or the add-contact
		// menu item, returning to this list.
		this.getFragmentManager().popBackStack();
	}

	@Override
	public void onResume() {
		super.onResume();

		// The action bar's home and title are replaced with a custom Done button each time the
		// fragment resumes.
		ActionBar bar = this.getActivity().getActionBar();
		bar.setDisplayShowHomeEnabled(false);
		bar.setDisplayShowTitleEnabled(false);
		bar.setDisplayShowCustomEnabled(true);

		bar.setCustomView(R.layout.done_button);

		TextView btnDone = (TextView) bar.getCustomView().findViewById(R.id.btn_done);

		btnDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hands the adapter's current selection to the host activity.
				callback.onAddressesPicked(adapter.getSelectedAddresses());
			}
		});
	}

	public void swapContactsCursor(Loader<Cursor> loader, Cursor data) {
		adapter.swapCursor(data);
	}

}
