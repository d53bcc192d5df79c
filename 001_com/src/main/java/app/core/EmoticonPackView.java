/*
 * Lays out one slice of an emoticon pack's stickers as stacked EmotRow children, with an optional
 * one-line buy prompt above them. The constructor keeps a sub-range of packInfo.sticker_info.
 * buildRows then groups those stickers into rows: by each sticker's row field for pack type 0, or
 * in fixed chunks of packInfo.col otherwise. onMeasure derives a column gap and gives every child
 * the same exact width. onLayout stacks the prompt and rows and centres the grid in any spare
 * height. onMeasure and onLayout read rows, so buildRows must run before the view is measured.
 */
package app.core;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;
import com.torbedor.read.edu.R;

import java.util.ArrayList;
import java.util.List;

public class EmoticonPackView extends ViewGroup {

    private List<EmotRow> rows;

    private EmotPackInfo packInfo;
    private List<EmotInfo> emots;

    private TextView buyPromptView;

    private int emotSize;

    private Context context;
    private int columnGap;
    private int buyPromptColor;

    private int emotMargin;

    public EmoticonPackView(Context context, EmotPackInfo packInfo, int from, int to) {
        super(context);
        // An invalid range leaves packInfo and emots null; for example, from 0 and to 0 is
        // rejected because to must exceed from.
        if (packInfo != null && packInfo.sticker_info != null && from >= 0 && to > from && to <= packInfo.sticker_info.size()) {
            this.context = context;
            this.packInfo = packInfo;
            // subList gives a view backed by the pack's own list, covering indexes from up to but
            // not including to.
            emots = packInfo.sticker_info.subList(from, to);
            initSizes();
        }
    }

    private TextView getBuyPromptView() {
        // With no desc1 text there is no prompt view, even when the pack needs buying.
        if (SqlStrings.isEmpty(packInfo.desc1)) {
            return null;
        } else {
            TextView buyPrompt = new TextView(context);
            buyPrompt.setTextSize(12.0F);
            buyPrompt.setTextColor(buyPromptColor);
            buyPrompt.setText(packInfo.desc1);
            buyPrompt.setGravity(Gravity.CENTER);
            buyPrompt.setMaxLines(1);
            buyPrompt.setEllipsize(TextUtils.TruncateAt.END);
            return buyPrompt;
        }
    }

    private void initSizes() {
        buyPromptColor = APP.getResources().getColor(R.color.editor_emot_buy_prompt);
        // emotSize is the horizontal inset used in measuring and layout: the image size for type
        // 0, and the side padding for other types.
        emotSize = packInfo.type == 0 ? EmotLayout.emotImageSize : EmotLayout.emotSidePadding;
        // A third of packInfo.edit_width, converted from dp to pixels; it is used only in the type
        // 1 gap formula.
        emotMargin = Util.dipToPixel2(APP.getAppContext(), packInfo.edit_width / 3);
    }

    public void updateBuyPrompt() {
        if (packInfo == null) {
            return;
        }
        // Adds the prompt when purchase is needed and it is not attached yet. When purchase is no
        // longer needed, it detaches the prompt and drops the reference so a later call builds a
        // fresh one.
        if (ZyEditorHelper.isNeedBuy(packInfo)) {
            if (buyPromptView == null) {
                buyPromptView = getBuyPromptView();
            }
            // The parent check keeps the same view from being added twice.
            if (buyPromptView != null && buyPromptView.getParent() == null) {
                addView(buyPromptView);
                invalidate();
            }
        } else {
            if (buyPromptView != null && buyPromptView.getParent() != null) {
                ((ViewGroup) buyPromptView.getParent()).removeView(buyPromptView);
                buyPromptView = null;
                invalidate();
            }
        }
    }


