package com.torbedor.iReader.theme.loader;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.torbedor.iReader.theme.base.ThemeFragmentActivity;
import com.torbedor.iReader.theme.entity.AttrFactory;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.tools.LOG;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import app.core.ThemeApplier;
import app.core.ThemeSkinGroup;

/**
 * 主题变换， 统一的LayoutFactory
 * <p/>
 * 解析带 themeMode 属性的View的主题属性，保存View及其属性List，主题变化时统一更新
 */
public class ThemeInflater implements LayoutInflater.Factory2 {

    private static final int[] FULL_THEME_ATTRS = {
            android.R.attr.textColor,
            android.R.attr.background,
            android.R.attr.src,
            android.R.attr.layout_width,
            android.R.attr.layout_height,
            android.R.attr.paddingTop,
            android.R.attr.paddingBottom,
            android.R.attr.colorControlActivated,
    };

    private static final int[] BASIC_THEME_ATTRS = {
            android.R.attr.textColor,
            android.R.attr.background,
            android.R.attr.src,
            android.R.attr.colorControlActivated,
    };

    public LayoutInflater inflater;
    // View Hash 对应的 View,及其主题属性信息
    private HashMap<Integer, ThemeSkinGroup> groups = new HashMap<>();
    private HashSet<WeakReference<OnThemeChangedListener>> listeners = new HashSet<>();

    private LayoutInflater.Factory delegate = null;
    private Handler handler = new Handler(Looper.getMainLooper());

    public ThemeInflater(LayoutInflater layoutInflaterDelegate, LayoutInflater.Factory delegate) {
        this.inflater = layoutInflaterDelegate;
        this.delegate = delegate;
    }

    /**
     * Names without a package are tried under android.view. (only for "View"), then
     * android.widget., then android.webkit.; names with a dot are created as written.
     */
    private View createView(Context context, String name, AttributeSet attrs) {
        try {
            View view = null;
            if (-1 == name.indexOf('.')) {
                if ("View".equals(name)) {
                    view = inflater.createView(name, "android.view.", attrs);
                }
                if (view == null) {
                    view = inflater.createView(name, "android.widget.", attrs);
                }
                if (view == null) {
                    view = inflater.createView(name, "android.webkit.", attrs);
                }
            } else {
                view = inflater.createView(name, null, attrs);
            }
            // Theme activities are given this inflater each time a view is created through it.
            if (context instanceof ThemeFragmentActivity) {
                ((ThemeFragmentActivity) context).setlayoutInflater(inflater);
            }
            return view;
        } catch (Exception e) {
        }
        return null;
    }

    private void applyThemeAttrs(final Context context, AttributeSet attrs, View view, int themeMask) {
        List<ThemeApplier> list = new ArrayList<>();
        boolean enableDyncIndimen = attrs.getAttributeBooleanValue("http://schemas.android.com/android/theme",
                "enableDyncDimen", false);
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            String name = attrs.getAttributeName(i);
            String value = attrs.getAttributeValue(i);
            if (name.equals("style")) {
                // The attribute array decides what a style can theme: with enableDyncDimen set,
                // layout size and top and bottom padding are read too.
                int[] styleAttrs = enableDyncIndimen ? FULL_THEME_ATTRS : BASIC_THEME_ATTRS;
                TypedArray styledAttrs = context.obtainStyledAttributes(attrs, styleAttrs);
                for (int x = 0; x < styledAttrs.length(); x++) {
                    // getIndex returns a position in styleAttrs, not an attribute id; the cases
                    // follow the order of FULL_THEME_ATTRS.
                    final int id = styledAttrs.getIndex(x);
                    switch (id) {
                        case 0:
                            name = "textColor";
                            break;
                        case 1:
                            name = "background";
                            break;
                        case 2:
                            name = "src";
                            break;
                        case 3:
                            name = "layout_width";
                            break;
                        case 4:
                            name = "layout_height";
                            break;
                        case 5:
                            name = "paddingTop";
                            break;
                        case 6:
                            name = "paddingBottom";
                            break;
                        case 7:
                            name = "colorControlActivated";
                            break;
                    }
                    try {
                        // A zero id means the style gives no resource reference for this
                        // attribute, so it is skipped.
                        final int themeId = styledAttrs.getResourceId(id, 0);
                        if (themeId != 0) {
                            if (AttrFactory.isSupportedAttr(name, enableDyncIndimen)) {
                                ThemeApplier applier = AttrFactory.get(context, name, themeId);
                                if (applier != null) {
                                    applier.mode = themeMask;
                                    list.add(applier);
                                }
                            }
                        }
                    } catch (Resources.NotFoundException e) {
                        LOG.e(e);
                    }
                }
                // Recycled once per style attribute, after all of its entries are read.
                styledAttrs.recycle();
            } else {
                // Only resource references are themed: the value must be "@" plus a decimal id. A
                // non-numeric id is logged and skipped.
                if (AttrFactory.isSupportedAttr(name, enableDyncIndimen) && value.startsWith("@")) {
                    try {
                        int id = Integer.parseInt(value.substring(1));
                        ThemeApplier applier = AttrFactory.get(context, name, id);
                        if (applier != null) {
                            applier.mode = themeMask;
                            list.add(applier);
                        }
                    } catch (NumberFormatException e) {
                        LOG.e(e);
                    } catch (Resources.NotFoundException e) {
                        LOG.e(e);
                    }
                } else if ("dyncVisible".equals(name) && value.startsWith("@")) {
                    try {
                        String idStr = value.substring(9);
                        int id = context.getResources().getIdentifier(idStr, "integer", context.getPackageName());
                        ThemeApplier applier = AttrFactory.get(context, name, id);
                        if (applier != null) {
                            applier.mode = themeMask;
                            list.add(applier);
                        }
                        // dyncVisible also sets visibility at inflation, but only when the value
                        // is VISIBLE, INVISIBLE or GONE; any other integer leaves the inflated
                        // visibility.
                        int visibility = ThemeManager.getInstance().getInteger(id);
                        if (visibility == View.VISIBLE || visibility == View.INVISIBLE || visibility == View.GONE) {
                            view.setVisibility(visibility);
                        }
                    } catch (NumberFormatException e) {
                        LOG.e(e);
                    } catch (Resources.NotFoundException e) {
                        LOG.e(e);
                    }
                } else if ("dyncBackground".equals(name) && value.startsWith("@")) {
                    try {
                        String idStr = value.substring(8);
                        int id = context.getResources().getIdentifier(idStr, "string", context.getPackageName());
                        ThemeApplier applier = AttrFactory.get(context, name, id);
                        if (applier != null) {
                            applier.mode = themeMask;
                            list.add(applier);
                        }
                    } catch (NumberFormatException e) {
                        LOG.e(e);
                    } catch (Resources.NotFoundException e) {
                        LOG.e(e);
                    }
                }
            }
        }

