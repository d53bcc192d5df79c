/*
 * Hosts a comment editor that sits under a text field and swaps between the soft keyboard and an
 * emoticon panel, sizing the panel to the last measured keyboard height. The constructors inflate
 * the layout and leave layoutMode at -1, which keeps the view GONE. One initControlBar variant
 * must then select either the full-screen bar (layoutMode 1) or the inline input bar (layoutMode
 * 2) and bind every listener. While the view is visible, a global layout listener compares the
 * window's visible height with the root height to detect the keyboard, saves that height through
 * ZyEditorHelper and resizes the emoticon view. The host forwards onPause, onResume and
 * multi-window changes, and one onClick routes submit, image and book actions to the interact
 * listener.
 */
package com.torbedor.iReader.ui.view.widget.editor;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cartoon.ui.ActivityCartoon;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.bean.BookInsertInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;
import com.torbedor.iReader.ui.view.widget.editor.emot.ZyEditorEmotView;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;
import com.torbedor.read.edu.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.EmotLayout;
import app.core.EmotReporter;
import app.core.HttpEventListener;
import app.core.StringUtil;

/**
 * Every clickable child uses this view as its listener, so onClick tells them apart by identity.
 * Views that the active layout never looks up stay null.
 */
public class ZyEditorView extends FrameLayout implements View.OnClickListener
{

    private Context context;

    //view
    private ZyEditText editText;
    private ImageView switchButton, insertImgButton, insertBookButton;
    private View controlBar, stubAdjustView, styleButton;
    private ImageView boldButton, redButton;
    private TextView submitButton, countText;
    private ZyEditorEmotView emotView;
    private InputMethodManager inputMethodManager;

    /**
     * Set only by onPause while the view is visible, and cleared by onResume. While it is set,
     * onAttachedToWindow does not register the layout listener, so onResume can add it after a
     * delay.
     */
    private boolean paused;
    /**
     * setEditMode reads this value. MODE_KEYBOARD shows the emoticon grid and hides the soft
     * keyboard. MODE_EMOT shows the soft keyboard with a placeholder in the panel.
     */
    private int editMode;  //当前编辑模式
    /**
     * Seeded from ZyEditorHelper in initView. checkKeyboard and updateEmotHeight overwrite it.
     */
    private int keyboardHeight; //软键盘高度
    /**
     * Zero means there is no baseline yet. updateEmotHeight resets it to zero, so the next
     * checkKeyboard pass records a fresh visible height instead of computing a difference.
     */
    private int lastWindowHeight; //上次可视区域高度
    private int bizType;
    /**
     * setVisibility forces GONE while this is still -1, so the bar cannot appear before an
     * initControlBar call.
     */
    private int layoutMode;   //布局模式; -1-未初始化; 1-全屏样式; 2-带输入框样式
    private String bizKeyFirst;
    private String bizKeySecond;
    private ZyEditorHelper.IUIListener uiListener;
    private ZyEditorHelper.IInteractListener interactListener;
    /**
     * Cleared each time the view becomes visible, so checkKeyboard calls uiListener.show only once
     * per showing.
     */
    private boolean uiShown;
    /**
     * When imgAuthed is false, a non-empty toast means the image request is refused with this
     * message. An empty toast means the state is unknown, and canInsertImg asks the server again.
     */
    private String authToast;
    private boolean imgAuthed;
    /**
     * Created lazily on the first auth request and reused. Each new request cancels the previous
     * one.
     */
    private CacheHttpClient authTask;

    //样式
    private int normalTextColor;
    private int overLimitColor;
    /**
     * Applied as a gray tint to mark the insert-image and insert-book icons as unavailable.
     * Clearing the filter restores their normal look.
     */
    private int iconColorFilter;
    /**
     * The observer the layout listener was registered on. addLayoutListener compares it with
     * getViewTreeObserver() so it can re-register when the view gets a new observer.
     */
    private ViewTreeObserver viewTreeObserver;
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
    private boolean multiWindow;
    private int navigationBarHeight;
    /**
     * Upper bound from initView: the helper's navigation height plus 1dp. A larger measured bar
     * height is treated as zero.
     */
    private int maxNavigationHeight;
    /**
     * Keeps lastWindowHeight across a multi-window session, because updateEmotHeight zeroes that
     * field while the split layout is active.
     */
    private int savedWindowHeight;
    private int maxLength;
    /**
     * Guards requestImgAuth so only one auth call is in flight. The HTTP listener clears it on
     * event 0 or event 5.
     */
    private boolean authRequesting;
    /**
     * The previous hint key seen by updateEditTextHint. A new value triggers a reset of the text
     * and hint.
     */
    private String lastHint;
    @VersionCode(750)
    private String limitHint; //字数上限超过n个字提示

    /**
     * Milliseconds for the fade-and-slide of the bold and red style buttons.
     */
    private static final int DEFAULT_DURATION = 400;
    private static final int LAYOUT_FULL_SCREEN = 1;
    private static final int LAYOUT_WITH_EDIT = 2;
    private static final int MODE_KEYBOARD = 1;
    private static final int MODE_EMOT = 2;

    /**
     * All three constructors run initView, which inflates the layout. The view stays unusable
     * until an initControlBar variant assigns editText and layoutMode.
     */
    public ZyEditorView(Context context)
    {
        super(context);
        initView(context);
    }

    public ZyEditorView(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        initView(context);
    }

    public ZyEditorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * 插入图片
     *
     * @param photoPath
     * @param bookImgURL
     */
    public void inputImg(String photoPath, String bookImgURL)
    {
        // Delegates to the edit text. Requires an initControlBar call first, or editText is still
        // null.
        editText.inputImg(photoPath, bookImgURL);
    }

    /**
     * 插入书籍
     *
     * @param bookId
     * @param bookName
     * @param author
     * @param cover 书籍封面
     */
    public void inputBookItem(int bookId, String bookName, String author, String cover)
    {
        // Packs the book fields into a BookInsertInfo, with the cover stored in its pic field, and
        // lets the edit text insert it.
        BookInsertInfo bookInsertInfo = new BookInsertInfo();
        bookInsertInfo.bookId = bookId;
        bookInsertInfo.bookName = bookName;
        bookInsertInfo.author = author;
        bookInsertInfo.pic = cover;
        editText.inputBookItem(bookInsertInfo);
    }

