/*
 * Shows an alert telling the user their account is missing or damaged, with a choice to email
 * support or to close. onCreateDialog builds the AlertDialog from string resources. The positive
 * button reads the support address, subject, body and chooser title and hands them to the hosting
 * AccountActivity's sendEmail. The host must be an AccountActivity, since the activity is cast
 * without a check.
 */
package com.privatro.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.privatro.android.R;
import com.privatro.android.activity.AccountActivity;

public class AccountErrorDialog extends DialogFragment {

    public static AccountErrorDialog newInstance() {
        return new AccountErrorDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cast throws ClassCastException if another activity hosts this dialog. The final
        // local is captured by the positive button's listener.
        final AccountActivity activity = (AccountActivity) getActivity();
        final Context context = activity.getApplicationContext();
        final String body = context.getString(R.string.account_missing_or_damaged_dialog_message);
        final String title = context.getString(R.string.account_missing_or_damaged_dialog_title);
        final String positiveButton = context.getString(R.string.account_missing_or_damaged_dialog_positive_button);
        final String negativeButton = context.getString(R.string.account_missing_or_damaged_dialog_negative_button);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(body)
                .setTitle(title);
        builder.setPositiveButton(positiveButton,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String supportAddress = context.getString(R.string.account_support_email_address);
                        String subject = context.getString(R.string.account_missing_or_damaged_subject);
                        String body = context.getString(R.string.account_missing_or_damaged_body);
                        String emailPromptTitle = context.getString(R.string.account_email_chooser_text);
                        activity.sendEmail(supportAddress, subject, body, emailPromptTitle);
                    }
                });
        // A null listener still closes the dialog, because AlertDialog buttons dismiss it after a
        // click.
        builder.setNegativeButton(negativeButton, null);
        return builder.create();
    }
}
