/*
 * Grid adapter that shows bookshelf folders as BookImageFolderView cells. When hasAllItem is set,
 * cell 0 is an extra "all" folder filled from books without a category, and the remaining cells
 * map to ShelfCursor rows shifted by one. For each cell getView queries that folder's books, shows
 * their total count, and fills up to four cover slots from the first rows. It closes the query
 * before returning. getItem returns null and ids are the positions.
 */
package app.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.ui.BookImageFolderView;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.bookshelf.ui.ViewGridMoveToFolder;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

public class FolderGridAdapter extends BaseAdapter {
    private Context context;
    private ShelfCursor shelfCursor;
    private boolean hasAllItem;

    /**
     * Wraps the raw shelf cursor so getCount and getView can read rows by index.
     */
    public FolderGridAdapter(Context context, ViewGridMoveToFolder viewGrid, Cursor shelfItemCur, boolean hasAllItem) {
        this.context = context;
        shelfCursor = new ShelfCursor(context, shelfItemCur);
        this.hasAllItem = hasAllItem;
    }

    @Override
    public int getCount() {
        // 第一项为“全部分类”时数量加一
        return hasAllItem ? shelfCursor.getCursorCount() + 1 : shelfCursor.getCursorCount();
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BookImageFolderView bookCover = null;
        ShelfItem shelfItem = null;
        Cursor folderBooksCur = null;
        
        // A recycled view is reused as is. Either way the root view must be a BookImageFolderView,
        // or the cast fails.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.bookshelf_grid_folder_item, null);
            bookCover = (BookImageFolderView) convertView;
        } else {
            bookCover = (BookImageFolderView) convertView;
        }
        
        bookCover.startCoverAnimations();
        
        if (hasAllItem && position == 0) {
                folderBooksCur = DBAdapter.getInstance().queryAllBookWithoutCategory();
        } else {
        	// Skips the extra "all" cell, e.g. with hasAllItem, position 3 reads row 2.
        	int pos = hasAllItem ? position -1 : position;
            shelfItem = shelfCursor.readRow(pos);
            folderBooksCur = DBAdapter.getInstance().queryShelfItemBooks(shelfItem.itemClass, null, null);
        }
        bookCover.resetState();
        bookCover.setFolder(true);
        
        if (hasAllItem && position == 0) {
            bookCover.setFolderName(APP.getString(R.string.bksh_all_class));
        } else {
            bookCover.setFolderName(shelfItem.itemClass);
        }
        
        // A null query shows a count of 0 and leaves every cover slot unfilled.
        bookCover.setFolderTotalBookCount(folderBooksCur == null ? 0 : folderBooksCur.getCount());
        
        int i = 0;
        if (folderBooksCur != null) {
            // Always four passes, one per slot 0..3. A folder with two books fills slots 0 and 1,
            // then posts an invalidate on each of the two remaining passes.
            while (i < 4) {
                if (folderBooksCur.moveToNext()) {
                    ShelfBookHolder item = DBAdapter.getInstance().creatHolder(folderBooksCur);
                    if (item != null) {
                    	if (item.bookType == 5) {
                    		// 该类型书籍需从目录中补充资源信息
                    		Cursor cursor = null;
                    		try {
								// Catalog columns land in reused holder fields: resource_type into
								// progress, resource_id into chapterIndex, resource_version into
								// percent. Any exception, including a null cursor, leaves the
								// holder as it was created.
								cursor = DBAdapter.getInstance().queryCatalogItemById(item.bookId);
								if (cursor.moveToFirst()) {
									item.progress = cursor.getInt(cursor.getColumnIndex("resource_type"));
									item.resourceName = cursor.getString(cursor.getColumnIndex("resource_name"));
									item.chapterIndex = cursor.getInt(cursor.getColumnIndex("resource_id"));
									item.percent = cursor.getInt(cursor.getColumnIndex("resource_version"));
								}
							} catch (Exception e) {
								// 目录信息查询失败时忽略
							} finally {
								Util.close(cursor);
							}
                    	}
                      	// 类型为12且封面为默认封面路径时清空封面
                    	item.bookDesc = item.bookType == 12 && PATH.getBookCoverPath(item.bookPath).equals(item.bookDesc) ? "" : item.bookDesc;
                    	BookSHUtil.setShelfRecommend(item);
                        bookCover.addBookHolder(item);
                        // Each case makes the same call with its slot index, giving the type's
                        // default cover and the holder's bookDesc, selection, deletion and local
                        // flags.
                        switch (i) {
                        case 0:
                        	 bookCover.updateCover(context, i, BitmapUtil.getDefaultCover(item.bookType),
                                     item.bookDesc, item.isSelected, false, item.isDeleted, item.isLocal);

                            break;
                        case 1:
                        	 bookCover.updateCover(context, i, BitmapUtil.getDefaultCover(item.bookType),
                                     item.bookDesc, item.isSelected, false, item.isDeleted, item.isLocal);

                            break;
                        case 2:
                        	bookCover.updateCover(context, i, BitmapUtil.getDefaultCover(item.bookType),
                                    item.bookDesc, item.isSelected, false, item.isDeleted, item.isLocal);

                            break;
                        case 3:
                            bookCover.updateCover(context, i, BitmapUtil.getDefaultCover(item.bookType),
                                    item.bookDesc, item.isSelected, false, item.isDeleted, item.isLocal);

                            break;
                        }
                    }
                } else {
                    bookCover.postInvalidate();
                }

                i++;
            }
        }
        
        // The folder query is opened on every getView call and closed here once the slots are
        // filled.
        if(folderBooksCur != null) {
        	folderBooksCur.close();
        }

        return bookCover;
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // A null observer is ignored instead of being passed to the base class's unregistration.
        if (observer != null)
            super.unregisterDataSetObserver(observer);
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