    /**
     * @param keyFirst
     * @param keySecond
     * @param bizType
     */
    public void initBEvent(String keyFirst, String keySecond, int bizType)
    {
        // The same keys are kept here for clickEmot's checkItemClick call and passed to the
        // emoticon view, so both sides check clicks against the same context.
        this.bizKeyFirst = keyFirst;
        this.bizKeySecond = keySecond;
        this.bizType = bizType;
        emotView.setEmotParams(keyFirst, keySecond, bizType);
    }

    /**
     * @param bizType         1-可插入图片、书籍及样式
     * @param zyEditText      输入框
     * @param limitCount      字数限制
     * @param countText       字数统计文本框
     * @param interactListener 交互监听
     * @param showSubmitBtn   是否显示提交按钮
     */
    public void initControlBar(int bizType, ZyEditText zyEditText, int limitCount, TextView countText, ZyEditorHelper.IInteractListener interactListener, boolean showSubmitBtn)
    {
        // Full-screen variant. It works on the caller's edit text and count label, not on the
        // inflated input field.
        layoutMode = 1;
        this.bizType = bizType;
        maxLength = limitCount;
        this.interactListener = interactListener;
        editText = zyEditText;

        //初始化视图
        controlBar = findViewById(R.id.zyeditor_controlbar_fullscreen);
        controlBar.setVisibility(VISIBLE);
        switchButton = findViewById(R.id.zyeditor_iv_switch_fullscreen);
        // submitButton stays null unless requested. isIdeaInBook then returns false, so
        // checkSubmit also runs the network check.
        if (showSubmitBtn)
        {
            submitButton = findViewById(R.id.zyeditor_tv_submit_fullscreen);
            findViewById(R.id.zyeditor_stub_submit).setVisibility(VISIBLE);
            submitButton.setVisibility(VISIBLE);
        }
        this.countText = countText;
        // Shows the initial count text with the limit, for example "0/500" if the resource formats
        // that way. The text watcher keeps it updated afterwards.
        countText.setText(String.format(getResources().getString(R.string.editor_count_default), String.valueOf(limitCount)));
        //书籍和图片
        if (1 == bizType)
        {
            insertImgButton = findViewById(R.id.zyeditor_iv_insert_img);
            insertImgButton.setVisibility(VISIBLE);
            // The image icon starts tinted and unauthenticated. Only initAuthInsertImg or a
            // successful auth response clears the tint.
            insertImgButton.setColorFilter(iconColorFilter);
            imgAuthed = false;

            insertBookButton = findViewById(R.id.zyeditor_iv_insert_book);
            insertBookButton.setVisibility(VISIBLE);

            styleButton = findViewById(R.id.zyeditor_iv_style);
            styleButton.setVisibility(VISIBLE);
            boldButton = findViewById(R.id.zyeditor_iv_style_bold);
            redButton = findViewById(R.id.zyeditor_iv_style_red);

            // Keeps the style and insert buttons in sync with what the edit text reports at the
            // cursor.
            zyEditText.setZyUIUpdateListener(new ZyEditText.UiUpdateListener()
            {
                @Override
                public void onBoldChanged(boolean selected)
                {
                    updateBoldState(selected);
                }

                @Override
                public void onBookLimitChanged(boolean selected)
                {
                    updateInsertBookState(selected);
                }

                @Override
                public void onImgLimitChanged(boolean limited)
                {
                    updateInsertImgState(limited);
                }

                @Override
                public void onRedChanged(boolean selected)
                {
                    updateRedState(selected);
                }
            });

            zyEditText.updateCursor(false);
        }

        // Must come last because it binds listeners to the views found above and reads bizType and
        // maxLength.
        initListeners();
    }

    public void initControlBar(int bizType, int limitCount, ZyEditorHelper.IInteractListener interactListener)
    {
        // Inline variant. It uses the inflated input field, and the enter key is disabled so input
        // stays single-purpose.
        layoutMode = 2;
        this.bizType = bizType;
        maxLength = limitCount;
        this.interactListener = interactListener;

        controlBar = findViewById(R.id.zyeditor_controlbar_withedit);
        stubAdjustView = findViewById(R.id.zyeditor_stubview_adjust);
        controlBar.setVisibility(VISIBLE);
        stubAdjustView.setVisibility(VISIBLE);

        editText = findViewById(R.id.zyeditor_et_input);
        editText.disableKeyEventEnter();

        switchButton = findViewById(R.id.zyeditor_iv_switch_withedit);
        submitButton = findViewById(R.id.zyeditor_tv_submit_withedit);
        // bizType 3 gets no count label and a different submit caption. initListeners later gives
        // it a hard length limit.
        if (3 != bizType)
        {
            countText = findViewById(R.id.zyeditor_tv_count_withedit);
            submitButton.setText(getResources().getString(R.string.editor_submit));
        } else
        {
            submitButton.setText(getResources().getString(R.string.editor_danmu_submit));
        }

        initListeners();
    }

