/*
 * Pop-up window with a single-choice list of folder shortcuts (PathItem) that reports the tapped
 * entry to an OnPathSelectListener. The inner PathAdapter reads the items list on every call, and
 * the constructor stores the caller's list by reference. Of the methods that change the list, only
 * the two remove methods notify the adapter, so call refresh after addItem or loadPaths. loadPaths
 * puts the storage card entry, the built-in library or cover folder and a saved custom folder at
 * the top, reading preferences under a key chosen by image mode. setOnItemClickListener needs
 * listView, which every constructor sets through bindView.
 */
package com.torbedor.iReader.ui.extension.pop;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.SDCARD;
import com.torbedor.iReader.ui.view.widget.base.BasePopWindow;
import com.torbedor.read.edu.R;

import java.io.File;
import java.util.LinkedList;

public class FilePathPopup extends BasePopWindow {

    /**
     * In loadPaths this picks the cover folder and the image-path preference key instead of the
     * book ones. Only the first constructor sets it; otherwise it stays false.
     */
    private boolean isImageMode;
    private Context context;
    private ListView listView;
    /**
     * While this is null the adapter reports zero rows; addItem and loadPaths create it on first
     * use.
     */
    private LinkedList<PathItem> items;
    private PathAdapter adapter;
    private OnPathSelectListener itemListener;
    private int maxValue;// 最大值

    public FilePathPopup(View contentView, LinkedList<PathItem> items, Context context, boolean isCoverMode) {
        super(contentView);
        this.context = context;
        this.items = items;
        this.isImageMode = isCoverMode;
        bindView(contentView);
    }

    public FilePathPopup(View contentView, int width, int height) {
        super(contentView, width, height);
        bindView(contentView);
    }

    public FilePathPopup(View contentView, int width, int height, boolean focusable) {
        super(contentView, width, height, focusable);
        bindView(contentView);
    }

    @Override
    public void initialize() {

    }

