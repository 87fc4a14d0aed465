/*
 * Shows an account-recovery form with one text field. The button checks that the field is not
 * blank: if it is, the field shows an inline error and is refocused; if not, a loading overlay
 * appears. Focus leaves the field when the surrounding info area is tapped, or when the soft
 * keyboard closes. A global layout listener detects the closing by comparing the visible window
 * frame with the root view height. Up and back both finish the activity.
 */
package com.nornelin.english.activities;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.nornelin.english.R;

public class ForgotActivity extends AppCompatActivity {

	/* View circle loading */
	private RelativeLayout loading;

	private Button getAccount;
	private EditText account;
	private RelativeLayout infoGroup;
	private TextInputLayout inputLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot);
		setupActionBar();
		setTitle("Lấy lại tài khoản");
		infoGroup = (RelativeLayout) findViewById(R.id.forgot_activity_info_group);
		loading = (RelativeLayout) findViewById(R.id.forgot_activity_loading);
		account = (EditText) findViewById(R.id.forgot_activity_account);
		getAccount = (Button) findViewById(R.id.forgot_activity_button);
		inputLayout = (TextInputLayout) findViewById(R.id.input_layout_account);
		infoGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The keyboard is hidden while the field is still the focused view, because
				// hideSoftKeyboard takes its window token from getCurrentFocus.
				hideSoftKeyboard();
				if (account.hasFocus()) {
					account.clearFocus();
				}
			}
		});
		getAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (validateName()) {
					loading.setVisibility(View.VISIBLE);
				}
			}
		});
		addListener();
	}

	// Focus vào view, nếu được thì luôn mở keyboard
	private void requestFocus(View view) {
		// The window's soft input mode is set to always visible only when the view accepts focus,
		// so the keyboard comes up beside the error.
		if (view.requestFocus()) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
	}

	// Hiệu ứng lỗi khi chưa nhập tài khoản
	private boolean validateName() {
		// Trimming makes input of only spaces count as empty; a valid entry turns off any error
		// left by an earlier failed check.
		if (account.getText().toString().trim().isEmpty()) {
			inputLayout.setError("Bạn chưa nhập gì cả");
			requestFocus(account);
			return false;
		} else {
			inputLayout.setErrorEnabled(false);
		}
		return true;
	}

	private void setupActionBar() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	// Ẩn bàn phím
	public void hideSoftKeyboard() {
		// Nothing happens once the activity is destroyed, or when no view has focus, since the
		// window token comes from the focused view.
		if (!this.isDestroyed()) {
			InputMethodManager inputMethodmanager = (InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE);
			View currentFocusedView = this.getCurrentFocus();
			if (currentFocusedView != null && inputMethodmanager != null) {
				inputMethodmanager.hideSoftInputFromWindow(
						currentFocusedView.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}

	// Bật keyboard
	public void showSoftKeyboard (EditText editText) {
		InputMethodManager mgr = (InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE);
		if (mgr != null) {
			mgr.showSoftInput(editText,InputMethodManager.SHOW_IMPLICIT);
		}
	}

	// Bỏ focus ô nhập khi bàn phím đóng
	public void addListener() {
		// The listener fires on every layout pass, so focus is cleared again on each pass while
		// the keyboard stays closed; any failure while registering is only printed.
		try {
			getWindow()
					.getDecorView()
					.getRootView()
					.getViewTreeObserver()
					.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

						@Override
						public void onGlobalLayout() {
							Rect r = new Rect();
							getWindow().getDecorView().getRootView().getWindowVisibleDisplayFrame(r);
							int screenHeight = getWindow().getDecorView().getRootView().getHeight();

							// r.bottom is the position above soft keypad.
							// screenHeight - r.bottom is the soft keypad height.
							int keypadHeight = screenHeight - (r.bottom - r.top);

							// keyboard is closed: only the system bars, well under 15% of the
							// screen, are left out of the visible frame
							if (keypadHeight <= screenHeight * 0.15) {
								account.clearFocus();
							}
						}
					});
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