    /**
     * @param bizType           非99时按普通样式初始化
     * @param limitCount
     * @param showAdjustPlaceHolder 是否显示切换按钮
     * @param submitText        提交按钮文案
     * @param limitNote         字数上限超过n个字提示
     * @param interactListener
     */
    @VersionCode(750)
    public void initControlBarNotFullScreen(int bizType, int limitCount, boolean showAdjustPlaceHolder, String submitText, String limitNote, ZyEditorHelper.IInteractListener interactListener)
    {
        // Only bizType 99 uses the custom caption and limit note. Any other type falls back to the
        // plain inline setup.
        if (99 != bizType)
        {
            initControlBar(bizType, limitCount, interactListener);
            return;
        }
        layoutMode = 2;
        this.bizType = bizType;
        maxLength = limitCount;
        this.interactListener = interactListener;

        controlBar = findViewById(R.id.zyeditor_controlbar_withedit);
        stubAdjustView = findViewById(R.id.zyeditor_stubview_adjust);
        controlBar.setVisibility(VISIBLE);
        stubAdjustView.setVisibility(VISIBLE);

        editText = findViewById(R.id.zyeditor_et_input);
        editText.disableKeyEventEnter();

        switchButton = findViewById(R.id.zyeditor_iv_switch_withedit);
        if (!showAdjustPlaceHolder)
        {
            switchButton.setVisibility(GONE);
            // With the switch button hidden, the right padding is set equal to the left padding.
            editText.setPadding(editText.getPaddingLeft(), editText.getPaddingTop(), editText.getPaddingLeft(), editText.getPaddingBottom());
        }

        submitButton = findViewById(R.id.zyeditor_tv_submit_withedit);
        if (StringUtil.isEmpty(submitText))
        {
            submitButton.setText(getResources().getString(R.string.editor_submit));
        } else
        {
            submitButton.setText(submitText);
        }

        //字数上限超过n个字提示
        if (StringUtil.isEmpty(limitNote))
        {
            countText = findViewById(R.id.zyeditor_tv_count_withedit);
        } else
        {
            limitHint = limitNote;
        }

        initListeners();
    }

    @Override
    public void onDetachedFromWindow()
    {
        // The layout listener is removed before detaching, and the keyboard is dismissed
        // afterwards.
        removeGlobalListener();
        super.onDetachedFromWindow();
        hideSoftInput();
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // After a pause, onResume re-adds the listener on its own schedule instead.
        if (!paused)
        {
            addLayoutListener();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Orientation changes only matter while the editor is shown.
        if (getVisibility() != View.VISIBLE)
        {
            return;
        }

        //方向切换
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            // In landscape, if the keyboard mode is active with a non-zero panel, the soft
            // keyboard is requested again.
            if (MODE_EMOT == editMode && emotView.getLayoutParams().height > 0)
            {
                showKeyboard();
            }
        } else
        {
            if (MODE_KEYBOARD == editMode && !isInMultiWindowMode())
            {
                // Back in portrait with the emoticon grid showing at the fixed landscape height,
                // the panel is resized to the stored keyboard height.
                if (EmotLayout.landscapeKeyboardHeight == emotView.getLayoutParams().height)
                {
                    updateEmotHeight(getKeyboardHeight());
                }
            }
        }
    }

