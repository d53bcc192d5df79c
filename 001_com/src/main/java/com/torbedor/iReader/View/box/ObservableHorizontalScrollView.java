/*
 * Horizontal scroll view that reports every scroll position change to one registered listener. The
 * report is sent after the base class has handled the change and passes this view with the new and
 * old offsets.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class ObservableHorizontalScrollView extends HorizontalScrollView{

	private ScrollViewListener scrollListener = null;
	
	public ObservableHorizontalScrollView(Context context) {
        super(context);
    }

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    public void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
       if(scrollListener!=null){
    	   scrollListener.onScrollChanged(this, x, y, oldx, oldy);
       }
    }

    /**
     * Replaces any earlier listener; passing null stops the notifications.
     */
    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollListener = scrollViewListener;
    }
	
	
/**
 * Callback for scroll changes. x and y are the new scroll offsets and oldx, oldy the previous
 * ones, all in pixels.
 */
public interface ScrollViewListener {
	
		void onScrollChanged(ObservableHorizontalScrollView scrollView,
						 int x, int y, int oldx, int oldy);
 }


}
