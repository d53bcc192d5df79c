package com.torbedor.iReader.read.ui;

import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import app.core.IdeaItem;
import app.core.ReadDurationEvent;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.core.ebk3.ChapDownloadManager;
import com.torbedor.iReader.idea.IdeaLoader;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.IWatched;
import com.torbedor.iReader.ui.extension.view.AnimateCircleImageView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.read.edu.R;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements GlobalObserver.EpubFontSwitchObserver,
        JNIEventCallback, JNITokenLoader,
        IWatched
{
    private BookHighLight highLight;
    private ReadDurationEvent bookTopicHolder;
    private boolean isDrmChecking;
    public BookView bookView;
    public LayoutCore layoutCore;
    private boolean drmFailed;
    private ConfigChangeObserver chapterListener;
    private boolean autoPlayPending;
    private boolean isLocked = false;

    public static class BaseHolder2
    {
        /**
         * The constructor is private, but BookBrowserFragment can still create holders because
         * nested members share access.
         */
        private BaseHolder2()
        {
        }

        public ViewGroup containerGroup;
        public ImageView iconView;
        public ImageView vipIcon;
        public TextView nickText;
        public TextView contentText;
        public AnimateCircleImageView avatar;
        public ImageView arrowView;
        public TextView likeCount;
        public TextView contentText2;
        public ImageView authorIcon;
        public View container;//底部分割线
        public String tag;

    }

    public class IdeaListAdapter extends BaseAdapter
    {
        private ArrayList<IdeaItem> ideas;
        private boolean night;

        public void setIsNight(boolean isNight)
        {//夜间模式
            night = isNight;
        }

        private IdeaItemClickListener clickListener = new IdeaItemClickListener();
        private boolean isLocalOnly;

        @Override
        public long getItemId(int arg0)
        {
            // The item id is the position, so ids are not stable across data updates.
            return arg0;
        }

        public class IdeaItemClickListener implements View.OnClickListener
        {
            @Override
            public void onClick(View v)
            {
            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            final IdeaItem idea = ideas.get(position);
            BaseHolder2 holder;

            if (convertView == null)
            {
                holder = new BaseHolder2();
                convertView = View.inflate(getActivity(), R.layout.list_item_idea, null);

                initHolder(holder, convertView);
            } else
            {
                // Recycled rows carry their holder as the view tag, so initHolder must leave it
                // there.
                holder = (BaseHolder2) convertView.getTag();
            }
            if (night)
            {
                holder.nickText.setTextColor(APP.getResources().getColor(R.color.color_dark_text_tertiary));
                holder.contentText.setTextColor(APP.getResources().getColor(R.color.color_dark_text_secondary));
            } else
            {
                holder.nickText.setTextColor(APP.getResources().getColor(R.color.color_common_text_tertiary));
                holder.contentText.setTextColor(APP.getResources().getColor(R.color.color_common_text_primary));
            }
            // Rows are recycled, so every branch below sets the visibility of each widget it uses.
            // Otherwise a recycled row would keep the state of an earlier idea.
            holder.iconView.setVisibility(idea.isPrivate() ? View.VISIBLE : View.INVISIBLE);
            // Vip, like and author widgets appear only for non-private ideas when isLocalOnly is
            // set.
            if (idea.isPrivate() == false && isLocalOnly)
            {

                holder.vipIcon.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams tempLayoutParams = (RelativeLayout.LayoutParams) holder.vipIcon.getLayoutParams();
                if (idea.is_vip)
                {
                    holder.vipIcon.setImageResource(R.drawable.vip_list);
                    // The margin is set in both branches so a recycled row does not keep a 5 dp
                    // gap from a vip idea.
                    tempLayoutParams.rightMargin = Util.dipToPixel2(getActivity(), 5);
                } else
                {
                    holder.vipIcon.setImageDrawable(null);
                    tempLayoutParams.rightMargin = 0;
                }
                // Likes need both a circle id and a topic id. An empty or null id hides the like
                // arrow and count.
                if (TextUtils.isEmpty(idea.getCycleId()) == false &&
                        TextUtils.isEmpty(idea.getTopicId()) == false)
                {//有圈子和话题时才显示赞数量
                    holder.arrowView.setVisibility(View.VISIBLE);
                    holder.likeCount.setVisibility(View.VISIBLE);
                    //作者标示
                    if (idea.isAuthor)
                    {
                        holder.authorIcon.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams tempLayoutParams2 = (RelativeLayout.LayoutParams) holder.authorIcon.getLayoutParams();
                        // addRule with 0 clears ALIGN_PARENT_RIGHT, so the author icon sits left
                        // of the like arrow instead of at the right edge.
                        tempLayoutParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                        tempLayoutParams2.addRule(RelativeLayout.LEFT_OF, holder.arrowView.getId());
                    } else
                    {
                        holder.authorIcon.setVisibility(View.INVISIBLE);
                    }
                    if (idea.liked)
                    {
                        holder.arrowView.setImageResource(R.drawable.up_press);
                    } else
                    {
                        holder.arrowView.setImageResource(R.drawable.up_default);
                    }
                    holder.arrowView.setClickable(true);
                    bindClickListener(holder.arrowView, holder.likeCount, holder.contentText2, idea, position);
                    holder.likeCount.setText(Util.getFormatNum(idea.likeNum));
                    holder.vipIcon.setTag(idea);
                    holder.vipIcon.setOnClickListener(clickListener);
                } else
                {
                    holder.arrowView.setVisibility(View.INVISIBLE);
                    holder.likeCount.setVisibility(View.INVISIBLE);
                    //作者标示
                    if (idea.isAuthor)
                    {
                        holder.authorIcon.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams tempLayoutParams2 = (RelativeLayout.LayoutParams) holder.authorIcon.getLayoutParams();
                        // With no like arrow, the author icon goes back to the right edge.
                        tempLayoutParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    } else
                    {
                        holder.authorIcon.setVisibility(View.INVISIBLE);
                    }
                }
            } else
            {
                holder.arrowView.setVisibility(View.INVISIBLE);
                holder.likeCount.setVisibility(View.INVISIBLE);
                holder.authorIcon.setVisibility(View.INVISIBLE);
                holder.vipIcon.setVisibility(View.INVISIBLE);
            }
            holder.nickText.setText(idea.getNickName());

            // The formatted remark is preferred; the raw remark is used when it is null.
            holder.contentText.setText(idea.getRemarkFormat() == null ? idea.getRemark() : idea.getRemarkFormat());

            // The divider is hidden only under the last row of a short list. For example, with 10
            // items row 9 hides it; with 20 items every row keeps it. The limit of 15 matches the
            // one used for the end footer.
            holder.container.setVisibility(position == getCount() - 1 && (getCount() < 15) ? View.INVISIBLE
                    : View.VISIBLE);
            bindAvatar(holder, idea);

            holder.nickText.setTag(idea);
            holder.avatar.setTag(idea);
            holder.nickText.setOnClickListener(clickListener);
            holder.avatar.setOnClickListener(clickListener);
            holder.containerGroup.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    IdeaListAdapter.onItemClick(IdeaListAdapter.this, idea,
                            position);
                }
            });

            return convertView;
        }
    }

    static public interface ChapterListListener
    {
        public void onListLoaded(ListView listView, ArrayList<IdeaItem> ideas);

        public void onLoadFinished();
    }

    public class ListLoadListener implements IdeaLoader.LoadCallback
    {
        public ListLoadListener(ListView listView, TextView noDataView, Resources resources,
                                View footerView, boolean isFirstPage)
        {
            listRef = new WeakReference<ListView>(listView);
            hintRef = new WeakReference<TextView>(noDataView);
            resourcesRef = new WeakReference<Resources>(resources);
            footerRef = new WeakReference<View>(footerView);
            this.isFirstPage = isFirstPage;
        }

        private WeakReference<ListView> listRef;

        private WeakReference<TextView> hintRef;

        private WeakReference<Resources> resourcesRef;

        private WeakReference<View> footerRef;

        private boolean isFirstPage;

        private ChapterListListener listener;

        @Override
        public void onLoaded(boolean isSuccess, ArrayList<IdeaItem> ideas,
                             int pageIndex, int pageSize, boolean isDone)
        {
            // The views are held weakly so a pending load does not keep a closed list alive; if
            // the list, hint or resources are gone, the result is dropped without touching
            // anything.
            if (listRef == null || listRef.get() == null)
                return;
            if (hintRef == null || hintRef.get() == null)
                return;
            if (resourcesRef == null || resourcesRef.get() == null)
                return;
            if (isSuccess)
            {
                IdeaListAdapter adapter = BookBrowserFragment.obtainListItemInfo(BookBrowserFragment.this,
                        listRef.get(), isFirstPage);
                boolean needInit = false;
                // needInit is true only when the adapter was empty before this update, so
                // onListLoaded fires once, for a first page that fills an empty list, and not on
                // later pages.
                if (adapter != null && ideas != null && ideas.size() > 0)
                {
                    if (adapter.getCount() == 0)
                    {
                        needInit = true;
                    }
                    adapter.updateData(ideas, pageIndex);
                    if (needInit && pageIndex == 1)
                    {
                        listener.onListLoaded(listRef.get(), ideas);
                    }

                }
                // More pages remain after page 1, so the list and footer are wired for further
                // loading.
                if (!isDone && pageIndex == 1)
                {
                    BookBrowserFragment.handleListViewClick(BookBrowserFragment.this, listRef.get(),
                            footerRef.get());
                }
                // No pages remain, so the scroll listener is dropped and the downloading flag is
                // set to true, the same value used after a failure.
                if (isDone)
                {
                    BookBrowserFragment.setDownloading(BookBrowserFragment.this, true);
                    listRef.get().setOnScrollListener(null);
                    // Lists of 15 or more items keep the footer and show the end text; shorter
                    // lists drop the footer.
                    if (adapter.getCount() >= 15)
                    {
                        BookBrowserFragment.showFooterFailure(BookBrowserFragment.this, listRef.get(),
                                footerRef.get(), APP.getResources()
                                        .getString(R.string.idea_loading_end));
                    } else
                    {
                        if (listRef.get().getFooterViewsCount() > 0)
                        {
                            try
                            {
                                listRef.get().removeFooterView(footerRef.get());
                            } catch (Throwable t)
                            {
                                if (footerRef.get() != null)
                                {
                                    footerRef.get().setVisibility(View.GONE);
                                }

                            }
                        }
                    }
                } else
                {
                    BookBrowserFragment.setDownloading(BookBrowserFragment.this, false);
                }
                // The empty-list text shows only when nothing is on screen at all: no new ideas,
                // first page and an empty adapter.
                if ((ideas == null || ideas.size() == 0) && pageIndex <= 1 && adapter.getCount() == 0)
                {
                    listRef.get().setVisibility(View.INVISIBLE);
                    hintRef.get().setText(
                            resourcesRef.get().getString(
                                    R.string.idea_delete_all));
                } else
                {
                    hintRef.get().setText("");
                }
                hintRef.get().setEnabled(false);
            } else
            {
                BookBrowserFragment.setDownloading(BookBrowserFragment.this, true);
                // The footer listener is bound only when the list still has a footer.
                if (listRef.get().getFooterViewsCount() > 0)
                    BookBrowserFragment.bindFooterListener(BookBrowserFragment.this,
                            listRef.get(), footerRef.get(), listener);
                // A failed later page leaves the hint alone. A failed first page shows the error
                // only if the list is still empty. The hint is enabled only in that case.
                if (pageIndex <= 1)
                {

                    if (listRef.get().getAdapter().getCount() > 0)
                    {
                        hintRef.get().setEnabled(false);
                        hintRef.get().setText("");
                    } else
                    {
                        hintRef.get().setEnabled(true);
                        hintRef.get().setText(
                                resourcesRef.get().getString(R.string.idea_loading_error));
                    }
                }
            }
        }

        public void setUpdateListener(ChapterListListener listener)
        {
            this.listener = listener;
        }
    }

    // buttonBrightness is not public API, so it is reached through reflection
    public static class BrightnessHelper
    {
        private static Field buttonBrightnessField;

        /**
         * This does nothing until initBrightnessField has found the field. Reflection errors are
         * logged and the params are left unchanged.
         */
        public static void setButtonBrightness(WindowManager.LayoutParams params,
                                               float brightness)
        {
            if (buttonBrightnessField == null)
            {
                return;
            }
            try
            {
                buttonBrightnessField.setFloat(params, brightness);
            } catch (IllegalArgumentException e)
            {
                LOG.e(e);
            } catch (IllegalAccessException e)
            {
                LOG.e(e);
            }
        }

        @SuppressWarnings("rawtypes")
        public static boolean initBrightnessField()
        {
            // The field is cached after the first lookup, so later calls return true right away. A
            // missing class or field returns false and leaves the cache null.
            if (buttonBrightnessField != null)
            {
                return true;
            }
            try
            {
                Class clazz = Class
                        .forName("android.view.WindowManager$LayoutParams");

                buttonBrightnessField = clazz.getField("buttonBrightness");
            } catch (ClassNotFoundException e)
            {
                LOG.e(e);
                return false;
            } catch (NoSuchFieldException e)
            {
                LOG.e(e);
                return false;
            }

            return true;
        }
    }



    public class DownloadCancelListener implements APP.ProgressDialogListener
    {

        @Override
        public void onCancel(Object reqId)
        {
            // 取消下载云章节
            ChapDownloadManager.getInstance().cancelDownload(
                    (String) reqId);
            if (layoutCore != null)
            {
                // After a cancel, auto scroll is stopped and the engine is told the chapter
                // download did not finish.
                layoutCore.onStopAutoScroll();
                layoutCore.notifyDownLoadChapFinish(false);
            }
        }

    }

    public class CancelListener implements APP.ProgressDialogListener
    {

        @Override
        public void onCancel(Object reqId)
        {
            BookBrowserFragment.applyOpenFail(BookBrowserFragment.this, 2);
            // This closes the whole activity, not only the fragment.
            getActivity().finish();
        }

    }

    public class FragmentKeyListener implements View.OnKeyListener
    {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event)
        {
            if (layoutCore == null)
            {
                return false;
            }
            if (BookBrowserFragment.getWindowControl7(BookBrowserFragment.this) != null
                    && BookBrowserFragment.getWindowControlAlt2(BookBrowserFragment.this).hasShowWindow())
            {
                // While a window is shown, volume keys return false and are not passed to
                // layoutCore. Other keys still are.
                if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                        || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
                    return false;
            }
            int key = Util.getJNIKeyEventCode(event);
            int action = Util.getJNIKeyEventAction(event);
            return layoutCore.onKey(key, action);
        }
    }

    public class GestureHandler extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY)
        {
            // The first event can be null when the detector never saw the down event. Gestures go
            // to the engine only once a book is open.
            if (e1 == null || e2 == null || layoutCore == null
                    || !layoutCore.isBookOpened())
            {
                return false;
            }

            // The engine gets the gesture first; the default handling runs only if it does not
            // consume it.
            if (layoutCore.onFliping((int) e1.getX(), (int) e1.getY(),
                    (int) e2.getX(), (int) e2.getY(), velocityX, velocityY))
            {
                return true;
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public void onLongPress(MotionEvent e)
        {
            if (e == null)
                return;

            if (layoutCore != null && layoutCore.isBookOpened())
            {
                if (layoutCore.onLongPress((int) e.getX(), (int) e.getY()))
                {
                    return;
                }
                // The default long press runs only when a book is open and the engine did not take
                // the event.
                super.onLongPress(e);
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, final MotionEvent e2,
                                float distanceX, float distanceY)
        {

            if (e1 == null || e2 == null || layoutCore == null
                    || !layoutCore.isBookOpened())
            {
                return false;
            }
            if (layoutCore.onScroll((int) e1.getX(), (int) e1.getY(),
                    (int) e2.getX(), (int) e2.getY(), distanceX, distanceY))
            {
                return true;
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            if (e == null)
            {
                return false;
            }
            if (layoutCore != null && layoutCore.isBookOpened())
            {
                if (layoutCore.onSingleTap((int) e.getX(), (int) e.getY()))
                {
                    return true;
                }
                return super.onSingleTapUp(e);
            }
            return false;
        }
    }

    public class FragmentGestureDetector extends GestureDetector
    {
        public FragmentGestureDetector(OnGestureListener listener)
        {
            super(getActivity(), listener);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            if (event == null)
            {
                return false;
            }
            // A showing guide takes the whole touch: it is dismissed and the event goes no
            // further.
            if (BookBrowserFragment.getGuideView(BookBrowserFragment.this) != null
                    && BookBrowserFragment.getGuideView(BookBrowserFragment.this).isGuideShowing())
            {
                BookBrowserFragment.getGuideView(BookBrowserFragment.this).dismissGuide();
                return true;
            }
            int action = Util.getJNIMotionEventAction(event);
            int eventX = (int) event.getX();
            int eventY = (int) event.getY();
            int startX;
            int startY;
            // From API 14 on, startX and startY add the offsets from measureViewHeight for
            // bookView. Below that they equal the event coordinates.
            if (Build.VERSION.SDK_INT >= 14)
            {
                startX = (int) (eventX + measureViewHeight(bookView, true));
                startY = (int) (eventY + measureViewHeight(bookView, false));
            } else
            {
                startX = eventX;
                startY = eventY;
            }

            if (layoutCore != null && layoutCore.isBookOpened())
            {
                // The order matters. The engine may consume the touch before the detector sees it.
                // The after hook runs only when neither the engine nor the detector consumed it.
                if (layoutCore.onTouchEventBeforeGST(eventX, eventY,
                        startX, startY, action))
                {
                    return true;
                }

                boolean isFinish = false;
                try
                {
                    isFinish = super.onTouchEvent(event);
                } catch (Exception e)
                {
                    LOG.e(e);
                }
                if (isFinish)
                {
                    return true;
                }
                layoutCore.onTouchEventAfterGST(eventX, eventY, startX,
                        startY, action);
            }
            // Touches are never consumed while no book is open.
            return false;
        }
    }

}
