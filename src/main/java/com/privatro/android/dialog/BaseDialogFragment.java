package com.privatro.android.dialog;

import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.privatro.android.activity.DialogHostActivity;
import com.privatro.android.task.ContextProvider;

/**
 * Any host of these dialogs must be DialogHostActivity, because onStart casts the activity to it
 * without a check.
 */
public class BaseDialogFragment extends DialogFragment implements ContextProvider {

    public void showToast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }

    // Always hands out the hosting activity's application context
    @Override
    public Context getContext() {
        return getActivity().getApplicationContext();
    }

    @Override
    public void onStart() {
        super.onStart();
        // This runs on every start, after super.onStart() has shown the dialog, so its dialog
        // window already exists when dimming is applied.
        DialogHostActivity activity = (DialogHostActivity) getActivity();
        activity.applyDimming(getDialog());
    }
}
