/*
 * Pages envelope fragments, one per recipient address, each drawn with the same return address,
 * envelope type and colour. An empty list still yields one page with no recipient. getItemPosition
 * keeps a page across a list change only while its address is still in the list.
 */
package com.privatro.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class AddressPagerAdapter extends FragmentStatePagerAdapter {
    private static final String TAG = AddressPagerAdapter.class.getSimpleName();
    private com.privatro.android.Options.EnvelopeType envelopeType;
    private com.privatro.android.model.PostalAddress returnAddress;
    private List<com.privatro.android.model.PostalAddress> addresses;
    private int envelopeColor;

    public AddressPagerAdapter(com.privatro.android.model.PostalAddress returnAddress,
                               List<com.privatro.android.model.PostalAddress> addresses,
                               com.privatro.android.Options.EnvelopeType envelopeType, int envelopeColor, FragmentManager fm) {
        super(fm);
        this.envelopeType = envelopeType;
        this.envelopeColor = envelopeColor;
        this.returnAddress = returnAddress;
        this.addresses = addresses;

        // A null list becomes empty so that getCount and getItem can call size safely.
        if (this.addresses == null) {
            this.addresses = new ArrayList<com.privatro.android.model.PostalAddress>();
        }
    }

    /**
     * Pages refresh only after the caller calls notifyDataSetChanged.
     */
    public void setAddresses(List<com.privatro.android.model.PostalAddress> addresses) {
        this.addresses = addresses;
    }

    @Override
    public int getCount() {
        return (addresses.size() == 0) ? 1 : addresses.size();
    }

    @Override
    public Fragment getItem(int position) {
        // The test means position < size; with an empty list, position 0 takes the null-recipient
        // branch.
        return addresses.size() >= position + 1 ?
                com.privatro.android.address.EnvelopeFragment.newInstance(envelopeColor, envelopeType, returnAddress, addresses.get(position)) :
                com.privatro.android.address.EnvelopeFragment.newInstance(envelopeColor, envelopeType, returnAddress, null);
    }

    @Override
    public int getItemPosition(Object object) {
        // Returns the address's current index, or POSITION_NONE so the pager drops and rebuilds
        // the page; the placeholder page's null address is not found in a list without nulls.
        com.privatro.android.model.PostalAddress fragmentAddress = ((com.privatro.android.address.EnvelopeFragment)object).getRecipientAddress();
        int idx = addresses.indexOf(fragmentAddress);
        return (idx >= 0) ? idx : POSITION_NONE;
    }
}
