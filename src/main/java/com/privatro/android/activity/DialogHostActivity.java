/*
 * FragmentActivity base for the account dialogs. It shows them as support-library dialog
 * fragments, dims dialog windows, opens URLs in another app, and keeps ClearableCallback listeners
 * that notifyListeners tells of account changes. The network check and analytics session come from
 * BaseActivity.
 */
package com.privatro.android.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.WindowManager;

import com.privatro.android.R;
import com.privatro.android.callback.ClearableCallback;
import com.privatro.android.dialog.EditNameDialog;
import com.privatro.android.dialog.LoginDialog;
import com.privatro.android.dialog.SignUpDialog;
import com.privatro.android.dialog.SignUpOrLoginDialog;

import java.util.ArrayList;
import java.util.List;

public class DialogHostActivity extends BaseActivity {

	/**
	 * notifyListeners calls these in order of registration. Adding or removing one during
	 * notifyListeners throws ConcurrentModificationException. A listener added twice is told
	 * twice.
	 */
	private List<ClearableCallback> listeners = new ArrayList<ClearableCallback>();

	/**
	 * Reads dialog_dimming_override as a raw float, without resolving references, and writes it as
	 * the window's dimAmount. The window background is set to transparent so only the dialog's own
	 * layout is drawn. A null dialog is ignored.
	 */
	public void applyDimming(Dialog dialog) {
		if (dialog != null) {
			TypedValue val = new TypedValue();
			getResources().getValue(R.dimen.dialog_dimming_override, val, false);

			float dimming = val.getFloat();

			WindowManager.LayoutParams parms = dialog.getWindow().getAttributes();
			parms.dimAmount = dimming;
			dialog.getWindow().setAttributes(parms);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
	}

	public void addListener(ClearableCallback listener) {
		listeners.add(listener);
	}

	public void removeListener(ClearableCallback listener) {
		listeners.remove(listener);
	}

	/**
	 * The URL is not checked; the system picks which installed app handles ACTION_VIEW for it.
	 */
	public void openUrl(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		startActivity(intent);
	}

	public void showSignUpOrLogin() {
		// Each call adds a new dialog fragment under this tag; nothing checks whether one is
		// already showing.
		SignUpOrLoginDialog dialog = SignUpOrLoginDialog.newInstance();
		dialog.show(getSupportFragmentManager(), "sign_up_or_login");
	}

	public void showLogin() {
		LoginDialog ld = LoginDialog.newInstance();
		ld.show(getSupportFragmentManager(), "login");
	}

	public void showSignUp() {
		SignUpDialog sud = SignUpDialog.newInstance();
		sud.show(getSupportFragmentManager(), "sign_up");
	}

	public void showEditName() {
		EditNameDialog end = EditNameDialog.newInstance();
		end.show(getSupportFragmentManager(), "edit_name");
	}

	public void notifyListeners() {
		for (ClearableCallback listener : listeners) {
			listener.onAccountChanged();
		}
	}
}
