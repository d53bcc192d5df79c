/*
 * Keeps a process-wide list of weak references to avatar views and updates their image or red dot
 * together. refreshAvatar shows the no-login drawable when the user is not logged in. Otherwise it
 * shows the cached bitmap for the account's avatar URL, or the no-login drawable while
 * VolleyLoader fetches the image. Each update goes to the view passed in, or to every registered
 * view when the argument is null. Weak references let views be collected without unregister; the
 * *OnAll methods skip cleared entries.
 */
package app.settings;

import android.graphics.Bitmap;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.widget.AvaterRelativeLayout;
import com.torbedor.read.edu.R;

import com.torbedor.iReader.tools.BitmapUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AvatarHolder {
    /**
     * Created lazily by register; null until the first registration.
     */
    public static List<WeakReference<AvaterRelativeLayout>> avatarViews;

    public static void register(AvaterRelativeLayout avatarView) {
        if (avatarView == null) {
            return;
        }

        if (avatarViews == null) {
            avatarViews = new ArrayList<WeakReference<AvaterRelativeLayout>>();
        }

        // isRegistered compares by identity, so registering the same view twice keeps a single
        // entry.
        if (isRegistered(avatarView)) {
            return;
        }

        avatarViews.add(new WeakReference<AvaterRelativeLayout>(avatarView));
    }

    public static boolean isRegistered(AvaterRelativeLayout avatarView) {
        if (avatarViews == null || avatarViews.size() < 1) {
            return false;
        }

        for (WeakReference<AvaterRelativeLayout> v : avatarViews) {
            if (v == null) {
                continue;
            }
            if (v.get() == avatarView) {
                return true;
            }
        }

        return false;
    }

    public static void unregister(AvaterRelativeLayout avatarView) {
        if (avatarView == null) {
            return;
        }
        if (avatarViews == null || avatarViews.size() < 1) {
            return;
        }

        // Walks backwards so remove(i) does not shift entries not yet visited. Cleared references
        // are dropped along the way, and this is the only place they are pruned.
        for (int i = avatarViews.size() - 1; i >= 0; i--) {
            WeakReference<AvaterRelativeLayout> v = avatarViews.get(i);
            if (v == null || v.get() == null || v.get() == avatarView) {
                avatarViews.remove(i);
            }
        }
    }

    public static void broadcastBitmap(Bitmap bitmap) {
        setBitmapOnAll(bitmap);
    }

    public static void refreshAvatar(final AvaterRelativeLayout avatarView) {
        if (!PluginRely.isLoginSuccess()) {
            if (avatarView != null) {
                avatarView.avatar.setImageResource(R.drawable.profile_default_no_login);
            } else {
                setResourceOnAll(R.drawable.profile_default_no_login);
            }
            return;
        }

        final String url = Account.getInstance().getUserAvatar();
        String path = PluginRely.getDownloadFullIconPathHashCode(url);
        Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(path);
        // A valid cached bitmap is shown at once, and no network load starts.
        if (!BitmapUtil.isInvalid(bitmap)) {
            if (avatarView != null) {
                avatarView.avatar.setImageBitmap(bitmap);
            } else {
                setBitmapOnAll(bitmap);
            }
            return;
        }

        // The placeholder stays visible while the download runs.
        if (avatarView != null) {
            avatarView.avatar.setImageResource(R.drawable.profile_default_no_login);
        } else {
            setResourceOnAll(R.drawable.profile_default_no_login);
        }
        VolleyLoader.getInstance().get(url, path, new ImageListener() {
            // Load errors are ignored, leaving the placeholder in place.
            @Override
            public void onErrorResponse(ErrorVolley error) {
            }

            @Override
            public void onResponse(final ImageContainer container, boolean isImmediate) {
                if (BitmapUtil.isInvalid(container.mBitmap)) {
                    return;
                }
                // The bitmap is applied inside a posted Runnable. Login is checked again there
                // because the user may have logged out while the image loaded.
                IreaderApplication.getInstance().post(new Runnable() {

                    @Override
                    public void run() {
                        if (!PluginRely.isLoginSuccess()) {
                            return;
                        }
                        if (avatarView != null) {
                            avatarView.avatar.setImageBitmap(container.mBitmap);
                        } else {
                            broadcastBitmap(container.mBitmap);
                        }
                    }
                });
            }
        });
    }

    /**
     * Changes each view's redDot, not the avatar image.
     */
    public static void setVisibilityOnAll(int visibility) {
        if (avatarViews == null || avatarViews.size() < 1) {
            return;
        }
        for (WeakReference<AvaterRelativeLayout> v : avatarViews) {
            if (v == null || v.get() == null) {
                continue;
            }
            v.get().redDot.setVisibility(visibility);
        }
    }

    public static void setBitmapOnAll(Bitmap bitmap) {
        if (avatarViews == null || avatarViews.size() < 1) {
            return;
        }
        for (WeakReference<AvaterRelativeLayout> v : avatarViews) {
            if (v == null || v.get() == null) {
                continue;
            }
            v.get().avatar.setImageBitmap(bitmap);
        }
    }

    public static void setResourceOnAll(int res) {
        if (avatarViews == null || avatarViews.size() < 1) {
            return;
        }
        for (WeakReference<AvaterRelativeLayout> v : avatarViews) {
            if (v == null || v.get() == null) {
                continue;
            }
            v.get().avatar.setImageResource(res);
        }
    }

}