    @Override
    public void setVisibility(int visibility)
    {
        if (layoutMode == -1)
        {
            super.setVisibility(GONE);
            return;
        }
        super.setVisibility(visibility);
        if (visibility == VISIBLE)
        {
            // Resetting uiShown lets the next keyboard detection notify uiListener again.
            uiShown = false;
            EmotPackManager.checkUpdates();

            checkMultiWindow();
            updateNavigationHeight();
            // editMode is set before updateEmotHeight because getKeyboardHeight depends on it. In
            // multi-window or full-screen landscape, MODE_EMOT yields 0, so the panel starts
            // collapsed.
            editMode = MODE_EMOT;
            updateEmotHeight(getKeyboardHeight());
            editText.requestFocus();
            // setEditMode then requests the soft keyboard and shows the placeholder.
            setEditMode(MODE_EMOT);

            // The report runs on every show.
            EmotReporter.reportEditorShow(bizType, isIdeaInBook());
        } else
        {
            // Hiding drops focus and the keyboard, then tells the UI listener.
            editText.clearFocus();
            hideSoftInput();

            if (uiListener != null)
            {
                uiListener.hide();
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v == switchButton)
        {
            // The mode switch uses a 200 ms quick-click window. The other buttons use Util's
            // default window.
            if (Util.inQuickClick(200L))
            {
                return;
            }
            toggleEmotMode();
        } else if (v == submitButton)
        {
            if (Util.inQuickClick())
            {
                return;
            }
            if (!checkSubmit())
            {
                return;
            }
            if (interactListener != null)
            {
                // Submit sends the formatted text only after checkSubmit passes. The listener
                // decides what to do next, such as calling submitSuccess.
                interactListener.submit(this, editText.getTextFormated());
            }
        } else if (v == stubAdjustView)
        {
            // Tapping the adjust stub dismisses the editor through setVisibility.
            setVisibility(INVISIBLE);
        } else if (v == insertImgButton)
        {
            if (Util.inQuickClick())
            {
                return;
            }
            if (!canInsertImg())
            {
                return;
            }
            if (interactListener != null)
            {
                interactListener.insertImg(this);
            }
        } else if (v == insertBookButton)
        {
            if (Util.inQuickClick())
            {
                return;
            }
            if (!canInsertBook())
            {
                return;
            }
            if (interactListener != null)
            {
                interactListener.insertBook(this, editText.getBookIds());
            }
        } else if (v == editText)
        {
            // Tapping the text brings the keyboard back if the panel was collapsed.
            restoreKeyboard();
        } else if (v == styleButton)
        {
            if (Util.inQuickClick())
            {
                return;
            }
            showStyleButtons();
        } else if (v == boldButton)
        {
            if (Util.inQuickClick())
            {
                return;
            }
            toggleBold();
        } else if (v == redButton)
        {
            if (Util.inQuickClick())
            {
                return;
            }
            toggleRed();
        }
    }

    public void updateEditTextHint(String prev, String curr)
    {
        if (editText == null)
        {
            return;
        }
        // The text is cleared and the hint replaced only when prev differs from the last
        // remembered key, or when either key is null. For example, ("a","x") followed by ("a","y")
        // changes nothing the second time.
        if (lastHint == null || prev == null || !prev.equals(lastHint))
        {
            lastHint = prev;
            editText.setText("");
            editText.setHint(curr);
        }
    }

    public void initAuthInsertImg(boolean imgAuth, String authToast)
    {
        // Only meaningful for bizType 1, where the image button exists.
        if (insertImgButton == null)
        {
            return;
        }
        this.imgAuthed = imgAuth;
        if (imgAuth)
        {
            insertImgButton.clearColorFilter();
        } else
        {
            if (StringUtil.isEmpty(authToast))
            { //未认证
                requestImgAuth();
            } else
            { //无权限认证
                this.imgAuthed = false;
                this.authToast = authToast;
            }
        }
    }

    /**
     * 页面pause
     */
    public void onPause()
    {
        // Runs only when visible. The draft is cached per bizType, and the layout listener is
        // dropped so the keyboard closing does not resize the panel.
        if (getVisibility() != View.VISIBLE)
        {
            return;
        }
        paused = true;
        editText.saveCache(bizType);
        removeGlobalListener();
        // A non-zero panel in MODE_EMOT means the soft keyboard is up, so it is hidden.
        if (MODE_EMOT == editMode && emotView.getLayoutParams().height > 0)
        { //软键盘显示 先隐藏.
            hideSoftInput();
        }
    }

    /**
     * 页面resume
     */
    public void onResume()
    {
        // Does nothing unless onPause actually paused the view.
        if (!paused)
        {
            return;
        }
        updateNavigationHeight();
        paused = false;
        int delay = 0;
        // If the panel was open in keyboard mode, the keyboard is requested again after 200 ms,
        // and the layout listener is added at 500 ms. Otherwise focus is restored at once and the
        // listener is added without delay.
        if (getVisibility() == View.VISIBLE && emotView.getLayoutParams().height > 0)
        {
            if (MODE_EMOT == editMode)
            {
                delay = 500;
                postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        editText.requestFocus();
                        setEditMode(editMode);
                    }
                }, 200);
            } else
            {
                editText.requestFocus();
            }
        }
        postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                addLayoutListener();
            }
        }, delay);
    }

    /**
     * 提交成功.清除缓存
     */
    public void submitSuccess()
    {
        // Clears the draft that onPause saved under the same bizType.
        editText.deleteCache(bizType);
    }

    /**
     * 隐藏并清空输入框
     */
    public void disapear()
    {
        // Hides the editor first, then empties the text.
        setVisibility(INVISIBLE);
        editText.clearFocus();
        editText.setText("");
    }

    /**
     * 点击表情
     *
     * @param emotPackInfo
     * @param emotInfo
     */
    public void clickEmot(EmotPackInfo emotPackInfo, EmotInfo emotInfo)
    {
        // The click is reported before validation. The emoticon is inserted only if checkItemClick
        // accepts it for the current business keys.
        EmotReporter.reportEmotClick(bizType, isIdeaInBook(), emotInfo);
        if (ZyEditorHelper.checkItemClick(emotPackInfo, emotInfo, bizKeyFirst, bizKeySecond, bizType))
        {
            ZyEditorHelper.EmotSaveFormat emot = new ZyEditorHelper.EmotSaveFormat();
            emot.emotId = emotInfo.id;
            emot.packId = emotPackInfo.id;
            emot.name = emotInfo.name;
            emot.width = emotPackInfo.show_width;
            emot.height = emotPackInfo.show_height;
            emot.type = emotPackInfo.type;
            emot.strChar = emotInfo.sticker_str;

            // The boolean tells the edit text whether this is the bizType 3 input.
            editText.inputEmot(emot, 3 == bizType);
        }
    }

    public void delEmot()
    {
        editText.delEmot();
    }

    private void hideSoftInput()
    {
        // Before initControlBar, editText is null, so nothing is hidden.
        if (context == null || editText == null)
        {
            return;
        }
        if (inputMethodManager == null)
        {
            // The input method manager is fetched lazily from the application context and cached
            // for showKeyboard too.
            inputMethodManager = (InputMethodManager) APP.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        if (inputMethodManager.isActive())
        {
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    private void requestImgAuth()
    {
        // The client and listener are built on the first call. Both branches hand their work to
        // the UI thread because they touch view state.
        if (authTask == null)
        {
            authTask = new CacheHttpClient();
            authTask.setOnHttpEventListener(new HttpEventListener()
            {
                @Override
                public void onHttpEvent(HttpChannel request, int event, final Object data)
                {
                    // Event 0 only releases the in-flight flag. Event 5 carries the response body.
                    if (event == 0)
                    {
                        IreaderApplication.getInstance().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                authRequesting = false;
                            }
                        });
                    } else if (event == 5)
                    {
                        IreaderApplication.getInstance().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    // A missing caUpImg means not authorized. If the body grants
                                    // no permission and gives no toast, a default message is used,
                                    // so canInsertImg shows it instead of requesting again.
                                    JSONObject body = new JSONObject(String.valueOf(data)).getJSONObject("body");
                                    imgAuthed = body.optBoolean("caUpImg");
                                    authToast = body.optString("upImgToast");
                                    if (!imgAuthed && StringUtil.isEmpty(authToast))
                                    {
                                        authToast = APP.getString(R.string.editor_insertimg_auth_default);
                                    }
                                } catch (JSONException e)
                                {
                                    // On a JSON parse error, the empty toast leaves the state
                                    // unknown, so the next image tap asks the server again.
                                    imgAuthed = false;
                                    authToast = "";
                                }
                                if (imgAuthed)
                                {
                                    insertImgButton.clearColorFilter();
                                }
                                authRequesting = false;
                            }
                        });
                    }
                }
            });
        }
        // Only one auth request runs at a time. The client and its listener are created once and
        // reused after cancelling the earlier call.
        if (authRequesting)
        {
            return;
        }
        // Any earlier request is cancelled before the new GET starts.
        authTask.cancel();
        authRequesting = true;
        authTask.get2(URL.appendURLParam(URL.URL_EDITOR_TOPIC_AUTH));
    }

    /**
     * 设置插入图片按钮是否置灰
     */
    private void updateInsertImgState(boolean imgLimited)
    {
        // Acts only when the button is visible and authorized, and the limit flag differs from the
        // stored tag, where a null tag counts as false. For example, tag null with limited true
        // gives a tinted icon and tag true.
        if (insertImgButton.getVisibility() == VISIBLE && imgAuthed && (insertImgButton.getTag() != null && (boolean) insertImgButton.getTag()) != imgLimited)
        {
            if (imgLimited)
            {
                insertImgButton.setColorFilter(iconColorFilter);
            } else
            {
                insertImgButton.clearColorFilter();
            }
            insertImgButton.setTag(imgLimited);
        }
    }

    /**
     * 设置插入书籍按钮是否置灰
     */
    private void updateInsertBookState(boolean disable)
    {
        // Same tag logic for books, without an auth requirement. A null tag counts as not
        // disabled.
        if (insertBookButton.getVisibility() == VISIBLE && (insertBookButton.getTag() != null && (boolean) insertBookButton.getTag()) != disable)
        {
            if (disable)
            {
                insertBookButton.setColorFilter(iconColorFilter);
            } else
            {
                insertBookButton.clearColorFilter();
            }
            insertBookButton.setTag(disable);
        }
    }

    private void updateRedState(boolean selected)
    {
        // Returns when the button is hidden, or when its tag already equals the requested state. A
        // null tag never matches, so the first call always applies.
        if (redButton.getVisibility() != VISIBLE || redButton.getTag() != null && (boolean) redButton.getTag() == selected)
        {
            return;
        }
        // Both the icon and the background swap. The tag records the state that toggleRed reads.
        redButton.setImageResource(selected ? R.drawable.zyeditor_style_red_selected : R.drawable.zyeditor_style_red);
        redButton.setBackgroundResource(selected ? R.drawable.shape_zyeditor_controlbar_btn_selected
                : R.drawable.select_zyeditor_controlbar_btn);
        redButton.setTag(selected);
    }

    private void updateBoldState(boolean selected)
    {
        // Same rule for bold: it returns when the button is hidden or already in the requested
        // state.
        if (boldButton.getVisibility() != VISIBLE || boldButton.getTag() != null && (boolean) boldButton.getTag() == selected)
        {
            return;
        }
        boldButton.setImageResource(selected ? R.drawable.zyeditor_style_bold_selected : R.drawable.zyeditor_style_bold);
        boldButton.setBackgroundResource(selected ? R.drawable.shape_zyeditor_controlbar_btn_selected
                : R.drawable.select_zyeditor_controlbar_btn);
        boldButton.setTag(selected);
    }

    /**
     * 切换编辑模式
     *
     * @param mode 模式
     */
    private void setEditMode(int mode)
    {
        // The switch icon shows the other choice. In MODE_KEYBOARD the keyboard icon appears while
        // the emoticon grid is visible.
        editMode = mode;
        if (MODE_KEYBOARD == mode)
        {
            switchButton.setImageResource(LAYOUT_FULL_SCREEN == layoutMode ? R.drawable.zyeditor_switch_keyboard_fullscreen
                    : R.drawable.zyeditor_switch_keyboard);
            emotView.showEmots();
            hideSoftInput();

        } else if (MODE_EMOT == mode)
        {
            showKeyboard();
            switchButton.setImageResource(LAYOUT_FULL_SCREEN == layoutMode ? R.drawable.zyeditor_switch_emot_fullscreen
                    : R.drawable.zyeditor_switch_emot);
            emotView.showPlaceholder();
        }

        // Resizes in multi-window, or when entering the emoticon grid with a zero-height panel, so
        // the grid has room to show.
        if (isInMultiWindowMode() || MODE_KEYBOARD == editMode && emotView.getLayoutParams().height == 0)
        {
            updateEmotHeight(getKeyboardHeight());
        }
    }

    private void showStyleButtons()
    {
        // The style button is replaced by the bold and red buttons, whose states come from the
        // cursor position.
        EmotReporter.reportStyleClick();
        styleButton.setVisibility(GONE);
        boldButton.setVisibility(VISIBLE);
        redButton.setVisibility(VISIBLE);

        updateBoldState(editText.isCurCursorBold());
        updateRedState(editText.isCurCursorRed());

        int margin = Util.dipToPixel2(7);
        int margin2 = Util.dipToPixel2(14);

        // Both buttons fade in while sliding right from 7dp and 14dp to their resting places,
        // together over DEFAULT_DURATION.
        ObjectAnimator alpha1 = ObjectAnimator.ofFloat(boldButton, "alpha", 0f, 1f);
        ObjectAnimator trans1 = ObjectAnimator.ofFloat(boldButton, "translationX", -margin, 0f);
        ObjectAnimator alpha2 = ObjectAnimator.ofFloat(redButton, "alpha", 0f, 1f);
        ObjectAnimator trans2 = ObjectAnimator.ofFloat(redButton, "translationX", -margin2, 0f);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(DEFAULT_DURATION);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.play(alpha1).with(trans1).with(alpha2).with(trans2);
        animatorSet.start();
    }

    private void toggleBold()
    {
        EmotReporter.reportBoldClick();
        // The tag holds the current state. A null tag counts as not bold, so the first tap applies
        // bold.
        if (boldButton.getTag() != null && (boolean) boldButton.getTag())
        {
            editText.clearStyleBold();
            updateBoldState(false);
        } else
        {
            editText.setStyleBold();
            updateBoldState(true);
        }
    }

    private void toggleRed()
    {
        EmotReporter.reportRedClick();
        // Same tag rule as bold: a null tag counts as off.
        if (redButton.getTag() != null && (boolean) redButton.getTag())
        {
            editText.clearStyleColorRed();
            updateRedState(false);
        } else
        {
            editText.setStyleColorRed();
            updateRedState(true);
        }
    }

    /**
     * 切换表情/键盘
     */
    private void toggleEmotMode()
    {
        // Only the switch to the emoticon grid is reported.
        if (MODE_KEYBOARD == editMode)
        {
            setEditMode(MODE_EMOT);
        } else
        {
            setEditMode(MODE_KEYBOARD);
            EmotReporter.reportSwitchEmotClick(bizType, isIdeaInBook());
        }
    }

    private void showKeyboard()
    {
        // The retry is scheduled once, after 400 ms, if the first showSoftInput call returns
        // false. A RuntimeException from the manager is ignored.
        if (context == null)
        {
            return;
        }
        if (inputMethodManager == null)
        {
            inputMethodManager = (InputMethodManager) APP.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        try
        {
            boolean success = inputMethodManager.showSoftInput(editText, 0);
            if (!success)
            { //显示失败时延迟重试
                editText.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        inputMethodManager.showSoftInput(editText, 0);
                    }
                }, 400);
            }
        } catch (RuntimeException e)
        {
        }
    }

    /**
     * 返回后恢复编辑
     */
    private void restoreKeyboard()
    {
        // Acts only when MODE_EMOT is set but the panel has collapsed to zero, for example after
        // the full-screen back key or after the keyboard closes. It restores the height, then the
        // keyboard.
        if (MODE_EMOT == editMode && emotView.getLayoutParams() != null
                && emotView.getLayoutParams().height == 0)
        {
            updateEmotHeight(getKeyboardHeight());
            showKeyboard();
        }
    }

    /**
     * 提交时校验用户输入
     *
     * @return
     */
    public boolean checkSubmit()
    {
        // The click is reported before any check. When the submit button is visible the network
        // check is skipped.
        EmotReporter.reportSubmitClick(bizType, isIdeaInBook());
        if (!isIdeaInBook() && !ZyEditorHelper.checkNet()) //想法在书内 不检查网络
        {
            return false;
        }
        // Uses the formatted length. For example, maxLength 500 and length 501 give the limit
        // toast and a false result.
        if (editText.getLengthFormated() > maxLength)
        {
            APP.showToast(String.format(getResources().getString(R.string.editor_input_limits),
                    String.valueOf(maxLength)));
            return false;
        }

        // Only bizType 1 can contain image spans that need checking.
        if (1 == bizType)
        {
            //校验插入的图片是否有效
            if (!editText.checkImgSpanValid())
            {
                APP.showToast(R.string.editor_submit_imgfail);
                return false;
            }

        }
        return true;
    }

    @VersionCode(790)
    public int getControlBarHeight()
    {
        // Zero until a control bar is selected, or before the bar has been laid out.
        return null == controlBar ? 0 : controlBar.getHeight();
    }

    @VersionCode(750)
    public ZyEditText getViewEditText()
    {
        return editText;
    }

    public boolean isInMultiWindowMode()
    {
        return multiWindow;
    }

    public void onMultiWindowModeChanged(boolean inMultiWindowMode)
    {
        // Entering multi-window saves lastWindowHeight, because updateEmotHeight zeroes it.
        // Leaving restores it, so keyboard-change detection resumes from the old baseline.
        multiWindow = inMultiWindowMode;
        //全屏 多窗口-分屏
        if (multiWindow)
        {
            savedWindowHeight = lastWindowHeight;
        }
        if (getVisibility() == VISIBLE)
        {
            int newHeight = getKeyboardHeight();
            updateEmotHeight(newHeight);

            // The mode is re-applied when the keyboard panel was open, or when the height is -1,
            // which updateEmotHeight handles by lifting the inline bar 400dp.
            if (MODE_EMOT == editMode && emotView.getLayoutParams().height > 0 || -1 == newHeight)
            {
                editText.requestFocus();
                setEditMode(editMode);
            }
        }

        if (!multiWindow)
        {
            lastWindowHeight = savedWindowHeight;
        }
    }

    private void checkMultiWindow()
    {
        // Only turns a false flag into the activity's answer. It never clears a true flag set by
        // onMultiWindowModeChanged.
        if (!multiWindow && APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityBase)
        {
            multiWindow = ((ActivityBase) APP.getCurrActivity()).isInMultiWindow();
        }
    }

    private void updateNavigationHeight()
    {
        // Reset to 0 first, so landscape, multi-window, a non-Activity context or an exception all
        // leave no navigation offset.
        navigationBarHeight = 0;
        if (ZyEditorHelper.isLandscape() || isInMultiWindowMode() || !(context instanceof Activity))
        {
            return;
        }
        try
        {
            navigationBarHeight = Util.getNavigationBarHeight(getContext());
            // A measured height above the cap is treated as no navigation bar.
            if (navigationBarHeight > maxNavigationHeight)
            {
                navigationBarHeight = 0;
            }
        } catch (Exception e)
        {
        }
    }

    /**
     * 更新表情弹窗高度
     *
     * @param diffHeight 高度
     */
    private void updateEmotHeight(int diffHeight)
    {
        // Zeroing lastWindowHeight makes the next checkKeyboard take a new baseline after this
        // resize.
        lastWindowHeight = 0;
        if (diffHeight == -1)
        {
            // For -1, only the inline bar is lifted, by a 400dp bottom margin. keyboardHeight and
            // the panel are left unchanged.
            if (2 == layoutMode)
            {
                LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) controlBar.getLayoutParams();
                layoutParams2.bottomMargin = Util.dipToPixel2(APP.getAppContext(), 400);
            }
            return;
        }

        keyboardHeight = diffHeight;

        //漫画沉浸式阅读时 底部留出导航栏高度
        int tag = 0;
        // In immersive cartoon reading, the panel grows by the navigation bar height and pads its
        // bottom by the same amount. For example, keyboard 800 plus nav 120 gives a height of 920
        // with 120 padding.
        if (navigationBarHeight > 0 && APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityCartoon
                && ConfigMgr.getInstance().getReadConfig().mEnableShowImmersive)
        {
            tag = navigationBarHeight;
            emotView.setPadding(0, 0, 0, tag);
        } else if (emotView.getPaddingBottom() > 0)
        {
            //重置
            emotView.setPadding(0, 0, 0, 0);
        }

        int newHeight = keyboardHeight + tag;
        // The layout params are changed in place, and only when the height actually changes.
        if (emotView.getLayoutParams().height != newHeight)
        {
            emotView.getLayoutParams().height = newHeight;
            //全屏模式 直接修改布局
            if (LAYOUT_FULL_SCREEN == layoutMode)
            {
                // Full screen sizes the whole view: panel height plus the control bar's layout
                // height.
                getLayoutParams().height = keyboardHeight + tag + controlBar.getLayoutParams().height;
            } else
            {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) controlBar.getLayoutParams();
                // Inline mode drops any margin left by the -1 case.
                if (layoutParams.bottomMargin > 0)
                {
                    layoutParams.bottomMargin = 0;
                }
            }

            // A non-zero height fills the emoticon pages. A zero height only needs a relayout.
            if (newHeight > 0)
            {
                emotView.setupAdapters();
            } else
            { //新高度为0
                requestLayout();
            }
        }
    }

    private int getKeyboardHeight()
    {
        //分屏或全屏横屏时使用固定高度
        if (isInMultiWindowMode() || LAYOUT_FULL_SCREEN == layoutMode && ZyEditorHelper.isLandscape())
        {
            return MODE_EMOT == editMode ? 0 : EmotLayout.landscapeKeyboardHeight;
        } else
        {
            return ZyEditorHelper.getKeyboardHeight();
        }
    }

    private void addLayoutListener()
    {
        //观察者变化时重新注册
        if (viewTreeObserver == null || getViewTreeObserver() != viewTreeObserver)
        {
            removeGlobalListener();
            viewTreeObserver = getViewTreeObserver();
        }

        // The listener exists only while registered, so repeated calls do not add it twice.
        if (globalLayoutListener == null)
        {
            globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    checkKeyboard();
                }
            };
            viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener);
        }
    }

    private void removeGlobalListener()
    {
        if (globalLayoutListener != null)
        {
            // Removal needs a live observer. API 16 introduced removeOnGlobalLayoutListener, and
            // the older name is used below that level. The field is nulled either way.
            if (viewTreeObserver != null && viewTreeObserver.isAlive())
            {
                if (Build.VERSION.SDK_INT >= 16)
                {
                    viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener);
                } else
                {
                    viewTreeObserver.removeGlobalOnLayoutListener(globalLayoutListener);
                }
            }
            globalLayoutListener = null;
        }
    }

    private void checkKeyboard()
    {
        // Detection is off while hidden or in multi-window, where fixed heights are used.
        if (getVisibility() != VISIBLE || isInMultiWindowMode())
        {
            return;
        }

        Rect rect = new Rect();
        getRootView().getWindowVisibleDisplayFrame(rect);
        int visibleHeight = rect.bottom - rect.top;

        int rootHeight = getRootView().getHeight();
        int keyboardHeightFinal;
        //首位，记录高度，用于比对
        if (lastWindowHeight == 0)
        {
            lastWindowHeight = visibleHeight;
            keyboardHeightFinal = visibleHeight;
        } else
        {
            keyboardHeightFinal = lastWindowHeight - visibleHeight;
            lastWindowHeight = visibleHeight;
        }

        // Changes under a quarter of the root height are ignored. With root 2000, anything below
        // 500 px is treated as ordinary layout noise.
        if (Math.abs(keyboardHeightFinal) * 4 < rootHeight)
        {
            return;
        }

        if (keyboardHeightFinal > rootHeight * 0.8)
        {
            //变化超过屏幕80% 不处理
            return;
        }

        // A positive change means the visible area shrank. The keyboard height is recomputed from
        // the root height, for example 2000 - 1100 = 900.
        if (keyboardHeightFinal > 0)
        {
            //键盘弹出
            keyboardHeightFinal = rootHeight - lastWindowHeight;
            int statusBarHeight = 0;
            // In landscape the status bar counts only when the reader shows system bars.
            if (ZyEditorHelper.isLandscape())
            {
                if (ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar)
                {
                    statusBarHeight = PluginRely.getStatusBarHeight();
                }
            } else
            {
                statusBarHeight = PluginRely.getStatusBarHeight();
            }

            if (navigationBarHeight == 0)
            {
                updateNavigationHeight();
            }
            // Continuing the example: 900 minus a 60 status bar and no navigation bar gives 840,
            // which is saved globally and applied to the panel if it changed.
            keyboardHeightFinal = keyboardHeightFinal - statusBarHeight - navigationBarHeight;

            if (keyboardHeightFinal != keyboardHeight)
            {
                keyboardHeight = keyboardHeightFinal;
                ZyEditorHelper.setKeyboardHeight(keyboardHeight);
                updateEmotHeight(getKeyboardHeight());
            }

            // A detected keyboard forces the keyboard mode so the icons and placeholder match.
            if (MODE_EMOT != editMode)
            {
                setEditMode(MODE_EMOT);
            }

            if (!uiShown && uiListener != null)
            {
                // The listener receives the space above the control bar and the keyboard height,
                // once per showing.
                uiListener.show(visibleHeight - controlBar.getHeight() + statusBarHeight, keyboardHeight);
                uiShown = true;
            }
        } else if (emotView.isPlaceholderVisible() && LAYOUT_FULL_SCREEN == layoutMode)
        {
            //键盘隐藏
            updateEmotHeight(0);
        }
    }

    //检查上传图片权限
    private boolean canInsertImg()
    {
        EmotReporter.reportInsertImgClick();
        // Proceeds when authorized, or when not authorized and no refusal message is stored.
        // Otherwise the stored message is shown.
        if (imgAuthed || (StringUtil.isEmpty(authToast) && !imgAuthed))
        {
            if (!imgAuthed)
            {
                // Unknown auth state: the user is told a check is running, and the server is asked
                // when the network is available. The tap itself never proceeds.
                if (ZyEditorHelper.checkNet())
                {
                    APP.showToast(R.string.editor_insertimg_auth_request);
                    requestImgAuth();
                }
                return false;
            } else
            {
                //判断设定的图片数量限制
                if (insertImgButton.getTag() != null && (boolean) insertImgButton.getTag())
                {
                    APP.showToast(String.format(getResources().getString(R.string.editor_insert_img_limits),
                            String.valueOf(9)));
                    return false;
                }
            }
        } else
        {
            APP.showToast(authToast);
            return false;
        }
        return true;
    }

    private boolean canInsertBook()
    {
        EmotReporter.reportInsertBookClick();
        // A true tag means the book limit was reached. The toast's number is 3.
        if (insertBookButton.getTag() != null && (boolean) insertBookButton.getTag())
        {
            APP.showToast(String.format(getResources().getString(R.string.editor_insert_book_limits),
                    String.valueOf(3)));
            return false;
        }
        return true;
    }

    @VersionCode(742)
    public void setInteractListener(ZyEditorHelper.IInteractListener interactListener)
    {
        this.interactListener = interactListener;
    }

    public void setUIListener(ZyEditorHelper.IUIListener listener)
    {
        this.uiListener = listener;
    }

    public boolean isModeFullScreen()
    {
        return 1 == layoutMode;
    }

    public boolean isIdeaInBook()
    {
        // Depends only on the submit button's visibility. Reports and checkSubmit's network skip
        // use it.
        return null != submitButton && submitButton.getVisibility() == VISIBLE;
    }

    private void initView(Context context)
    {
        this.context = context;
        // overLimitColor is a literal ARGB int used when the count exceeds the limit.
        keyboardHeight = ZyEditorHelper.getKeyboardHeight();
        normalTextColor = getResources().getColor(R.color.color_59222222);
        overLimitColor = -35246;
        iconColorFilter = getResources().getColor(R.color.color_80FFFFFF);

        maxNavigationHeight = ZyEditorHelper.getNavigationHeight(this.context);
        // The 1dp added to the helper's navigation height gives updateNavigationHeight a small
        // tolerance.
        maxNavigationHeight = maxNavigationHeight + Util.dipToPixel2(1);


        // Inflated without a parent, then added at full width and wrap-content height. emotView is
        // the only child looked up here, because the bar views depend on the chosen mode.
        View layout = LayoutInflater.from(context).inflate(R.layout.zyeditor_layout, null);
        addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        emotView = findViewById(R.id.zyeditor_emot_layout);
        paused = false;
        multiWindow = false;
        layoutMode = -1;
    }

    private void initListeners()
    {
        // Submit starts disabled. The text watcher enables it once the trimmed text is non-empty.
        switchButton.setOnClickListener(this);
        if (submitButton != null)
        {
            submitButton.setOnClickListener(this);
            submitButton.setEnabled(false);
        }

        if (stubAdjustView != null)
        {
            stubAdjustView.setOnClickListener(this);
        }

        if (insertImgButton != null)
        {
            insertImgButton.setOnClickListener(this);
        }
        if (insertBookButton != null)
        {
            insertBookButton.setOnClickListener(this);
        }
        if (styleButton != null)
        {
            styleButton.setOnClickListener(this);
        }
        if (boldButton != null)
        {
            boldButton.setOnClickListener(this);
        }
        if (redButton != null)
        {
            redButton.setOnClickListener(this);
        }

        emotView.setEntrance(bizType);

        /**
         * 弹幕限制输入字数
         */
        if (3 == bizType)
        {
            editText.setMaxLength(maxLength, getResources().getString(R.string.editor_danmu_input_limits));
        } else if (99 == bizType && !StringUtil.isEmpty(limitHint))
        {
            editText.setMaxLength(maxLength, limitHint);
        }

        editText.setOnClickListener(this);
        editText.setZyOnLongClickListener(new ZyEditText.LongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                // A long press also restores the keyboard. Returning false leaves the default
                // long-press handling in place.
                restoreKeyboard();
                return false;
            }
        });

        /**
         * 返回键: 表情面板展开时 全屏样式收起面板, 否则隐藏控件
         */
        editText.setOnKeyListener(new OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK)
                {
                    // Handles back only while the emoticon grid is open. Full screen collapses the
                    // panel and switches to MODE_EMOT without calling setEditMode, so the keyboard
                    // is not requested. Inline hides the editor.
                    if (MODE_KEYBOARD == editMode && emotView.getLayoutParams().height > 0)
                    {
                        if (isModeFullScreen())
                        {
                            updateEmotHeight(0);
                            editMode = MODE_EMOT;
                            switchButton.setImageResource(LAYOUT_FULL_SCREEN == layoutMode ? R.drawable.zyeditor_switch_emot_fullscreen
                                    : R.drawable.zyeditor_switch_emot);
                            emotView.showPlaceholder();
                        } else
                        {
                            setVisibility(View.INVISIBLE);
                        }
                        return true;
                    }
                }
                return false;
            }
        });

        editText.setZyTextWatcher(new ZyEditText.ZyTextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                if (submitButton != null)
                {
                    // Whitespace-only text keeps submit disabled.
                    if (s.toString().trim().length() == 0)
                    {
                        submitButton.setEnabled(false);
                    } else
                    {
                        submitButton.setEnabled(true);
                    }
                }

                if (countText != null)
                {
                    int length = editText.getLengthFormated();
                    // Full screen shows "length/max", for example "501/500", in the over-limit
                    // color past the cap.
                    if (LAYOUT_FULL_SCREEN == layoutMode)
                    {
                        String text = length + "/" + maxLength;
                        countText.setText(text);
                        if (length > maxLength)
                        {
                            countText.setTextColor(overLimitColor);
                        } else
                        {
                            countText.setTextColor(normalTextColor);
                        }
                    } else
                    {
                        // Inline shows the remaining count only near the limit. With max 140:
                        // length 135 shows "5", length 250 shows "-99+", and length 100 hides the
                        // label.
                        int limitLength = maxLength - length;
                        if (limitLength < 11 && limitLength >= 0)
                        {
                            countText.setVisibility(VISIBLE);
                            countText.setText(String.valueOf(limitLength));
                            countText.setTextColor(normalTextColor);
                        } else if (limitLength < 0)
                        {
                            countText.setVisibility(VISIBLE);
                            String limit = limitLength < -99 ? "-99+" : String.valueOf(limitLength);
                            countText.setText(limit);
                            countText.setTextColor(overLimitColor);
                        } else
                        {
                            countText.setVisibility(GONE);
                        }

                        //输入框高度不足以容纳字数和切换按钮时 调整最小高度
                        if (countText.getVisibility() == VISIBLE && (countText.getHeight() == 0 || editText.getHeight() < countText.getHeight() + switchButton.getHeight()))
                        {
                            post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    int minHeight = countText.getHeight() + switchButton.getHeight();
                                    if (editText.getHeight() < minHeight)
                                    {
                                        editText.setMinHeight(minHeight);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });
    }
}
