/*
 * Sizes and positions the highlight popup once its dictionary views are measured, and writes every
 * result into WindowReadHighlight through its static accessors. It first derives the window height
 * from the measured dictionary container, capping the scroll area at 140 dp. It then clamps the
 * width and chooses whether the popup sits below, above or centred on the selection. Next it
 * centres the popup horizontally on the selection within side margins. Finally it reloads the open
 * animation for the chosen side and applies the size, animated or not as the listener says; any
 * exception is logged and the layout left as it was.
 */
package com.torbedor.iReader.ui.window;

import android.view.View;
import android.widget.LinearLayout;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.DiffShapeScreenUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

class DictLayoutRunnable implements Runnable {
    public final DictLayoutListener listener;

    DictLayoutRunnable(DictLayoutListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (WindowReadHighlight.getDictContainer(listener.highlight) == null ||
                WindowReadHighlight.getDictContainer(listener.highlight).getParent() == null) {
            return;
        }
        if (WindowReadHighlight.getRootView(listener.highlight) == null ||
                WindowReadHighlight.getRootView(listener.highlight).getParent() == null) {
            return;
        }
        try {
            // Height always restarts from the 81 dp menu pane, so repeated runs do not pile up;
            // the dictionary parts are added on top of it.
            WindowReadHighlight.setWindowHeight(listener.highlight, Util.dipToPixel(APP.getAppContext(), 81));

            // margins is 41 dp while a translation is in progress and 0 otherwise; see
            // getDictLayoutChildrenViewMargins.
            int minHeight = Util.dipToPixel(listener.highlight.getContext(), 140);
            int margins = WindowReadHighlight.getDictMargins(listener.highlight);
            int currentHeight = 0;

            // A container taller than 140 dp is shown in a scroll view fixed at 140 dp. For
            // example, with density 1, margins 0, a 30 px search row and a 20 px source line, the
            // window becomes 81 + 140 + 30 + 20 = 271 px.
            if (WindowReadHighlight.getDictContainer(listener.highlight).getHeight() > minHeight) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        WindowReadHighlight.getWindowWidth(listener.highlight),
                        minHeight);
                params.height = minHeight;
                WindowReadHighlight.getDictScrollView(listener.highlight).setLayoutParams(params);
                WindowReadHighlight.getDictScrollView(listener.highlight).invalidate();

                WindowReadHighlight.setWindowHeight(listener.highlight,
                        WindowReadHighlight.getWindowHeight(listener.highlight) + margins +
                                minHeight +
                                WindowReadHighlight.getDictSearchView(listener.highlight).getHeight() +
                                WindowReadHighlight.getDictContentText(listener.highlight).getHeight());

            } else {
                currentHeight = 0;
                // A shorter container sizes the scroll view to its own height, but only if the
                // scroll view is visible. When it is hidden, currentHeight stays 0 and the window
                // is just the pane plus margins. A 100 px container with the same rows gives 81 +
                // 100 + 30 + 20 = 231 px.
                if (WindowReadHighlight.getDictScrollView(listener.highlight).getVisibility() == View.VISIBLE) {
                    currentHeight = WindowReadHighlight.getDictContainer(listener.highlight).getHeight() +
                            WindowReadHighlight.getDictSearchView(listener.highlight).getHeight() +
                            WindowReadHighlight.getDictContentText(listener.highlight).getHeight();
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            WindowReadHighlight.getWindowWidth(listener.highlight),
                            WindowReadHighlight.getDictContainer(listener.highlight).getHeight());
                    WindowReadHighlight.getDictScrollView(listener.highlight).setLayoutParams(params);
                    WindowReadHighlight.getDictScrollView(listener.highlight).invalidate();
                }
                WindowReadHighlight.setWindowHeight(listener.highlight,
                        WindowReadHighlight.getWindowHeight(listener.highlight) + margins + currentHeight);
            }

            // A width larger than maxWidth is cut to maxWidth minus gapWidth; otherwise it is
            // kept.
            WindowReadHighlight.setWindowWidth(listener.highlight,
                    WindowReadHighlight.getWindowWidth(listener.highlight) > listener.maxWidth
                            ? listener.maxWidth - listener.gapWidth
                            : WindowReadHighlight.getWindowWidth(listener.highlight));

            // totalHeight is the height the window would have with the scroll view at its 140 dp
            // cap, so placement reserves room for full growth even when the current content is
            // shorter.
            int totalHeight = Util.dipToPixel(APP.getAppContext(), 81) +
                    margins + minHeight +
                    WindowReadHighlight.getDictSearchView(listener.highlight).getHeight() +
                    WindowReadHighlight.getDictContentText(listener.highlight).getHeight();

            // Placement below the selection wins when the space from its lower edge (mPoint2.y) to
            // bottomLimit exceeds the larger of the two heights. Above the upper edge (mPoint1.y)
            // is tried next. Otherwise the window is centred in bottomLimit.
            if (listener.bottomLimit - listener.anchor.mPoint2.y > Math.max(WindowReadHighlight.getWindowHeight(listener.highlight), totalHeight)) {
                WindowReadHighlight.setWindowTop(listener.highlight, (int) (listener.anchor.mPoint2.y + listener.gap));
                WindowReadHighlight.setDictPosition(listener.highlight, WindowReadHighlight.SHOW_WINDOW_POS_BOTTOM);
            } else if (listener.anchor.mPoint1.y > Math.max(WindowReadHighlight.getWindowHeight(listener.highlight), totalHeight)) {
                WindowReadHighlight.setWindowTop(listener.highlight, (int) (listener.anchor.mPoint1.y - WindowReadHighlight.getWindowHeight(listener.highlight) - listener.gap));
                WindowReadHighlight.setDictPosition(listener.highlight, WindowReadHighlight.SHOW_WINDOW_POS_TOP);
            } else {
                WindowReadHighlight.setWindowTop(listener.highlight, (listener.bottomLimit - WindowReadHighlight.getWindowHeight(listener.highlight)) / 2);
                WindowReadHighlight.setDictPosition(listener.highlight, WindowReadHighlight.SHOW_WINDOW_POS_MIDDLE);
            }

            // A top of zero or less, such as from the centred case when the window is taller than
            // bottomLimit, is pushed down to 10 dp. It becomes the screen-shape default padding
            // instead when that padding is needed and larger.
            if (WindowReadHighlight.getWindowTop(listener.highlight) <= 0) {
                int topGap = Util.dipToPixel2(listener.highlight.getContext(), 10);
                WindowReadHighlight.setWindowTop(listener.highlight,
                        DiffShapeScreenUtil.isNeedTopPadding() ?
                                Math.max(topGap, DiffShapeScreenUtil.mDefaultPadding) : topGap);
            }

            // midX is the horizontal middle of the selection. For example, a selection spanning x
            // 100 to 300 with a 300 px window gives centerAdjust 200 - 150 = 50.
            float midX = listener.anchor.mPoint1.x +
                    (listener.anchor.mPoint2.x - listener.anchor.mPoint1.x) / 2.0f;
            int centerAdjust = (int) (midX - WindowReadHighlight.getWindowWidth(listener.highlight) / 2);

            // The left edge is kept at least 5 dp plus the first padding entry from the left and
            // at most the same distance short of maxWidth. If the window is too wide for both
            // limits, the lower one is checked first and wins.
            int minLeft = Util.dipToPixel(listener.highlight.getContext(), 5) + DiffShapeScreenUtil.getPaddingArray()[0];
            int maxLeft = listener.maxWidth - WindowReadHighlight.getWindowWidth(listener.highlight) -
                    Util.dipToPixel(listener.highlight.getContext(), 5) - DiffShapeScreenUtil.getPaddingArray()[0];

            WindowReadHighlight.setLeftX(listener.highlight, centerAdjust);
            if (WindowReadHighlight.getLeftX(listener.highlight) < minLeft) {
                WindowReadHighlight.setLeftX(listener.highlight, minLeft);
            } else if (WindowReadHighlight.getLeftX(listener.highlight) > maxLeft) {
                WindowReadHighlight.setLeftX(listener.highlight, maxLeft);
            }

            // The middle layout gets the final left offset. The open animation is reloaded because
            // the position chosen above may differ from the one used at build time.
            WindowReadHighlight.getHighlightMid(listener.highlight).setParamsLeft(WindowReadHighlight.getLeftX(listener.highlight));
            WindowReadHighlight.refreshOpenAnimation(listener.highlight);

            // The root may have been detached while this ran, so only an attached root is resized.
            if (WindowReadHighlight.getRootView(listener.highlight) != null &&
                    WindowReadHighlight.getRootView(listener.highlight).getParent() != null) {
                WindowReadHighlight.updateWindowHeight(listener.highlight,
                        listener.animate,
                        WindowReadHighlight.getDictPosition(listener.highlight));
            }
        } catch (Exception e) {
            LOG.E("WindowReadHighlight", "updateDictLayoutInner error", e);
        }
    }
}
