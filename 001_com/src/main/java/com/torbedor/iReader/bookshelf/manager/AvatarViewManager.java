/*
 * Shows the logged-in user's avatar in avatar layouts and keeps a static list of weak references
 * to the layouts registered through addView. loadAvatar updates the one layout it is given, or
 * every registered layout when it is given null. It uses a valid cached bitmap if there is one;
 * otherwise it shows a default drawable, starts a download, and applies the result only if the
 * user is still logged in when the result arrives. The weak references let layouts be collected
 * without removeView, so every loop skips cleared entries.
 */
package com.torbedor.iReader.bookshelf.manager;

import android.graphics.Bitmap;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.widget.AvaterRelativeLayout;
import com.torbedor.read.edu.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 管理已注册的头像控件，统一显示用户头像
 */
public class AvatarViewManager {

    /**
     * Created lazily by the first addView and null until then, so every reader checks for null
     * first. Entries are pruned only by removeView.
     */
    private static List<WeakReference<AvaterRelativeLayout>> avatarViews;

    /**
     * In every branch below, a null layout means the change goes to all registered layouts instead
     * of one.
     */
    public static void loadAvatar(final AvaterRelativeLayout layout) {
        if (PluginRely.isLoginSuccess()) {
            // The same local path serves as the cache key here and as the download target passed
            // to VolleyLoader.get below.
            final String localImgPath = PluginRely.getDownloadFullIconPathHashCode(Account.getInstance().getUserAvatar());
            Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(localImgPath);
            if (!BitmapUtil.isBitmapInvalid(bitmap)) {
                if (layout != null) {
                    layout.avatar.setImageBitmap(bitmap);
                } else {
                    setImageBitmap(bitmap);
                }
            } else {
                // On a cache miss the default picture goes up first, so the view does not keep an
                // earlier image while the download runs.
                if (layout != null) {
                    layout.avatar.setImageResource(R.drawable.profile_default_no_login);
                } else {
                    setImageResource(R.drawable.profile_default_no_login);
                }
                VolleyLoader.getInstance().get(Account.getInstance().getUserAvatar(), localImgPath, new ImageListener() {
                    @Override
                    public void onErrorResponse(ErrorVolley error) {
                    }

                    @Override
                    public void onResponse(final ImageContainer response, boolean isImmediate) {
                        // An invalid downloaded bitmap is ignored, and the default picture stays
                        // in place.
                        if (!BitmapUtil.isBitmapInvalid(response.mBitmap)) {
                            IreaderApplication.getInstance().post(new Runnable() {
                                @Override
                                public void run() {
                                    // Login is checked again at delivery time because the user may
                                    // log out while the request is running. Without this check, a
                                    // logged-out screen could show the previous user's avatar.
                                    if (PluginRely.isLoginSuccess()) {
                                        if (layout != null) {
                                            layout.avatar.setImageBitmap(response.mBitmap);
                                        } else {
                                            // No single target was given, so the downloaded bitmap
                                            // goes to every registered layout.
                                            updateAllAvatars(response.mBitmap);
                                        }
                                    }
                                }
                            });
                        }
                    }
                });
            }
        } else {
            // Logged out: only the default picture is shown, and no request is made.
            if (layout != null) {
                layout.avatar.setImageResource(R.drawable.profile_default_no_login);
            } else {
                setImageResource(R.drawable.profile_default_no_login);
            }
        }
    }

    /**
     * Walks from the end so that removing index i does not shift entries still to be visited. The
     * same pass also drops null and cleared references, and it removes every entry that matches
     * the view.
     */
    public static void removeView(AvaterRelativeLayout view) {
        if (view == null || avatarViews == null) {
            return;
        }
        if (avatarViews.size() < 1) {
            return;
        }
        for (int i = avatarViews.size() - 1; i >= 0; i--) {
            if (avatarViews.get(i) == null || avatarViews.get(i).get() == null) {
                avatarViews.remove(i);
            } else if (avatarViews.get(i).get() == view) {
                avatarViews.remove(i);
            }
        }
    }

    /**
     * Matches by reference identity (==), not by equals.
     */
    private static boolean containsView(AvaterRelativeLayout view) {
        if (avatarViews == null || avatarViews.size() < 1) {
            return false;
        }
        for (WeakReference<AvaterRelativeLayout> avaterRelativeLayoutWeakReference : avatarViews) {
            if (avaterRelativeLayoutWeakReference == null) {
                continue;
            }
            if (avaterRelativeLayoutWeakReference.get() == view) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null is ignored, and containsView keeps the same layout from being registered twice.
     */
    public static void addView(AvaterRelativeLayout view) {
        if (view == null) {
            return;
        }
        if (avatarViews == null) {
            avatarViews = new ArrayList<>();
        }
        if (!containsView(view)) {
            avatarViews.add(new WeakReference<>(view));
        }
    }

    public static void updateAllAvatars(Bitmap bitmap) {
        setImageBitmap(bitmap);
    }

    /**
     * The value is passed straight to each live layout's redDot.setVisibility.
     */
    public static void setAvaterRedPointVisibility(int visibility) {
        if (avatarViews == null || avatarViews.size() < 1) {
            return;
        }
        for (WeakReference<AvaterRelativeLayout> avaterRelativeLayoutWeakReference : avatarViews) {
            if (avaterRelativeLayoutWeakReference == null || avaterRelativeLayoutWeakReference.get() == null) {
                continue;
            }
            avaterRelativeLayoutWeakReference.get().redDot.setVisibility(visibility);
        }
    }

    /**
     * Shared by loadAvatar and updateAllAvatars to set the bitmap on every live registered layout.
     */
    private static void setImageBitmap(Bitmap bitmap) {
        if (avatarViews == null || avatarViews.size() < 1) {
            return;
        }
        for (WeakReference<AvaterRelativeLayout> avaterRelativeLayoutWeakReference : avatarViews) {
            if (avaterRelativeLayoutWeakReference == null || avaterRelativeLayoutWeakReference.get() == null) {
                continue;
            }
            avaterRelativeLayoutWeakReference.get().avatar.setImageBitmap(bitmap);
        }
    }

    private static void setImageResource(int resId) {
        if (avatarViews == null || avatarViews.size() < 1) {
            return;
        }
        for (WeakReference<AvaterRelativeLayout> avaterRelativeLayoutWeakReference : avatarViews) {
            if (avaterRelativeLayoutWeakReference == null || avaterRelativeLayoutWeakReference.get() == null) {
                continue;
            }
            avaterRelativeLayoutWeakReference.get().avatar.setImageResource(resId);
        }
    }

}
