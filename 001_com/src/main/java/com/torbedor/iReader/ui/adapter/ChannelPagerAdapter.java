/*
 * Serves one ViewPager page per Channel, each page being the view of a BaseFragment that the
 * adapter creates and drives itself by calling the fragment's lifecycle methods directly instead
 * of going through a FragmentManager. Each channel keeps its fragment and saved state in its
 * mFragmentClient. instantiateItem creates or reuses that fragment, puts its view in the pager and
 * tags the view with its channel. destroyItem reads that tag back to decide whether to just detach
 * the view or to tear the fragment down. The page view itself is the object ViewPager passes
 * around, so isViewFromObject and getItemPosition compare views by identity, while setPrimaryItem
 * moves the start/resume and pause/stop calls to whichever page becomes current.
 */
package com.torbedor.iReader.ui.adapter;

import android.app.Activity;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentHostCallback;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookLibrary.model.ChannelManager;
import com.torbedor.iReader.bookLibrary.model.Channel;
import com.torbedor.iReader.online.ui.OnlineCoverView;
import com.torbedor.iReader.online.ui.ProgressWebView;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.BookLibraryFragment;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.fragment.base.CoverFragmentManager;
import com.torbedor.iReader.ui.fragment.base.FragmentClient;
import com.torbedor.iReader.ui.view.CustomNestedScrollView;
import com.torbedor.iReader.ui.view.InterceptScrollViewPager;
import com.torbedor.read.edu.R;

import java.util.ArrayList;

import app.core.ActivityFrameLayout;
import app.core.PageRouter;

public class ChannelPagerAdapter extends PagerAdapter
{
    private CoverFragmentManager coverFragmentManager;
    private ArrayList<Channel> channels;
    private BaseFragment parentFragment;
    private ViewPager viewPager;
    private BaseFragment currentFragment;
    /**
     * Appended to each newly built page's URL as the pca parameter, so a channel url becomes
     * URL.appendURLParam(url) + "&pca=channel-visit".
     */
    private String channelVisitTag = "channel-visit";
    /**
     * Evaluated once per adapter. Below KitKat, pages are put in with addView and, while attached,
     * taken out with removeView, and the forceLayout pass in notifyDataSetChanged and
     * registerDataSetObserver is skipped.
     */
    public boolean isPreKitKat = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
    private CustomNestedScrollView scrollView;

    public ChannelPagerAdapter(CoverFragmentManager coverFragmentManager, ArrayList<Channel> channels, CustomNestedScrollView scrollView, BaseFragment parentFragment)
    {
        this.parentFragment = parentFragment;
        this.channels = channels;
        this.coverFragmentManager = coverFragmentManager;
        this.scrollView = scrollView;
    }

    /**
     * Lets the owner react after each instantiateItem call, including calls where no page could be
     * built.
     */
    public interface InstantiateCallback
    {
        void onInstantiateItem(int position);
    }

    private InstantiateCallback instantiateCallback;

