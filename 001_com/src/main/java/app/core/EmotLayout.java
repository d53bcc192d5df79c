/*
 * Sizes the editor's emoticon grid in pixels: how many rows and columns fit and the margins around
 * them. The dp constants are converted once, when the class loads, through APP.getAppContext().
 * The margin getters take orientation from ZyEditorHelper.isLandscape() and halve their base
 * values in landscape. Packs of type 0 use a fixed text item height; other types take their size
 * from the pack's edit_width and edit_height divided by 3.
 */
package app.core;

import android.graphics.Paint;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;
import com.torbedor.read.edu.R;

public class EmotLayout {

    public static final int maxRows = 5;
    public static final int maxColumns = 12;
    public static final int maxPackItems = 10;
    public static final int maxPreviewItems = 16;
    private static final int buyPromptMargin = Util.dipToPixel2(APP.getAppContext(), 11);
    private static final int emotTopMargin = Util.dipToPixel2(APP.getAppContext(), 11);
    private static final int emotBottomBaseMargin = Util.dipToPixel2(APP.getAppContext(), 11);
    private static final int indicatorRadius = APP.getResources().getDimensionPixelSize(R.dimen.zyeditor_indicator_radius);
    private static final int indicatorPadding = Util.dipToPixel2(APP.getAppContext(), 13);
    public static final int textEmotHeight = Util.dipToPixel2(APP.getAppContext(), 30);
    public static final int imageEmotHeight = Util.dipToPixel2(APP.getAppContext(), 7);
    public static final int emotGap = Util.dipToPixel2(APP.getAppContext(), 4);
    public static final int emotImageSize = Util.dipToPixel2(APP.getAppContext(), 12);
    public static final int emotSidePadding = Util.dipToPixel2(APP.getAppContext(), 20);
    public static final int landscapeKeyboardHeight = Util.dipToPixel2(APP.getAppContext(), 150);

    /**
     * Line height for text of the given dp size: font metrics bottom minus top, truncated, plus 2
     * px.
     */
    private static int measureTextHeight(int textSizeDp) {
        Paint paint = new Paint();
        paint.setTextSize(Util.dipToPixel2(APP.getAppContext(), textSizeDp));
        Paint.FontMetrics fm = paint.getFontMetrics();
        return (int) (fm.bottom - fm.top) + 2;
    }

    // 判断是否是小屏 以高900px为基准
    private static boolean isSmallScreen() {
        return DeviceInfor.DisplayHeight() < 900;
    }

    /**
     * Available height is the keyboard height (150 dp when isLandscape) minus the pack bar, the
     * top area and the bottom margin. The top area is a 12 dp text line plus two buy margins when
     * the pack needs buying, else the top margin. (content + gap) / (item + gap) counts n items
     * with n - 1 gaps: content 300, item 60 and gap 24 give 324 / 84 = 3 rows.
     */
    public static int calcRowCount(EmotPackInfo emotPackInfo, boolean isLandscape) {
        int grid = ZyEditorHelper.isNeedBuy(emotPackInfo) ? measureTextHeight(12) + getMarginBuyPrompt() * 2 : getMarginEmotTop();
        int contentHeight = (isLandscape ? EmotLayout.landscapeKeyboardHeight : ZyEditorHelper.getKeyboardHeight())
                - APP.getResources().getDimensionPixelSize(R.dimen.zyeditor_packbar_height)
                - grid - getMarginEmotBottom();
        int emotHeight = calcItemHeight(emotPackInfo);
        int gap = (emotPackInfo.type == 0) ? EmotLayout.imageEmotHeight : (int) (emotHeight * getRateRowEmotImg());
        return (contentHeight + gap) / (emotHeight + gap);
    }

    public static int getDisplayWidth() {
        return ZyEditorHelper.isLandscape() ? DeviceInfor.DisplayHeight() : DeviceInfor.DisplayWidth();
    }

    public static int getMarginBuyPrompt() {
        return ZyEditorHelper.isLandscape() ? buyPromptMargin / 2 : buyPromptMargin;
    }

    public static int getMarginEmotBottom() {
        // Landscape: half of the base margin plus indicator padding, plus one indicator radius.
        // Portrait: the full sum plus the indicator diameter.
        return ZyEditorHelper.isLandscape() ? (emotBottomBaseMargin + indicatorPadding) / 2 + indicatorRadius : emotBottomBaseMargin + indicatorPadding + indicatorRadius * 2;
    }

    public static int getMarginEmotTop() {
        return ZyEditorHelper.isLandscape() ? emotTopMargin / 2 : emotTopMargin;
    }

    public static int getPaddingIndicatorBottom() {
        return ZyEditorHelper.isLandscape() ? indicatorPadding / 2 : indicatorPadding;
    }

    public static float getRateRowEmotImg() {
        // Row gap as a fraction of item height, smaller in landscape and on screens under 900 px
        // tall.
        return ZyEditorHelper.isLandscape() ? (isSmallScreen() ? 0.15f : 0.3f) : (isSmallScreen() ? 0.2f : 0.4f);
    }

    private static int calcItemHeight(EmotPackInfo emotPackInfo) {
        return (emotPackInfo.type == 0) ?
                textEmotHeight :
                Util.dipToPixel2(APP.getAppContext(), emotPackInfo.edit_height / 3)
                        + APP.getResources().getDimensionPixelSize(R.dimen.zyeditor_emot_name_padding)
                        + measureTextHeight(10);
    }

    /**
     * Landscape uses half the display width, and the gap is 0.75 of the item width. With width
     * 1080, side padding 60, item 120 and gap 90, (1080 - 120 + 90) / 210 = 5 columns. An item
     * width of 0 (edit_width below 3) returns 0 instead of dividing by zero.
     */
    public static int calcColumnCount(EmotPackInfo emotPackInfo, boolean isLandscape) {
        int width = isLandscape ? getDisplayWidth() / 2 : getDisplayWidth();
        int itemWidth = Util.dipToPixel2(APP.getAppContext(), emotPackInfo.edit_width / 3);
        int gap = (int) (itemWidth * 0.75);
        int column = itemWidth > 0 ? (width - emotSidePadding * 2 + gap) / (itemWidth + gap) : 0;
        return column;
    }
}
