/*
 * Grid adapter for the bookshelf. Each cell is a BookImageView built from CloudSyncManager's shelf
 * items and drawn as one of three kinds: a folder with up to four cover slots, a single book, or
 * the add cell. getView reads the current edit mode and selection from BookshelfEditManager to set
 * each cell's status. It also sizes the bottom text area with computeRowHeight, so every cell in a
 * row shares that row's tallest label height. Row heights are cached by row index and dropped
 * whenever notifyDataSetChanged runs. Dragging hides one position through setInVisible, and
 * onResult toggles selection of a whole folder.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import app.core.ShelfBookHolder;
import app.core.ShelfItem;
import app.core.FolderSelectAllCallback;
import app.core.VisibilityControl;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.manager.CloudSyncManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 书架网格适配器：显示书籍、文件夹和添加项
 */

public class BookshelfAdapter extends BaseAdapter implements VisibilityControl, FolderSelectAllCallback {

    /**
     * Used for resources, for creating cell views and for measuring text heights.
     */
    private Context context;

    public BookshelfAdapter(Context context) {
        this.context = context;
    }

    /** 单格可用宽度：优先使用已定死的封面宽，否则用列可分配宽减去左右留白 */
    private int computeItemWidth(ViewGroup parent, int columns) {
        // A positive fixed cover width wins outright and skips all of the measuring below.
        if (BookImageView.COVER_WIDTH > 0) {
            return BookImageView.COVER_WIDTH;
        }
        // The measured width is preferred, then the laid-out width. Before layout both can be 0,
        // so the screen width is the last fallback.
        int w = parent.getMeasuredWidth() > 0 ? parent.getMeasuredWidth() : parent.getWidth();
        if (w <= 0) {
            w = context.getResources().getDisplayMetrics().widthPixels;
        }
        int hSpacing = context.getResources().getDimensionPixelOffset(R.dimen.bookshelf_gridview_item_horizontalSpacing);
        int avail = Math.max(0, w - (parent.getPaddingLeft() + parent.getPaddingRight()));
        // Worked example: with avail 1040, spacing 20 and 3 columns, the cell width is (1040 - 40)
        // / 3 = 333 before the view's own left and right padding is taken off.
        int cell = columns > 0 ? (avail - hSpacing * (columns - 1)) / columns : avail;
        // Clamped to 0 so a narrow parent never yields a negative width; computeRowHeight treats 0
        // as not measurable.
        return Math.max(0, cell - BookImageView.LEFT_PADDING - BookImageView.RIGHT_PADDING);
    }

    /** 用于无 GridView 时推算列数 */
    private int computeColumnCount(ViewGroup parent) {
        // An explicit column count from a GridView is used as is; AUTO_FIT or a non-positive count
        // falls through to the width estimate.
        if (parent instanceof GridView) {
            GridView grid = (GridView) parent;
            int cols = grid.getNumColumns();
            if (cols != GridView.AUTO_FIT && cols > 0)
                return cols;
        }
        int w = parent.getMeasuredWidth() > 0 ? parent.getMeasuredWidth() : parent.getWidth();
        if (w <= 0)
            w = context.getResources().getDisplayMetrics().widthPixels;
        int itemWidth = context.getResources().getDimensionPixelSize(R.dimen.bookshelf_gridview_item_with);
        int hSpacing = context.getResources().getDimensionPixelOffset(R.dimen.bookshelf_gridview_item_horizontalSpacing);
        int padding = parent.getPaddingLeft() + parent.getPaddingRight();
        // Counts how many items of itemWidth, separated by hSpacing, fit the inner width; at least
        // 1 is returned. Example: width 1080, padding 40, item 300, spacing 20 gives (1040 + 20) /
        // 320 = 3.
        return Math.max(1, (Math.max(0, w - padding) + hSpacing) / (itemWidth + hSpacing));
    }

    /**
     * Position of the cell hidden during a drag. -100 matches no adapter position, so nothing is
     * hidden until setInVisible is called.
     */
    private int invisibilityorderNumber = -100;
    private int defaultcolumn = -1;

