package app.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The root that screens and stand-alone fragment views are placed in.
 */
public class ActivityFrameLayout extends FrameLayout {

    public ActivityFrameLayout(Context context) {
        super(context);
    }

    /** Puts a view that has no parent yet into a new ActivityFrameLayout, which takes its layout params. */
    public static ViewGroup wrap(View view) {
        ActivityFrameLayout layout = new ActivityFrameLayout(view.getContext());
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            layout.setLayoutParams(params);
        }
        layout.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return layout;
    }

    public static ViewGroup wrapView(View view) {
        return wrap(view);
    }
}
