/*
 * Navigation panel whose buttons open the account and sent-items screens, messages, the blog,
 * help, and login and sign-up dialogs, logging analytics events for most taps. A Runnable on a
 * Handler refreshes the time-of-day greeting, the first name and the login buttons. onResume
 * starts it and onPause removes its pending post. onAccountChanged updates only the login and
 * sign-up buttons, at once.
 */
package com.privatro.android.address;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.privatro.android.R;
import com.privatro.android.activity.AccountActivity;
import com.privatro.android.activity.SentItemsActivity;
import com.privatro.android.callback.ClearableCallback;
import com.privatro.android.dialog.LoginDialog;
import com.privatro.android.dialog.SignUpDialog;
import com.privatro.android.task.TrackAnalyticEventTask;
import com.privatro.android.util.DateUtils;
import com.privatro.android.util.IntercomHelper;
import com.privatro.android.util.PreferenceStore;
import com.privatro.android.util.SessionManager;
import com.privatro.android.util.ZendeskHelper;

import java.util.Calendar;
import java.util.HashMap;

public class MainNavigationFragment extends Fragment implements ClearableCallback {

	private Handler handler;

	public static MainNavigationFragment newInstance() {
		MainNavigationFragment fragment = new MainNavigationFragment();
		// An empty bundle, so getArguments is never null.
		fragment.setArguments(new Bundle());

		return fragment;
	}

	/**
	 * Sends two events per tap: the shared "Left View Button Pushed" event with the button name as
	 * a property, and one named after the button with no properties, e.g. a name X gives "X button
	 * pushed".
	 */
	private void trackButton(String name) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("button", name);

		new TrackAnalyticEventTask(getActivity(), "Left View Button Pushed", map).execute();
        new TrackAnalyticEventTask(getActivity(), name +" button pushed", null).execute();
	}

    // Refreshes the greeting and login buttons once a second while the view exists
    private Runnable greetingRunnable = new Runnable() {
        // The loop ends by itself once the view is gone, since the re-post at the bottom is
        // skipped.
        public void run() {
            if(getView() != null) {
                // The name is shown only when logged in with a non-empty first name, and the
                // greeting's last flag uses the same test.
                final boolean loggedIn = SessionManager.isLoggedIn(getActivity());
                String firstName = PreferenceStore.getString("first_name", getActivity());

                String greeting = DateUtils.formatGreeting(Calendar.getInstance().getTime(),
                    getString(R.string.morning), getString(R.string.afternoon),
                    getString(R.string.evening), loggedIn && firstName != null && firstName.length() > 0);

                // The greeting and name views are looked up in the activity's layout, not this
                // fragment's view, so they must exist there; the login buttons come from the
                // fragment's view.
                TextView greet = ((TextView) getActivity().findViewById(R.id.text_time_of_day));
                greet.setText(greeting);

                TextView name = ((TextView) getActivity().findViewById(R.id.text_name));
                if(loggedIn && firstName != null && firstName.length() > 0) {
                    name.setVisibility(View.VISIBLE);
                    name.setText(firstName);
                }
                else {
                    name.setVisibility(View.GONE);
                }

                Button bLogin = (Button)getView().findViewById(R.id.btn_login);
                Button bSignUp = (Button)getView().findViewById(R.id.btn_signup);

                if(loggedIn) {
                    bLogin.setVisibility(View.GONE);
                    bSignUp.setVisibility(View.GONE);
                }
                else {
                    bLogin.setVisibility(View.VISIBLE);
                    bSignUp.setVisibility(View.VISIBLE);
                }

                // Each run schedules exactly one more, one second later, on the Handler made in
                // onCreateView.
                handler.postDelayed(this, 1000);
            }
        }
    };

	@Override
	public void onAccountChanged() {
		if(getView() != null) {
			final boolean loggedIn = SessionManager.isLoggedIn(getActivity());
			Button bLogin = (Button)getView().findViewById(R.id.btn_login);
			Button bSignUp = (Button)getView().findViewById(R.id.btn_signup);

			if(loggedIn) {
				bLogin.setVisibility(View.GONE);
				bSignUp.setVisibility(View.GONE);
			}
			else {
				bLogin.setVisibility(View.VISIBLE);
				bSignUp.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_main_navigation, container, false);

        // Each button is null-checked, so a layout without it still inflates without error.
        View btnAccount = view.findViewById(R.id.btn_account);
        if(btnAccount != null) {
            btnAccount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), AccountActivity.class);
                    startActivity(intent);

                    trackButton(getString(R.string.navigation_account));
                }
            });
        }

        View btnMessages = view.findViewById(R.id.btn_messages);
        if(btnMessages != null) {
            btnMessages.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Messages logs both the analytics events and a separate Intercom event.
                    IntercomHelper.showConversations();

                    trackButton(getString(R.string.navigation_messages));

                    IntercomHelper.logEvent("messages inbox tapped - Android", null);
                }
            });
        }

        View btnSent = view.findViewById(R.id.btn_sent_items);
        if(btnSent != null) {
            btnSent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), SentItemsActivity.class);
                    startActivity(intent);

                    trackButton(getString(R.string.navigation_sent_items));

                    IntercomHelper.logEvent("sent items accessed - Android", null);
                }
            });
        }

        View btnBlog = view.findViewById(R.id.btn_blog);
        if(btnBlog != null) {
            btnBlog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The blog address comes from a string resource and is opened by any app that
                    // handles ACTION_VIEW.
                    intent.setData(Uri.parse(getString(R.string.blog_url)));
                    startActivity(intent);
                }
            });
        }

        View btnHelp = view.findViewById(R.id.btn_help);
        if(btnHelp != null) {
            btnHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Help opens support without logging an analytics event.
                    ZendeskHelper.showSupport(getActivity());
                }
            });
        }

		Button bLogin = (Button)view.findViewById(R.id.btn_login);
		Button bSignUp = (Button)view.findViewById(R.id.btn_signup);

        if(bLogin != null) {
            bLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Login and sign-up log only the shared event, with fixed labels, not through
                    // trackButton.
                    LoginDialog.newInstance().show(getFragmentManager(), "login");
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("button", "Login");

                    new TrackAnalyticEventTask(getActivity(), "Left View Button Pushed", map).execute();
                }
            });
        }

        if(bSignUp != null) {
            bSignUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SignUpDialog.newInstance().show(getFragmentManager(), "sign_up");
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("button", "Sign Up");

                    new TrackAnalyticEventTask(getActivity(), "Left View Button Pushed", map).execute();
                }
            });
        }

		// The no-argument Handler binds to the current thread's Looper, here the UI thread; it
		// must exist before onResume runs the greeting loop.
		handler = new Handler();
		
		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Removing the pending post stops the once-a-second loop while paused.
		handler.removeCallbacks(greetingRunnable);
	}

	@Override
	public void onResume() {
		super.onResume();

        // Runs immediately rather than posting, so the greeting is current as soon as the fragment
        // resumes; the run then schedules the next one.
        greetingRunnable.run();
	}

}
