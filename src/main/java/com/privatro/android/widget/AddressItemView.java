/*
 * Row view that inflates a layout showing one postal address next to a checkbox. The checkbox
 * listener copies the checked state into a field that isSelected returns, and highLight chooses a
 * bordered background over a flat colour.
 */
package com.privatro.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privatro.android.R;
import com.privatro.android.model.PostalAddress;

public class AddressItemView extends LinearLayout {
    /**
     * Kept in step with the checkbox only through its listener, so it starts false.
     */
    private boolean selected;

    public AddressItemView(Context context, PostalAddress address, boolean highLight) {
        super(context);

        LinearLayout addressView = (LinearLayout) inflate(context, R.layout.contact_address_item, this);
        TextView addressLabel = (TextView) addressView.findViewById(R.id.address);
        CheckBox chkSelected = (CheckBox) addressView.findViewById(R.id.chk_selected);

        addressLabel.setText(address.toString());

        chkSelected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                selected = isChecked;
            }
        });

        if (highLight) {
            addressView.setBackgroundResource(R.drawable.border_contact_button);
        } else {
            addressView.setBackgroundColor(Color.parseColor("#e6eded"));
        }
    }

    /**
     * Unchecking a checked box fires the listener, which resets selected to false.
     */
    public void clearSelection() {
        CheckBox chkSelected = (CheckBox) findViewById(R.id.chk_selected);

        chkSelected.setChecked(false);
    }

    /**
     * Overrides View.isSelected, so any caller asking for this view's selected state gets the
     * checkbox state.
     */
    @Override
    public boolean isSelected() {
        return selected;
    }
}
