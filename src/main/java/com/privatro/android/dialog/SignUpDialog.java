/*
 * Collects an email and a password typed twice. When the two passwords match, submit hides the
 * form and sends the credentials with SignUpTask, whose reply reaches onResult. onResult shows the
 * form again in every case. On HTTP 200 it stores the returned token and user details in
 * PreferenceStore, registers the user with Intercom and Zendesk, tracks the event and asks the
 * host for the edit-name step. Other outcomes clear both password fields and show an error chosen
 * by status code. onStop cancels any request still in flight.
 */
package com.privatro.android.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.privatro.android.R;
import com.privatro.android.activity.DialogHostActivity;
import com.privatro.android.task.SignUpListener;
import com.privatro.android.model.Credentials;
import com.privatro.android.net.HttpResponse;
import com.privatro.android.task.TrackAnalyticEventTask;
import com.privatro.android.task.SignUpTask;
import com.privatro.android.util.IntercomHelper;
import com.privatro.android.util.Logger;
import com.privatro.android.util.PreferenceStore;
import com.privatro.android.util.ZendeskHelper;

import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-up form. submit sends the credentials via SignUpTask, and onResult handles the
 * reply.
 */
public class SignUpDialog extends BaseDialogFragment implements SignUpListener {
    private EditText emailField;
    private EditText passwordField;
    private EditText confirmField;

    private View progressView;
    private View formView;

    /**
     * The most recent request; submit cancels any earlier one before starting another.
     */
    private SignUpTask signUpTask;

    public static SignUpDialog newInstance() {
        final SignUpDialog dialog = new SignUpDialog();
        dialog.setStyle(STYLE_NO_TITLE, 0);

        return dialog;
    }

    @Override
    public void onResult(final HttpResponse<String> response) {
        final Context context = getContext();

        // Undoes the INVISIBLE set in submit.
        formView.setVisibility(View.VISIBLE);

        // A null response gets the generic login error, since it carries no status code.
        if (response == null) {
            passwordField.setText("");
            confirmField.setText("");

            showToast(getActivity().getString(R.string.generic_login_error));
        } else {
            switch (response.getStatusCode()) {
                case HttpURLConnection.HTTP_OK:
                    try {
                        // Expects a body of the form {"user": {"id", "email", "api_token",
                        // "api_token_expires_at"}}; a missing key or malformed JSON throws
                        // JSONException, which is handled below.
                        final JSONObject userJson = new JSONObject(response.getBody()).getJSONObject("user");

                        final String id = userJson.getString("id"),
                                email = userJson.getString("email"),
                                apiToken = userJson.getString("api_token");

                        final long expires = userJson.getLong("api_token_expires_at");

                        // The token, its expiry, the user id and the email are saved under these
                        // keys before the account is registered anywhere else.
                        PreferenceStore.setString("api_token", apiToken, context);
                        PreferenceStore.setLong("api_token_expires_at_epoch", expires, context);
                        PreferenceStore.setString("user_id", id, context);
                        PreferenceStore.setString("email", email, context);

                        new TrackAnalyticEventTask(getContext(), "Account Created", null).execute();

                        IntercomHelper.registerUser(id, null, null, email);
                        ZendeskHelper.setIdentity(id, null, null, email);

                        // The host activity must be DialogHostActivity.
                        dismiss();

                        ((DialogHostActivity) getActivity()).showEditName();
                    } catch (final JSONException e) {
                        passwordField.setText("");
                        confirmField.setText("");

                        showToast(getActivity().getString(R.string.parsing_error));

                        Logger.logException("sign_up", e);
                    }

                    break;

                case HttpURLConnection.HTTP_FORBIDDEN:
                    passwordField.setText("");
                    confirmField.setText("");

                    showToast(getActivity().getString(R.string.login_credentials_error));

                    break;

                // 422 is shown as an existing account error.
                case 422:
                    passwordField.setText("");
                    confirmField.setText("");

                    showToast(getActivity().getString(R.string.existing_account_error));

                    break;

                default:
                    passwordField.setText("");
                    confirmField.setText("");

                    // The status code is passed to the format string as its argument, for example
                    // 500.
                    showToast(String.format(getActivity().getString(R.string.default_error_formatting_string), response.getStatusCode()));

                    break;
            }
        }
    }

    /**
     * Compares only the two password fields before sending, so two empty passwords count as
     * matching; on a mismatch both are cleared and nothing is sent.
     */
    public void submit() {
        final String email = emailField.getText().toString();
        final String password = passwordField.getText().toString();
        final String passwordConf = confirmField.getText().toString();
        if (password.equals(passwordConf)) {
            final Credentials credentials = new Credentials(email, password, passwordConf);
            if (signUpTask != null) {
                signUpTask.cancel(true);
            }

            // SignUpTask receives the progress view as well as this listener.
            signUpTask = new SignUpTask(this, progressView);
            signUpTask.execute(credentials);

            // INVISIBLE hides the form but keeps its space in the layout until onResult shows it
            // again.
            formView.setVisibility(View.INVISIBLE);
        } else {
            passwordField.setText("");
            confirmField.setText("");
            Toast.makeText(getContext(), "Passwords do not match. Try again.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_sign_up, container, false);

        emailField = (EditText) view.findViewById(R.id.sign_up_email_edit_text);
        passwordField = (EditText) view.findViewById(R.id.sign_up_password_edit_text);
        confirmField = (EditText) view.findViewById(R.id.sign_up_password_confirmation_edit_text);
        progressView = view.findViewById(R.id.progress);
        formView = view.findViewById(R.id.sign_up_form);

        final Button button = (Button) view.findViewById(R.id.sign_up_submit_button);
        final Button cancelButton = (Button) view.findViewById(R.id.sign_up_cancel_button);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The analytics event is sent after submit whether or not the passwords matched.
                submit();

                HashMap<String, String> eventAttributes = new HashMap<>();
                eventAttributes.put("button", "Sign Up");
                new TrackAnalyticEventTask(getContext(), "Create Account View Event", eventAttributes).execute();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                dismiss();

                HashMap<String, String> eventAttributes = new HashMap<>();
                eventAttributes.put("button", "Cancel");
                new TrackAnalyticEventTask(getContext(), "Create Account View Event", eventAttributes).execute();
            }
        });

        return view;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancels any request still running when the dialog stops.
        if (signUpTask != null) {
            signUpTask.cancel(true);
        }
    }
}