    @Override
    public void bindView(View conentView) {
        setAnimationStyle(android.R.style.Animation_Toast);
        setBackgroundDrawable(new BitmapDrawable());
        listView = conentView.findViewById(R.id.file_local_path_list_id);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setSmoothScrollbarEnabled(true);
        listView.setFastScrollEnabled(true);
        // A zero cache hint and a transparent selector mean scrolling and pressing draw no colored
        // layer over the pop-up's background.
        listView.setCacheColorHint(0);
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        adapter = new PathAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    public void handleTouch(View v, MotionEvent event) {

    }

    @Override
    public void onClick(View v) {

    }

    /**
     * 获取第一层路径
     */
    public PathItem getFristItem() {
        // Returns null only when there is no list; an empty list makes getFirst throw
        // NoSuchElementException.
        if (items == null) {
            return null;
        }
        return (PathItem) items.getFirst();
    }

    /**
     * 获取最后路径的层级
     */
    public int getLastItem() {
        // A missing list gives 0, the same as a level-0 entry; an empty list makes get(-1) throw
        // IndexOutOfBoundsException.
        if (items == null) {
            return 0;
        }
        return items.get(items.size() - 1).level;
    }

    /**
     * isFrist true puts the item at the top and false at the bottom. The adapter is not told, so
     * the new row appears only after refresh.
     */
    public void addItem(PathItem item, boolean isFrist) {
        if (items == null) {
            items = new LinkedList<FilePathPopup.PathItem>();
        }
        if (isFrist) {
            items.addFirst(item);
        } else {
            items.addLast(item);
        }
    }

    public void setOnItemClickListener(OnPathSelectListener listener) {
        this.itemListener = listener;
        // The click resolves the row through the adapter by position, so the reported item is
        // whatever the list holds at that index at click time.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                PathItem item = (PathItem) adapter.getItem(arg2);
                itemListener.onPathSelect(item);
            }
        });
    }

    public class PathAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items == null ? null : items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PathItem item = items.get(position);

            ViewHolder mHolder = null;
            // New rows are inflated without a parent, and their holder is attached as the tag at
            // the end. Recycled rows reuse that holder.
            if (convertView == null) {
                mHolder = new ViewHolder();
                LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = mInflater.inflate(R.layout.file_path_item, null);
                mHolder.imageView = convertView.findViewById(R.id.path_item_img);
                mHolder.textView = convertView.findViewById(R.id.path_item_text);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }
            mHolder.textView.setText(item.title);
            // Storage entries are indented by one icon width and folders by two (shifting left by
            // 1 doubles it). For example, a 48 px icon gives 48 px versus 96 px. Padding is set on
            // every bind because rows are reused.
            if (item.isStorage) {
                mHolder.imageView.setBackgroundResource(R.drawable.local_sd);
                convertView.setPadding(mHolder.imageView.getBackground().getIntrinsicWidth(), 10, 10, 20);
            } else {
                mHolder.imageView.setBackgroundResource(R.drawable.file_type_folder_little);
                convertView.setPadding(mHolder.imageView.getBackground().getIntrinsicWidth() << 1, 10, 10, 20);
            }
            convertView.setTag(mHolder);
            return convertView;
        }

    }

    public class ViewHolder {
        public TextView textView;
        public ImageView imageView;
    }

    /**
     * 导入路径参数对象
     */
    public static class PathItem {
        public String title;
        public String path;
        public boolean isStorage;
        public int level;
    }

    /**
     * 加载路径列表
     */
    public void loadPaths() {
        if (items == null) {
            items = new LinkedList<PathItem>();
        }
        // The saved custom folder comes from preferences, with a separate key in image mode; a
        // missing key reads as "".
        String path = isImageMode ? SPHelper.getInstance().getString("localSettingImagePath", "")
                : SPHelper.getInstance().getString("localSettingPath", "");
        File file = new File(path);
        // The saved folder is listed only if it is set and still exists on disk. Otherwise its
        // preference is reset to "", so later loads skip it.
        if (!path.equals("") && file.exists()) {
            PathItem myPath = new PathItem();
            myPath.isStorage = true;
            myPath.title = APP.getResources().getString(R.string.file_my_path);
            myPath.level = 0;
            myPath.path = path;
            items.add(0, myPath);
        } else {
            if (isImageMode) {
                SPHelper.getInstance().setString("localSettingImagePath", "");
            } else {
                SPHelper.getInstance().setString("localSettingPath", "");
            }
        }
        // 设置扫描路径标识
        PathItem storage = new PathItem();
        storage.isStorage = true;
        storage.title = APP.getString(R.string.storege_card_none);
        storage.level = 0;
        storage.path = SDCARD.getStorageDir();

        // 默认自带书籍的路径
        PathItem myLibrary = new PathItem();
        myLibrary.level = 0;
        myLibrary.isStorage = true;
        if (isImageMode) {
            myLibrary.title = APP.getResources().getString(R.string.file_my_cover);
            myLibrary.path = PATH.getCoverDir();
        } else {
            myLibrary.title = APP.getResources().getString(R.string.file_my_library);
            myLibrary.path = PATH.getBookDir();
        }
        // Each entry is inserted at index 0, so the final order is storage, library or cover
        // folder, saved folder, then anything already in the list. Calling loadPaths again adds
        // these entries a second time.
        items.add(0, myLibrary);

        items.add(0, storage);
        setBackgroundDrawable(new BitmapDrawable());
    }

    /**
     * 刷新适配器
     */
    public void refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * 删除一个选定Item
     */
    public void removeItem(PathItem item) {
        // The first visible row is recorded before removal and restored afterward, so the list
        // keeps its scroll place instead of jumping to the top.
        int pos = listView.getFirstVisiblePosition();
        if (items == null) {
            return;
        }
        // PathItem does not override equals, so only the same object instance is found and
        // removed.
        if (items.contains(item)) {
            items.remove(item);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            listView.setSelection(pos);
        }

    }

    /**
     * 通过外部指定路径 删除一个选定Item
     */
    public void removeItemByPath(String path) {
        int pos = listView.getFirstVisiblePosition();
        if (items == null) {
            return;
        }
        // Only the first entry whose path matches is removed. The break right after remove is
        // needed, because changing a LinkedList while its for-each loop continues throws
        // ConcurrentModificationException. An entry with a null path throws NullPointerException
        // here.
        for (PathItem item : items) {
            if (item.path.equals(path)) {
                items.remove(item);
                break;
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            listView.setSelection(pos);
        }

    }

    public void setMax(int max) {
        // Only the magnitude is kept, so -5 and 5 both store 5. Integer.MIN_VALUE stays negative
        // because Math.abs overflows on it.
        this.maxValue = Math.abs(max);
    }

    public static interface OnPathSelectListener {
        void onPathSelect(PathItem item);
    }

}