    /**
     * Maps row index to the tallest text height. It is keyed only by row, so entries hold only
     * while column count and widths stay the same, and clearCache empties it.
     */
    private final Map<Integer, Integer> rowHeightCache = new HashMap<>();

    /** position 所在行中各 item 底部文字区域的最大高度，按行缓存 */
    private int computeRowHeight(ViewGroup parent, int position) {
        int columns = computeColumnCount(parent);
        // With 3 columns, position 7 is row 2 and the row starts at 6, so positions 6 to 8 are
        // measured.
        int rowIndex = position / columns;
        int startPos = rowIndex * columns;

        Integer cached = rowHeightCache.get(rowIndex);
        if (cached != null) {
            return cached;
        }
        int w = computeItemWidth(parent, columns);
        // The height of an empty name is the floor for every row.
        int base = BookImageView.measureNameHeight(context, "", w);
        // Without a usable width the result is returned uncached, so a later call after layout can
        // still measure properly.
        if (w <= 0) {
            return Math.max(base, BookImageView.BOTTOM_TEXT_RESERVE);
        }

        int itemCount = CloudSyncManager.getInstance().getCount();
        // An empty shelf returns the base height, also uncached.
        if (itemCount <= 0) {
            return base;
        }

        int max = base;
        // 遍历这一行的所有 item，取最大高度
        for (int pos = startPos; pos < startPos + columns && pos < itemCount; pos++) {
            CloudSyncManager.SyncShelfItem si = CloudSyncManager.getInstance().getShelfItem(pos);
            if (si == null || si.item == null) continue;
            int h;
            switch (si.item.itemType) {
                // Folder height depends on the folder name and its book count; a null book list
                // counts as 0.
                case 2: // FOLDER
                    java.util.concurrent.CopyOnWriteArrayList<ShelfBookHolder> folder
                            = CloudSyncManager.getInstance().getFolderBooks(si.item.itemClass);
                    int count = folder == null ? 0 : folder.size();
                    h = BookImageView.measureFolderHeight(context, si.item.itemClass, count, w);
                    break;
                case 1: // BOOK
                    // A book entry with a null holder is measured as an empty name.
                    String txt = si.book != null ? si.book.bookName : "";
                    h = BookImageView.measureNameHeight(context, txt, w);
                    break;
                default: // ADD / UNKNOWN
                    h = base;
                    break;
            }
            if (h > max) {
                max = h;
            }
        }
        // Only fully measured rows are cached, so every later cell in this row reuses the value
        // without measuring again.
        rowHeightCache.put(rowIndex, max);
        return max;
    }

    @Override
    public int getCount() {

        // With no shelf items one cell is still reported, so the grid never has zero cells.
        // getView then binds position 0 and hides it if no shelf item comes back.
        int itemCount = CloudSyncManager.getInstance().getCount();
        // 没有数据时仍返回 1 个 item
        return (itemCount == 0) ? 1 : itemCount;
    }

    @Override
    public Object getItem(int position) {
        // Cells are bound straight from CloudSyncManager inside getView, so no item object is
        // exposed here.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getInVisible() {
        return invisibilityorderNumber;
    }


    @SuppressLint("InflateParams")
    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // New cells get match-parent width and wrap-content height; reused cells keep the settings
        // they were given at creation.
        BookImageView mBookImageView = null;
        if (null == convertView) {
            mBookImageView = new BookImageView(context);
            AbsListView.LayoutParams param = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);

