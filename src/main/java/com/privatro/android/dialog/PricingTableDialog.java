/*
 * Shows a pricing estimate as a two-column table of quantity ranges and prices, with a close
 * button. newInstance stores the Estimate as a Serializable and the envelope type as its ordinal,
 * and onCreate restores both. onCreateDialog removes the title bar, and onCreateView fills the
 * table with one row per envelope price tier. If no estimate was given, the dialog is dismissed
 * and the unfilled layout is returned.
 */
package com.privatro.android.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.privatro.android.Options;
import com.privatro.android.R;
import com.privatro.android.model.Estimate;
import com.privatro.android.model.PriceTier;
import com.privatro.android.widget.UMTypeWriterFontTextView;

import java.text.NumberFormat;
import java.util.List;

public class PricingTableDialog extends DialogFragment {
    public static final String TAG = PricingTableDialog.class.getSimpleName();
    private static final String ARG_PRICING_TABLE = "pricingTable";
    private static final String ARG_TYPE = "orderType";

    private Estimate pricingTable;
    private Options.EnvelopeType orderType;

    public static PricingTableDialog newInstance(Estimate pricingTable, Options.EnvelopeType orderType) {
        PricingTableDialog frag = new PricingTableDialog();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PRICING_TABLE, pricingTable);
        // The type is stored as an ordinal, so the enum's constant order must not change between
        // writing and reading these arguments; onCreate indexes values() with it.
        args.putInt(ARG_TYPE, orderType.ordinal());
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        pricingTable = (Estimate) args.getSerializable(ARG_PRICING_TABLE);
        orderType = Options.EnvelopeType.values()[args.getInt(ARG_TYPE)];
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requestFeature must be called before the window gets its content, which happens after
        // this method returns, so the title is removed here.
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // request a window without the title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View pricing_dialog = inflater.inflate(R.layout.dialog_pricing_table, container, false);
        TextView title = (TextView) pricing_dialog.findViewById(R.id.title);
        TextView instructions = (TextView) pricing_dialog.findViewById(R.id.pricing_instructions);

        if (pricingTable == null) {
            dismiss();
        } else {
            List<PriceTier> priceTiers = pricingTable.getEnvelopePrices();
            title.setText(R.string.card_envelope_pricing);
            instructions.setText(R.string.envelope_pricing);

            TableLayout table = (TableLayout) pricing_dialog.findViewById(R.id.pricing_table);

            for (PriceTier priceTier : priceTiers) {
                TableRow row = new TableRow(getActivity());

                UMTypeWriterFontTextView quantity = new UMTypeWriterFontTextView(getActivity());
                // A tier covering one quantity shows just that number, so min 1 and max 1 gives
                // "1"; otherwise min 2 and max 5 gives "2 to 5".
                if (priceTier.getMin() == priceTier.getMax()) {
                    quantity.setText(String.valueOf(priceTier.getMin()));
                } else {
                    quantity.setText(String.format("%d to %d", priceTier.getMin(), priceTier.getMax()));
                }

                // Both cells wrap their content, and the LEFT and RIGHT gravity push the quantity
                // and the price to opposite sides of their cells.
                TableRow.LayoutParams quantityLayout = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                quantityLayout.gravity = Gravity.LEFT;
                quantity.setLayoutParams(quantityLayout);

                UMTypeWriterFontTextView priceTierPrice = new UMTypeWriterFontTextView(getActivity());
                // The formatter uses the device's default locale, so the currency symbol and the
                // separators follow it; a new formatter is built for each row.
                NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance();
                priceTierPrice.setText(currencyFormatter.format(priceTier.getPrice()));

                TableRow.LayoutParams priceLayout = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                priceLayout.gravity = Gravity.RIGHT;
                priceTierPrice.setLayoutParams(priceLayout);

                row.addView(quantity);
                row.addView(priceTierPrice);

                // Rows are appended after whatever the layout's table already holds, in the order
                // getEnvelopePrices returns the tiers.
                table.addView(row);
            }

            Button close = (Button) pricing_dialog.findViewById(R.id.btn_close);
            // The close button is only wired when an estimate exists; in the null case the dialog
            // is already dismissing.
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        return pricing_dialog;
    }
}
