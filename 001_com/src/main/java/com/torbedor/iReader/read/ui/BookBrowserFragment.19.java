package com.torbedor.iReader.read.ui;

import android.text.TextUtils;
import android.view.View;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.serializedEpub.task.ProgressListener;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.AbsBook;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.chap.ChapPackController;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.extension.pop.item.IWatched;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowBase;
import com.torbedor.iReader.ui.window.WindowCustomBackgroundTheme;
import com.torbedor.read.edu.R;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import app.core.TaskCallback;

public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader, IWatched
{

    public AbsBook book;

    /**
    * 书籍ID
    */
    private String bookKey;

    public LayoutCore layoutCore;
    private ChapterItem chapterItem;
    private ReadMenu_Bar readMenuBar;

    private MagazinePanel bookShelfTask;
    private ChapPackController chapPackController;

    private WindowBase baseWindow;
    private AbsWindow autoScrollWindow;
    private AbsWindow popupWindow;
    private AbsWindow catalogWindow;
    private AbsWindow noteWindow;
    private WindowCustomBackgroundTheme backgroundThemeWindow;

    public String getBookId()
    {
        // Falls back to "0" when there is no book or book item.
        if (book != null && book.getBookItem() != null)
            return String.valueOf(book.getBookItem().mBookID);
        return "0";
    }

    public String getBookName()
    {
        if (book != null && book.getBookItem() != null)
            return book.getBookItem().mName;
        return "";
    }

    public String getBookTypeForBi()
    {
        // Uses getBookID(), so a numeric ID of 0 reports type "2".
        return getBookID() == 0 ? "2" : "1";
    }

    /**
     * 书籍中的所有底部View
     */
    public ArrayList<View> getBottomViews()
    {
        ArrayList<View> bottomViews = new ArrayList<View>();
        if (readMenuBar != null && readMenuBar.getBottomView() != null)
            bottomViews.add(readMenuBar.getBottomView());
        if (baseWindow != null && baseWindow.getBottomView() != null)
            bottomViews.add(baseWindow.getBottomView());
        if (autoScrollWindow != null && autoScrollWindow.getBottomView() != null)
            bottomViews.add(autoScrollWindow.getBottomView());
        if (catalogWindow != null && catalogWindow.getBottomView() != null)
            bottomViews.add(catalogWindow.getBottomView());
        if (backgroundThemeWindow != null && backgroundThemeWindow.getBottomView() != null)
            bottomViews.add(backgroundThemeWindow.getBottomView());
        if (popupWindow != null && popupWindow.getBottomView() != null)
            bottomViews.add(popupWindow.getBottomView());
        if (noteWindow != null && noteWindow.getBottomView() != null)
            bottomViews.add(noteWindow.getBottomView());
        // Returns null rather than an empty list when no window has a bottom view, unlike
        // getTopView, which returns an empty list.
        return bottomViews.size() > 0 ? bottomViews : null;
    }

    public ProgressListener getChapPackDownloadListener()
    {
        if (chapPackController != null)
        {
            return chapPackController.getChapPackDownloadListener();
        }
        return null;
    }

    public TaskCallback getChapPackDownloadObserver()
    {
        if (chapPackController != null)
        {
            return chapPackController.getChapPackDownloadObserver();
        }
        return null;
    }

    /**
    * 章节ID ，从1开始
    */
    public String getCid()
    {
        int curChapterIndex;
        if (isDrmBook())
        {
            curChapterIndex = book.getCurrChapIndex();
        } else
        {
            curChapterIndex = core.getPositionChapIndex(layoutCore.getPosition());
        }
        // Chapter indexes are zero-based, so one is added to give the one-based ID. DRM books read
        // the index from the book, and other books derive it from the layout position.
        curChapterIndex++;
        return String.valueOf(curChapterIndex);
    }

    public String getCidName()
    {
        String chapterName = layoutCore.getChapterNameCur();
        if (TextUtils.isEmpty(chapterName))
            return "";
        return chapterName;
    }

    public ChapterItem getCurChapterItem()
    {
        // The first non-null result is cached and is not refreshed here, even when the reading
        // position moves.
        if (chapterItem == null)
            chapterItem = getNextChapterItem();
        return chapterItem;
    }

    /**
     * 获取当前chapterItem的Id
     */
    public int getCurChapterItemId()
    {
        Object curChapterItem = layoutCore.getCatalogItemCur();
        if (curChapterItem != null && curChapterItem instanceof ChapterItem)
        {
            // One-based like getCid. Returns -1 when there is no current catalog item or it is not
            // a ChapterItem.
            return ((ChapterItem) curChapterItem).getId() + 1;
        }
        return -1;
    }

    /**
     * 获取当前章节长度
     */
    public int getCurrentChapterSize()
    {
        int curSize = 0;
        ChapterItem curChapterItem = getCurChapterItem();
        // A missing chapter item counts as zero words.
        return curChapterItem == null ? curSize : curChapterItem.mWordCount;
    }

    public String getPageTurnForBi()
    {
        // Effect modes other than 1 to 3 map to an empty string.
        switch (ConfigMgr.getInstance().getReadConfig().mBookEffectMode)
        {
        case 1:
            return "3";
        case 2:
            return "1";
        case 3:
            return "2";
        }
        return "";
    }

    public String getProgress()
    {
        // Truncates rather than rounds to two decimals: 0.123456 becomes 1234, then "12.34%".
        double val = Math.floor(layoutCore.getPositionPercent() * 10000.0F);
        DecimalFormat df = new DecimalFormat("0.00");
        return df.format(val / 100.0) + "%";
    }

    public void getPushState()
    {
        // With no network, the state is loaded locally and no request is sent.
        if (Device.getNetType() == -1)
        {
            loadSerialNotifyState();
            return;
        }

        String url = URL.URL_GET_UPDATE_NOTIFY + "&bookId=" + bookKey;
        PluginRely.IPluginHttpListener httpListener = new PluginRely.IPluginHttpListener()
        {

            @Override
            public <T> void onHttpEvent(int action, Object objValue, Object... objParams)
            {
                String url = String.valueOf(objValue);
                // Only action 5 is handled, and objValue is parsed as the JSON response text. The
                // pending-open state is set only when code is 0 and a body is present. A missing
                // "state" key gives false.
                if (action == 5)
                {
                    try
                    {
                        JSONObject job = new JSONObject(url);
                        int code = job.optInt("code");
                        if (code == 0)
                        {
                            JSONObject body = job.optJSONObject("body");
                            if (body != null)
                            {
                                BookBrowserFragment.setPendingOpen(BookBrowserFragment.this, body.optBoolean("state"));
                            }
                        }

                    } catch (JSONException e)
                    {
                        // Malformed responses are logged and otherwise ignored, so the state stays
                        // unchanged.
                        LOG.e(e);
                    }
                }
            }
        };

        url = PluginRely.appendURLParam(url);

        PluginRely.getUrlString(false, url, httpListener, null);
    }

    public ArrayList<View> getTopView()
    {
        ArrayList<View> topViews = new ArrayList<View>();
        if (readMenuBar != null && readMenuBar.getTopView() != null)
            topViews.add(readMenuBar.getTopView());
        return topViews;
    }

    public void showAutoScrollTip()
    {
        // Throws NumberFormatException if the version string is not numeric. The counter defaults
        // to the version itself, so for version 500 the tip shows at stored values 500, 501 and
        // 502, and stops once 503 is stored.
        int internalVersion = Integer.parseInt(Device.APP_UPDATE_VERSION);
        int lastTime = SPHelperTemp.getInstance().getInt("AutoScrollNum", internalVersion);
        // Show the tip at most three times per app version
        if (lastTime < internalVersion || lastTime >= internalVersion + 3)
        {
            return;
        }
        lastTime++;
        SPHelperTemp.getInstance().setInt("AutoScrollNum", lastTime);
        APP.showToast(R.string.tip_auto_scroll);
    }

}
