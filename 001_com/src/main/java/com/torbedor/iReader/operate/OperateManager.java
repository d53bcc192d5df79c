package com.torbedor.iReader.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.collection.ArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.read.edu.R;

import java.util.List;
import java.util.Map;

import app.core.ReadingPendantInfo;
import com.torbedor.iReader.operate.data.ReadingPendantDataManager;
import com.torbedor.iReader.operate.view.ReadingPendantController;

/**
 * Forwards pendant data changes, icon clicks and menu dismissal for one reading activity. Every
 * gated call is a no-op unless the book type is LOCAL or OFFICIAL and the needed manager exists.
 */
public class OperateManager implements ReadingPendantDataManager.OnDataChangedListener, View.OnClickListener,
        ReadingPendantController.DismissListener {
    public static final String TAG = "readingPendant";
    private Activity activity;
    private ViewGroup container;
    private ReadingPendantController menuView;
    private ReadingPendantDataManager dataManager;
    private String bookId;
    private AlertDialog dialog;
    private BookType bookType = BookType.UNKNOWN;

    public boolean hasGiftImage;

    /**
     * 书籍类型
     */
    public enum BookType {
        UNKNOWN(-1), LOCAL(0), OFFICIAL(1);
        private int type;

        BookType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }


    public OperateManager(@NonNull Activity activity, @NonNull ViewGroup container) {
        this.activity = activity;
        this.container = container;
    }

    /**
     * 书籍类型为本地或正版时返回 true
     */
    private boolean isLocalBook() {
        return bookType == BookType.LOCAL || bookType == BookType.OFFICIAL;
    }

    private void showGiftDialog(ReadingPendantInfo info) {
        if (info == null) {
            return;
        }
        ViewGroup layout = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.dialog_gift_info, null);
        dialog = new AlertDialog.Builder(activity, R.style.Pendant_DrawGift_Dialog).setView(layout).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                APP.sendEmptyMessage(920008);
            }
        });
        ImageView giftImg = (ImageView) layout.findViewById(R.id.gift_pic);
        String picUrl = info.imagePic;
        // This is cleared before loading. It becomes true only once a valid bitmap is shown, and
        // tapping the gift before then closes the dialog with the no-network toast.
        hasGiftImage = false;
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            Drawable drawable = APP.getResources().getDrawable(R.drawable.draw_gift_dailog_default);
            drawable.setColorFilter(Util.getNightModeColorFilter());
            giftImg.setImageDrawable(drawable);
        } else {
            giftImg.setImageResource(R.drawable.draw_gift_dailog_default);
        }
        // The tag is kept on the view so that a response is applied only if its cache key still
        // matches. A late response for a different picture is ignored.
        String tag = PATH.getCacheDir() + picUrl.hashCode();
        giftImg.setTag(R.id.bitmap_str_key, tag);
        VolleyLoader.getInstance().get(picUrl, tag, new ImageListener() {
            @Override
            public void onErrorResponse(ErrorVolley error) {
                LOG.I("error", error.toString());
            }

            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
                if (!BitmapUtil.isBitmapInvalid(response.mBitmap)) {
                    if (response.mCacheKey.equals(giftImg.getTag(R.id.bitmap_str_key))) {
                        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
                            Drawable drawable = new BitmapDrawable(response.mBitmap);
                            drawable.setColorFilter(Util.getNightModeColorFilter());
                            giftImg.setImageDrawable(drawable);
                        } else {
                            giftImg.setImageBitmap(response.mBitmap);
                        }
                        hasGiftImage = true;
                    }
                }
            }
        });
        giftImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LOG.I(TAG, "onClick");
                if (Util.inQuickClick()) {
                    return;
                }
                Map<String, String> map = new ArrayMap<>();
                map.put("page_type", "reading");
                map.put("page_key", info.bookId);
                map.put("cli_res_type", "window");
                map.put("cli_res_id", String.valueOf(info.id));
                map.put("cli_res_name", info.name);
                // The click is reported before the image and login checks, so every tap that
                // passes the quick-click guard is counted.
                BEvent.clickEvent(map, true, null);
                if (!hasGiftImage) {
                    dismissGiftDialog();
                    APP.showToast(R.string.readingpendant_draw_gift_not_net);
                    return;
                }
                // When the user is not logged in, the dialog stays open while login runs. The gift
                // is drawn only for a logged-in user, and the dialog closes after that.
                if (!PluginRely.isLoginSuccess()) {
                    Intent intent = new Intent(APP.getAppContext(), LoginActivity.class);
                    APP.getCurrActivity().startActivityForResult(intent, 28672);
                } else {
                    drawGift(info);
                    dismissGiftDialog();
                }
            }
        });

        dialog.show();

        // In multi-window mode the dialog is widened to the activity's current width once it is
        // shown.
        if (APP.isInMultiWindowMode) {
            int width_getOwnerActivity = activity.getWindow().getDecorView().getWidth();
            WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
            layoutParams.width = width_getOwnerActivity;
            dialog.getWindow().setAttributes(layoutParams);
            LOG.I(TAG, "width_getOwnerActivity:" + width_getOwnerActivity);
        }
        Map<String, String> map = new ArrayMap<>();
        map.put("page_type", "reading");
        map.put("page_key", info.bookId);
        map.put("cli_res_type", "window");
        map.put("cli_res_id", String.valueOf(info.id));
        map.put("cli_res_name", info.name);
        BEvent.showEvent(map, true, null);
    }

    private void setBookId(String id) {
        this.bookId = id;
        if (TextUtils.isEmpty(bookId)) {
            bookType = BookType.UNKNOWN;
        } else {
            // A non-numeric id throws NumberFormatException here. For example, "123" maps to
            // OFFICIAL, "0" to LOCAL and "-5" to UNKNOWN.
            int id_int = Integer.valueOf(bookId);
            if (id_int > 0) {
                bookType = BookType.OFFICIAL;
            } else if (id_int == 0) {
                bookType = BookType.LOCAL;
            } else {
                bookType = BookType.UNKNOWN;
            }
        }
    }

    @Override
    public void onDismiss(List<ReadingPendantInfo> data) {
        // The pendants dropped on the trash are deleted. A null or empty list is ignored.
        if (data != null && !data.isEmpty()) {
            fetchPendants(data);
        }
    }

    @Override
    public void onDataChanged(List<ReadingPendantInfo> data) {
        // The menu view is created only once a non-empty list arrives. After that, every list is
        // passed on, including an empty or null one.
        if (menuView != null) {
            menuView.setData(data);
        } else {
            if (data != null && data.size() > 0) {
                initViewManager();
                menuView.setData(data);
            }
        }
    }

    /*
     * 处理活动资源
     */
    public void fetchPendants(List<ReadingPendantInfo> data) {
        if (isLocalBook() && dataManager != null) {
            // The callback's result is ignored.
            dataManager.deletePendants(data, new ReadingPendantDataManager.DeleteGiftCallback() {
                @Override
                public void onDeleteResult(int code, List<ReadingPendantInfo> deleteGifts) {
                }
            });
        }
    }

    public void queryPendant(ReadingPendantInfo info) {
        if (isLocalBook() && dataManager != null) {
            dataManager.deletePendant(info, new ReadingPendantDataManager.DeleteGiftCallback() {
                @Override
                public void onDeleteResult(int code, List<ReadingPendantInfo> deleteGifts) {
                }
            });
        }
    }

    /*
    删除单个礼包
     */
    public void removePendant(ReadingPendantInfo info) {
        if (isLocalBook() && dataManager != null) {
            dataManager.removePendant(info);
        }
    }

    public void closeMenu() {
        LOG.I(TAG, "closeMenu");
        if (isLocalBook() && menuView != null) {
            menuView.hideMenu();
        }
    }

    @Override
    public void onClick(View v) {
        // A net type of -1 is treated as no network, and no dialog opens.
        if (Device.getNetType() == -1) {
            APP.showToast(R.string.readingpendant_draw_gift_not_net);
            return;
        }
        // Only views tagged with an ReadingPendantInfo open the dialog. An untagged view is ignored.
        Object object = v.getTag();
        if (object != null) {
            ReadingPendantInfo clickGift = (ReadingPendantInfo) object;
            showGiftDialog(clickGift);
            Map<String, String> map = new ArrayMap<>();
            map.put("page_type", "reading");
            map.put("page_key", clickGift.bookId);
            map.put("cli_res_type", "icon");
            map.put("cli_res_id", String.valueOf(clickGift.id));
            map.put("cli_res_name", clickGift.name);
            BEvent.clickEvent(map, true, null);
        }

    }

    public void dismissGiftDialog() {
        // Clearing the field makes repeated calls no-ops. Dismissing also triggers the dismiss
        // listener set in showGiftDialog.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

    }

    public void drawGift(ReadingPendantInfo info) {
        if (isLocalBook() && dataManager != null) {
            // This progress dialog is hidden in DrawGiftCallback.onResult.
            APP.showProgressDialog(APP.getString(R.string.readingpendant_draw_gift_process));
            dataManager.drawGift(info, new DrawGiftCallback());
        }
    }

    public void clearPendantData() {
        if (dataManager != null) {
            dataManager.destroy();
        }
    }

    public void hideReadingPendantView() {
        LOG.I(TAG, "hideReadingPendantView");
        if (isLocalBook() && menuView != null) {
            menuView.hideFloat();
        }
    }

    public void initDataManager(@NonNull String bookId, int pageIndex) {
        // The book type must be set before the check below, because it is also passed to the data
        // manager. For an UNKNOWN book no data manager is created, so every gated method does
        // nothing.
        setBookId(bookId);
        if (!isLocalBook()) {
            return;
        }
        dataManager = new ReadingPendantDataManager(bookId, bookType,pageIndex);
        dataManager.setOnDataChangedListener(this);
        LOG.I(TAG, "initDataManager:" + bookId);
    }

    public void initViewManager() {
        LOG.I(TAG, "intViewManager");
        // Repeated calls keep the first view manager. This manager receives its clicks and
        // dismissals.
        if (activity != null && container != null && menuView == null) {
            menuView = new ReadingPendantController(activity, container);
            menuView.setOnClickListener(this);
            menuView.setOnDismissListener(this);
        }
    }

    public boolean isPendantReady() {
        if (isLocalBook() && dataManager != null) {
            return dataManager.hasPendants();
        }
        return false;
    }

    public class DrawGiftCallback implements ReadingPendantDataManager.DrawGiftCallback {

        private DrawGiftCallback() {
        }

        @Override
        public void onDrawResult(int code, String msg, ReadingPendantInfo info) {
            APP.hideProgressDialog();
            // Any code other than -1 removes the pendant. The message is shown whatever the
            // result.
            if (code != -1) {
                removePendant(info);
            }
            APP.showToast(msg);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        LOG.I(TAG, "onConfigurationChanged");
        if (isLocalBook() && menuView != null) {
            menuView.onConfigChanged(newConfig);
            // The gift dialog's width was fixed when it was shown in multi-window mode. It is
            // closed on a configuration change rather than kept at the old width.
            if (APP.isInMultiWindowMode) {
                dismissGiftDialog();
            }
        }
    }

    public void showReadingPendantView() {
        LOG.I(TAG, "showReadingPendantView");
        if (isLocalBook() && menuView != null) {
            menuView.showFloat();
        }
    }

    public void onMultiWindowChanged(boolean isInMultiWindowMode) {
        LOG.I(TAG, "onCustomMultiWindowChanged");
        if (isLocalBook() && menuView != null) {
            menuView.onMultiWindowChanged(isInMultiWindowMode);
        }
    }

    public void onPageChanged(int pageIndex) {
        if (isLocalBook() && dataManager != null) {
            dataManager.setChapter(pageIndex);
        }
    }

}
