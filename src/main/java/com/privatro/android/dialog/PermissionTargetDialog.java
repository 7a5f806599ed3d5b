/*
 * Shows the same permission prompt as PermissionDialog, but sends the accept callback to a target
 * fragment instead of the hosting activity. newInstance records the target and puts the message in
 * the arguments. onAttach looks up the listener through getTargetFragment, and the button calls
 * onAccept before dismissing.
 */
package com.privatro.android.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.privatro.android.R;

public class PermissionTargetDialog extends DialogFragment {
    public static final String TAG = PermissionTargetDialog.class.getSimpleName();
    private static final String ARG_MESSAGE = "message";

    private PermissionDialog.PermissionListener listener;
    private String message;

    /**
     * The bound T extends Fragment & PermissionListener makes the compiler reject a target that is
     * not both, which is why onAttach can cast without a check.
     */
    public static <T extends Fragment & PermissionDialog.PermissionListener> PermissionTargetDialog newInstance(
            String message, T target) {
        PermissionTargetDialog frag = new PermissionTargetDialog();
        frag.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        // The framework saves the target with the fragment's state, so the listener can be found
        // again after recreation.
        frag.setTargetFragment(target, 0);

        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (PermissionDialog.PermissionListener) getTargetFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The message is read from the arguments rather than a field set in newInstance, so it
        // survives recreation.
        message = getArguments().getString(ARG_MESSAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_permissions, container, false);
        TextView text = (TextView) view.findViewById(R.id.message_text);
        Button button = (Button) view.findViewById(R.id.accept_button);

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
        // Releases the reference to the target fragment once detached.
        listener = null;
    }
}
