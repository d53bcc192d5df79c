package com.torbedor.iReader.ui.view.bookCityWindow;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.msg.channel.TaskFileCache;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountLoginBase;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.globalDialog.DialogManager;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.AnimImageView;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;
import com.torbedor.read.edu.R;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.FragmentDialog;
import app.core.HttpEventListener;
import app.core.CommonWindowManager;
import app.core.BookCityRecycleListener;
import app.core.TimeWindowConfig;
import app.core.WindowShowHelper;

/**
 * Overlay dialog that recommends up to three books for the bookshelf. Its view is attached
 * straight to the activity's decor view rather than shown through a system dialog window.
 */
public class BookCityWindow extends FragmentDialog {
    private View contentView;
    private int configId;
    /**
     * oduf 表示旧用户
     */
    public static final String OLD_USER_KEY_SUFFIX = "oduf";

    public static final String OLD_USER_FLAG_KEY = "oldUsrAndFirstShow";
    public static final int SHOW_TYPE_NORMAL = 1;
    public static final int SHOW_TYPE_LIMIT = 3;
    /**
     * Bit 30 of a show id marks the old-user source. showWindow sets it with 0x40000000, which is
     * 1 << 30, and reads it back with a right shift.
     */
    public static final int SHOW_FLAG_SHIFT = 30;
    private boolean fromOldUser;
    /**
     * The app update version is part of the key, so each version keeps its own count.
     */
    public static final String RUN_TIMES_KEY = "RunTimes" + Device.APP_UPDATE_VERSION;

    public static final int STATE_IDLE = 0;
    public static final int STATE_ACTIVE = 1;
    private ViewGroup decorView;
    /**
     * Set once content is built. refresh relies on it, so a retry before any data arrives does
     * nothing.
     */
    private boolean windowShown;

    public BookCityWindow(BaseFragment baseFragment) {
        super(baseFragment);
    }

    private BookCityRecycleListener recycleListener;

    @Override
    public boolean canShow() {
        return super.canShow();
    }

    public boolean isContentShown() {
        return contentView != null && contentView.isShown();
    }

    /**
     * Returns true whenever the content is visible, even when a quick repeat click skips the
     * dismiss. Callers therefore treat the event as consumed either way.
     */
    public boolean closeIfShowing() {
        if (contentView != null && contentView.isShown()) {
            if (Util.inQuickClick()) {
                return true;
            }
            dismiss();
            return true;
        }

        return false;
    }

    public void refresh() {
        if (windowShown) {
            tryShow();
        }
    }

    @Override
    public boolean isShowing() {
        return contentView != null && contentView.isShown();
    }

    public void tryShow() {
        if (Util.inQuickClick()) {
            return;
        }
        addToDialogManager();
    }

    /**
     * Only a config whose window strictly contains now is shown; at exactly startTime or endTime
     * nothing happens. An expired config is removed so it is not read again.
     */
    public void loadConfig() {
        String json = TaskFileCache.getInstance().getData("10");
        JSONObject object = WindowShowHelper.getMinIdJson(json);
        if (object == null) {
            return;
        }
        TimeWindowConfig config = new TimeWindowConfig();
        config.parse(object);
        long time = System.currentTimeMillis();
        if (time > config.startTime && time < config.endTime) {
            showFromConfig(object, false);
        } else if (time > config.endTime) {
            WindowShowHelper.removeItemById(config.id);
        }
    }

