/*
 * Offers the choice between signing up and logging in: each button dismisses this dialog and calls
 * the matching show method on the host activity.
 */
package com.privatro.android.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.privatro.android.R;
import com.privatro.android.activity.DialogHostActivity;

/**
 * Chooser that dismisses itself and hands over to the host, which must be DialogHostActivity.
 */
public class SignUpOrLoginDialog extends BaseDialogFragment {
    /**
     * Created without a title bar, like the other dialogs in this package.
     */
    public static SignUpOrLoginDialog newInstance() {
        final SignUpOrLoginDialog dialog = new SignUpOrLoginDialog();
        dialog.setStyle(STYLE_NO_TITLE, 0);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_sign_up_or_login, container, false);

        final Button signUpButton = (Button) view.findViewById(R.id.sign_up_button);
        final Button loginButton = (Button) view.findViewById(R.id.login_button);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Dismissed before the host is asked to show the next dialog, so the two dialogs
                // do not stack.
                dismiss();

                ((DialogHostActivity) getActivity()).showLogin();
            }
        });

        signUpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                dismiss();

                ((DialogHostActivity) getActivity()).showSignUp();
            }
        });

        return view;
    }

}
