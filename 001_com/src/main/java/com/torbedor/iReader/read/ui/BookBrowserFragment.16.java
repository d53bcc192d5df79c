package com.torbedor.iReader.read.ui;

import android.app.Dialog;
import android.graphics.Rect;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import androidx.collection.ArrayMap;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.operate.OperateManager;
import com.torbedor.iReader.read.Book.BookBase;
import com.torbedor.iReader.read.Book.EpubBook;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.IWatched;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.ui.window.WindowGravity;
import com.torbedor.iReader.voice.VoiceRelationHelper;
import com.torbedor.read.edu.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import app.core.IdeaItem;
import app.core.PreferenceStore;

public class BookBrowserFragment extends BaseFragment<FragmentPresenter> implements GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader, IWatched {

    private boolean isLoadingBook;
    private boolean isDestroyed;
    public LayoutCore layoutCore;
    private boolean ttsHelpShown;
    private boolean pendingFlag;
    private BookVideoPlayer bookPresenter;
    private BookImagePopup activeWindow;
    private Activity_BookBrowser_TXT activity;
    private ReadAudioPanel audioView;
    private FrameLayout contentFrame;
    private OperateManager operateManager;
    private boolean isCatalogLoading;
    public BookBase book;
    private String bookKey;
    private boolean hasPendingFee;
    private Dialog dialog;
    private boolean fontDialogShown = false;
    private boolean isEnabled = true;
    private boolean chapterDeleteDialogShown = false;

    public interface ChapterListListener {

        void onListReady(ListView listView, ArrayList<IdeaItem> items);
        void onRetry();

    }

    public class CancelListener implements APP.ProgressDialogListener {

        @Override
        public void onCancel(Object obj) {
            // Cancelling the progress dialog counts as a failed open with code 2 and closes the
            // hosting activity.
            applyOpenFail(BookBrowserFragment.this, 2);
            BookBrowserFragment.this.getActivity().finish();
        }
    }

    private void showRelationDialog()
    {
        // An already visible dialog or an unusable activity ends the call. A dialog kept from an
        // earlier call is reused instead of rebuilt.
        if ((dialog != null && dialog.isShowing()) || !Util.isActivityAvaliable(getActivity())) {
            return ;
        }
        if (dialog == null) {
            dialog = ZYDialog.newDialog(getActivity()).setRootView(new ReadTtsSelectView(getActivity(), new ReadTtsSelectView.OnSelectListener() {
                @Override
                public void onOptionSelected(int position) {
                    switch (position) {
                    case 1:
                        startTtsReading(BookBrowserFragment.this);
                        // Analytics failures are swallowed, so they never block starting the
                        // reader or closing the dialog.
                        try {
                            ArrayMap<String, String> map = new ArrayMap<>();
                            map.put("page_type", "reading");
                            map.put("page_name", book.getBookItem().mName);
                            map.put("page_key", getBookKey(BookBrowserFragment.this));
                            map.put("cli_res_type", "tts");
                            map.put("cli_res_name", "语音朗读");
                            map.put("block_type", "window");
                            map.put("block_name", "阅读方式弹窗");
                            BEvent.clickEvent(map, true, null);
                        } catch (Throwable throwable) {
                        }
                        break;
                    case 2:
                        // The TTS is stopped only when dispatchRelation accepts the hand-off. The
                        // chapter passed is one past the page's max chapter index, e.g. index 4 is
                        // sent as 5.
                        if (getTtsController(BookBrowserFragment.this) != null && layoutCore != null
                                && VoiceRelationHelper.getInstance().dispatchRelation(BookBrowserFragment.getRelation(BookBrowserFragment.this), 1, (layoutCore.getPageMaxChapterIndex() + 1))) {
                            getTtsController(BookBrowserFragment.this).stopTtsWithFlag(BID.RecordMode.notRecord, true);
                        }
                        try {
                            ArrayMap<String, String> map = new ArrayMap<>();
                            map.put("page_type", "reading");
                            map.put("page_name", book.getBookItem().mName);
                            map.put("page_key", getBookKey(BookBrowserFragment.this));
                            map.put("cli_res_type", "treader");
                            map.put("cli_res_name", "真人朗读");
                            map.put("block_type", "window");
                            map.put("block_name", "阅读方式弹窗");
                            BEvent.clickEvent(map, true, null);
                        } catch (Throwable throwable) {
                        }
                        break;
                    default:
                        break;
                    }
                    // Count how often the reading-mode dialog was answered for this book
                    int count = PreferenceStore.getInstance().getInt("bookRelation" + getBookKey(BookBrowserFragment.this), 0);
                    PreferenceStore.getInstance().putInt("bookRelation" + getBookKey(BookBrowserFragment.this), count + 1);
                    if (getDialog(BookBrowserFragment.this) != null) {
                        getDialog(BookBrowserFragment.this).dismiss();
                        setDialog(BookBrowserFragment.this, null);
                    }
                }
            })).setGravity(17).create();
        }
        // If show() throws, no exposure event is sent and the error is not propagated.
        try{
            dialog.show();
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("page_type", "reading");
            map.put("page_name", book.getBookItem().mName);
            map.put("page_key", bookKey);
            map.put("cli_res_type", "expose");
            map.put("block_type", "window");
            map.put("block_name", "阅读方式弹窗");
            BEvent.showEvent(map, true, null);
        } catch (Throwable t) {
        }
    }

