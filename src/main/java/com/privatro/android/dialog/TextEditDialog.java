/*
 * Edits the text of one design element and refuses any edit whose wrapped text would not fit the
 * container. The arguments carry the element id, the text, the font, the font size and the
 * container size. beforeTextChanged records a caret position. onTextChanged wraps the new text to
 * the width and checks its height. A rejected edit restores the last accepted text and shows a
 * border, while an accepted one is stored and the border is cleared. OK sends the field's text to
 * EditorActivity.updateTextElement.
 */
package com.privatro.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.privatro.android.R;
import com.privatro.android.activity.EditorActivity;
import com.privatro.android.model.FontFace;
import com.privatro.android.util.ImageManager;
import com.privatro.android.util.StringUtils;

public class TextEditDialog extends DialogFragment {

    /**
     * text holds the last accepted text. caretPosition is where the caret is put back after a
     * rejected edit.
     */
    private String text;
    private int caretPosition;

    /**
     * Width and height give the box that the text is wrapped to and measured against; the host
     * must be EditorActivity for OK to work.
     */
    public static TextEditDialog newInstance(final String id, final String text, final FontFace font, final int fontSize,
                                             final int width, final int height) {
        final TextEditDialog textEditDialog = new TextEditDialog();

        final Bundle args = new Bundle();
        args.putString("id", id);
        args.putString("text", text);
        args.putSerializable("font", font);
        args.putInt("fontSize", fontSize);
        args.putInt("containerWidth", width);
        args.putInt("containerHeight", height);
        textEditDialog.setArguments(args);

        return textEditDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();

        final String id, text;
        id = args.getString("id");
        text = args.getString("text");

        final FontFace font = (FontFace) args.getSerializable("font");

        final int fontSize = args.getInt("fontSize"),
                width = args.getInt("containerWidth"),
                height = args.getInt("containerHeight");
        this.text = text;
        // The caret starts at the end of the initial text; text must not be null here.
        this.caretPosition = text.length();
        // Use the Builder class for convenient dialog construction
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.text_dialog, null);

        builder.setView(dialogView)
                .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Rejected edits are reverted in the field, so this reads the last
                        // accepted text; the font size is passed back unchanged.
                        final TextView textView = (TextView) dialogView.findViewById(R.id.text);

                        ((EditorActivity) getActivity()).updateTextElement(id, textView.getText().toString(), fontSize);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Closes the dialog without calling updateTextElement, so the element
                        // keeps its old text.
                        TextEditDialog.this.getDialog().cancel();
                    }
                });

        final EditText editText = (EditText) dialogView.findViewById(R.id.text);
        editText.setText(text);

        final AlertDialog dialog = builder.create();

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Keeps the soft keyboard up once the field has focus.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change is wrapped to the container width first, because the height check
                // measures the wrapped lines.
                final String newTextWrapped = StringUtils.wrapText(getActivity(), s.toString(), font, fontSize, width);

                if (!StringUtils.fitsInHeight(getActivity(), newTextWrapped, font, fontSize, height)) {
                    // setText runs this watcher again with the restored text.
                    editText.setText(TextEditDialog.this.text);
                    // Clamped to the text length, e.g. caretPosition 4 with a 3-character text
                    // puts the caret at 3.
                    editText.setSelection(Math.min(caretPosition, editText.length()));

                    // The border marks the rejected edit, and the accept branch removes it with
                    // setBackgroundResource(0).
                    ImageManager.setBackgroundCompat(getResources().getDrawable(R.drawable.border_text_dialog), dialogView);
                } else {
                    TextEditDialog.this.text = s.toString();

                    dialogView.setBackgroundResource(0);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // One position before the selection end, but never below 0: a caret at 5 gives 4,
                // and a caret at 0 gives 0.
                caretPosition = Math.max(0, editText.getSelectionEnd() - 1);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        return dialog;
    }

}