    /**
     * Runs only when there is saved state. It measures the page view to exactly the pager's
     * measured width and height and lays it out at the origin with fresh ViewPager.LayoutParams,
     * and only after that passes the state to onViewStateRestored. The pager comes from
     * setViewPager. Any Throwable, including one from a pager that was never set, is caught, so
     * instantiateItem still returns its page.
     */
    private void measureAndRestore(BaseFragment baseFragment, Bundle savedInstanceState)
    {
        if (savedInstanceState == null)
        {
            return;
        }
        try
        {
            int w = viewPager.getMeasuredWidth();
            int h = viewPager.getMeasuredHeight();
            int childWidthSpec = View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY);
            int childHeightSpec = View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY);
            ViewPager.LayoutParams layoutParams = new ViewPager.LayoutParams();
            baseFragment.getView().setLayoutParams(layoutParams);
            baseFragment.getView().measure(childWidthSpec, childHeightSpec);
            baseFragment.getView().layout(0, 0, baseFragment.getView().getMeasuredWidth(), baseFragment.getView().getMeasuredHeight());
            baseFragment.onViewStateRestored(savedInstanceState);
        } catch (Throwable throwable)
        {

        }
    }


    /**
     * object is the view that instantiateItem returned. On KitKat or later, a fragment that does
     * not report canRecyle keeps both itself and its view: the view is only detached, so a later
     * instantiateItem can re-attach it. Otherwise the view is removed and the client drops the
     * fragment. The fragment is torn down first, with its state handed to the client, only when
     * the API level is below 17 or it reports canRecyle.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {

        View view = (View) object;

        //不是container子view的不用destroy

        if (container.indexOfChild(view) == -1)
        {
            return;
        }

        if (view.getParent() != null)
        {
            Channel channel = (Channel) view.getTag(R.id.booklibrary_viewpager_adapter_item);

            if (null != channel)
            {

                if (channel.mFragmentClient != null && channel.mFragmentClient.getFragment() != null)
                {
                    if (!isPreKitKat && !channel.mFragmentClient.getFragment().canRecyle())
                    {
                        // The container must be an InterceptScrollViewPager, because the cast is
                        // unchecked. Detaching does not redraw anything by itself, so the
                        // container and the view are both invalidated on the next animation frame.
                        container.clearChildFocus(view);
                        ((InterceptScrollViewPager) container).detachViewFromParent(view);
                        ViewCompat.postInvalidateOnAnimation(container);
                        ViewCompat.postInvalidateOnAnimation(view);
                    } else
                    {

                        container.removeView(view);
                        if (Build.VERSION.SDK_INT < 17 || channel.mFragmentClient.getFragment().canRecyle())
                        {
                            BaseFragment baseFragment = channel.mFragmentClient.getFragment();

                            if (baseFragment instanceof WebFragment)
                            {
                                WebFragment webFragment = (WebFragment) baseFragment;

                                if (webFragment.getWebView() != null)
                                {
                                    webFragment.getWebView().clearScrollContainersListener();
                                }

                            }

                            // The state goes to the client before the teardown calls run, while
                            // the view still exists.
                            channel.mFragmentClient.setInitialSavedState(baseFragment);
                            // These callbacks are called directly, in this order, because no
                            // FragmentManager owns the fragment.
                            baseFragment.onDetach();
                            baseFragment.onPause();
                            baseFragment.onStop();
                            baseFragment.onDestroyView();
                            baseFragment.onDestroy();
                        }
                        // The fragment is dropped even when no teardown ran above, so the next
                        // instantiateItem for this channel builds a new one.
                        channel.mFragmentClient.setfragment(null);
                    }

                }
            }
        } else
        {
            // A child with no parent is detached the same way as a kept, non-recyclable page.
            container.clearChildFocus(view);
            ((InterceptScrollViewPager) container).detachViewFromParent(view);
            ViewCompat.postInvalidateOnAnimation(container);
            ViewCompat.postInvalidateOnAnimation(view);
        }

        // Clearing the tag unlinks the view from its channel, so a later pass over the same view
        // finds no channel.
        view.setTag(R.id.booklibrary_viewpager_adapter_item, null);

    }

    /**
     * Works on the "channel_more" list from ChannelManager, not on this adapter's channels
     * field. No state is saved, so recreated pages start fresh. A client without a fragment is
     * kept.
     */
    public void releaseFragments()
    {
        // The unchecked cast assumes that an ArrayList<Channel> is stored under that key. When the
        // lookup yields null, nothing is released.
        ArrayList<Channel> channels = (ArrayList<Channel>) (ChannelManager.getInstance().getFinalData().get("channel_more"));

        if (channels != null)
        {
            for (int i = 0, size = channels.size(); i < size; i++)
            {
                Channel channel = channels.get(i);
                if (channel.mFragmentClient != null)
                {
                    if (channel.mFragmentClient.getFragment() != null && channel.mFragmentClient.getFragment() instanceof WebFragment)
                    {

                        if (((WebFragment) channel.mFragmentClient.getFragment()).getWebView() != null)
                        {
                            ((WebFragment) channel.mFragmentClient.getFragment()).getWebView().clearScrollContainersListener();
                        }

                    }
                    if (channel.mFragmentClient.getFragment() != null)
                    {
                        // This is the same direct teardown order as in destroyItem, but here no
                        // state is saved first.
                        channel.mFragmentClient.getFragment().onDetach();
                        channel.mFragmentClient.getFragment().onPause();
                        channel.mFragmentClient.getFragment().onStop();
                        channel.mFragmentClient.getFragment().onDestroyView();
                        channel.mFragmentClient.getFragment().onDestroy();
                        channel.mFragmentClient = null;
                    }

                }
            }
        }
    }

    /**
     * Swaps newFragment in for the first channel whose client holds oldFragment, compared by
     * identity. It builds the fragment by hand as instantiateItem does, with a null host object
     * and no saved state. Unlike instantiateItem, it neither wraps the view nor adds it to the
     * pager. notifyDataSetChanged makes getItemPosition report the old view as POSITION_NONE, and
     * the pager's instantiateItem then reuses newFragment from the client. Nothing happens when no
     * channel holds oldFragment.
     */
    public void replaceFragment(BaseFragment oldFragment, BaseFragment newFragment)
    {
        for (int i = 0; i < channels.size(); i++)
        {
            Channel channel = channels.get(i);
            if (channel.mFragmentClient != null && channel.mFragmentClient.getFragment() == oldFragment)
            {
                channel.mFragmentClient.setfragment(newFragment);
                newFragment.setCoverFragmentManager(coverFragmentManager);
                // The host callback supplies a context and handler. mHost and mParentFragment are
                // then written through Util.setField, since no FragmentManager attaches this
                // fragment.
                FragmentHostCallback fragmentHostCallback = new FragmentHostCallback(coverFragmentManager.getContext(), BaseFragment.getSafeHandler(newFragment), 0)
                {

                    @Override
                    public Object onGetHost()
                    {
                        return null;
                    }
                };
                Util.setField(newFragment, "mHost", fragmentHostCallback);
                Util.setField(newFragment, "mParentFragment", parentFragment);
                if (parentFragment != null && parentFragment instanceof BookLibraryFragment)
                {
                    // mFloatOffset is the negated parent offset: a vertical offset of 80 gives
                    // -80. It is assigned again after onActivityCreated below.
                    newFragment.mFloatOffset = -((BookLibraryFragment) parentFragment).getVerticalOffset();
                }

                newFragment.onAttach((Activity) coverFragmentManager.getContext());
                newFragment.onCreate(null);
                // The old view's parent, when it is a ViewGroup, is passed as the container
                // argument to onCreateView.
                View resultView = newFragment.onCreateView(LayoutInflater.from(coverFragmentManager.getContext()), (oldFragment.getView() != null && oldFragment.getView().getParent() instanceof ViewGroup) ? (ViewGroup) oldFragment.getView().getParent() : null, null);

                // An OnlineCoverView is replaced by its inner ProgressWebView, which is taken out
                // of its parent so it can stand alone as the page view.
                if (resultView instanceof OnlineCoverView)
                {
                    ProgressWebView loadingWebView = ((OnlineCoverView) resultView).getProgressWebView();
                    resultView = loadingWebView;
                    if (loadingWebView.getParent() != null)
                    {
                        ((ViewGroup) loadingWebView.getParent()).removeView(loadingWebView);
                    }

                }

                Util.setField(newFragment, "mView", resultView);
                newFragment.onViewCreated(resultView, null);
                newFragment.onActivityCreated(null);

                if (parentFragment != null && parentFragment instanceof BookLibraryFragment)
                {
                    newFragment.mFloatOffset = -((BookLibraryFragment) parentFragment).getVerticalOffset();
                }
                // The old view is taken out of its parent first, so destroyItem skips it and
                // leaves newFragment in place.
                View oldView = oldFragment.getView();
                if (oldView != null && oldView.getParent() instanceof ViewGroup)
                {
                    ((ViewGroup) oldView.getParent()).removeView(oldView);
                }
                notifyDataSetChanged();
                break;
            }
        }
    }

    public ArrayList<Channel> getChannelList()
    {

        return channels;
    }


    @Override
    public int getCount()
    {
        return channels == null ? 0 : channels.size();
    }

    public BaseFragment getCurrentFragment()
    {
        return currentFragment;
    }


    /**
     * A view still held by some channel's fragment keeps its place, because super returns
     * POSITION_UNCHANGED. Any other view, such as the old view after replaceFragment, gets
     * POSITION_NONE, so the pager destroys it and instantiates that position again.
     */
    @Override
    public int getItemPosition(Object object)
    {

        for (int i = 0; i < channels.size(); i++)
        {
            if (channels.get(i).mFragmentClient != null && channels.get(i).mFragmentClient.getFragment() != null && channels.get(i).mFragmentClient.getFragment().getView() == object)
            {
                return super.getItemPosition(object);
            }
        }
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        // Positions past the end get an empty title instead of an exception.
        if (channels != null && position < channels.size())
        {
            return channels.get(position).name;
        }
        return "";
    }

    /**
     * Reuses the channel's fragment and saved state when its client has them; otherwise it builds
     * a fragment and runs its creation callbacks directly. Either way, the fragment's view is
     * moved into the container, tagged with its channel and, when there is saved state, resized
     * and restored. It returns that view, or null when the list or the channel at this position is
     * null.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        BaseFragment baseFragment = null;
        View resultView = null;
        Bundle savedInstanceState = null;
        if (channels != null && channels.get(position) != null)
        {
            if (channels.get(position).mFragmentClient != null)
            {
                baseFragment = channels.get(position).mFragmentClient.getFragment();
                savedInstanceState = channels.get(position).mFragmentClient.getSaveState();
            }

            if (baseFragment == null)
            {
                // The raw url goes to PageRouter, while the bundle gets the url with
                // URL.appendURLParam applied and the pca parameter added.
                String url = channels.get(position).url;
                Bundle bundle = new Bundle();
                bundle.putBoolean("isShowTitle", false);
                bundle.putBoolean("loadDataOnVisible", true);
                bundle.putString("url", (URL.appendURLParam(url) + "&pca=" + channelVisitTag));
                bundle.putString("channelName", channels.get(position).name);

                // Native channels try PageRouter first. A null result, like any non-native
                // channel, falls back to a WebFragment.
                if (channels.get(position).isNative)
                {
                    baseFragment = PageRouter.createFragment(url, bundle);
                }

                if (baseFragment == null)
                {
                    baseFragment = WebFragment.newInstance(bundle);
                }

                baseFragment.setCoverFragmentManager(coverFragmentManager);
                Util.setField(baseFragment, "mParentFragment", parentFragment);

                if (parentFragment != null && parentFragment instanceof BookLibraryFragment)
                {
                    baseFragment.mFloatOffset = -((BookLibraryFragment) parentFragment).getVerticalOffset();
                }

                baseFragment.onAttach((Activity) coverFragmentManager.getContext());
                baseFragment.onCreate(savedInstanceState);
                resultView = baseFragment.onCreateView(LayoutInflater.from(coverFragmentManager.getContext()), null, null);

                // For a WebFragment, the page view is its ProgressWebView rather than what
                // onCreateView returned, and it is taken out of any parent so it can be wrapped.
                if (baseFragment instanceof WebFragment)
                {
                    ProgressWebView loadingWebView = ((WebFragment) baseFragment).getProgressWebView();
                    resultView = loadingWebView;
                    if (loadingWebView.getParent() != null)
                    {
                        ((ViewGroup) loadingWebView.getParent()).removeView(loadingWebView);
                    }
                }

                resultView.setBackgroundDrawable(null);

                if(resultView.getParent() != null)
                {
                    ((ViewGroup)resultView.getParent()).removeView(resultView);
                }

                // mView is set to this ActivityFrameLayout wrapper, so getView(), and with it the
                // page object that ViewPager tracks, is the wrapper.
                resultView = ActivityFrameLayout.wrapView(resultView);

                Util.setField(baseFragment, "mView", resultView);
                baseFragment.onViewCreated(resultView, savedInstanceState);
                baseFragment.onActivityCreated(savedInstanceState);

                baseFragment.setParentCallbak(parentFragment);
                channels.get(position).mFragmentClient = new FragmentClient(baseFragment);

            }


            // A reused view can still be in another parent, and addView would reject a child that
            // already has one.
            if (baseFragment.getView().getParent() != null)
            {
                ((ViewGroup) baseFragment.getView().getParent()).removeView(baseFragment.getView());
            }

            // A view that needs layout, such as one that notifyDataSetChanged marked with
            // forceLayout, goes through addView. A view kept by destroyItem's detach path is
            // re-attached at the end of the child list with its existing layout params and then
            // invalidated by hand.
            if (isPreKitKat || baseFragment.getView().isLayoutRequested())
            {
                container.addView(baseFragment.getView());
            } else
            {
                ((InterceptScrollViewPager) container).attachViewToParent(baseFragment.getView(), -1, baseFragment.getView().getLayoutParams());
                ViewCompat.postInvalidateOnAnimation(container);
                ViewCompat.postInvalidateOnAnimation(baseFragment.getView());
            }

            // destroyItem reads this tag to find the channel and its fragment.
            baseFragment.getView().setTag(R.id.booklibrary_viewpager_adapter_item, channels.get(position));

            measureAndRestore(baseFragment, savedInstanceState);

        }

        // Called for every position, even when nothing was built.
        if (instantiateCallback != null)
        {
            instantiateCallback.onInstantiateItem(position);
        }

        return baseFragment == null ? resultView : baseFragment.getView();
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return view == object;
    }


    /**
     * On KitKat and later, each existing page view is first marked with forceLayout. That makes
     * isLayoutRequested true, so the next instantiateItem puts it back with addView instead of
     * attachViewToParent.
     */
    @Override
    public void notifyDataSetChanged()
    {
        if (!isPreKitKat && channels != null)
        {
            for (int i = 0, size = channels.size(); i < size; i++)
            {
                Channel channel = channels.get(i);
                if (channel.mFragmentClient != null && channel.mFragmentClient.getFragment() != null && channel.mFragmentClient.getFragment().getView() != null)
                {
                    channels.get(i).mFragmentClient.getFragment().getView().forceLayout();
                }
            }
        }

        super.notifyDataSetChanged();
    }

    /**
     * Applies the same forceLayout marking when an observer, such as the ViewPager given this
     * adapter, registers.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer)
    {
        if (!isPreKitKat && channels != null)
        {
            for (int i = 0, size = channels.size(); i < size; i++)
            {
                Channel channel = channels.get(i);
                if (channel.mFragmentClient != null && channel.mFragmentClient.getFragment() != null && channel.mFragmentClient.getFragment().getView() != null)
                {
                    channels.get(i).mFragmentClient.getFragment().getView().forceLayout();
                }
            }
        }

        super.registerDataSetObserver(observer);
    }

    /**
     * releaseFragments runs before the swap. The adapter is not notified here, so callers need
     * notifyDataSetChanged for the pager to pick up the new list.
     */
    public void setChannelList(ArrayList<Channel> list)
    {
        releaseFragments();
        channels = list;
    }

    public void setOnInstantiateItemCallBack(InstantiateCallback callBack)
    {
        instantiateCallback = callBack;
    }

    /**
     * The object is resolved to a fragment through its web view when it is a ProgressWebView, and
     * otherwise through the channel at this position. When that fragment differs from
     * currentFragment, the old one gets onPause/onStop and the new one onStart/onResume, but only
     * while the container is shown. currentFragment is updated either way, so a switch made while
     * the pager is hidden sends no callbacks to either fragment.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object)
    {
        BaseFragment baseFragment = null;

        if (object instanceof ProgressWebView && (ProgressWebView) object != null && ((ProgressWebView) object).getWebView() != null)
        {
            baseFragment = ((ProgressWebView) object).getWebView().getFragment();
        } else
        {
            if (channels != null && channels.size() > 0 && channels.get(position) != null && channels.get(position).mFragmentClient != null)
            {
                baseFragment = channels.get(position).mFragmentClient.getFragment();
            }
        }

        if (baseFragment != currentFragment)
        {
            if (currentFragment != null && container.isShown())
            {
                currentFragment.onPause();
                currentFragment.onStop();
            }
            if (baseFragment != null && container.isShown())
            {
                baseFragment.onStart();
                baseFragment.onResume();
            }

            currentFragment = baseFragment;

            // Drops pending disappearing-child animations left in the container by earlier
            // removals.
            container.clearDisappearingChildren();
        }
    }


    /**
     * measureAndRestore reads this pager's measured size, so it should be set before pages with
     * saved state are built.
     */
    public void setViewPager(ViewPager viewPager)
    {
        this.viewPager = viewPager;
    }
}