    public void buildRows() {
        // Runs once; after rows exist, later calls change nothing, including the prompt.
        if (rows != null && rows.size() > 0) {
            return;
        }
        if (ZyEditorHelper.isNeedBuy(packInfo)) {
            buyPromptView = getBuyPromptView();
            if (buyPromptView != null) {
                addView(buyPromptView);
            }
        }

        rows = new ArrayList<EmotRow>();

        List<EmotInfo> emotInfos = new ArrayList<EmotInfo>();
        if (packInfo.type == 0) {
            for (EmotInfo e : emots) {
                // A new row starts whenever a sticker's row value differs from the first sticker
                // in the current group, so only consecutive equal values group together: rows
                // 0,0,1,0 give [0,0],[1],[0].
                if (emotInfos.size() > 0 && e.row != emotInfos.get(0).row) {
                    EmotRow row = new EmotRow(context, packInfo, emotInfos);
                    addView(row);
                    rows.add(row);
                    emotInfos = new ArrayList<EmotInfo>();
                }
                emotInfos.add(e);
            }
        } else {
            for (EmotInfo e : emots) {
                // Fixed chunks of packInfo.col stickers: with col 4, ten stickers give rows of 4,
                // 4 and 2.
                if (emotInfos.size() == packInfo.col) {
                    EmotRow row = new EmotRow(context, packInfo, emotInfos);
                    addView(row);
                    rows.add(row);
                    emotInfos = new ArrayList<EmotInfo>();
                }
                emotInfos.add(e);
            }
        }
        // The last group is always added, so an empty slice still yields one empty EmotRow.
        EmotRow row = new EmotRow(context, packInfo, emotInfos);
        addView(row);
        rows.add(row);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // The left and right insets equal the width trimmed from each side in onMeasure, so the
        // children fill exactly this span.
        int left = emotSize - columnGap; // 内嵌表情的L
        int right = getMeasuredWidth() - (emotSize - columnGap); // 内嵌表情的最大R

        int top;
        int height;
        if (buyPromptView != null) {
            top = EmotLayout.getMarginBuyPrompt();
            height = top + buyPromptView.getMeasuredHeight();
            // Centres the prompt horizontally in the inset span; its right edge stays at right.
            int padding = (right - left - buyPromptView.getMeasuredWidth()) / 2;
            buyPromptView.layout(left + padding, top, right, height);
            // The first row starts below the prompt plus a second margin.
            top += buyPromptView.getMeasuredHeight() + EmotLayout.getMarginBuyPrompt();
        } else {
            top = EmotLayout.getMarginEmotTop();
        }

        // 行间距
        int emotRowHeight;
        if (packInfo.type == 0) {
            emotRowHeight = EmotLayout.imageEmotHeight;
        } else {
            // For non-type-0 packs, the gap between rows is a fixed fraction of the first row's
            // measured height.
            emotRowHeight = (int) (rows.get(0).getMeasuredHeight() * EmotLayout.getRateRowEmotImg());
        }

        // 剩余的空白高度
        int emoticonGridHeight = getMeasuredHeight() - top - rows.get(0).getMeasuredHeight() * packInfo.row - emotRowHeight * (packInfo.row - 1) - EmotLayout.getMarginEmotBottom();

        if (emoticonGridHeight > 0) {
            // Half the spare height pushes the grid down to centre it. The prompt is then
            // re-centred in the space above the grid; for example, top 200 and prompt height 40
            // put it at 80.
            top += emoticonGridHeight / 2;
            if (buyPromptView != null) {
                int buyPromptViewLayoutTop = (top - buyPromptView.getMeasuredHeight()) / 2;
                int buyPromptViewLayoutLeft = buyPromptView.getLeft();
                int buyPromptViewLayoutRight = buyPromptView.getRight();
                int buyPromptViewLayoutBottom = buyPromptViewLayoutTop + buyPromptView.getMeasuredHeight();
                buyPromptView.layout(buyPromptViewLayoutLeft, buyPromptViewLayoutTop, buyPromptViewLayoutRight, buyPromptViewLayoutBottom);
            }
        }

        int size = rows.size();
        for (int i = 0; i < size; i++) {
            height = top + rows.get(i).getMeasuredHeight();
            rows.get(i).layout(left, top, right, height);
            top += rows.get(i).getMeasuredHeight() + emotRowHeight;
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);

        if (packInfo.type == 1) {
            // Type 1 packs spread the remaining width over 2*(col-1) half-gaps. For example, width
            // 1000, emotSize 50, emotMargin 100 and col 4 give (1000-100-400)/6 = 83.
            columnGap = (width - emotSize * 2 - emotMargin * packInfo.col) / ((packInfo.col - 1) * 2);
        } else {
            columnGap = 0;
        }

        // Every child gets the same exact width: the full width minus the two insets.
        int childMeasureSpec = MeasureSpec.makeMeasureSpec(width - (emotSize - columnGap) * 2, MeasureSpec.EXACTLY);

        if (buyPromptView != null) {
            measureChild(buyPromptView, childMeasureSpec, heightMeasureSpec);
        }

        int size = rows.size();
        for (int i = 0; i < size; i++) {
            measureChild(rows.get(i), childMeasureSpec, heightMeasureSpec);
        }

        // The view takes the full size given by both specs, whatever its children measure.
        setMeasuredDimension(width, MeasureSpec.getSize(heightMeasureSpec));
    }
}
