/*
 * A bottom bar for a book list detail screen that lets the user post a reply as text, as picked
 * books, or as both. It has two inputs. commentEdit sits beside a link that opens a book picker,
 * and commentEdit2 sits beside a card for a picked book. Focusing or touching either input first
 * runs a login check, and the keyboard is shown for the chosen input only once that check
 * succeeds. On submit, the books are sent with the text as a JSON string, and the result reaches
 * the SubmitListener. setBookListInfo supplies the list id that the touch, pick and submit paths
 * read, and the picker's result has to be passed back through addBookFromIntent.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.LoginLauncher;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.online.ui.booklist.ActivityBookListAddBook;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.ViewSoftKeyboard;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.read.edu.R;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.BookItemBase;
import app.core.ClickUtil;
import app.core.NetCallback;
import app.core.TextBean;

public class ViewReplenishContainer extends LinearLayout {

	private EditText commentEdit2;
	private TextView bookNameText;
	private EditText commentEdit;
	private LinearLayout selectedBooksLayout;
	/**
	 * Newest first, because addBookFromIntent inserts at index 0, and never two entries with the
	 * same bookId. resetView clears it; it is serialized one way for the request and another way
	 * for the listener.
	 */
	private ArrayList<TextBean> selectedBooks = new ArrayList<TextBean>();
	private BaseFragment fragment;
	private Button submitButton2;
	private LinearLayout replenishBottomLayout;
	private TextView replenishText;
	private String bookListName;
	private String bookListId;
	private Button submitButton;
	private Activity activity;
	private ImageView coverImage;
	private ImageView deleteImage;
	/**
	 * Sent as the parent of the reply in submitReply; it stays "" unless setParentId is called.
	 */
	private String parentId = "";

	/**
	 * 点评状态
	 */
	public int submitState = 0;

	/**
	 * Computed once, from the application context. setSubmitButton re-applies it after each
	 * background change, because changing the background can replace the padding with the
	 * drawable's own.
	 */
	private static final int BUTTON_PADDING = Util.dipToPixel2(APP.getAppContext(), 15);
	
	/**
	 * Keys for toBookJsonArray. toBookJsonString shares only KEY_BOOK_ID and writes "book_name"
	 * and "book_author" instead.
	 */
	public static final String KEY_BOOK_ID = "book_id";
	public static final String KEY_NAME = "name";
	public static final String KEY_AUTHOR = "author";
	public static final String KEY_CMNT_ID = "cmnt_id";
	public static final String KEY_NICK_NAME = "nick_name";

    /**
     * Login-check state. waitingAccountAuth is true from checkAccountAndShowInput until either
     * task runs or onAccountAuthResult consumes it. isFirstEdit chooses which input gets the
     * keyboard, and accountAuthorized gates only commentEdit2.
     */
    private Runnable accountAuthFailTask;
    private Runnable accountAuthOkTask;
    private boolean isFirstEdit;
    private boolean accountAuthorized;
    private boolean waitingAccountAuth;

    /**
     * While true, onTouchEvent consumes every touch on this view.
     */
    private boolean backgroundColorSet = false;

	public ViewReplenishContainer(Context context) {
		super(context);
		init(context);
	}
	
	

	public ViewReplenishContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public ViewReplenishContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// The context must be an Activity; otherwise this cast throws.
		activity = (Activity) context;
		initViews(context);
		bindListeners();
		waitingAccountAuth = false;
	}

	private void initViews(Context context) {
		
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.booklist_detail_bottom_replenish, this);
		
		replenishBottomLayout = (LinearLayout) findViewById(R.id.replenish_bottom_ll);
		commentEdit = (EditText) findViewById(R.id.booklist_comment_et);
		submitButton = (Button) findViewById(R.id.submit_bt);
		replenishText = (TextView) findViewById(R.id.booklist_replenish_tv);
		
		commentEdit2 = (EditText) findViewById(R.id.booklist_comment_et2);
		submitButton2 = (Button) findViewById(R.id.submit_bt2);
		selectedBooksLayout = (LinearLayout) findViewById(R.id.booklist_select_item_new_ll);
		coverImage = (ImageView) findViewById(R.id.cover_iv);
		bookNameText  = (TextView) findViewById(R.id.book_name_tv);
		deleteImage = (ImageView) findViewById(R.id.delete_iv);
		
		coverImage.setImageResource(R.drawable.cover_default_share);
		// Submit starts disabled until there is text or a picked book.
		setSubmitButton(false);
		
		// Both of these fields are declared further down but must exist before any listener uses
		// them.
		progressDialog = new ProgressDialogHelper(activity);
		softKeyboard = (ViewSoftKeyboard) findViewById(R.id.booklist_view_softkeyboard);
	}

	private void setSubmitButton(boolean enabled) {
		if (enabled) {
			submitButton.setEnabled(true);
			submitButton.setBackgroundResource(R.drawable.booklist_submit_selector);
		} else {
			submitButton.setEnabled(false);
			submitButton.setBackgroundResource(R.drawable.booklist_submit_unable);
		}
		submitButton.setPadding(BUTTON_PADDING, 0, BUTTON_PADDING, 0);
	}

	/**
	 * Enabled when the trimmed text of commentEdit is non-empty or at least one book is picked.
	 * For example, "   " with no books leaves it disabled. Only commentEdit's watcher calls this
	 * method.
	 */
	private void updateSubmitButton() {
		if (!TextUtils.isEmpty(commentEdit.getText().toString().trim())) {
			setSubmitButton(true);
		} else if (selectedBooks != null && selectedBooks.size() != 0) {
			setSubmitButton(true);
		} else {
			setSubmitButton(false);
		}
	}


    /**
     * Stores the request, then hands the two cached tasks to the login check. Every call in this
     * class passes true for hasBooks.
     */
    public void checkAccountAndShowInput(boolean firstEdit, boolean hasBooks) {
        waitingAccountAuth = true;
        isFirstEdit = firstEdit;
        accountAuthorized = hasBooks;
        LoginLauncher.checkLoginAndRun("booklist" ,getRunAccountAuthOk(), getRunAccountAuthFail(), "", "", "", null);
    }

    /**
     * Created once and reused. It reads isFirstEdit and accountAuthorized when it runs, so the
     * most recent request wins.
     */
    private Runnable getRunAccountAuthOk() {
        if (accountAuthOkTask == null) {
            accountAuthOkTask = new Runnable() {

                @Override
                public void run() {
                    waitingAccountAuth = false;

                    if (isFirstEdit && commentEdit != null) {
                        showInputFor(commentEdit);
                    } else if (!isFirstEdit && commentEdit2 != null && accountAuthorized) {
                        showInputFor(commentEdit2);
                    }
                }
            };
        }

        return accountAuthOkTask;
    }

    private Runnable getRunAccountAuthFail() {
        if (accountAuthFailTask == null) {
            accountAuthFailTask = new Runnable() {

                @Override
                public void run() {
                    // Clearing focus lets the focus listener fire again the next time the user
                    // taps the input.
                    waitingAccountAuth = false;

                    if (isFirstEdit && commentEdit != null) {
                        commentEdit.clearFocus();
                    } else if (!isFirstEdit && commentEdit2 != null) {
                        commentEdit2.clearFocus();
                    }

                    APP.showToast(R.string.open_book_drm_no_net);
                }
            };
        }

        return accountAuthFailTask;
    }

	private void bindListeners() {
		
		submitButton.setOnClickListener(clickListener);
		submitButton2.setOnClickListener(clickListener);
		replenishText.setOnClickListener(clickListener);
		// Focusing commentEdit always runs the login check. The touch path below skips the check
		// while bookListId is empty.
		commentEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
                    checkAccountAndShowInput(true, true);
				}
			}
		});
		commentEdit.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes ACTION_DOWN, so the EditText's own focus handling is
				// skipped and showInputFor focuses it after login. Returning false when there is
				// no list id keeps the default behaviour.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (TextUtils.isEmpty(bookListId)) {
						return false;
					} else {
                        checkAccountAndShowInput(true, true);
						return true;
					}
				}
				return false;
			}
		});
		
		commentEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				updateSubmitButton();
				// Only warns once the text reaches 300 characters while focused; this code does
				// not shorten the text.
				if (s.length() >= 300 && commentEdit.isFocused()) {
					//最多只能输入300字！
					APP.showToast(
							Html.fromHtml(
									String.format(
											APP.getString(R.string.booklist_detail_add_most_number),
											300)
									)
							);
				}
			}
		});
		
		// Setting a listener makes the card clickable, so the card takes taps itself even though
		// the handler does nothing.
		selectedBooksLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		
		commentEdit2.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// Unlike the touch listener below, the focus path does nothing while
					// bookListId is empty.
					if (TextUtils.isEmpty(bookListId)) {
						return;
					} else {
						checkAccountAndShowInput(false, true);
					}
				}
			}
		});
		commentEdit2.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					checkAccountAndShowInput(false, true);
					return true;
				}
				return false;
			}
		});
	}
	
	private OnClickListener clickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (v == replenishText) {
				// Opening the picker is refused once five books are picked.
				if (selectedBooks != null && selectedBooks.size() >= 5) {
                    // 最多只能选5本书
					APP.showToast(APP.getString(R.string.booklist_detail_most_5_books));
				} else {
					Intent intent = new Intent(activity, ActivityBookListAddBook.class);
					// A non-numeric id, such as "invalidate", leaves 0 as the id sent to the
					// picker.
					int booklistId = 0;
	 				try {
	 					booklistId = Integer.parseInt(bookListId);
	 				} catch (Exception e) {
	 					//解析出错
	 				}
	 				intent.putExtra("BOOK_LIST_ID", booklistId);
					intent.putExtra("FROM_SOURCE", 1);

					intent.putExtra("BOOK_LIST_NAME", bookListName);
					// When a fragment is set, the fragment receives the result for request code 1;
					// otherwise the activity does. Either receiver is expected to call
					// addBookFromIntent with the returned data.
					if (fragment == null) {
						activity.startActivityForResult(intent, 1);
					} else {
						fragment.startActivityForResult(intent, 1);
					}
					Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
				}
			} else if (v == submitButton) {
				submitComment(commentEdit);
			} else if (v == submitButton2) {
				submitComment(commentEdit2);
			}
		}
	};
	
	/**
	 * Called on the failure paths, meaning a failed request or a non-zero server code, so the
	 * owner can react. It is not called on success.
	 */
	private void notifySubmitListener() {
		if (submitListener != null) {
			submitListener.onSubmitRequested();
		}
	}

	/**
	 * Request format: book_id, book_name and book_author for each book. Returns "" if building the
	 * JSON throws.
	 */
	private String toBookJsonString(ArrayList<TextBean> books) {
		try {
			JSONArray array = new JSONArray();
			Iterator<TextBean> iterator = books.iterator();
			while (iterator.hasNext()) {
				TextBean book = iterator.next();
				JSONObject object = new JSONObject();
				object.put(KEY_BOOK_ID, book.bookId);
				object.put("book_name", book.bookName);
				object.put("book_author", book.bookAuthor);
				array.put(object);
			}
			return array.toString();
		} catch (Exception e) {
			LOG.e(e);
			return "";
		}
	}

	/**
	 * Listener format, which includes cmnt_id and nick_name. Returns null if building the JSON
	 * throws.
	 */
	private JSONArray toBookJsonArray(ArrayList<TextBean> books) {
		try {
			JSONArray array = new JSONArray();
			for (TextBean book : books) {
				JSONObject object = new JSONObject();
				object.put(KEY_BOOK_ID, book.bookId);
				object.put(KEY_NAME, book.bookName);
				object.put(KEY_AUTHOR, book.bookAuthor);
				object.put(KEY_CMNT_ID, book.commentId);
				object.put(KEY_NICK_NAME, book.nickName);
				array.put(object);
			}
			return array;
		} catch (Exception e) {
			LOG.e(e);
			return null;
		}
	}

	/**
	 * Stamps the new comment id and the current account's nickname onto every picked book, just
	 * before toBookJsonArray serializes them.
	 */
	private void setBookListId(String commentId) {
		for (TextBean book : selectedBooks) {
			book.commentId = commentId;
			book.nickName = Account.getInstance().getNickName();
		}
	}

	private void submitComment(EditText editText) {
		if (ClickUtil.isFastDoubleClick()) {
			return;
		}
		// This sentinel id blocks the submit with a toast that the list was deleted.
		if ("invalidate".equals(bookListId)) {
			APP.showToast(APP.getString(R.string.booklist_detail_comment_has_delete));
			return;
		}
		String content = editText.getText().toString().trim();
		String booksJson;
		// submitState is a bit mask. Books alone give 0x10, and books plus text give 0x10|0x01 =
		// 0x11, which is STATE_HAS_BOOKS_AND_TEXT. With neither, the user gets a toast and nothing
		// is sent.
		if (selectedBooks != null && selectedBooks.size() > 0) {
			booksJson = toBookJsonString(selectedBooks);
			submitState = STATE_HAS_BOOKS;
		} else {
			booksJson = "";
			submitState = 0;
		}
		if (submitState == 0 && TextUtils.isEmpty(content)) {
			APP.showToast(APP.getString(R.string.booklist_detail_comment_can_not_empty));
			return;
		}
		if (!TextUtils.isEmpty(content)) {
			submitState |= STATE_HAS_TEXT;
		}
		progressDialog.showDialog(APP.getString(R.string.booklist_detail_sumbit), null);
		// The callback keeps the input that submitted, so only that input is cleared on success.
		new BookListDetailApi().submitReply(bookListId, content, booksJson, parentId, new SubmitCallback(editText));
	}
	
	private ProgressDialogHelper progressDialog;
	private ViewSoftKeyboard softKeyboard;

	private SubmitListener submitListener;
	/**
	 * Handles the reply request: id 0 is a failure and id 5 is a response. Any other id is ignored
	 * here.
	 */
	private final class SubmitCallback implements NetCallback {
		
		private final EditText editText;

		public SubmitCallback(EditText editText) {
			this.editText = editText;
		}

		@Override
		public void onResult(int requsetId, Object retObject) {
			if (requsetId == 0) {
				progressDialog.dismissDialog();
				notifySubmitListener();
				APP.showToast(APP.getString(R.string.booklist_detail_sumbit_fail));
			} else if (requsetId == 5) {
				try {
					// Waits 600 ms on the thread that calls onResult, before closing the progress
					// dialog.
					Thread.sleep(600);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				progressDialog.dismissDialog();
				if (retObject != null) {
					final String commentId;
					final JSONObject object;
					try {
						object = new JSONObject((String)retObject);
						int stateCode = object.getInt("code");
						// Code 0 means accepted, and body.id is the new comment's id. Other codes
						// show the server's msg.
						if (stateCode == 0) {
							APP.showToast(APP.getString(R.string.booklist_detail_sumbit_send));
							commentId = object.getJSONObject("body").getString("id");
							// The listener work and the clearing of the input are posted to this
							// view's UI thread. submitState and selectedBooks are read when that
							// runnable runs.
							post(new Runnable() {
								
								@Override
								public void run() {
									if (submitListener != null) {
										setBookListId(commentId);
										JSONArray booksJsonArray = toBookJsonArray(selectedBooks);
										submitListener.onSubmitSuccess(object, submitState, booksJsonArray);
								    }
									
									// A reply sent from commentEdit2 also resets the book card; a
									// reply from commentEdit only clears its text.
									if (editText == commentEdit2) {
										editText.setText("");
										resetView(); 
									} else if (editText == commentEdit) {
										editText.setText("");
									}
								}
							});
						} else {
							APP.showToast(object.getString("msg"));
							notifySubmitListener();
						}
					} catch (JSONException e) {
						LOG.e(e);
					}
				}
			}
		}
	}

	/**
	 * Clears the picked books and swaps the card back to the bottom bar.
	 * setBackgroundDrawable(null) also resets backgroundColorSet, so touches pass through this
	 * view again.
	 */
	public void resetView() {
		if (selectedBooks != null) {
			selectedBooks.clear();
		}
		bookNameText.setText("");
		replenishBottomLayout.setVisibility(View.VISIBLE);
		selectedBooksLayout.setVisibility(View.GONE);
		setBackgroundDrawable(null);
	}
	
	/**
	 * Builds a book from the picker's extras and keeps the cover URL in summary. A bookId that is
	 * already picked is ignored. Otherwise the book is inserted first, and the card shows it.
	 */
	public void addBookFromIntent(Intent data) {
		try {
			TextBean bookProfile = new TextBean();
			bookProfile.bookName = data.getStringExtra("bookName");
			bookProfile.bookAuthor = data.getStringExtra("bookAuthor");
			bookProfile.bookId = data.getStringExtra("bookId");
			bookProfile.summary = data.getStringExtra("coverUrl");
			
			boolean bookAvailable = true; 
			if (selectedBooks != null) {
				Iterator<TextBean> iterator = selectedBooks.iterator();
				while (iterator.hasNext()) {
					BookItemBase book = iterator.next();
					if (book != null && book.bookId.equals(bookProfile.bookId)) {
						bookAvailable = false;
						break;
					}
				}
			} 
			
			if (bookAvailable) {
				selectedBooks.add(0, bookProfile);
			} else {
				return;
			}
			
			selectedBooksLayout.setVisibility(View.VISIBLE);
			replenishBottomLayout.setVisibility(View.GONE);
			bookNameText.setText(selectedBooks.get(0).bookName);
			
			String url;
			// Falls back to the cover download URL for the bookId when no cover URL was passed.
			if (!TextUtils.isEmpty(bookProfile.summary)) {
				url = bookProfile.summary; 
			} else {
				url = URL.appendURLParam(URL.URL_COVER_DOWNLOAD + bookProfile.bookId);
			}
			// The save path is keyed by MD5 of name plus id, and it is also stored as the view's
			// tag. Both callbacks draw only when the cache key matches that tag, so a late reply
			// for an earlier book cannot replace the current cover.
			String savePath = PATH.getCoverDir() + MD5.md5(bookProfile.bookName + bookProfile.bookId) + ".jpg";
			coverImage.setTag(R.id.bitmap_str_key, savePath);
			VolleyLoader.getInstance().get(url, savePath, new ImageListener() {
				
				@Override
				public void onErrorResponse(ErrorVolley arg0) {
					if (arg0 == null) {
						return;
					}
					Object key = coverImage.getTag(R.id.bitmap_str_key);
					if (arg0.mCacheKey.equals(key)) {
						Bitmap defaultBm = VolleyLoader.getInstance().get(coverImage.getContext(),R.drawable.book_cover_default);
						coverImage.setImageBitmap(defaultBm);
					}
				}

				@Override
				public void onResponse(ImageContainer response, boolean arg1) {
					if (!BitmapUtil.isBitmapInvalid(response.mBitmap)) {
						Object key = coverImage.getTag(R.id.bitmap_str_key);
						if (response.mCacheKey.equals(key)) {
							coverImage.setImageBitmap(response.mBitmap);
						}
					}
				}
			});
			// The delete icon drops every picked book, not only the one shown.
			deleteImage.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					resetView();
				}
			});
			// Through the override below, this sets backgroundColorSet, so the view swallows
			// touches while the card is showing.
			setBackgroundColor(APP.getResources().getColor(R.color.book_list_replenish_bg));
		} catch (Exception e) {
			// Any failure, such as a null intent, is only logged and can leave the card partly
			// updated.
			LOG.e(e);
		}
	}

	/**
	 * 设置默认输入框提示
	 * @param hint
	 */
	public void setEditHit(String hint) {
		commentEdit.setHint(hint);
	}
	
	/**
	 * 设置输入框文字
	 * @param content
	 */
	public void setEtvText(String content) {
		commentEdit.setText(content);
	}
	
	public void setFragment(BaseFragment fragment) {
		this.fragment = fragment;
	}

	public void setISumbitListener(SubmitListener submitListener) {
		this.submitListener = submitListener;
	}
	
	public void setBookListInfo(String booklistId, String booklistName) {
		this.bookListName = booklistName;
		this.bookListId = booklistId;
	}
	
	public void setParentId(String parentId) {
		this.parentId = parentId;
	}
	
	/**
	 * Points the custom keyboard at the input, then focuses it and asks the input method to show.
	 */
	public void showInputFor(EditText input) {
		if (softKeyboard != null) {
			softKeyboard.setEditText(input);
			softKeyboard.refreshKeyboardHeight();
		}
		
		//软键盘注入
		final EditText inputRef = input;
		inputRef.setFocusableInTouchMode(true);
		inputRef.requestFocus();
		final InputMethodManager inputManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(inputRef, 0);
	}
	
	/**
	 * The input's left margin is 15 dp when the link is gone and 10 dp when it is visible.
	 * INVISIBLE leaves the margin unchanged.
	 */
	public void setReplenishVisibility(int visibility) {
		replenishText.setVisibility(visibility);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) commentEdit.getLayoutParams();
		if (visibility == View.GONE) {
			layoutParams.leftMargin = Util.dipToPixel2(getContext(), 15);
		} else if (visibility == View.VISIBLE) {
			layoutParams.leftMargin = Util.dipToPixel2(getContext(), 10);
		}
		commentEdit.setLayoutParams(layoutParams);
	}

	/**
	 * onSubmitSuccess receives the server JSON, the submitState mask and the books in
	 * toBookJsonArray format.
	 */
	public static interface SubmitListener {
		void onSubmitSuccess(JSONObject result, int submitState, JSONArray books);
		void onSubmitRequested();
	}
	
	/**
	 * Not trimmed, unlike the text that submitComment sends.
	 */
	public String getEditContent() {
		return commentEdit.getText().toString();
	}

    // 设置了背景色时拦截触摸事件
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Consumes the touch while a background color is set; otherwise the default handling
        // applies.
        return backgroundColorSet || super.onTouchEvent(ev);
    }

    @Override
    public void setBackgroundDrawable(Drawable d) {
        super.setBackgroundDrawable(d);
        backgroundColorSet = false;
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        backgroundColorSet = true;
    }


    /**
	 * @param value 是否是多窗口模式
	 */
	public void setSoftKeyboardShown(boolean value) {
		if (softKeyboard != null) {
			softKeyboard.setInMultiWindow(value);
		}
	}

	public void hideSoftKeyboard() {
		if (softKeyboard != null) {
			softKeyboard.suspend();
		}
	}
	
	public void clearSoftKeyboard() {
		if (softKeyboard != null) {
			softKeyboard.resume();
		}
	}

	/**
	 * Acts only while a login check is pending. After a successful login it runs the check again
	 * for the same input, passing true for books.
	 */
	public void onAccountAuthResult(boolean loggedIn) {
		if (waitingAccountAuth) {
            waitingAccountAuth = false;

            if (loggedIn) {
                checkAccountAndShowInput(isFirstEdit, true);
            }
        }
	}

	/**
	 * Bits in submitState. Text is 0x01, books are 0x10, and both together are 0x11.
	 */
	public static final int STATE_HAS_TEXT = 0x01;
	public static final int STATE_HAS_BOOKS = 0x10;
	public static final int STATE_HAS_BOOKS_AND_TEXT = STATE_HAS_TEXT | STATE_HAS_BOOKS;
}
