/*
 * Supplies a list view with cartoon pages, keeping the real pages between a head placeholder
 * (index Integer.MIN_VALUE) and a tail placeholder (index Integer.MAX_VALUE) that render as
 * loading views for the previous and next chapter. release() resets the list to just the two
 * placeholders; insertData then adds pages after the head, addAll adds them before the tail, reset
 * drops the head, and clearData and appendTail remove and restore the tail. Placeholders are
 * recognised only by their index, which getView, getFirstChapterId and getLastChapterId all test.
 * The page list is shared by reference through getData and setData, so callers and this adapter
 * change the same list.
 */
package app.core;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.cartoon.CartoonBook;
import com.torbedor.iReader.cartoon.CartoonChapter;
import com.torbedor.iReader.cartoon.danmu.controller.DanmuViewController;
import com.torbedor.iReader.cartoon.ui.ActivityCartoon;
import com.torbedor.iReader.cartoon.view.CartoonPageView;
import com.torbedor.iReader.cartoon.view.ZoomImageView;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class ChapterPageAdapter extends BaseAdapter implements CartoonChapterList
{
    /**
     * Holds the placeholders as well as the real pages; getData hands out this same list and
     * setData replaces it.
     */
    private List<CartoonChapter.Page> items;
    private ActivityCartoon activity;
    private CartoonBook cartoonReader;
    private CartoonPageView.OnReloadListener reloadListener;

    // Placeholder pages at the head and tail of the list, shown while the neighbouring chapter loads
    private CartoonChapter.Page headSentinel;
    private CartoonChapter.Page tailSentinel;
    /**
     * Each page view created after this is set registers as an observer; views made before it do
     * not.
     */
    private Observable loadingAnimObservable;


    public ChapterPageAdapter(ActivityCartoon activity, CartoonBook cartoonReader,
                              CartoonPageView.OnReloadListener reloadListener)
    {
        this.activity = activity;
        this.cartoonReader = cartoonReader;
        this.reloadListener = reloadListener;
        items = new ArrayList<CartoonChapter.Page>();

        // The null chapter and extreme index mark these pages as placeholders, so real pages must
        // not use either extreme index.
        headSentinel = new CartoonChapter.Page(null);
        headSentinel.index = Integer.MIN_VALUE;
        tailSentinel = new CartoonChapter.Page(null);
        tailSentinel.index = Integer.MAX_VALUE;
    }

    @Override
    public int indexOf(int chapterId, int pageIndex)
    {
        // Returns -1 for an empty list and for a page that is not found; placeholders have no
        // chapter, so they never match.
        if (items == null || items.size() <= 0)
        {
            return -1;
        }

        int pageCount = items.size();
        for (int i = 0; i < pageCount; i++)
        {
            CartoonChapter.Page page = items.get(i);
            if (page.index == pageIndex && page.chapter != null && page.chapter.chapterId == chapterId)
            {
                return i;
            }
        }

        return -1;
    }

    @Override
    public void clearData()
    {
        // Removes only the tail placeholder and keeps every page; if the last item is not the
        // tail, nothing changes.
        if (items != null && items.size() > 0 && items.get(items.size() - 1).index == Integer.MAX_VALUE)
        {
            items.remove(items.size() - 1);
        }
    }

    @Override
    public void appendTail()
    {
        // Puts back the tail placeholder that clearData dropped.
        if (items != null && items.size() > 0 && items.get(items.size() - 1).index != Integer.MAX_VALUE)
        {
            // An empty list stays empty, so after releaseAll only release() brings the
            // placeholders back.
            items.add(tailSentinel);
        }
    }

    public void clear()
    {
        releaseAll();
    }

    @Override
    public void releaseAll()
    {
        if (items == null || items.size() <= 0)
        {
            return;
        }

        // Placeholders are released like real pages, and the list ends empty with no placeholders
        // at all.
        for (CartoonChapter.Page page : items)
        {
            page.releaseController();
            page.clearPages();
        }
        items.clear();
    }

    public void setCartoonReader(CartoonBook cartoonReader)
    {
        this.cartoonReader = cartoonReader;
    }

    @Override
    public CartoonChapter.Page get(int position)
    {
        int count = getSize();
        // Out-of-range positions give null rather than an exception.
        if (position < 0 || position >= count)
        {
            return null;
        }
        return items.get(position);
    }

    @Override
    public int getCount()
    {
        return items == null ? 0 : items.size();
    }

    @Override
    public List<CartoonChapter.Page> getData()
    {
        return items;
    }

    @Override
    public int getFirstChapterId()
    {
        // Skips a head placeholder; for [head, page of chapter 5, ...] the result is 5, while for
        // [head, tail] the tail is reached and -1 comes back.
        int id = -1;
        if (items != null && items.size() > 0)
        {
            CartoonChapter.Page page = items.get(0);
            if (page.index == Integer.MIN_VALUE && items.size() > 1)
            {
                page = items.get(1);
            }

            if (page.index != Integer.MIN_VALUE
                    && page.index != Integer.MAX_VALUE
                    && page.chapter != null)
            {
                id = page.chapter.chapterId;
            }
        }
        return id;
    }

    @Override
    public Object getItem(int position)
    {
        if (position < 0 || position >= getCount())
        {
            return null;
        }

        // Any failure while reading the item gives null instead of an exception.
        try
        {
            return items.get(position);
        } catch (Throwable e)
        {
            return null;
        }
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public int getLastChapterId()
    {
        // Mirror of getFirstChapterId from the end: a trailing tail placeholder is skipped, and -1
        // is returned when no real page is found.
        int id = -1;
        if (items != null && items.size() > 0)
        {
            CartoonChapter.Page page = items.get(items.size() - 1);
            if (page.index == Integer.MAX_VALUE && items.size() > 1)
            {
                page = items.get(items.size() - 2);
            }

            if (page.index != Integer.MIN_VALUE
                    && page.index != Integer.MAX_VALUE
                    && page.chapter != null)
            {
                id = page.chapter.chapterId;
            }
        }
        return id;
    }

    @Override
    public int getSize()
    {
        return items == null ? 0 : items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        CartoonPageView cartoonView = null;

        // A new view is set up once with the reload listener and observer; a recycled view keeps
        // what it was given when it was created.
        if (convertView == null)
        {
            cartoonView = new CartoonPageView(activity);
            cartoonView.setReloadListener(reloadListener);
            cartoonView.setGestureEnable(false);
            if (loadingAnimObservable != null)
            {
                loadingAnimObservable.addObserver(cartoonView);
            }

        } else
        {
            cartoonView = (CartoonPageView) convertView;
        }

        ViewGroup.LayoutParams params = cartoonView.getLayoutParams();
        // Params are created once per view and then changed in place below for each page it shows.
        if (params == null)
        {
            params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cartoonView.setLayoutParams(params);
        }

        // An out-of-range position returns the view without binding it, so it keeps any earlier
        // tag and content.
        if (items == null || items.size() == 0 || position >= items.size() || position < 0)
        {
            return cartoonView;
        }

        CartoonChapter.Page page = items.get(position);
        cartoonView.setTag(com.torbedor.read.edu.R.id.tag_key, page);

        // The head placeholder shows loading for the chapter before the first one, at full display
        // size; if the first chapter is 5, chapter 4 is shown as loading.
        if (page.index == Integer.MIN_VALUE)
        {
            int chapterId = getFirstChapterId();
            cartoonView.showChapterLoading(chapterId - 1);
            params.width = DeviceInfor.DisplayWidth(activity);
            params.height = DeviceInfor.DisplayHeight(activity);
            return cartoonView;
        }

        // The tail placeholder shows loading for the chapter after the last one and takes the
        // parent's height when a parent is given; if the last chapter is 7, chapter 8 is shown as
        // loading.
        if (page.index == Integer.MAX_VALUE)
        {
            int chapterId = getLastChapterId();
            cartoonView.showChapterLoading(chapterId + 1);
            params.width = DeviceInfor.DisplayWidth(activity);

            if (parent != null)
            {
                params.height = parent.getHeight();
            } else
            {
                params.height = DeviceInfor.DisplayHeight(activity);
            }
            return cartoonView;
        }

        // Real pages take their stored pixel size.
        params.width = page.width;
        params.height = page.height;

        boolean first = false;
        // A page with index 1 below position 0 starts a chapter that follows earlier pages, so its
        // height grows by 8 dp converted to pixels as a gap.
        if (page.index == 1 && position != 0)
        {
            first = true;
            params.height += Util.dipToPixel2(activity, 8);
        }

        cartoonView.showPage(page, first);

        // The page is bound before the reader is asked to paint it.
        cartoonReader.requestPaint(page, 11);

        ZoomImageView view = cartoonView.getCartoonImageView();
        // The page's danmu controller is attached to the image view and its play state is set to 0
        // each time the page is bound.
        DanmuViewController danmu = page.getDanmuController();
        view.setDanmuController(danmu);
        danmu.setPlayState(0);

        return cartoonView;
    }

    @Override
    public void insertData(List<CartoonChapter.Page> insertItems)
    {
        // Does nothing on an empty list, so release() must run first; new pages go after the head
        // placeholder when one is present.
        if (insertItems == null || items == null || items.size() <= 0)
        {
            return;
        }

        if (items.get(0).index == Integer.MIN_VALUE)
        {
            items.addAll(1, insertItems);
        } else
        {
            items.addAll(0, insertItems);
        }
    }

    @Override
    public void addAll(List<CartoonChapter.Page> insertItems)
    {
        if (insertItems == null || items == null || items.size() <= 0)
        {
            return;
        }

        // New pages go before the tail placeholder so it stays last.
        if (items.get(items.size() - 1).index == Integer.MAX_VALUE)
        {
            items.addAll(items.size() - 1, insertItems);
        } else
        {
            items.addAll(insertItems);
        }
    }
    
    @Override
    public void release()
    {
        // Rebuilds the list in place as just the head and tail placeholders, without releasing the
        // pages it drops.
        if (items == null)
        {
            items = new ArrayList<CartoonChapter.Page>();
        }
        items.clear();
        items.add(headSentinel);
        items.add(tailSentinel);
    }

    @Override
    public void reset()
    {
        if (items == null || items.size() <= 0)
        {
            return;
        }

        // Drops only the head placeholder, so nothing is shown for a previous chapter.
        if (items.get(0).index == Integer.MIN_VALUE)
        {
            items.remove(0);
        }
    }

    public void setLoadingAnimObservable(Observable loadingAnimObservable)
    {
        this.loadingAnimObservable = loadingAnimObservable;
    }

    
    @Override
    public void setData(List<CartoonChapter.Page> data)
    {
        // A null list is ignored; the given list is used as is, and no placeholders are added to
        // it.
        if (data == null)
        {
            return;
        }

        items = data;
    }

}
