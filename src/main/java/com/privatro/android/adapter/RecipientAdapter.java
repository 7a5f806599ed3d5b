/*
 * Lists recipient addresses by contact display name with single selection: tapping a name clears
 * every item's selection, selects that address, hands it to the selection callback and redraws the
 * list. Selection state lives on the PostalAddress objects themselves. A selected row shows an
 * edit icon that opens the address editor in the fragment container and logs an analytics event.
 */
package com.privatro.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.privatro.android.R;
import com.privatro.android.address.AddressEditorFragment;
import com.privatro.android.callback.AddressSelectionCallback;
import com.privatro.android.model.PostalAddress;
import com.privatro.android.task.TrackAnalyticEventTask;
import com.privatro.android.util.ImageManager;

import java.util.HashMap;
import java.util.List;

public class RecipientAdapter extends ArrayAdapter<PostalAddress> {
    private static final String TAG = RecipientAdapter.class.getSimpleName();
    private final LayoutInflater inflater;
    private final AddressSelectionCallback selectionListener;
    private final FragmentManager fragmentManager;
    private Context context;

    public RecipientAdapter(Context context, List<PostalAddress> data,
            AddressSelectionCallback listener, FragmentManager fragmentManager) {
        super(context, R.layout.recipient_item, R.id.text, data);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        selectionListener = listener;
        this.fragmentManager = fragmentManager;
        this.context = context;
    }

    /**
     * Calls deselect on every item in the adapter, which changes the shared address objects;
     * callers must redraw to show the result.
     */
    public void clearSelections() {
        for (int i = 0; i < getCount(); i++) {
            PostalAddress address = getItem(i);
            address.deselect();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = (convertView == null) ? inflater.inflate(R.layout.recipient_item, parent, false) : convertView;
        final PostalAddress address = getItem(position);
        view.setTag(address);

        // Decodes the dotted underline on each bind and tiles it horizontally, so it repeats
        // across the name's width whatever the name's length.
        Bitmap b = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.underline_dotted_checkbox);
        BitmapDrawable bd = new BitmapDrawable(getContext().getResources(), b);
        bd.setTileModeX(Shader.TileMode.REPEAT);

        View contentView = view.findViewById(R.id.front);
        contentView.setSelected(address.isSelected());

        final ImageView editIndicator = (ImageView) contentView.findViewById(R.id.icon_edit);
        ImageView selectedIndicator = (ImageView) contentView.findViewById(R.id.icon_selected);

        // INVISIBLE rather than GONE keeps the icons' space, so the row layout doesn't shift on
        // selection.
        if (address.isSelected()) {
            editIndicator.setVisibility(View.VISIBLE);
            selectedIndicator.setVisibility(View.VISIBLE);
        } else {
            editIndicator.setVisibility(View.INVISIBLE);
            selectedIndicator.setVisibility(View.INVISIBLE);
        }

        // The listener is set on every row, but the icon is visible only on the selected one.
        editIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the editor for the recipient address and adds the replace to the back
                // stack, so Back returns to this list.
                AddressEditorFragment fragment =
                        AddressEditorFragment.newInstance("recipientAddress", true);
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.fragment_container, fragment);
                transaction.addToBackStack(null);
                transaction.commit();

                HashMap<String, String> props = new HashMap<String, String>();
                props.put("button", "Edit From Address");
                TrackAnalyticEventTask eventTask = new TrackAnalyticEventTask(context, "Recipient Selection Button Action", props);
                eventTask.execute();
            }
        });

        // Each address must carry a contact, since its display name is read here without a null
        // check.
        String displayName = address.getContact().getDisplayName();
        TextView addressText = (TextView) view.findViewById(R.id.text);
        addressText.setText(displayName);
        ImageManager.setBackgroundCompat(bd, addressText);
        addressText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing before select keeps at most one address selected; notifyDataSetChanged
                // then redraws the icons for both the old row and the new one.
                clearSelections();
                address.select();
                selectionListener.setAddress(address);
                notifyDataSetChanged();
            }
        });

        return view;
    }
}
