/*
 * A full-screen, bottom-anchored dialog for writing or editing an idea (a note) on a book passage.
 * Callers build its arguments Bundle with createArgs or createBundle, and add the book id and name
 * with putBookInfo. The constructor inflates and wires the views, and onCreate reads the Bundle to
 * fill the summary, hint, starting text and the self/all visibility toggle. Submission comes from
 * the editor view's interactListener into submit2, which either hands the text straight to the
 * IdeaDoneListener or first goes through a login check. Closing by button or Back asks before
 * discarding changed text, and the shared GlobalFieldRely.isShowingGlobalDialog flag is set in
 * show and cleared in dismiss.
 */
package com.torbedor.iReader.idea;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torbedor.iReader.account.LoginLauncher;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.plugin.GlobalFieldRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.DiffShapeScreenUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditText;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorView;
import com.torbedor.read.edu.R;

import app.core.StringUtil;

public class IdeaEditDialog extends Dialog
{
    /**
     * Bundle keys shared by the static builders (createArgs, createBundle, putBookInfo) and the
     * instance getters that onCreate uses to read them back. If a key changes on only one side,
     * the getters fall back to their defaults.
     */
    private static final String KEY_CONTENT = "Content";
    private static final String KEY_HINT = "Hint";
    private static final String KEY_SUMMARY = "Summary";
    private static final String KEY_ONLY_FOR_SELF = "OnlyForSelf";
    private static final String KEY_BOOK_ID = "bookID";
    private static final String KEY_BOOK_NAME = "bookName";
    private static final String KEY_ONLINE_BOOK = "onlineBook";
    private ViewGroup bottomLayout;

    private ViewGroup controlBar;
    private RelativeLayout rootLayout;
    private ImageView closeButton;
    /**
     * Set true by submit2 and reset to false by every touch dispatched to the dialog, so it stays
     * true only while no touch has followed the last submit.
     */
    public boolean submitted;

    private ZyEditText contentEdit;
    private TextView contentHintView;
    private ImageView permissionIcon;

    private ViewGroup headLayout;
    private ViewGroup permissionLayout;
    private ViewGroup summaryLayout;
    private TextView permissionText;
    private TextView summaryText;
    private ScrollView scrollView;

    private IdeaDoneListener doneListener;
    private Bundle arguments;
    private ZyEditorView editorView;
    private Activity activity;
    /**
     * The text the dialog opened with, as read in onCreate. onCloseRequested compares the trimmed
     * current text with it to decide whether to ask before closing.
     */
    private String originalContent;
    private String summary;
    private String hint;
    private static final boolean sendEnabled = true;
    /**
     * Read once from the read config when the class is loaded, so a later change to that config is
     * not seen by this default. It is used when the arguments carry no visibility choice.
     */
    private static final boolean defaultOnlyForSelf =
            ConfigMgr.getInstance().getReadConfig().mEnableSendIdeaOnlyForself;
    private boolean onlyForSelf = defaultOnlyForSelf;
    private int colorBlue;
    private int colorGray;
    private int animationStyle;
    private int gravity;
    /**
     * Starts as true and is replaced from the arguments in onCreate. When it is false,
     * updatePermissionView forces onlyForSelf on and disables the toggle row.
     */
    private boolean onlineBook = true;

    /**
     * Views are built here rather than in onCreate, so the view fields exist as soon as the dialog
     * does. The arguments are only read later, in onCreate.
     */
    public IdeaEditDialog(Activity activity, IdeaDoneListener resultListener, Bundle arguments)
    {
        super(activity, R.style.DialogYesDimEnabled);
        this.activity = activity;
        animationStyle = R.style.Animation_menuAnim;
        gravity = Gravity.BOTTOM;
        this.doneListener = resultListener;
        this.arguments = arguments;
        initViews(activity);
    }

    /**
     * Draws the visibility row from onlineBook and onlyForSelf. For an offline book the choice is
     * overwritten to self and the row is disabled, so a click cannot flip it back to public.
     */
    private void updatePermissionView()
    {
        if (onlineBook)
        {
            if (onlyForSelf)
            {
                permissionText.setText(
                        APP.getString(R.string.booklist_detail_for_self));
                permissionText.setTextColor(colorBlue);
                permissionIcon.setImageResource(R.drawable.icon_for_self);
            } else
            {
                permissionText.setText(
                        APP.getString(R.string.booklist_detail_for_all));
                permissionText.setTextColor(colorGray);
                permissionIcon.setImageResource(R.drawable.icon_for_all);
            }
        } else
        {
            // Offline books can only keep ideas private, whatever the arguments or an earlier
            // toggle said.
            onlyForSelf = true;
            permissionText.setText(APP.getString(R.string.booklist_detail_for_self));
            permissionIcon.setImageResource(R.drawable.icon_for_self);
        }

        permissionLayout.setEnabled(onlineBook);
    }