    // Static accessors used by inner classes and other parts of the fragment
    public static boolean setPendingFlag(BookBrowserFragment fragment, boolean pendingFlag) {
        fragment.pendingFlag = pendingFlag;
        return pendingFlag;
    }

    public static void invokeDeleteHighlight(BookBrowserFragment fragment) {
        fragment.deleteHighlight();
    }

    public static void invokeRemoveWebView(BookBrowserFragment fragment) {
        fragment.removeWebView();
    }

    public static WindowControl accessWindowControl(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static void invokeOpenSendGiftPage(BookBrowserFragment fragment) {
        fragment.openSendGiftPage();
    }

    /**
     * The toolbar is refreshed first, so it still updates if reading the system timeout fails.
     * That failure is only logged.
     */
    private void restoreScreenTimeout() {
        refreshToolbar();

        try {
            activity.mScreenTimeOut =  Settings.System.getInt(getActivity().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
            activity.restScreenOn();
        } catch (Throwable e) {
            LOG.e(e);
        }

    }

    private final void handleSelectMessage(JNIMessageStrs msg, Rect rect) {
        showTaggingPopup(msg.str1, rect);
    }

    private void showLostFontsTip(String[] fontNames) {

        // A null font list shows nothing. The tip is also skipped while an image popup, the video
        // player or the audio panel is present.
        if (fontNames == null)
            return;
        if (activeWindow != null ||bookPresenter != null || audioView != null) {
            return;
        }

        if (Util.isToday(SPHelperTemp.getInstance().getInt("showLostFonts", 0)))
            return;

        boolean showPrompt = false;

        // The tip needs at least one non-empty font name. A list of only null or empty entries
        // shows nothing.
        for (int j = 0; j < fontNames.length; j++) {

            if (!TextUtils.isEmpty(fontNames[j])) {
                showPrompt = true;
                break;
            }

        }

        if (showPrompt && !mControl.hasShowWindow()) {
            // The date is stored before the window is shown, so the tip appears at most once per
            // day whether or not it is tapped.
            SPHelperTemp.getInstance().setInt("showLostFonts", Util.getCurrDate());

            WindowGravity bw = new WindowGravity(getActivity().getApplicationContext());
            View v = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.read_fonts_download, null);
            bw.setBodyView(v);
            bw.setBodyGravity(Gravity.BOTTOM);

            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // This must use the same window id as the show call below, or the tip stays
                    // open.
                    getWindowControl(BookBrowserFragment.this).dissmiss(900000004);
                    // The font page opens 300 ms after the tip is dismissed rather than in the
                    // same click.
                    BookBrowserFragment.this.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Plugin.startFont(BookBrowserFragment.this.getActivity(), null, 18);
                        }
                    }, 300L);
                }
            });

            bw.setButtomBackground(R.drawable.bg_bar_buttom);
            mControl.show(900000004, bw);

        }

    }

    public void showChapterDeleteDialog() {
        if (chapterDeleteDialogShown) {
            return;
        }

        // The dialog needs the per-book preference flag to be set. It also only applies to EPUB
        // books that are not fine books.
        if (!PreferenceStore.getInstance().getBoolean("chapter_content_delete_dialog" + getBookID(), false)) {
            return;
        }

        if (getActivity() == null || !(getActivity() instanceof ActivityBase)) {
            return;
        }
        if (!(book instanceof EpubBook) || book.isFineBook()) {
            return;
        }
        // Set before the dialog is built, so the dialog shows at most once per fragment instance
        // even if it is never answered.
        chapterDeleteDialogShown = true;
        ActivityBase activityBase = (ActivityBase) getActivity();
        AlertDialogController alertController = activityBase.getAlertDialogController();
        final ViewGroup localView = (ViewGroup) View.inflate(getActivity(), R.layout.delete_content_check, null);
        Util.applyAlertDialogCenterMargin(localView);
        final TextView cc = (TextView) localView.findViewById(R.id.delete_content_show);
        cc.setText(R.string.read_chap_error_delete_content);
        final CheckBox checkBox = (CheckBox) localView.findViewById(R.id.delete_source_checkbox);
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click has already toggled the box, so "unshow" is recorded only when the box
                // becomes checked.
                if (checkBox.isChecked()) {
                    openBookPath(BookBrowserFragment.this, "unshow");
                }

            }
        });
        View checkBoxContainer = localView.findViewById(R.id.checkbox_container);
        checkBoxContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The container toggles the box by hand, so the state is read before the toggle.
                // This records "unshow" on the same transition as a direct checkbox click.
                if (!checkBox.isChecked()) {
                    openBookPath(BookBrowserFragment.this, "unshow");
                }
                checkBox.setChecked(!checkBox.isChecked());
            }
        });
        alertController.setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int type, Object value) {
                switch (type) {
                    // Type 1 does nothing and leaves the prompt flag in place.
                    case 1:
                        break;
                    case 11:
                        finish();
                        // Only files ending in ".zycp" in the book's serialized EPUB directory are
                        // removed. The prompt flag is then cleared so the dialog does not return
                        // for this book.
                        File file = new File(PATH.getSerializedEpubBookDir(readBookId(BookBrowserFragment.this)));
                        if (file.isDirectory()) {
                            File[] files = file.listFiles(new FilenameFilter() {
                                @Override
                                public boolean accept(File dir, String filename) {
                                    if (!TextUtils.isEmpty(filename)) {
                                        if (filename.endsWith(".zycp")) {
                                            return true;
                                        }
                                    }
                                    return false;
                                }
                            });
                            for (File f : files) {
                                f.delete();
                                if (file.isFile() && file.exists()) {
                                    file.delete();
                                }
                            }
                        }
                        PreferenceStore.getInstance().remove("chapter_content_delete_dialog"
                                + readBookId(BookBrowserFragment.this));
                        openBookPath(BookBrowserFragment.this, "confirm");
                        break;
                    default:
                        // On cancel, the prompt flag is cleared only when the box is checked.
                        // Otherwise the dialog can show again in a later fragment instance.
                        if (checkBox.isChecked()) {
                            PreferenceStore.getInstance().remove("chapter_content_delete_dialog"
                                    + readBookId(BookBrowserFragment.this));
                        }
                        openBookPath(BookBrowserFragment.this, "cancel");
                        break;
                }
            }
        });
        alertController.showDialogSingle(getActivity(), localView, APP.getString(R.string.ask_tital), APP.getString(R.string.btn_cancel), "", APP.getString(R.string.btn_ok), false, true);

    }
}
