/*
 * Builds the content for a book-list rename dialog: an input field filled with the current name, a
 * counter of characters left out of 16, a filter prompt line, and submit and cancel views. Editing
 * the text updates the counter and hides a visible prompt. Submit trims the text, shows a toast
 * and stops if it is empty or Device.getNetType() returns -1, and otherwise passes it to the
 * ChangeNameListener. getContentView returns the inflated layout for the caller to show, and
 * showFilterPrompt and hideFilterPrompt set the prompt line; the keyboard is requested as soon as
 * the view is built.
 */
package com.torbedor.iReader.online.ui.booklist;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.read.edu.R;

import app.core.AddToBookListCallback;

// 修改书单名的Dialog view
public class UpdateBookListNameView {
	private Context context;
	private ViewGroup contentView;
	private String[] existingNames;
	private	EditText inputView;
	private  View submitView;
	private TextView filterPromptView;
	private TextView overplusView;
	private TextView cancelView;
	private String initialName;
	private ChangeNameListener changeNameListener;

	/**
	 * context must be an Activity, because showKeyboard casts it to one, and initialName must not
	 * be null, because its length is read.
	 */
	public UpdateBookListNameView(Context context, String existingNames[],
			AddToBookListCallback resultCallback, String initialName) {
		this.context = context;
		this.existingNames = existingNames;
		this.initialName = initialName;
		initView();
	}

	private void initView() {
		contentView = (LinearLayout) LayoutInflater.from(context).inflate(
				R.layout.book_list__update_book_list_name_dialog, null);
		inputView = (EditText) contentView
				.findViewById(R.id.book_list__create_book_list_dialog__input_view);
		submitView = contentView
				.findViewById(R.id.book_list__create_book_list_dialog__submit);
		cancelView = (TextView) contentView
				.findViewById(R.id.book_list__create_book_list_dialog__cancle);
		filterPromptView = (TextView) contentView
				.findViewById(R.id.booklist_filter_prompt_create_booklist_dialog);
		overplusView = (TextView) contentView
				.findViewById(R.id.booklist_overplus_description_number);
		inputView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Only text of 16 characters or fewer updates the counter, e.g. a 5-character name
				// shows 11 left; longer text leaves the last value shown.
				if (inputView.getText().toString().length() <= 16) {
					int num = 16 - (inputView.getText().toString().length());
					overplusView.setText(IMenu.file2ShelfHTML(
							APP.getString(R.string.booklist_detail_last_name_number),
							num));
					if (filterPromptView != null
							&& filterPromptView.getVisibility() == View.VISIBLE) {
						filterPromptView.setVisibility(View.GONE);
					}

				}

			}
		});
		// The watcher is already attached, so setting the text fires it once and the counter
		// starts at 16 minus the initial name's length; the caret then goes to the end.
		inputView.setText(initialName);
		inputView.setSelection(initialName.length());
		submitView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String inputText = inputView.getText().toString().trim();
				if (TextUtils.isEmpty(inputText)) {
					APP.showToast(R.string.book_list_general__input_null);
					return;
				}
				// A net type of -1 is treated as no connection, so nothing is submitted.
				if (Device.getNetType() == -1) {
					APP.showToast(R.string.tip_net_error);
					return;
				}
				// With no listener set, a valid submit does nothing further.
				if (changeNameListener != null) {
					changeNameListener.onSubmit(inputText);
				}
			}
		});

		ZYDialog.setTagOnZYClick(cancelView);
		showKeyboard();
	}

	private void showKeyboard() {
		inputView.setFocusableInTouchMode(true);
		inputView.requestFocus();
		((Activity) context).getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		// Besides the window's soft-input mode set above, the keyboard is requested directly from
		// InputMethodManager and then toggled.
		InputMethodManager inputMgr = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMgr.showSoftInput(inputView, 0);
		// 也可使用以下方法显示键盘
		inputMgr.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	public interface ChangeNameListener {
		void onSubmit(String name);
	}

	public void hideFilterPrompt() {
		filterPromptView.setVisibility(View.GONE);
		filterPromptView.setText("");
	}

	public void showFilterPrompt(String content) {
		filterPromptView.setVisibility(View.VISIBLE);
		filterPromptView.setText(content);
	}

	public ViewGroup getContentView() {
		return contentView == null ? null : contentView;
	}

	public TextView getFilterPromptTv() {
		return filterPromptView;
	}

	public EditText getInputView() {
		return inputView;
	}

	public View getSubmitView() {
		return submitView;
	}

	public void setIChangeNameListener(ChangeNameListener changeNameListener) {
		this.changeNameListener = changeNameListener;
	}

}