            mBookImageView.setId(R.id.iv_item_view);
            mBookImageView.setLayoutParams(param);   //LayoutParams 父容器对自容器的属性

        } else {
            mBookImageView = (BookImageView) convertView;

            // 移动到其它位置，取消当前动画，防止闪烁
            mBookImageView.startCoverAnimations();
        }

        CloudSyncManager.SyncShelfItem shelfItem = CloudSyncManager.getInstance().getShelfItem(position);
        ShelfItem viewItem = shelfItem == null ? null : shelfItem.item;
        // A null shelf item or item hides the cell and returns early, skipping content and
        // row-height setup. A view hidden this way is made visible again on its next bind that has
        // data.
        if (viewItem == null) {
            mBookImageView.setVisibility(View.INVISIBLE);
            return mBookImageView;
        } else if (mBookImageView.getVisibility() == View.INVISIBLE) {
            mBookImageView.setVisibility(View.VISIBLE);
        }

        mBookImageView.setFolderBackground(R.drawable.bookshelf__folder_item_view__background);

        String bookCoverVisibilityEvent = "";

        ShelfBookHolder mShelfBookInfo = null;

        // Will hold the book id the reused view showed before. It is compared after reset to
        // decide whether cover animation values are kept.
        int bookId = -1;//获取数据库书籍ID

        switch (viewItem.itemType) {
            case 2: // FOLDER
                bookCoverVisibilityEvent = "bookshelf_folder_cover";
                // Read before resetState removes all covers, so the previous first book's id is
                // still available.
                if (mBookImageView.getBookHolder(0) != null) {
                    bookId = mBookImageView.getBookHolder(0).bookId;
                }
                mBookImageView.resetState();    //清状态，移除所有的书籍封面
                mBookImageView.setFolder(true);
                mBookImageView.setFolderName(viewItem.itemClass);

                // Both edit modes, normal and drag, show the folder in Edit status.
                if (BookshelfEditManager.getInstance().getShelfMode() == BookShelfFragment.ShelfMode.Edit_Normal
                        || BookshelfEditManager.getInstance().getShelfMode() == BookShelfFragment.ShelfMode.Eidt_Drag) {
                    mBookImageView.setmImageStatus(BookImageView.ImageStatus.Edit);
                } else {
                    mBookImageView.setmImageStatus(BookImageView.ImageStatus.Normal);
                }

                //获取文件夹下面的书籍
                int folderTotalBookCount = 0;
                boolean needUpdateBookAnime = true;
                CopyOnWriteArrayList<ShelfBookHolder> folderBooks = CloudSyncManager.getInstance().getFolderBooks(viewItem.itemClass);
                folderTotalBookCount = folderBooks == null ? 0 : folderBooks.size();
                mBookImageView.setFolderTotalBookCount(folderTotalBookCount);//折叠框内图书个数
                int folderSelectedBookCount = 0;

                // Every book is scanned for the selected count, but only the first four get cover
                // slots 0 to 3.
                for (int i = 0; i < folderTotalBookCount; ++i) {
                    ShelfBookHolder item = folderBooks.get(i);
                    // Ends as the folder's last list entry, which the drag-visibility check after
                    // the switch uses. An empty folder leaves it null, and that check is skipped.
                    mShelfBookInfo = item;
                    if (item != null) {
                        Long adult_state = item.id;
                        //全选
                        if (BookshelfEditManager.getInstance().containsId(adult_state)) {
                            // Each book whose id the edit manager already holds is passed to
                            // updateBook and counted toward the folder's selected count.
                            BookshelfEditManager.getInstance().updateBook(item);
                            ++folderSelectedBookCount;
                        }
                        if (i <= 3) {
                            String desc = "";
                            String bookCoverPath = PATH.getBookCoverPath(item.bookPath);
                            // For type 12 books whose description equals the computed cover path,
                            // the description is blanked. The result is written back into the
                            // holder, so later binds see the blank too.
                            if (item.bookType == 12 && bookCoverPath.equals(item.bookDesc)) {
                                desc = "";
                            } else {
                                desc = item.bookDesc;
                            }
                            item.bookDesc = desc;
                            // If any of the first four books has the id the view showed before,
                            // the old animation values are kept.
                            needUpdateBookAnime = (bookId == item.bookId) ? false : needUpdateBookAnime;
                            //-- 设置推荐 item
                            BookSHUtil.setShelfRecommend(item);
                            mBookImageView.addBookHolder(item);
                            // Each branch passes slot index i, so cover slots line up with list
                            // order 0 to 3.
                            switch (i) {
                                case 0:
                                    mBookImageView.updateCover(context, 0, com.torbedor.iReader.tools.BitmapUtil.getCoverType(item.bookType), desc,
                                            item.isSelected, false, item.isDeleted, item.isLocal);
                                    break;
                                case 1:
                                    mBookImageView.updateCover(context, 1, com.torbedor.iReader.tools.BitmapUtil.getCoverType(item.bookType), desc,
                                            item.isSelected, false, item.isDeleted, item.isLocal);
                                    break;
                                case 2:
                                    mBookImageView.updateCover(context, 2, com.torbedor.iReader.tools.BitmapUtil.getCoverType(item.bookType), desc,
                                            item.isSelected, false, item.isDeleted, item.isLocal);
                                    break;
                                case 3:
                                    mBookImageView.updateCover(context, 3, com.torbedor.iReader.tools.BitmapUtil.getCoverType(item.bookType), desc,
                                            item.isSelected, false, item.isDeleted, item.isLocal);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                } // end for

                //清空封面动画属性
                if (needUpdateBookAnime) {
                    mBookImageView.resetCoverAnimValues();
                }

                //全选
                mBookImageView.setFolderSelectedBookCounts(folderSelectedBookCount);
                // The adapter itself receives this folder's select-all callback in onResult.
                mBookImageView.setOnFolderSelectAllListener(this);

                break;

            // The add cell clears animation values and then runs the book branch. Its label is
            // already set, so the book branch keeps it instead of the ebook label.
            case 5: { // ADD
                bookCoverVisibilityEvent = "bookshelf_plus_cover";
                //清空动画属性
                mBookImageView.resetCoverAnimValues();
            } // 继续执行 BOOK 分支
            case 1: // BOOK
                // Only a real book item reaches here with an empty label.
                if ("".equals(bookCoverVisibilityEvent)) {
                    bookCoverVisibilityEvent = "bookshelf_ebook_cover";
                }
                if (mBookImageView.getBookHolder(0) != null) {
                    bookId = mBookImageView.getBookHolder(0).bookId;
                }
                //<< 设置 BookImageView 状态
                mBookImageView.resetState();
                mBookImageView.setFolder(false);
                mShelfBookInfo = shelfItem.book;
                // A null book leaves the cell reset and unfolded, with no cover and no status
                // change.
                if (mShelfBookInfo != null) {
                    // The accessibility label gets the book name appended after a slash.
                    bookCoverVisibilityEvent += "/" + mShelfBookInfo.bookName;
                    // The animation state is reset only when a different book now occupies this
                    // reused view.
                    if (mShelfBookInfo.bookId != bookId) {
                        //清空动画属性
                        mBookImageView.resetCoverAnimValues();
                    }

                    // 设置推荐 icon
                    BookSHUtil.setShelfRecommend(mShelfBookInfo);
                    mBookImageView.addBookHolder(mShelfBookInfo);
                    if (BookshelfEditManager.getInstance().getShelfMode() == BookShelfFragment.ShelfMode.Edit_Normal
                            || BookshelfEditManager.getInstance().getShelfMode() == BookShelfFragment.ShelfMode.Eidt_Drag) {
                        // Type 13 entries are hidden in both edit modes and shown again in normal
                        // mode.
                        if (mShelfBookInfo.bookType == 13) {
                            mBookImageView.setVisibility(View.INVISIBLE);
                        } else if (BookshelfEditManager.getInstance().containsId(mShelfBookInfo.id)) {
                            // 选中book
                            BookshelfEditManager.getInstance().updateBook(mShelfBookInfo);
                            mBookImageView.setmImageStatus(BookImageView.ImageStatus.Selected);
                        } else {
                            mBookImageView.setmImageStatus(BookImageView.ImageStatus.Edit);
                        }
                    } else {
                        mBookImageView.setmImageStatus(BookImageView.ImageStatus.Normal);
                        if (mShelfBookInfo.bookType == 13) {
                            mBookImageView.setVisibility(View.VISIBLE);
                        }
                    }

                    String desc = "";
                    String bookCoverPath = PATH.getBookCoverPath(mShelfBookInfo.bookPath);
                    if ((mShelfBookInfo.bookType == 12) && bookCoverPath.equals(mShelfBookInfo.bookDesc)) {
                        desc = "";
                    } else {
                        desc = mShelfBookInfo.bookDesc;
                    }

                    // Single books use slot index 10, while folders use slots 0 to 3.
                    mBookImageView.updateCover(context, 10, com.torbedor.iReader.tools.BitmapUtil.getCoverType(mShelfBookInfo.bookType),
                            desc, mShelfBookInfo.isSelected, false, mShelfBookInfo.isDeleted,
                            mShelfBookInfo.isLocal);
                }


                break;

            default:
                break;
        } // end switch

        Util.setContentDesc(mBookImageView, bookCoverVisibilityEvent);

        //set itemview is Invisible when item is moved.
        if (mShelfBookInfo != null && mShelfBookInfo.bookType != 13) {
            // This runs after the switch, so the dragged position stays hidden even if an earlier
            // branch made it visible. Type 13 books keep the visibility chosen above.
            if (invisibilityorderNumber == position) {
                mBookImageView.setVisibility(View.INVISIBLE);
            } else {
                mBookImageView.setVisibility(View.VISIBLE);
            }
        }

        // 书架名称底部空间：取同一行中最高的文字区域高度
        mBookImageView.setShelfRowBottomTextBlockHeightPx(computeRowHeight(parent, position));

        // Only on API level 15, the first cell is explicitly invalidated to force a redraw.
        if (position == 0 && Build.VERSION.SDK_INT == 15) {
            mBookImageView.invalidate();
        }

        return mBookImageView;

    }

    /**
     * Call this after anything that changes labels, folder contents or grid width; otherwise
     * cached row heights are reused.
     */
    public void clearCache() {
        rowHeightCache.clear();
    }

    @Override
    public void notifyDataSetChanged() {
        // The cache is cleared before observers are told, so the rebind that follows measures
        // fresh heights.
        clearCache();
        super.notifyDataSetChanged();
    }

    @Override
    public void setInVisible(int position) {
        // Takes effect on the next bind of that position; a value no position has, such as the
        // initial -100, shows every cell.
        this.invisibilityorderNumber = position;

    }

    //全选
    @Override
    public void onResult(String folderName) {
        // Null or empty folder names are ignored.
        if (TextUtils.isEmpty(folderName)) return;
        CopyOnWriteArrayList<ShelfBookHolder> folderBooks = CloudSyncManager.getInstance().getFolderBooks(folderName);
        int folderTotalBookCount = folderBooks != null ? folderBooks.size() : 0; // 折叠夹中有成员
        // If any book in the folder is not selected, all are selected; only when every book is
        // already selected are all deselected. Example: 2 of 3 selected selects all 3, while 3 of
        // 3 deselects all.
        boolean addALLSelect = false;
        for (int i = 0; i < folderTotalBookCount; i++) {
            ShelfBookHolder item = folderBooks.get(i);
            if (item != null) {
                Long adult_state = item.id;
                if (!BookshelfEditManager.getInstance().containsId(adult_state)) {
                    addALLSelect = true;
                    break;
                }
            }
        }

        // Applies the single decision from the first pass to every non-null book.
        for (int i = 0; i < folderTotalBookCount; i++) {
            ShelfBookHolder item = folderBooks.get(i);
            if (item != null) {
                if (addALLSelect) {  //全选
                    BookshelfEditManager.getInstance().addBookQuietly(item);
                } else { //解除全选
                    BookshelfEditManager.getInstance().removeBookQuietly(item);
                }
            }
        }
        // One listener notification follows all the quiet changes, then a rebind so folder cells
        // show new selected counts.
        BookshelfEditManager.getInstance().notifyListeners();
        notifyDataSetChanged();
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // Observable.unregisterObserver throws IllegalArgumentException for null, so a null
        // observer is ignored here.
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }
}
