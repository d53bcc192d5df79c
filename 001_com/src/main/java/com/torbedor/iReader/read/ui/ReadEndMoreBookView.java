/*
 * Builds the panel shown at the end of reading, which offers an update request for the current
 * book, a more-books action and sharing. The panel is not placed on screen here: it is handed to
 * an IReminderMoreBookListener through onShow and onHide. show() inflates the layout once and
 * reuses it, but creates a new gesture detector and back-key listener on every call. A rightward
 * horizontal drag or a released back key calls hide(). setIReminderMoreBook should be called
 * before the first show(), because show() sets shown to true even without a listener, and later
 * calls then skip the slide-in animation and onShow.
 */
package com.torbedor.iReader.read.ui;

import android.annotation.SuppressLint;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import app.core.HttpEventListener;

import com.torbedor.iReader.Platform.Share.BookShareStatus;
import com.torbedor.iReader.Platform.Share.ShareUtil;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;
import com.torbedor.read.edu.R;

//拖动操作提醒我看更多好书
public final class ReadEndMoreBookView {
    private LayoutInflater inflater;
    private ViewGroup rootView;
    private Button goodBookButton;
    private TextView moreBookView, shareView, endChapText;
    private ReadEndGestureDetector gestureDetector;
    private BackKeyListener keyListener;
    private IReminderMoreBookListener reminderListener;
    private boolean shown = false;
    private AbstractBook book;
    /**
     * Chooses what the main button does. When true, its text changes, moreBookView is hidden, the
     * end-of-book text is used, and a tap falls through to onMoreBookClick instead of sending the
     * update request.
     */
    private boolean endOfBook = false;//是否最后一章

    public ReadEndMoreBookView(LayoutInflater i, AbstractBook b) {
        inflater = i;
        book = b;
        // With the two-argument constructor, the panel always behaves as the last chapter.
        endOfBook = true;
    }

    public ReadEndMoreBookView(LayoutInflater i, AbstractBook b, boolean endOfBook) {
        inflater = i;
        book = b;
        this.endOfBook = endOfBook;
    }

    @SuppressLint("InflateParams")
    public void show() {
        // Views and click listeners are created only on the first show(); later calls reuse them
        // and only refresh the texts below.
        if (null == rootView) {
            rootView = (ViewGroup) inflater.inflate(R.layout.read_more_book, null);
            endChapText = (TextView) rootView.findViewById(R.id.cui_s_id);
            goodBookButton = (Button) rootView.findViewById(R.id.more_good_book_id);
            moreBookView = (TextView) rootView.findViewById(R.id.more_book);
            shareView = (TextView) rootView.findViewById(R.id.weixin_share);

            moreBookView.setOnClickListener(clickListener);
            shareView.setOnClickListener(clickListener);
            moreBookView.setOnClickListener(clickListener);
            goodBookButton.setOnClickListener(clickListener);
            rootView.setOnTouchListener(touchListener);
        }

        gestureDetector = new ReadEndGestureDetector(new SwipeBackListener());

        keyListener = new BackKeyListener();
        rootView.setOnKeyListener(keyListener);

        // The chapter-end text is set first so that a panel reused with endOfBook false still
        // shows it; the endOfBook branch then replaces it.
        endChapText.setText(APP.getString(R.string.read_book_end_chap));
        if (endOfBook) {
            goodBookButton.setText(R.string.more_book_other_read);
            moreBookView.setVisibility(View.GONE);
            endChapText.setText(APP.getString(R.string.read_book_end));
        }

        // The animation and onShow run only when the panel is not already marked shown. Calling
        // show() again while it is visible only refreshes the views.
        if (!shown && null != reminderListener) {
            rootView.setAnimation(AnimationUtils.loadAnimation(rootView.getContext(), R.anim.push_left_in));
            reminderListener.onShow(rootView);
        }

        shown = true;
    }

