/*
 * Shows a one-button dialog that, when pressed, calls onSaveToCameraRoll on the fragment set as
 * its target and then dismisses itself. newInstance sets the target, onAttach reads it back as the
 * listener and onDetach clears it, so the button works only while the dialog is attached.
 */
package com.privatro.android.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.privatro.android.R;

/**
 * Offers to save the card to the gallery once storage access is granted. As in
 * PermissionTargetDialog, the callback goes to the target fragment.
 */
public class StoragePermissionDialog extends DialogFragment {
    public static final String TAG = StoragePermissionDialog.class.getSimpleName();

    private StoragePermissionListener listener;

    public interface StoragePermissionListener {
        void onSaveToCameraRoll();
    }

    /**
     * The generic bound makes the compiler accept only a fragment that also implements the
     * listener, which the cast in onAttach relies on.
     */
    public static <T extends Fragment & StoragePermissionListener> StoragePermissionDialog newInstance(T target) {
        StoragePermissionDialog frag = new StoragePermissionDialog();
        frag.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        frag.setTargetFragment(target, 0);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Reads the target fragment set in newInstance.
        listener = (StoragePermissionListener) getTargetFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_storage_permission, container, false);
        Button button = (Button) view.findViewById(R.id.save_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is called before dismiss, while the reference is still set;
                // onDetach later nulls it.
                listener.onSaveToCameraRoll();
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
