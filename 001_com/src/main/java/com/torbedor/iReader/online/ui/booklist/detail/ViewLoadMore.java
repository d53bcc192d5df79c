/*
 * A list that adds a load-more footer when it is built and requests more items through
 * OnLoadMoreListener. A request is sent when scrolling stops with the last adapter position
 * visible and a footer present, or when the footer is tapped after showError has enabled it.
 * showEndState, showError and hideFooter switch the footer between a spinner, an end label and an
 * error message. Scroll ticks, and the start of touch or fling scrolling, go to two optional
 * listeners; init passes this list to APP.setPauseOnScrollListener.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.ui.view.CustomListView;
import com.torbedor.read.edu.R;

public class ViewLoadMore extends CustomListView implements AbsListView.OnScrollListener{

    public View loadingView;
    public View footerView;
    public TextView footerText;
    private OnScrollTickListener scrollListener;
    private OnScrollIdleListener scrollIdleListener;
	private OnLoadMoreListener loadMoreListener;
    /**
     * Position of the last visible row from onScroll, compared against the adapter's last index
     * when scrolling stops.
     */
    private int lastVisibleItem;
	/**
	 * The last view passed to addFooterView; it is the only footer removeAddedFooter can remove.
	 */
	private View addedFooter;

    public boolean hasAddBooksFootView = false;
	public ViewLoadMore(Context context) {
		super(context);
        init(context);
	}

	public ViewLoadMore(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ViewLoadMore(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}


    private void initFooter() {
    	footerView = View.inflate(getContext(),
                    R.layout.booklist_channel_footerview, null);
    	loadingView = footerView.findViewById(R.id.load_more_progress);
    	AnimationDrawable animationDrawable =  (AnimationDrawable) loadingView.getBackground();
    	// The spinner animation starts once, at inflation; later calls only show or hide it.
    	animationDrawable.start();
    	footerText = (TextView)footerView.findViewById(R.id.load_more_text);
    	// The footer starts disabled, so taps do nothing until showError enables it.
    	footerView.setEnabled(false);
    	footerView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Disabled again straight away so repeated taps do not send repeated load
				// requests.
				footerView.setEnabled(false);
				loadingView.setVisibility(View.VISIBLE);
				footerText.setText(getResources().getString(R.string.dealing_tip));
				triggerLoadMore();
			}
		});
		addFooterView(footerView);
    }


    @Override
    public void addFooterView(View v)
    {
        super.addFooterView(v);
        // Records every footer added, including the one added by initFooter during construction.
        addedFooter = v;
    }
    
  
    public void init(Context context)
    {
       initFooter();
       APP.setPauseOnScrollListener(this, this);
    }

    public void triggerLoadMore(){
        if(loadMoreListener != null){
        	loadMoreListener.onLoadMore();
        }
    }

    public void removeAddedFooter(){
        if(addedFooter != null){
        	super.removeFooterView(addedFooter);
        }
    }

    public void removeFooter(){
        removeFooterView(footerView);
    }

    @SuppressLint("SetTextI18n")
	public void showEndState(){
        footerView.setEnabled(false);
        loadingView.setVisibility(View.GONE);
        // If some other footer was added last, it is swapped back for the standard footer before
        // the end label is shown.
        if(addedFooter != null && addedFooter != footerView){
        	removeAddedFooter();
        	addFooterView(footerView);
        }
        if(!footerText.isShown()){
        	footerText.setVisibility(View.VISIBLE);
        }
        footerText.setText("END");
    }

    public void hideFooter(){
        loadingView.setVisibility(View.GONE);
        footerText.setVisibility(View.GONE);
    }


	public void showError() {
		footerView.setEnabled(true);
		loadingView.setVisibility(View.GONE);
		if(!footerText.isShown()){
        	footerText.setVisibility(View.VISIBLE);
        }
		footerText.setText(getResources().getString(R.string.cloud_note_error));
	}
    public static interface OnScrollTickListener{
        void onScrollTick();
    }

    public static interface OnScrollIdleListener {
    	void onScrollIdle();
    }

    public static interface OnLoadMoreListener{
        void onLoadMore();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // For example, first visible 10 and 5 visible gives 14.
        lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
        if(scrollListener != null){
        	scrollListener.onScrollTick();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    	// The listener fires when a touch scroll or fling begins.
    	if(scrollState == SCROLL_STATE_TOUCH_SCROLL || scrollState == SCROLL_STATE_FLING){
    		if(scrollIdleListener != null){
    			scrollIdleListener.onScrollIdle();
    		}
       }
       // For example, an adapter count of 15 and last visible 14 triggers a load. After
       // removeFooter leaves no footer, no more loads fire here.
       if (scrollState == SCROLL_STATE_IDLE
               && getAdapter() != null
               && lastVisibleItem == getAdapter().getCount()-1
               && getFooterViewsCount() > 0) {
           triggerLoadMore();
       }
    }
	
	/**
	 * The flag is only stored and is not read within this class.
	 */
	public void setHasAddBooksFootView(boolean t){
		hasAddBooksFootView = t;
	}

	public void setILoadMoreListener(OnLoadMoreListener listener){
		this.loadMoreListener = listener;
	}

	public void setIOnScrollIdleListener(OnScrollIdleListener listener){
		this.scrollIdleListener = listener;
	}

	public void setIOnScrollListener(OnScrollTickListener listener){
		this.scrollListener = listener;
	}
}