    public void hide() {
        // 有动画的时候不能hide
        Animation anim = rootView.getAnimation();
        // hide() is ignored while the root view's animation reports it has started, so shown stays
        // true and onHide is not called.
        if (anim != null && anim.hasStarted()) {
            return;
        }
        shown = false;
        if (null != reminderListener)
            reminderListener.onHide(rootView);
    }

    /**
     * Returns true for every touch, so touches on the panel never reach views behind it. Each
     * event also goes to the detector that show() created.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            gestureDetector.onTouchEvent(event);
            return true;
        }
    };

    public class ReadEndGestureDetector extends GestureDetector {
        public ReadEndGestureDetector(GestureDetector.OnGestureListener listener) {
            super(listener);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return super.onTouchEvent(ev);
        }

    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Example: with endOfBook false, tapping more_good_book_id sends the update request
            // and returns. With endOfBook true, the same tap skips this branch and reaches
            // onMoreBookClick below.
            if (id == R.id.more_good_book_id && !endOfBook){
                // When getNetType returns -1, the fail toast is shown and no request is sent. The
                // panel also stays visible.
                if (Device.getNetType() == -1) {
                    APP.showToast(R.string.reminder_update_fail);
                    return;
                }
                hide();
                CacheHttpClient cacheHttpClient = new CacheHttpClient();
                cacheHttpClient.setOnHttpEventListener(new HttpEventListener() {

                    @Override
                    public void onHttpEvent(HttpChannel task, int stateCode, Object obj) {
                        // State code 4 shows the success toast and 0 shows the fail toast; any
                        // other code shows nothing.
                        switch (stateCode) {
                            case 4:
                                APP.showToast(R.string.reminder_update_ok);
                                break;
                            case 0:
                                APP.showToast(R.string.reminder_update_fail);
                                break;
                        }
                    }
                });
                // The request path is URL_UPDATEBOOK followed by the book's mBookID, with
                // appendURLParam adding the common parameters.
                cacheHttpClient.get2(URL.appendURLParam(URL.URL_UPDATEBOOK + book.getBookItem().mBookID));
                return;
            } else if (id == R.id.more_book || id == R.id.more_good_book_id) {
                if (null != reminderListener)
                    reminderListener.onMoreBookClick();
            } else if (id == R.id.weixin_share) {
                BookItem mBookItem = book.getBookItem();
                BookShareStatus bookShareStatus = new BookShareStatus();
                bookShareStatus.shareBookItem(mBookItem, APP.getCurrActivity(), ShareUtil.getPosReadinglast());
                return;
            }
        }
    };

    public class SwipeBackListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            try {
                // Hides only on a drag that moves right by more than 50 px and stays within 50 px
                // vertically. Example: from (100, 300) to (180, 320) gives dx 80 and dy 20, so the
                // panel hides. Each qualifying scroll event in one drag calls hide() again.
                if (e1.getX() < e2.getX() && Math.abs(e2.getX() - e1.getX()) > 50
                        && Math.abs(e2.getY() - e1.getY()) < 50) {
                    // 消除
                    hide();
                }
            } catch (Exception e) {
            }
            // Any exception thrown during the test is caught, so the default scroll result is
            // still returned.
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

    };

    public class BackKeyListener implements View.OnKeyListener {

        private BackKeyListener() {
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // The back key is consumed on both down and up, but hide() runs only on up, so one
            // press hides once.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_UP)
                    hide();
                return true;
            }
            return false;
        }
    }

    /**
     * Returns null until show() has run at least once.
     */
    public View.OnKeyListener getOnKeyListener() {
        return keyListener;
    }

    public void setIReminderMoreBook(IReminderMoreBookListener reminderListener) {
        this.reminderListener = reminderListener;
    }

    public interface IReminderMoreBookListener {
        void onMoreBookClick();
        void onShow(ViewGroup view);
        void onHide(ViewGroup view);
    }

}
