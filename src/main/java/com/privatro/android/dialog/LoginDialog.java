/*
 * Signs the user in with email and password and stores the returned session in preferences. submit
 * builds Credentials from the two fields, starts a LoginTask and hides the form. onResult shows
 * the form again. On HTTP 200 it parses the JSON body, saves the token, its expiry, the user id,
 * the email and the names, passes the user to IntercomHelper and ZendeskHelper, notifies the
 * host's listeners and closes. Every failure path clears the password field and shows a toast. The
 * host must be a DialogHostActivity, and a new submit or onStop cancels the task still running.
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
import com.privatro.android.model.Credentials;
import com.privatro.android.net.HttpResponse;
import com.privatro.android.task.LoginTask;
import com.privatro.android.task.LoginListener;
import com.privatro.android.util.IntercomHelper;
import com.privatro.android.util.Logger;
import com.privatro.android.util.PreferenceStore;
import com.privatro.android.util.ZendeskHelper;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginDialog extends BaseDialogFragment implements LoginListener {
    private EditText emailField;
    private EditText passwordField;

    private View formView;
    private View progressView;

    /**
     * The latest login request, held so that a resubmit or onStop can cancel it.
     */
    private LoginTask loginTask;

    /**
     * Public no-argument constructor, which the framework needs to recreate the fragment after a
     * configuration change or process restart.
     */
    public LoginDialog() {}

    public static LoginDialog newInstance() {
        LoginDialog frag = new LoginDialog();
        frag.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return frag;
    }

    @Override
    public void onResult(HttpResponse<String> response) {
        Context context = getContext();
        formView.setVisibility(View.VISIBLE);

        // With no response there is no status to show, so a generic error is used. The password is
        // cleared and must be typed again.
        if (response == null) {
            passwordField.setText("");
            showToast(getActivity().getString(R.string.generic_login_error));
        }
        else {
            switch(response.getStatusCode()) {
                case HttpURLConnection.HTTP_OK:
                    // success
                    try {
                        // The expected body is an object with api_token and user_id at the top
                        // level and a user object holding email, first_name, last_name and
                        // api_token_expires_at_epoch. All keys are read before anything is stored,
                        // so a missing key throws JSONException and nothing is saved.
                        JSONObject responseObject = new JSONObject(response.getBody());
                        JSONObject user = responseObject.getJSONObject("user");
                        String apiToken = responseObject.getString("api_token");
                        String userId = responseObject.getString("user_id");
                        String email = user.getString("email");
                        String firstName = user.getString("first_name");
                        String lastName = user.getString("last_name");
                        long apiTokenExpirationTime = user.getLong("api_token_expires_at_epoch");

                        PreferenceStore.setString("api_token", apiToken, context);
                        PreferenceStore.setLong("api_token_expires_at_epoch", apiTokenExpirationTime, context);
                        PreferenceStore.setString("user_id", userId, context);
                        PreferenceStore.setString("email", email, context);

                        // org.json returns a JSON null as the text "null", so a name left unset on
                        // the server is not stored and any earlier stored value stays.
                        if (!firstName.equals("null")) {
                            PreferenceStore.setString("first_name", firstName, context);
                        }

                        if (!lastName.equals("null")) {
                            PreferenceStore.setString("last_name", lastName, context);
                        }

                        com.a.a.a_2.a("YOUR_API_KEY", context).a(userId);
                        IntercomHelper.registerUser(userId, firstName, lastName, email);
                        ZendeskHelper.setIdentity(userId, firstName, lastName, email);

                        // This is only reached when every key parsed, so listeners never see a
                        // half-written session.
                        DialogHostActivity activity = (DialogHostActivity) getActivity();
                        activity.notifyListeners();
                        dismiss();
                    }
                    catch (JSONException ex) {
                        passwordField.setText("");
                        showToast(getActivity().getString(R.string.parsing_error));
                        Logger.logException("login", ex);
                    }
                    break;
                case HttpURLConnection.HTTP_FORBIDDEN:
                    // error: invalid credentials
                    passwordField.setText("");
                    showToast(getActivity().getString(R.string.login_credentials_error));
                    break;
                default:
                    // error: other
                    passwordField.setText("");
                    // Fragment.getString formats the resource with the status code, so for example
                    // 401 appears in the toast.
                    showToast(getString(R.string.default_error_formatting_string, response.getStatusCode()));
                    break;
            }
        }
    }

    public void submit() {
        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();

        Credentials credentials = new Credentials(email, password);
        // Cancels the earlier request so that two logins don't run at once.
        if (loginTask != null) {
            loginTask.cancel(true);
        }

        loginTask = new LoginTask(this, progressView);
        loginTask.execute(credentials);

        formView.setVisibility(View.INVISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_login, container, false);
        emailField = (EditText) view.findViewById(R.id.login_email_edit_text);
        passwordField = (EditText) view.findViewById(R.id.login_password_edit_text);
        progressView = view.findViewById(R.id.progress);
        formView = view.findViewById(R.id.login_form);
        Button editButton = (Button) view.findViewById(R.id.login_submit_button);
        Button cancelButton = (Button) view.findViewById(R.id.login_cancel_button);
        // Tapping the forgot-password link opens the URL from resources through the host activity
        // rather than inside the dialog.
        View forgotPasswordView = view.findViewById(R.id.login_forgot_password);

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
            }
        });

        forgotPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogHostActivity activity = (DialogHostActivity) getActivity();
                String forgotPasswordUrl = getActivity().getString(R.string.forgot_password_link);
                activity.openUrl(forgotPasswordUrl);
            }
        });

        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Any login still in progress is cancelled when the dialog stops.
        if (loginTask != null) {
            loginTask.cancel(true);
        }
    }

}
