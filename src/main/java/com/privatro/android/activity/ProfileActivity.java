/*
 * Lets the user change their first and last name. onCreate fills the two fields from preferences
 * and wires Done to submitUpdate and Logout to logout. submitUpdate sends the names, with the
 * stored api token, user id and email, through EditNameTask and hides the form. onResult either
 * saves the names and closes on status 200, or shows the form again with a message. onStop cancels
 * a pending update.
 */
package com.privatro.android.activity;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.privatro.android.R;
import com.privatro.android.model.EditNameRequest;
import com.privatro.android.net.HttpResponse;
import com.privatro.android.task.EditNameTask;
import com.privatro.android.task.EditNameListener;
import com.privatro.android.task.TrackAnalyticEventTask;
import com.privatro.android.util.IntercomHelper;
import com.privatro.android.util.PreferenceStore;
import com.privatro.android.util.SessionManager;
import com.privatro.android.util.ZendeskHelper;

import java.net.HttpURLConnection;

public class ProfileActivity extends BaseActivity implements EditNameListener {

    private EditText firstNameEdit;

    private EditText lastNameEdit;

    private View progressView;

    private View profileForm;

    /**
     * A new submit cancels the update held here before starting another.
     */
    private EditNameTask updateTask;

    /**
     * Runs only after a 200 answer. The names are read from the fields again and stored locally.
     * They are then passed with the stored user id and email to the Intercom and Zendesk helpers
     * and logged as "Account Updated" before the screen closes.
     */
    private void saveProfile() {
        String firstName = firstNameEdit.getText().toString();
        String lastName = lastNameEdit.getText().toString();
        Context context = getContext();
        PreferenceStore.setString("first_name", firstName, context);
        PreferenceStore.setString("last_name", lastName, context);
        String userId = PreferenceStore.getString("user_id", this);
        String email = PreferenceStore.getString("email", this);
        IntercomHelper.updateUserInfo(firstName, lastName, email);
        ZendeskHelper.setIdentity(userId, firstName, lastName, email);
        TrackAnalyticEventTask eventTask = new TrackAnalyticEventTask(this, "Account Updated", null);
        eventTask.execute();
        super.finish();
    }

    /**
     * Ends the session through SessionManager and closes without sending any edits.
     */
    private void logout() {
        SessionManager.logout(getContext());
        super.finish();
    }

    /**
     * The form is hidden until onResult or onStop shows it again; progressView is handed to the
     * task.
     */
    public void submitUpdate() {
        String firstName = firstNameEdit.getText().toString();
        String lastName = lastNameEdit.getText().toString();
        String apiKey = PreferenceStore.getString("api_token", getContext());
        String userId = PreferenceStore.getString("user_id", getContext());
        String email = PreferenceStore.getString("email", getContext());
        EditNameRequest args = new EditNameRequest(apiKey, userId, firstName, lastName, email);
        if (updateTask != null) {
            updateTask.cancel(true);
        }
        updateTask = new EditNameTask(this, progressView);
        // Names go out as typed; nothing here checks them for emptiness.
        updateTask.execute(args);
        profileForm.setVisibility(View.INVISIBLE);
    }

    /**
     * A null response means no answer arrived. It, and any status other than 200, shows the form
     * again so the user can retry. A 403 gets a credentials message, and anything else shows the
     * status code.
     */
    @Override
    public void onResult(HttpResponse<String> response) {
        Context context = getContext();
        if (response == null) {
            final String msg = "Problem occurred while updating user information";
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            profileForm.setVisibility(View.VISIBLE);
        } else {
            // On 200 the form stays hidden, because saveProfile closes the screen.
            if (response.getStatusCode() != HttpURLConnection.HTTP_OK) {
                profileForm.setVisibility(View.VISIBLE);
            }
            switch (response.getStatusCode()) {
                case HttpURLConnection.HTTP_OK:
                    saveProfile();
                    break;
                case HttpURLConnection.HTTP_FORBIDDEN:
                    final String msg = "Invalid access credentials";
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                    break;
                default:
                    String error = "The was a problem with your request. Error Code : " + response.getStatusCode();
                    Toast.makeText(context, error, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }

    @Override
    public Context getContext() {
        return getApplicationContext();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        progressView = findViewById(R.id.progress);
        profileForm = findViewById(R.id.profile_form);
        firstNameEdit = (EditText) findViewById(R.id.profile_first_name_edit);
        lastNameEdit = (EditText) findViewById(R.id.profile_last_name_edit);
        Context context = getContext();
        // The fields start from the names saved by an earlier successful update.
        firstNameEdit.setText(PreferenceStore.getString("first_name", context));
        lastNameEdit.setText(PreferenceStore.getString("last_name", context));
        Button doneButton = (Button) findViewById(R.id.profile_done_button);
        Button logoutButton = (Button) findViewById(R.id.profile_logout_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitUpdate();
            }
        });
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logout();
            }
        });
    }

    /**
     * Home closes the screen without sending or saving edits.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                super.finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Enables the up arrow on each resume when an action bar exists.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * A pending update is cancelled once the screen stops, and the form comes back for a retry.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (updateTask != null) {
            updateTask.cancel(true);
            progressView.setVisibility(View.GONE);
            profileForm.setVisibility(View.VISIBLE);
        }
    }

}
