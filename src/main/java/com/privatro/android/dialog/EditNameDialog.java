/*
 * Lets the signed-in user change their first and last name on the server, and copies a successful
 * change into local preferences. submit reads the two fields plus the stored api_token, user_id
 * and email, starts an EditNameTask and hides the form. The task reports back through onResult,
 * which shows the form again and then either saves the names and closes or shows a toast. A new
 * submit and onStop both cancel the running task. The host must be a DialogHostActivity, whose
 * listeners are notified on success and on cancel.
 */
package com.privatro.android.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.privatro.android.R;
import com.privatro.android.activity.DialogHostActivity;
import com.privatro.android.model.EditNameRequest;
import com.privatro.android.net.HttpResponse;
import com.privatro.android.task.EditNameTask;
import com.privatro.android.task.EditNameListener;
import com.privatro.android.util.PreferenceStore;

import java.net.HttpURLConnection;

public class EditNameDialog extends BaseDialogFragment implements EditNameListener {
    private EditText firstNameField;
    private EditText lastNameField;

    private View formView;
    private View progressView;

    /**
     * The running request, or the last one, kept so that a resubmit or onStop can cancel it.
     */
    private EditNameTask editTask;

    public static EditNameDialog newInstance() {
        EditNameDialog frag = new EditNameDialog();
        // STYLE_NO_TITLE drops the dialog's title bar, so only the inflated layout shows.
        frag.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return frag;
    }

    @Override
    public void onResult(HttpResponse<String> response) {
        Context context = getContext();
        formView.setVisibility(View.VISIBLE);
        // A null response has no status code, so only a generic error toast is shown; the fields
        // keep their text for a retry.
        if (response == null) {
            showToast(getActivity().getString(R.string.generic_login_error));
        }
        else {
            switch(response.getStatusCode()) {
                case HttpURLConnection.HTTP_OK:
                    // success
                    String nameFirst = firstNameField.getText().toString();
                    String nameLast = lastNameField.getText().toString();
                    PreferenceStore.setString("first_name", nameFirst, context);
                    PreferenceStore.setString("last_name", nameLast, context);
                    dismiss();
                    DialogHostActivity activity = (DialogHostActivity) getActivity();
                    activity.notifyListeners();
                    break;
                case HttpURLConnection.HTTP_FORBIDDEN:
                    // error: invalid access credentials
                    showToast(getActivity().getString(R.string.invalid_access_credentials_error));
                    break;
                default:
                    // error: other
                    showToast(String.format(getActivity().getString(R.string.default_error_formatting_string), response.getStatusCode()));
                    break;
            }
        }
    }

    public void submit() {
        String nameFirst = firstNameField.getText().toString();
        String nameLast = lastNameField.getText().toString();
        String apiToken = PreferenceStore.getString("api_token", getContext());
        String userId = PreferenceStore.getString("user_id", getContext());
        String email = PreferenceStore.getString("email", getContext());

        EditNameRequest request = new EditNameRequest(apiToken, userId, nameFirst, nameLast, email);
        // Cancels the earlier request so that two edits are not left running at once.
        if (editTask != null) {
            editTask.cancel(true);
        }

        editTask = new EditNameTask(this, progressView);
        editTask.execute(request);

        formView.setVisibility(View.INVISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_edit_name, container, false);
        firstNameField = (EditText) view.findViewById(R.id.edit_name_first_name_edit_text);
        lastNameField = (EditText) view.findViewById(R.id.edit_name_last_name_edit_text);
        progressView = view.findViewById(R.id.progress);
        formView = view.findViewById(R.id.edit_name_form);
        Button editButton = (Button) view.findViewById(R.id.edit_name_submit_button);
        Button cancelButton = (Button) view.findViewById(R.id.edit_name_cancel_button);

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                DialogHostActivity activity = (DialogHostActivity) getActivity();
                activity.notifyListeners();
            }
        });

        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels any unfinished request when the dialog leaves the screen.
        if (editTask != null) {
            editTask.cancel(true);
        }
    }

}
