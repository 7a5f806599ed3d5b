/*
 * Shows the account screen, with a login-or-profile row, a database-update indicator, the app
 * version, and rows that open support emails, an error dialog or web pages. onAccountChanged reads
 * the session and stores the logged-in flag. The login row's click handler reads that flag to
 * choose between the profile screen and sign-up or login. The update indicator follows a stored
 * preference flag, which is read on resume and again on each local "databaseUpdate" broadcast
 * while the activity is between onResume and onPause.
 */
package com.privatro.android.activity;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.privatro.android.R;
import com.privatro.android.callback.ClearableCallback;
import com.privatro.android.dialog.AccountErrorDialog;
import com.privatro.android.util.DeviceInfo;
import com.privatro.android.util.PreferenceStore;
import com.privatro.android.util.SessionManager;
import com.privatro.android.util.StringUtils;

public class AccountActivity extends DialogHostActivity implements ClearableCallback{

    private static final String logTag = AccountActivity.class.getSimpleName();
    
    /**
     * Only onAccountChanged() sets this. Until it runs, tapping the login row opens sign-up or login, even
     * for a logged-in user.
     */
    private boolean loggedIn = false;
    private View updatingIndicator;
    private IntentFilter updateFilter = new IntentFilter("databaseUpdate");
    /**
     * Re-reads the stored flag instead of using the intent's extras, so the broadcast only acts as
     * a signal; it only reaches this activity while registered, from onResume to onPause.
     */
    private BroadcastReceiver databaseReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent data) {
           boolean updating = PreferenceStore.getBoolean("isDatabaseUpdating", getApplicationContext());
           updatingIndicator.setVisibility(updating ? View.VISIBLE : View.GONE);
        }
    };
    
    /**
     * Shows the error dialog through the support fragment manager under the tag
     * "missing_or_damaged".
     */
    public void showMissingOrDamagedDialog(){
        AccountErrorDialog.newInstance().show(getSupportFragmentManager(), "missing_or_damaged");
    }
    
    /**
     * Builds a mailto intent with ACTION_SENDTO, so only apps that handle mailto links are
     * offered, puts the subject and body in the standard extras, and wraps it in a chooser titled
     * chooserText so the user picks the app each time.
     */
    public void sendEmail(String emailAddress, String subject, String body, String chooserText){
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + emailAddress));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        startActivity(Intent.createChooser(emailIntent, chooserText));
    }
    
    @Override
    public void onAccountChanged() {
        loggedIn = SessionManager.isLoggedIn(this);
        TextView loginOrProfile = (TextView)findViewById(R.id.account_login_or_create_text);
        TextView loginOrProfileEmail = (TextView)findViewById(R.id.account_login_or_create_email);
        if (loggedIn){
            loginOrProfile.setText(getString(R.string.account_profile));
            loginOrProfileEmail.setText(PreferenceStore.getString("email", this));
        }
        else{
            loginOrProfile.setText(getString(R.string.account_login_or_create));
            loginOrProfileEmail.setText("");
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        updatingIndicator = findViewById(R.id.account_database);
        String appVersion = DeviceInfo.getAppVersion();
        // The version line is only filled when the app version string is non-empty; otherwise the
        // layout's own text is left as it is.
        if (!StringUtils.isEmpty(appVersion)){
            TextView version = (TextView)findViewById(R.id.account_version_text);
            version.setText(String.format(getString(R.string.account_version_format_string), appVersion)); 
        }
        // notifyListeners runs here before addListener(this) at the end of onCreate, and again in
        // onResume once the registration has happened.
        notifyListeners();
        final View loginOrCreate = findViewById(R.id.account_login_or_create);
        final View sendFeedback = findViewById(R.id.account_send_feedback);
        final View contactSupport = findViewById(R.id.account_contact_support);
        final View missingOrDamage = findViewById(R.id.account_missing_or_damaged);
        final View faqs = findViewById(R.id.account_faqs);
        final View privacyPolicy = findViewById(R.id.account_privacy_policy);
        final View terms = findViewById(R.id.account_terms);
        
        loginOrCreate.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (loggedIn){
                    Intent profileIntent = new Intent(AccountActivity.this, ProfileActivity.class);
                    startActivity(profileIntent);
                }
                else{
                    showSignUpOrLogin();
                }
            }
        });
        sendFeedback.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The device info string is appended straight after the feedback body text, with
                // nothing in between.
                sendEmail(getString(R.string.account_support_email_address), getString(R.string.account_send_feedback_subject), getString(R.string.account_send_feedback_body) + DeviceInfo.getDeviceInfo(), getString(R.string.account_email_chooser_text));
            }
        });
        
        contactSupport.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Uses the same support address and chooser text as feedback; only the subject and
                // body strings differ.
                sendEmail(getString(R.string.account_support_email_address), getString(R.string.account_contact_support_subject), getString(R.string.account_contact_support_body) + DeviceInfo.getDeviceInfo(), getString(R.string.account_email_chooser_text));
            }
        });
        
        missingOrDamage.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                showMissingOrDamagedDialog();
            }
        });
        
        faqs.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                openUrl(getString(R.string.account_faqs_url));
            }
        });
        
        privacyPolicy.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                openUrl(getString(R.string.account_privacy_policy_url));
            }
        });
        
        terms.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                openUrl(getString(R.string.account_terms_url));
            }
        });
        
        // Registers this activity with the host as a listener; done last, after every view the
        // callbacks touch has been looked up.
        addListener(this);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // The action bar's home button just closes this screen and returns to whatever is
            // beneath it.
            case android.R.id.home:
                finish();
                result = true;
                break;
    
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
    
    @Override
    protected void onPause() {
        // Unregistered before super.onPause so no indicator update arrives once the activity is
        // pausing.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(databaseReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        notifyListeners();
        ActionBar myActionBar = getActionBar();
        if (myActionBar != null){
            myActionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Reads the flag directly because broadcasts sent while paused were not received; the
        // receiver is registered only after the indicator matches the current state.
        boolean updating = PreferenceStore.getBoolean("isDatabaseUpdating", getApplicationContext());        
        updatingIndicator.setVisibility(updating ? View.VISIBLE : View.GONE);
        LocalBroadcastManager.getInstance(this).registerReceiver(databaseReceiver, updateFilter);
    }
}
