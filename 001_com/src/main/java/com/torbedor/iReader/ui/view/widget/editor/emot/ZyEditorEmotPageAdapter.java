/*
 * Turns a list of sticker packs into one flat sequence of pager pages, splitting each pack either
 * by its stickers' row numbers or by a fixed row-by-column grid. All pages are built once in the
 * constructor. displaySubs records how many pages each pack produced, in pack order, and
 * getPageStartIndex and getPageForPosition use it to convert between a pack index and a flat page
 * position. Page views are created up front and reused: instantiateItem builds their rows and
 * attaches them, and destroyItem only detaches them.
 */
package com.torbedor.iReader.ui.view.widget.editor.emot;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import app.core.EmotLayout;
import app.core.EmoticonPackView;

import com.torbedor.iReader.ui.view.widget.editor.bean.EmotInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;

import java.util.ArrayList;
import java.util.List;

/**********************************************************
 * 描述： 表情分页
 **********************************************************/

public class ZyEditorEmotPageAdapter extends PagerAdapter {
    private List<EmotPackInfo> packs;
    private List<EmoticonPackView> pages;
    /**
     * One page count per pack that produced pages. Packs that yield none get no entry, so later
     * indices shift down.
     */
    private List<Integer> displaySubs;
    private Context context;
    private boolean autoRow;
    private boolean autoCol;

    public ZyEditorEmotPageAdapter(Context context, List<EmotPackInfo> packs, boolean autoRow, boolean autoCol) {
        this.context = context;
        this.packs = packs;
        this.autoRow = autoRow;
        this.autoCol = autoCol;
        initPages();
    }

    /**
     * Returns null when the pack is missing or has no stickers. It mutates pack.row, and for grid
     * packs pack.col, to the values actually used. Each page is a half-open range [start, end)
     * over sticker_info.
     */
    private static List<EmoticonPackView> buildPages(Context context,EmotPackInfo pack,boolean autoRow,boolean autoCol){
        if(context != null && pack != null && pack.sticker_info != null && pack.sticker_info.size() != 0){
             List<EmoticonPackView> list = new ArrayList<>();
            if(pack.type == 0){
                //按表情的行号分页
                int row = EmotLayout.calcRowCount(pack,autoRow);
                // Falls back to 5 lines per page when calcRowCount gives no positive value.
                pack.row = row > 0 ? row : 5;
                int start = 0;
                int end = 0;
                int lineCount = 0;
                int size = pack.sticker_info.size();
                int index = 1;
                for (; index < size; index++){
                    // Each change of row value between neighbours counts as a new line. When the
                    // count reaches pack.row, the page is closed at this index. Example: rows
                    // [0,0,1,1,2,2] with pack.row 2 produce [0,4) and then, below, [4,6).
                    if(pack.sticker_info.get(index).row != pack.sticker_info.get(index - 1).row){
                        lineCount++;
                        if(lineCount == pack.row){
                            end = index;
                            list.add(new EmoticonPackView(context, pack, start, end));
                            start = index;
                            lineCount = 0;
                        }
                    }
                }

                // After the loop, index equals size, including when there is a single sticker and
                // the loop body never runs. The stickers left from start to the end form the last
                // page.
                if((index == 1 || index == size) && start < size){
                    end = size;
                    list.add(new EmoticonPackView(context, pack, start, end));
                }

            }else{
                //按固定行列数分页
                if(pack.row < 1){
                    pack.row = 1;
                }
                if(pack.col < 1){
                    pack.col = 1;
                }
                int row = EmotLayout.calcRowCount(pack,autoRow);
                pack.row =  row > 0 ? row : pack.row;
                int col = EmotLayout.calcColumnCount(pack,autoCol);
                pack.col =  col > 0 ? col : pack.col;
                int singlePage = pack.row * pack.col;
                // Ceiling division. Example: 4 rows by 7 columns is 28 per page, so 30 stickers
                // give 1 + 1 = 2 pages, [0,28) and [28,30).
                int pageCount = pack.sticker_info.size() / singlePage + (pack.sticker_info.size() % singlePage > 0 ? 1 : 0);

                for (int i = 0; i < pageCount; i++){
                    int start = i * singlePage;
                    int end ;
                    if(i == (pageCount - 1)){
                        // The last page ends at the sticker count, so a partial final page is not
                        // padded.
                        end = pack.sticker_info.size();
                    }else{
                        end = (i+1) * singlePage;
                    }
                    list.add(new EmoticonPackView(context, pack, start, end));
                }
            }

            return list;
        }
        return null;
    }

    private void initPages() {
        pages = new ArrayList<>();
        displaySubs = new ArrayList<>();

        if(packs != null && packs.size() > 0) {
            for (EmotPackInfo pack : packs) {
                List<EmoticonPackView> list = buildPages(context, pack, autoRow, autoCol);
                if(list != null && list.size() > 0) {
                    pages.addAll(list);
                    // Recorded in the same order the pages were appended, which keeps the flat
                    // index arithmetic consistent.
                    displaySubs.add(list.size());
                }
            }
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only detaches the view; the page stays in the list and is re-attached by
        // instantiateItem.
        container.removeView(pages.get(position));
    }

    @Override
    public int getCount() {
        return pages == null ? 0 : pages.size();
    }

    public List<Integer> getDisplaySubs() {
        return displaySubs;
    }

    /**
     * Despite the parameter name, it takes an index into displaySubs (one per pack) and returns
     * the flat position of that pack's first page. Example: with counts [3,2,4], index 2 gives 5.
     * An out-of-range index gives 0.
     */
    public int getPageStartIndex(int page){
        int start = 0;
        if(displaySubs != null && page >= 0 && displaySubs.size() > page ){
            for (int index = 0; index < page; index++){
                start+=displaySubs.get(index);
            }
        }
        return start;
    }

    /**
     * Walks the cumulative counts until the position falls below the running total. Example:
     * counts [3,2,4] and position 4 give totals 3 then 5, so it returns 1. Out-of-range positions
     * return 0.
     */
    public int getPageForPosition(int position){
        if(pages != null && position >= 0 && pages.size() > position){
            int posTotal = 0;
            int size = displaySubs.size();
            for (int i = 0; i < size; i++){
                posTotal+=displaySubs.get(i);
                if(position < posTotal){
                    return i;
                }
            }
        }
        return 0;
    }

    public void releaseAll(){
        if(pages != null && pages.size() > 0) {
            for (EmoticonPackView page : pages) {
                // Calls updateBuyPrompt on every built page, whether or not it is currently
                // attached.
                page.updateBuyPrompt();
            }
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Rows are built each time a page is instantiated, before it is attached. The page view
        // itself is returned as the key, which isViewFromObject compares by identity.
        pages.get(position).buildRows();
        container.addView(pages.get(position));
        return pages.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