    /**
     * Adds the book id and name that onCreate passes to the editor's initBEvent. A null bundle is
     * ignored, and a bundle without these keys reads back as empty strings.
     */
    public static void putBookInfo(Bundle bundle, String bookId, String bookName)
    {
        if (bundle != null)
        {
            bundle.putString(KEY_BOOK_ID, bookId);
            bundle.putString(KEY_BOOK_NAME, bookName);
        }
    }

    /**
     * Shared by the close button and Back. If the control bar is visible, it is hidden and the
     * dialog stays open. Otherwise, unchanged text closes the dialog at once, and changed text
     * first shows a confirm alert whose action dismisses. On the close-button path the click
     * listener has already hidden the bar, so that path always reaches the text check.
     */
    private void onCloseRequested()
    {
        if (controlBar != null && controlBar.getVisibility() == View.VISIBLE)
        {
            controlBar.setVisibility(View.INVISIBLE);
        } else
        {
            final String content = contentEdit.getTextFormated().trim();
            if (!originalContent.equals(content))
            {
                String title = APP.getString(R.string.abandon_change);
                String message =
                        APP.getString(R.string.dialog_idea_content_close);
                // showAlert runs the dismiss action only when the alert controller reports footer
                // event type 11.
                int buttonType = R.array.alert_btn_d;
                showAlert(title, message, buttonType,
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                dismiss();
                            }
                        });
            } else
            {
                dismiss();
            }
        }
    }


    /**
     * A null bundle and a missing key both give an empty string.
     */
    private String getBookId(Bundle bundle)
    {
        return bundle == null ? "" : bundle.getString(KEY_BOOK_ID, "");
    }

    private String getBookName(Bundle bundle)
    {
        return bundle == null ? "" : bundle.getString(KEY_BOOK_NAME, "");
    }

    /**
     * Called after the dialog is dismissed, with the trimmed, formatted text, the summary from the
     * arguments and the final visibility choice.
     */
    public static interface IdeaDoneListener
    {
        void onDone(String content, String summary, boolean forSelf);
    }


    /**
     * Every click first hides a visible control bar. The close button then goes to
     * onCloseRequested. The permission row flips onlyForSelf and redraws, and on an offline book
     * the redraw snaps the choice back to self.
     */
    public View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (controlBar != null && controlBar.getVisibility() == View.VISIBLE)
            {
                controlBar.setVisibility(View.INVISIBLE);
            }
            if (v == closeButton)
            {
                onCloseRequested();
            } else if (v == permissionLayout)
            {
                onlyForSelf = !onlyForSelf;
                updatePermissionView();
            }
        }
    };

    /**
     * Dismisses before calling back, so the listener runs with the dialog already closed. The text
     * is read from the same edit view after dismiss.
     */
    private void submitAndDismiss()
    {
        dismiss();
        if (doneListener != null)
        {
            doneListener.onDone(contentEdit.getTextFormated().trim(), summary, onlyForSelf);
        }
    }

    /**
     * Inflates dialog_idea with no parent, sets it as the content view, and looks up the child
     * views by id; each cast assumes the layout's widget type. Only the left and right padding
     * come from DiffShapeScreenUtil; top and bottom stay zero.
     */
    @SuppressLint("InflateParams") private void initViews(Context context)
    {
        rootLayout = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.dialog_idea, null);
        rootLayout.setPadding(DiffShapeScreenUtil.getPaddingArray()[0], 0, DiffShapeScreenUtil.getPaddingArray()[2], 0);
        setContentView(rootLayout);

        closeButton = (ImageView) findViewById(R.id.iv_idea_close);
        contentHintView =
                (TextView) findViewById(R.id.tv_content_tint);
        permissionIcon = (ImageView) findViewById(R.id.iv_for_permission);
        contentEdit = (ZyEditText) findViewById(R.id.share_edit_note);
        editorView = (ZyEditorView) findViewById(R.id.zyeditor_view);
        permissionText = (TextView) findViewById(R.id.tv_for_permission);
        summaryText = (TextView) findViewById(R.id.tv_edit_summary);
        summaryLayout = (ViewGroup) findViewById(R.id.ll_edit_summary);
        headLayout = (ViewGroup) findViewById(R.id.ll_head);
        permissionLayout =
                (ViewGroup) findViewById(R.id.ll_for_permission);
        scrollView = (ScrollView) findViewById(R.id.center_layout);
        bottomLayout = (ViewGroup) findViewById(R.id.ll_bottom);
        closeButton.setOnClickListener(clickListener);
        permissionLayout.setOnClickListener(clickListener);
        colorBlue = context.getResources().getColor(R.color.color_FF60a6f8);
        colorGray = context.getResources().getColor(R.color.color_A6222222);
    }

    /**
     * Does what createBundle does and also stores a hint. Null or empty strings are stored as
     * empty strings, so the getters see an empty value rather than a missing key. For example,
     * createArgs(null, null, "x", false, true) stores summary "", hint "", content "x",
     * onlyForSelf false and onlineBook true.
     */
    public static Bundle createArgs(String summary, String hint, String content, boolean onlyForSelf, boolean onlineBook)
    {
        Bundle bundle = createBundle(summary, content, onlyForSelf, onlineBook);
        if (StringUtil.isEmpty(hint))
        {
            hint = "";
        }
        bundle.putString(KEY_HINT, hint);
        return bundle;
    }

    public static Bundle createBundle(String summary, String content, boolean onlyForSelf, boolean onlineBook)
    {
        Bundle bundle = new Bundle();
        if (StringUtil.isEmpty(content))
        {
            content = "";
        }
        bundle.putString(KEY_CONTENT, content);
        if (StringUtil.isEmpty(summary))
        {
            summary = "";
        }
        bundle.putString(KEY_SUMMARY, summary);
        bundle.putBoolean(KEY_ONLY_FOR_SELF, onlyForSelf);
        bundle.putBoolean(KEY_ONLINE_BOOK, onlineBook);
        return bundle;
    }

    /**
     * Passes each key, touch and trackball event to the host activity's onUserInteraction, so
     * input made inside the dialog counts as activity for the host.
     */
    private void resetUserInteraction()
    {
        activity.onUserInteraction();
    }

    /**
     * Clears the global dialog flag before dismissing. Any failure of the dismiss is logged and
     * swallowed rather than thrown.
     */
    @Override
    public void dismiss()
    {
        try
        {
            GlobalFieldRely.isShowingGlobalDialog = false;
            super.dismiss();
        } catch (Throwable e)
        {
            LOG.e(e);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        resetUserInteraction();
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // Any touch clears the submitted mark set by submit2.
        submitted = false;
        resetUserInteraction();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent ev)
    {
        resetUserInteraction();
        return super.dispatchTrackballEvent(ev);
    }

    /**
     * Shows a confirmation through the host's alert controller and runs action only for footer
     * event type 11. Nothing is shown when the host is not an ActivityBase.
     */
    public void showAlert(final String title,
                          final String message, int buttonType, final Runnable action)
    {
        if (activity != null && activity instanceof ActivityBase)
        {
            ((ActivityBase) activity).getAlertDialogController()
                    .setListenerResult(
                            new IDefaultFooterListener()
                            {
                                @Override
                                public void onEvent(int type, Object event)
                                {
                                    if (action != null &&
                                            type == 11)
                                        action.run();
                                }
                            });
            ((ActivityBase) activity).getAlertDialogController().showDialog(activity, message, title, buttonType);
        }
    }

    /**
     * A null bundle gives an empty string, but a bundle without the key gives null from
     * Bundle.getString. The same holds for getHint and getSummary.
     */
    public String getContent(Bundle bundle)
    {
        return bundle == null ?
                "" : bundle.getString(IdeaEditDialog.KEY_CONTENT);
    }

    public String getHint(Bundle bundle)
    {
        return bundle == null ?
                "" : bundle.getString(IdeaEditDialog.KEY_HINT);
    }

    /**
     * Treats both a missing bundle and a missing key as an online book.
     */
    public boolean isOnlineBook(Bundle bundle)
    {
        return bundle == null ?
                true : bundle.getBoolean(IdeaEditDialog.KEY_ONLINE_BOOK, true);
    }

    /**
     * Called on the first show. Lets the window lay out over the full screen including decor, sets
     * up the editor view with the edit field, hint view, submit listener and book info, then
     * applies the summary, hint, starting text and visibility from the arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getWindow() != null)
        {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
            getWindow().setAttributes(params);
        }

        // The summary takes one line in landscape and two otherwise.
        int maxLines = ZyEditorHelper.isLandscape() ? 1 : 2;
        summaryText.setMaxLines(maxLines);
        editorView.initControlBar(4, contentEdit, 500, contentHintView, interactListener, true);
        editorView.initBEvent(getBookId(arguments), getBookName(arguments), 4);
        editorView.setVisibility(View.VISIBLE);

        // An empty summary hides its whole row.
        summary = getSummary(arguments);
        if (StringUtil.isEmpty(summary))
        {
            summaryLayout.setVisibility(View.GONE);
        } else
        {
            summaryLayout.setVisibility(View.VISIBLE);
            summaryText.setText(summary);
        }
        hint = getHint(arguments);
        if (!TextUtils.isEmpty(hint))
        {
            contentEdit.setHint(hint);
        }
        // Existing text is loaded into the editor, and the scroll to the bottom is delayed 400 ms
        // so that it runs after the new text has been laid out.
        originalContent = getContent(arguments);
        if (!TextUtils.isEmpty(originalContent))
        {
            contentEdit.setTextFormated(originalContent);
            scrollView.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    scrollView
                            .fullScroll(ScrollView.FOCUS_DOWN);
                }
            }, 400);
        }
        // onlineBook must be read before the redraw, because updatePermissionView uses it to
        // override onlyForSelf for offline books.
        onlineBook = isOnlineBook(arguments);
        onlyForSelf = isOnlyForSelfArg(arguments);
        updatePermissionView();
    }

    /**
     * Back is consumed here, so the default Back handling does not run; it goes through the same
     * close check as the close button.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            onCloseRequested();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A missing bundle or key falls back to the configured default.
     */
    public boolean isOnlyForSelfArg(Bundle arguments)
    {
        return arguments == null ?
                defaultOnlyForSelf : arguments.getBoolean(IdeaEditDialog.KEY_ONLY_FOR_SELF, defaultOnlyForSelf);
    }

    public String getSummary(Bundle bundle)
    {
        return bundle == null ?
                "" : bundle.getString(IdeaEditDialog.KEY_SUMMARY);
    }

    /**
     * Replaces the listener given to the constructor. With null, submitAndDismiss only dismisses.
     */
    public void setIdeaDoneListener(IdeaDoneListener listener)
    {
        this.doneListener = listener;
    }

    /**
     * Cancel and dismiss listeners are set on every call, and both hide the navigation bar again
     * when the host is the TXT book browser. If the activity is not available, nothing is shown
     * and the global flag is left as it was. A failed show resets the flag.
     */
    @Override
    public void show()
    {
        if (!isShowing())
        {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // These window attributes are applied only while the dialog is not showing.
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.gravity = gravity;
            getWindow().setAttributes(params);

            // Zero would mean no window animation; the constructor sets one.
            if (animationStyle != 0)
            {
                getWindow().setWindowAnimations(animationStyle);
            }
        }

        setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                if (activity != null && activity instanceof Activity_BookBrowser_TXT)
                {
                    SystemBarUtil.closeNavigationBar(activity);
                }
            }
        });
        setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                if (activity != null && activity instanceof Activity_BookBrowser_TXT)
                {
                    SystemBarUtil.closeNavigationBar(activity);
                }
            }
        });
        if (!Util.isActivityAvaliable(getContext()))
            return;
        try
        {
            GlobalFieldRely.isShowingGlobalDialog = true;
            super.show();
        } catch (Throwable t)
        {
            LOG.e(t);
            GlobalFieldRely.isShowingGlobalDialog = false;
        }
    }

    /**
     * Passed to the editor view in onCreate. Only submit acts: it ignores the editor's result
     * string, because submit2 reads the text from the edit field.
     */
    public ZyEditorHelper.IInteractListener interactListener = new ZyEditorHelper.IInteractListener()
    {
        @Override
        public void submit(ZyEditorView view, String result)
        {
            submit2();
        }

        @Override
        public void insertBook(ZyEditorView view, String bookId)
        {
        }

        @Override
        public void insertImg(ZyEditorView view)
        {
        }
    };

    /**
     * A private idea is delivered at once. A public one goes through
     * LoginLauncher.checkLoginAndRun with the text and three actions, and checkLoginAndRun decides
     * which one runs. easyRun submits with the chosen visibility, secondRun submits as private,
     * and thirdRun shows a further alert whose confirm submits as private.
     */
    public void submit2()
    {
        submitted = true;
        if (onlyForSelf)
        {
            submitAndDismiss();
            return;
        }

        Runnable easyRun = new Runnable()
        {
            @Override
            public void run()
            {
                submitAndDismiss();
            }
        };

        Runnable secondRun = new Runnable()
        {
            @Override
            public void run()
            {
                onlyForSelf = true;
                submitAndDismiss();
            }
        };

        Runnable thirdRun = new Runnable()
        {
            @Override
            public void run()
            {
                showAlert(APP.getString(R.string.ask_tital),
                        APP.getString(R.string.dialog_idea_content_phone_net), R.array.alert_btn_d,
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                onlyForSelf = true;
                                submitAndDismiss();
                            }
                        });
            }
        };

        LoginLauncher.checkLoginAndRun("idea",
                easyRun, thirdRun, APP.getString(R.string.dialog_idea_content_login), APP
                        .getString(R.string.dialog_idea_content_phone),
                contentEdit.getTextFormated().trim(), secondRun);
    }

    /**
     * These forward the host's multi-window change, pause and resume to the editor view, for the
     * host to call from its own callbacks.
     */
    public void onMultiWindowChanged(boolean isInMultiWindowMode)
    {
        editorView.onMultiWindowModeChanged(isInMultiWindowMode);
    }

    public void onPauseEditor()
    {
        editorView.onPause();
    }

    public void onResumeEditor()
    {
        editorView.onResume();
    }
}