    public void loadOldUserConfig() {
        // Same key as "10" + OLD_USER_KEY_SUFFIX in showWindow; keep both in step. Only the first
        // array element is used. A null, empty or malformed value ends in the catch and is only
        // logged.
        String jsonString = TaskFileCache.getInstance().getData("10oduf");
        try {
            JSONArray oldUserBookPushArray = new JSONArray(jsonString);
            JSONObject object = oldUserBookPushArray.getJSONObject(0);
            TimeWindowConfig config = new TimeWindowConfig();
            config.parse(object);
            long time = System.currentTimeMillis();
            if (time > config.startTime && time < config.endTime) {
                showFromConfig(object, true);
            } else if (time > config.endTime) {
                TaskFileCache.getInstance().deleteFile("10oduf");
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    private void showFromConfig(JSONObject object, boolean isOldUser) {
        if (APP.getCurrActivity() == null) {
            return;
        }
        // Taken from whatever activity is current now. The view is later attached to this decor
        // view even if the user has moved on by then.
        decorView = (ViewGroup) APP.getCurrActivity().getWindow().getDecorView();
        TimeWindowConfig twcon = new TimeWindowConfig();
        twcon.parse(object);
        fromOldUser = isOldUser;
        // The server payload only carries books, so the source (old user or not) and the id must
        // be kept here for showWindow.
        configId = twcon.id;
        requestBooks(String.valueOf(twcon.id));
    }

    private void requestBooks(String id) {
        String url = URL.appendURLParamNoSign(URL.URL_BOOKSHELF_SEND_BOOK);
        Map<String, String> map = new ArrayMap<>();
        map.put("id", id);
        map.put("usr", Account.getInstance().getUserName());
        // Signing has to run after every parameter is in the map, since the hash covers them. The
        // keys are then appended in the map's iteration order.
        AccountLoginBase.signParamsWithHash(map);
        Set<String> keys = map.keySet();
        for (String key : keys) {
            url += ("&" + key + "=" + map.get(key));
        }
        CacheHttpClient client = new CacheHttpClient();
        client.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpChannel task, int event, Object data) {
                // Only event 5 is handled. Other events and a null payload are ignored, and no
                // window appears.
                if (event == 5) {
                    if (data == null) {
                        return;
                    }
                    try {
                        JSONObject json = new JSONObject((String) data);
                        int code = json.optInt("code", -1);
                        // A non-zero code shows nothing. A missing body or a non-object book entry
                        // throws inside the try. The exception is swallowed, so the window
                        // silently stays hidden.
                        if (code == 0) {
                            BookshelfRecommendData bookData = new BookshelfRecommendData();
                            JSONObject body = json.optJSONObject("body");
                            bookData.id = body.optString("id");
                            bookData.title = body.optString("title");
                            bookData.desc = body.optString("desc");
                            JSONArray booksJ = body.optJSONArray("books");
                            if (booksJ != null) {
                                bookData.books = new ArrayList<BookshelfRecommendData.Book>();
                                for (int i = 0; i < booksJ.length(); i++) {
                                    BookshelfRecommendData.Book b = new BookshelfRecommendData.Book();
                                    JSONObject bookJ = booksJ.optJSONObject(i);
                                    b.name = bookJ.optString("name");
                                    b.cover = bookJ.optString("cover");
                                    b.action = bookJ.optString("action");
                                    bookData.books.add(b);
                                }
                            }
                            // The callback may run off the main thread. Inflating and attaching
                            // views must happen on the UI thread.
                            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showWindowFromOwner(BookCityWindow.this, bookData);
                                }
                            });
                        }
                    } catch (Exception e) {
                    }
                }
            }
        });
        client.get2(url);
    }

    /**
     * Clearing contentView makes isShowing and isContentShown false again. The recycle listener
     * fires once and is then dropped.
     */
    private void reset() {
        contentView = null;
        if (recycleListener != null) {
            recycleListener.refresh();
            setIRecyleBkWDCListener(null);
        }
        CommonWindowManager.getInstance().setIJSBksfCallBack(null);
    }

    private void showWindow(BookshelfRecommendData bookData) {
        if (bookData == null || bookData.books == null) return;
        // The show time and config cleanup are recorded before the empty-list check. A response
        // with zero books still uses up the config.
        SPHelperTemp.getInstance().setString("window_showed_time", Util.getCurrDate() + "");
        int showId = configId;
        if (fromOldUser) {
            showId = configId | 0x40000000;
        }

        // With a configId from 0 to 2^30 - 1, this yields 1 only on the old-user path. For
        // example, 25 | 0x40000000 >> 30 = 1, while plain 25 >> 30 = 0. The old-user path stores
        // SHOW_TYPE_LIMIT and drops the old-user config. Any other path marks the id through
        // doNothing and removes it by id.
        int type = showId >> SHOW_FLAG_SHIFT;
        if (type == SHOW_TYPE_NORMAL) {
            SPHelperTemp.getInstance().setInt(OLD_USER_FLAG_KEY, SHOW_TYPE_LIMIT);
            TaskFileCache.getInstance().deleteFile("10" + OLD_USER_KEY_SUFFIX);
        } else {
            WindowShowHelper.doNothing("pop05", showId);
            WindowShowHelper.removeItemById(showId);
        }

        if (bookData.books.size() <= 0) {
            return;
        }


        contentView = View.inflate(APP.getAppContext(), R.layout.bookshelf_add_book, null);
        // An empty listener makes the full-screen overlay clickable. Touches then stop here
        // instead of reaching the views underneath.
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        TextView titleT = contentView.findViewById(R.id.add_book_title);
        TextView desT = contentView.findViewById(R.id.add_book_se_text);

        if (!TextUtils.isEmpty(bookData.title)) {
            titleT.setText(bookData.title);
        }
        if (!TextUtils.isEmpty(bookData.desc)) {
            desT.setText(bookData.desc);
        }

        TextView leftTv = contentView.findViewById(R.id.left_book_name);
        TextView midTv = contentView.findViewById(R.id.middle_book_name);
        TextView rightTv = contentView.findViewById(R.id.right_book_name);
        AnimImageView leftCoverImage = contentView.findViewById(R.id.left_image_view);
        AnimImageView midCoverImage = contentView.findViewById(R.id.middle_image_view);
        AnimImageView rightCoverImage = contentView.findViewById(R.id.right_image_view);
        leftCoverImage.setIsDrawCoverShadow(true);
        leftCoverImage.setIsDrawAroundShadow(true);
        leftCoverImage.setHWRatio(4 / 3f);
        midCoverImage.setIsDrawCoverShadow(true);
        midCoverImage.setIsDrawAroundShadow(true);
        midCoverImage.setHWRatio(4 / 3f);
        rightCoverImage.setIsDrawCoverShadow(true);
        rightCoverImage.setIsDrawAroundShadow(true);
        rightCoverImage.setHWRatio(4 / 3f);

        View knowBtn = contentView.findViewById(R.id.cloud_btn_know);
        View leftBookContainer = contentView.findViewById(R.id.left_book_container);
        View midBookContainer = contentView.findViewById(R.id.middle_book_container);
        View rightBookContainer = contentView.findViewById(R.id.right_book_container);

        ImageView leftCheckImage = contentView.findViewById(R.id.left_check_image);
        ImageView midCheckImage = contentView.findViewById(R.id.middle_check_image);
        ImageView rightCheckImage = contentView.findViewById(R.id.right_check_image);
        // Each check image's tag holds a Boolean. True means that book counts as chosen, and the
        // confirm button and its background are driven by it. An id outside the three containers
        // falls back to the left slot.
        View.OnClickListener bookCheckListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView checkTarget = leftCheckImage;
                switch (v.getId()) {
                    case R.id.left_book_container:
                        checkTarget = leftCheckImage;
                        break;
                    case R.id.middle_book_container:
                        checkTarget = midCheckImage;
                        break;
                    case R.id.right_book_container:
                        checkTarget = rightCheckImage;
                        break;
                }
                if (checkTarget.getTag() != null && (boolean) checkTarget.getTag()) {
                    checkTarget.setImageResource(R.drawable.bookshelf_edit_selected);
                    checkTarget.setTag(false);
                } else {
                    checkTarget.setImageResource(R.drawable.bookshelf_edit_unselected);
                    checkTarget.setTag(true);
                }

                boolean leftCheck = (boolean) leftCheckImage.getTag();
                boolean midCheck = (boolean) midCheckImage.getTag();
                boolean rightCheck = (boolean) rightCheckImage.getTag();
                if (!leftCheck && !midCheck && !rightCheck) {
                    knowBtn.setBackgroundResource(R.drawable.bg_shape_ring_cannot_click);
                } else {
                    knowBtn.setBackgroundResource(R.drawable.bg_shape_ring_blue_selector);
                }
            }
        };
        // All three tags are set before any listener can run, so the Boolean casts never meet
        // null. Middle and right start false and only turn true when a book exists for them. An
        // absent slot therefore never counts as chosen and gets no click listener.
        leftCheckImage.setTag(true);
        midCheckImage.setTag(false);
        rightCheckImage.setTag(false);
        leftBookContainer.setOnClickListener(bookCheckListener);

        // The first book is always shown. Books after the third are ignored.
        leftTv.setText(bookData.books.get(0).name);
        String imageUrl = bookData.books.get(0).cover;
        if (!TextUtils.isEmpty(imageUrl)) {
            String path = FileDownloadConfig.getDownloadFullIconPath(imageUrl);
            VolleyLoader.getInstance().get(imageUrl, path, new ImageListener() {
                @Override
                public void onResponse(ImageContainer container, boolean isImmediate) {
                    if (!BitmapUtil.isBitmapInvalid(container.mBitmap)) {
                        leftCoverImage.setBitmap(container.mBitmap, true);
                    }
                }

                @Override
                public void onErrorResponse(ErrorVolley erro) {
                }
            });
        }


        if (bookData.books.size() > 1) {
            midCheckImage.setTag(true);
            midBookContainer.setOnClickListener(bookCheckListener);
            midBookContainer.setVisibility(View.VISIBLE);
            midTv.setText(bookData.books.get(1).name);
            String cover = bookData.books.get(1).cover;
            if (!TextUtils.isEmpty(cover)) {
                String pathCover = FileDownloadConfig.getDownloadFullIconPath(cover);
                VolleyLoader.getInstance().get(cover, pathCover, new ImageListener() {
                    @Override
                    public void onResponse(ImageContainer container, boolean isImmediate) {
                        if (!BitmapUtil.isBitmapInvalid(container.mBitmap)) {
                            midCoverImage.setBitmap(container.mBitmap, true);
                        }
                    }

                    @Override
                    public void onErrorResponse(ErrorVolley erro) {
                    }
                });
            }
        }
        if (bookData.books.size() > 2) {
            rightCheckImage.setTag(true);
            rightBookContainer.setOnClickListener(bookCheckListener);
            rightBookContainer.setVisibility(View.VISIBLE);
            rightTv.setText(bookData.books.get(2).name);
            String cover = bookData.books.get(2).cover;
            if (!TextUtils.isEmpty(cover)) {
                String picPath = FileDownloadConfig.getDownloadFullIconPath(cover);
                VolleyLoader.getInstance().get(cover, picPath, new ImageListener() {
                    @Override
                    public void onResponse(ImageContainer container, boolean isImmediate) {
                        if (!BitmapUtil.isBitmapInvalid(container.mBitmap)) {
                            rightCoverImage.setBitmap(container.mBitmap, true);
                        }
                    }

                    @Override
                    public void onErrorResponse(ErrorVolley erro) {
                    }
                });
            }
        }

        knowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing happens unless at least one book is chosen and a network is present.
                // Chosen actions then run left, middle, right, each only if that index exists.
                if (Util.inQuickClick()) {
                    return;
                }
                boolean leftCheck = (boolean) leftCheckImage.getTag();
                boolean midCheck = (boolean) midCheckImage.getTag();
                boolean rightCheck = (boolean) rightCheckImage.getTag();
                if (!leftCheck && !midCheck && !rightCheck) {
                    return;
                }
                if (Device.getNetType() == -1) {
                    APP.showToast(R.string.online_net_error_tip);
                    return;
                }

                JavascriptAction actionObj = new JavascriptAction();
                if (bookData.books.size() > 0 && leftCheck) {
                    actionObj.do_command(bookData.books.get(0).action);
                }


                if (bookData.books.size() > 1 && midCheck) {
                    actionObj.do_command(bookData.books.get(1).action);
                }
                if (bookData.books.size() > 2 && rightCheck) {
                    actionObj.do_command(bookData.books.get(2).action);
                }
                //行为收集
                dismiss();
                ArrayMap<String, String> click = new ArrayMap<>();
                click.put("page_type", "bookshelf");
                click.put("cli_res_type", "join_bookshelf");
                click.put("block_type", "window");
                click.put("block_name", "\u4e66\u67b6\u63a8\u8350\u4e66\u7c4d\u5f39\u7a97");
                BEvent.clickEvent(click, true, null);
            }
        });

        View closeButton = contentView.findViewById(R.id.close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Util.inQuickClick()) {
                    return;
                }
                dismiss();
                ArrayMap<String, String> click = new ArrayMap<>();
                click.put("page_type", "bookshelf");
                click.put("cli_res_type", "close");
                click.put("block_type", "window");
                click.put("block_name", "\u4e66\u67b6\u63a8\u8350\u4e66\u7c4d\u5f39\u7a97");
                BEvent.clickEvent(click, true, null);
            }
        });

        // Added hidden. showDialog makes it visible when the manager lets it show. Without a decor
        // view the content is never attached, though the show request is still made.
        contentView.setVisibility(View.GONE);
        if (decorView != null) {
            decorView.addView(contentView);
        }
        windowShown = true;
        tryShow();
    }

    public void setIRecyleBkWDCListener(BookCityRecycleListener listener) {
        this.recycleListener = listener;
    }

    public void dismiss() {
        // Once the view has been removed, its parent is null and a second dismiss returns here.
        if (decorView == null || contentView == null || contentView.getParent() == null) {
            return;
        }
        Animation cAnimX = new AlphaAnimation(1.0f, 0.0f);
        cAnimX.setFillAfter(true);// 设置保持动画最后的状态
        cAnimX.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                DialogManager.getInstance().remove(BookCityWindow.this);
                // Removal is posted rather than done inside onAnimationEnd. That callback runs
                // during the parent's drawing, and the hierarchy change is put off to the next
                // message. fillAfter keeps the view transparent until then.
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        decorView.removeView(contentView);
                        resetFromOwner(BookCityWindow.this);
                        DialogManager.getInstance().remove(BookCityWindow.this);
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        cAnimX.setDuration(200);
        contentView.startAnimation(cAnimX);
    }

    @Override
    public boolean showDialog() {
        // Each call fades in over 200 ms and sends one exposure event. It returns true even when
        // there is no content.
        if (contentView != null) {
            Animation cAnimX = new AlphaAnimation(0f, 1.0f);
            cAnimX.setDuration(200);
            contentView.startAnimation(cAnimX);
            contentView.setVisibility(View.VISIBLE);
            //曝光事件
            Map<String, String> params = new ArrayMap<String, String>();
            params.put("page_type", "bookshelf");
            params.put("cli_res_type", "expose");
            params.put("block_type", "window");
            params.put("block_name", "\u4e66\u67b6\u63a8\u8350\u4e66\u7c4d\u5f39\u7a97");
            BEvent.showEvent(params, true, null);
        }
        return true;
    }

    private static void resetFromOwner(BookCityWindow owner) {
        owner.reset();
    }

    private static void showWindowFromOwner(BookCityWindow owner, BookshelfRecommendData bookData) {
        owner.showWindow(bookData);
    }

}
