/*
 * Guards the app behind a password that is held only as an MD5 hash, in one of two modes chosen by
 * the SET_PASSWORD intent extra. In set mode two fields are each hashed on every keystroke, and
 * the set button is enabled only while both hashes match; pressing it saves the hash. In unlock
 * mode the stored hash is loaded into confirm, and the screen finishes as soon as the typed text
 * hashes to the same value. The mode flag, both hashes and the confirmed flag are shared between
 * onCreate, the back handler and the text watchers.
 */
package com.sb.rml;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.sb.rml.utils.Preferences;
import com.sb.rml.utils.StringUtils;
import com.sb.rml.utils.Utilities;

public class PasswordActivity extends Activity {
	public static final String SET_PASSWORD = "set_password";
	
	private Preferences preferences;
	private boolean confirmed = false;
	
	private String password, confirm;
	private boolean setPassword = false;
	
	private Button setPasswordButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = new Preferences(this);
		preferences.readPrefs();
		
		setPassword = getIntent().getBooleanExtra(SET_PASSWORD, false);
		if (setPassword) {
			setContentView(R.layout.passworddialogconfirm);
		
			TextWatcher confirmWatcher = new RmlTextWatcher(true);
			EditText confirmEdit = (EditText) findViewById(R.id.confirm);
			confirmEdit.addTextChangedListener(confirmWatcher);
			
			Button cancelButton = (Button) findViewById(R.id.cancelPassword);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			setPasswordButton = (Button) findViewById(R.id.setPassword);
			// confirmed is still false here, so the button starts disabled until the two fields
			// agree.
			setPasswordButton.setEnabled(confirmed);
			setPasswordButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (confirmed) {
						preferences.password = password;
						preferences.savePrefs();
						finish();
					}
				}
			});
			
		} else {
			setContentView(R.layout.passworddialog);
			
			// In unlock mode confirm is reused to hold the stored hash instead of a second typed
			// entry.
			confirm = preferences.password;
		}

		TextWatcher pwdWatcher = new RmlTextWatcher(false);
		EditText pwdEdit = (EditText) findViewById(R.id.pwd);
		pwdEdit.addTextChangedListener(pwdWatcher);		

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		pwdEdit.requestFocus();
	}
	
	@Override
	public void onBackPressed() {
		// the lock screen can only be left with the correct password
		if (setPassword) {
			// Leaving set mode with back clears and saves an empty password, so no half-entered
			// value stays stored.
			preferences.password = null;
			preferences.savePrefs();
			super.onBackPressed();
		}
	}
	
	/**
	 * One class serves both fields; confirmFlag tells the confirm field (true) from the main field
	 * (false).
	 */
	private class RmlTextWatcher implements TextWatcher {
		boolean confirmFlag;
		
		public RmlTextWatcher(boolean confirmFlag) {
			this.confirmFlag = confirmFlag;
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The whole current text is hashed on each change, so a match happens at the keystroke
			// that completes the password.
			String md5 = Utilities.md5(s+"");
			if (!confirmFlag) {
				password = md5;
				if (setPassword) {
					// A null confirm (nothing typed in the second field yet) makes equals false,
					// which keeps the button disabled.
					confirmed = md5.equals(confirm);
					setPasswordButton.setEnabled(confirmed);
				} else if (confirm!=null && confirm.equals(md5)) {
					setResult(RmlActivity.LOGGED_IN); // the main screen remembers the unlock
					finish();
				}
			} else {
				confirm = md5;
				// Unlike the main field, the confirm field also requires a non-empty first entry
				// before it counts as confirmed.
				if (!StringUtils.empty(password) && password.equals(md5)) {
					confirmed = true;
				} else {
					confirmed = false;
				}
				setPasswordButton.setEnabled(confirmed);
			}
		}
	}
	
}
