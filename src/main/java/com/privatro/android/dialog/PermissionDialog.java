/*
 * Shows a message with a single accept button and reports the tap to the hosting activity.
 * newInstance stores the message in the fragment arguments so it survives recreation, and onCreate
 * reads it back. onAttach binds the activity as the PermissionListener, and the button calls
 * onAccept before closing.
 */
package com.privatro.android.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.privatro.android.R;

public class PermissionDialog extends DialogFragment {
    public static final String TAG = PermissionDialog.class.getSimpleName();
    private static final String ARG_MESSAGE = "message";

    private PermissionListener listener;
    private String message;

    /**
     * Callback fired when the user taps accept; the host activity must implement it.
     */
    public interface PermissionListener {
        void onAccept();
    }

    public static PermissionDialog newInstance(String message) {
        PermissionDialog frag = new PermissionDialog();
        frag.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Rethrown with a message naming the activity, so a host that lacks the interface
            // fails at attach time rather than on the first tap.
            listener = (PermissionListener) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(
                    activity.toString() + " must implement PermissionListener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        message = getArguments().getString(ARG_MESSAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_permissions, container, false);
        TextView text = (TextView) view.findViewById(R.id.message_text);
        Button button = (Button) view.findViewById(R.id.accept_button);

        // The message was read in onCreate, which runs before onCreateView.
        text.setText(message);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onAccept();
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the detached activity so the fragment does not keep it alive.
        listener = null;
    }
}