        if (list.size() > 0) {
            final ThemeSkinGroup q = new ThemeSkinGroup();
            q.viewRef = new WeakReference<>(view);
            q.items = list;
            q.themeMask = themeMask;
            // Groups are keyed by view hash code, so a later view with the same hash replaces the
            // earlier group. viewRef holds the view weakly.
            groups.put(view.hashCode(), q);

            ThemeManager manager = ThemeManager.getInstance();
            // Applied at once only when a non-default theme is active and its mode shares a bit
            // with this view's mask. Otherwise the view keeps its inflated values until
            // notifyThemeChanged.
            if (!manager.isDefaultTheme() && (manager.getThemeMode() & themeMask) != 0) {
                q.applyUnmatched(false);
                // The deferred pass runs on the main looper, and only when dynamic dimensions are
                // enabled and the group has an active item.
                if (enableDyncIndimen && q.hasActiveItem()) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            q.applyThemeDeferred(false);
                        }
                    }, 5);
                }
            }
        }
    }

    /**
     * 释放全部资源
     */
    public void release() {
        // Items are cleared, but the groups map keeps its entries.
        if (groups != null && groups.size() > 0) {
            for (ThemeSkinGroup q : groups.values()) {
                q.clearItems();
            }
        }
        if (listeners != null) {
            listeners.clear();
        }
    }

    /**
     * 更新主题变化
     */
    public void notifyThemeChanged(boolean copyOnly) {
        if (groups != null && groups.size() > 0) {
            for (ThemeSkinGroup q : groups.values()) {
                q.applyTheme(copyOnly);
            }
        }
        if (listeners != null) {
            for (WeakReference<OnThemeChangedListener> ref : listeners) {
                // Cleared references are skipped but stay in the set until release.
                if (ref == null || ref.get() == null) continue;
                ref.get().onThemeChanged(true);
            }
        }
    }

    public void addThemeListener(OnThemeChangedListener listener) {
        if (listener != null) {
            listeners.add(new WeakReference<>(listener));
            // A newly added listener is notified at once, whatever theme is active.
            listener.onThemeChanged(true);
        }
    }

    /** 替换LayoutInflater.Factory2 的 onCreateView */
    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        View view = delegate != null ? delegate.onCreateView(name, context, attrs) : null;
        String themeAttr = attrs.getAttributeValue("http://schemas.android.com/android/theme", "themeMode");
        // Views without themeMode get only the delegate's result and are never tracked.
        if (TextUtils.isEmpty(themeAttr)) {
            return view;
        }
        if (view == null) {
            view = createView(context, name, attrs);
        }
        if (view == null) {
            return null;
        }

        // 主题模式位：color = 1, night = 2, skin = 4
        String[] array = themeAttr.split("\\|");
        int mode = 0;
        for (int i = 0; i < array.length; ++i) {
            if ("night".equals(array[i])) {
                mode |= 2;
            } else if ("color".equals(array[i])) {
                mode |= 1;
            } else if ("skin".equals(array[i])) {
                mode |= 4;
            } else if ("all".equals(array[i])) {
                // "all" sets every bit and overrides earlier tokens. Unknown tokens are ignored,
                // so "night|skin" gives 6 and "foo" gives 0.
                mode = 7;
            }
        }
        applyThemeAttrs(context, attrs, view, mode);

        // Listener views are held weakly. They are told at inflation only if the current theme
        // matches their mask.
        if (view instanceof OnThemeChangedListener) {
            OnThemeChangedListener listener = (OnThemeChangedListener) view;
            listeners.add(new WeakReference<>(listener));
            if (!ThemeManager.getInstance().isDefaultTheme() && (ThemeManager.getInstance().getThemeMode() & mode) != 0) {
                listener.onThemeChanged(true);
            }
        }
        return view;
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        // The parent is ignored; creation is the same as in the three-argument form.
        return onCreateView(name, context, attrs);
    }

    public void addThemeView(Context context, View target, String name, int resId) {
        ThemeApplier applier = AttrFactory.get(context, name, resId);
        if (applier != null && target != null) {
            ThemeSkinGroup q = groups.get(target.hashCode());
            if (q == null) {
                q = new ThemeSkinGroup();
                groups.put(target.hashCode(), q);
            }
            // Dynamic attributes always use the full mask 7 and apply at once. An existing group
            // gets the item appended and its viewRef replaced.
            q.themeMask = 7;
            q.viewRef = new WeakReference<>(target);
            q.items.add(applier);
            q.applyTheme(true);
        }
    }
}
