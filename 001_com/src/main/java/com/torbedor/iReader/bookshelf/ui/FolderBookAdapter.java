/*
 * Grid adapter for the books inside one folder. It is backed directly by the holder list it is
 * given, not by CloudSyncManager. Each cell is a BookImageFolderView inflated from a layout and
 * bound like a single shelf book, with edit mode and selection from BookshelfEditManager. The
 * position set by setInVisible is hidden during a drag. updateFolders swaps the list and rebinds,
 * and isAllSelected checks the whole list against the edit manager's ids.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.core.ShelfBookHolder;
import app.core.VisibilityControl;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 书架文件夹内书籍的网格适配器
 */

public class FolderBookAdapter extends BaseAdapter implements VisibilityControl {

    private Context context;
    /**
     * Dragged position to hide; -100 matches no position, so every cell shows until setInVisible
     * is called.
     */
    private int invisibilityorderNumber = -100;
    private int defaultcolumn = -1;

    /**
     * The list is read on every getCount and getView call, so a refresh picks up its current
     * contents.
     */
    private CopyOnWriteArrayList<ShelfBookHolder> folders;

    public FolderBookAdapter(Context context, CopyOnWriteArrayList<ShelfBookHolder> folders) {
        this.context = context;
        this.folders = folders;
    }

    @Override
    public int getCount() {
        // A null list shows an empty grid.
        return folders == null ? 0 : folders.size();
    }

    @Override
    public Object getItem(int position) {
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
        BookImageFolderView bookImageView = null;
        if (null == convertView) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so the cell takes the layout params the grid supplies.
            bookImageView = (BookImageFolderView) inflater.inflate(R.layout.bookshelf_grid_folder_item, null);
        } else {
            bookImageView = (BookImageFolderView) convertView;
        }
        int bookId = -1;//获取数据库书籍ID
        // 移动到其它位置，取消当前动画，防止闪烁
        bookImageView.startCoverAnimations();
        // The previous first holder's bookId is captured before resetState and decides whether
        // animation values are cleared.
        if (bookImageView.getBookHolder(0) != null) {
            bookId = bookImageView.getBookHolder(0).bookId;
        }
        //<< 设置 BookImageView 状态
        bookImageView.resetState();
        ShelfBookHolder info = null;
        // With a null list, info stays null and the view is only reset.
        if (folders != null)
            info = folders.get(position);
        if (info != null) {
            if (info.bookId != bookId) {
                //清空动画属性
                bookImageView.resetCoverAnimValues();
            }

            bookImageView.setFolderName(info.localUrl);
            if (BookshelfEditManager.getInstance().getShelfMode() == BookShelfFragment.ShelfMode.Edit_Normal
                    || BookshelfEditManager.getInstance().getShelfMode() == BookShelfFragment.ShelfMode.Eidt_Drag) {
                // In either edit mode, selected books get Selected status and are passed to
                // updateBook; the rest get Edit.
                if (BookshelfEditManager.getInstance().containsId(info.id)) {
                    // 选中book
                    bookImageView.setmImageStatus(BookImageView.ImageStatus.Selected);
                    BookshelfEditManager.getInstance().updateBook(info);
                } else {
                    bookImageView.setmImageStatus(BookImageView.ImageStatus.Edit);
                }
            } else {
                bookImageView.setmImageStatus(BookImageView.ImageStatus.Normal);
            }
            BookSHUtil.setShelfRecommend(info);
            bookImageView.addBookHolder(info);
            String desc = "";
            String bookCoverPath = PATH.getBookCoverPath(info.bookPath);
            // Type 12 books whose description equals their cover path get a blank description,
            // written back into the shared holder.
            if ((info.bookType == 12) && bookCoverPath.equals(info.bookDesc)) {
                desc = "";
            } else {
                desc = info.bookDesc;
            }
            info.bookDesc = desc;
            // Slot 10 is the same single-cover index the shelf adapter uses for books.
            bookImageView.updateCover(context, 10, com.torbedor.iReader.tools.BitmapUtil.getCoverType(info.bookType), desc, info.isSelected,
                    false, info.isDeleted, info.isLocal);
            Util.setContentDesc(bookImageView, "bookself_folder_ebook_cover");
        }

        //set itemview is Invisible when item is moved.
        if (position == invisibilityorderNumber) {
            // Unlike the shelf adapter, this check also runs when info is null.
            bookImageView.setVisibility(View.INVISIBLE);
        } else {
            bookImageView.setVisibility(View.VISIBLE);
        }

        if (position == 0 && Build.VERSION.SDK_INT == 15) {
            bookImageView.invalidate();
        }

        return bookImageView;
    }

    @Override
    public void setInVisible(int position) {
        this.invisibilityorderNumber = position;

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }

    public void updateFolders(CopyOnWriteArrayList<ShelfBookHolder> folders) {
        this.folders = folders;
        // Observers rebind every cell from the new list.
        this.notifyDataSetChanged();
    }


    /**
     * Returns true for an empty or null list, since the loop does not run. Any exception, such as
     * from a null entry, gives false.
     */
    public boolean isAllSelected() {
        try {
            for (int i = 0; i < getCount(); i++) {
                ShelfBookHolder folder = folders.get(i);
                if (!BookshelfEditManager.getInstance().containsId(folder.id)) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
        }
        return false;
    }

}
