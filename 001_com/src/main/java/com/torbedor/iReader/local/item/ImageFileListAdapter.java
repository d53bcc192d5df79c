/*
 * Supplies rows for an image file list. Loaded items are drawn by the base class's getLabelView;
 * other items use the file_browser_item_image layout with name, size, icon and an apply toggle. A
 * folder shows its child count and hides the toggle. Tapping the toggle flips the item's checked
 * flag, calls clearSelectionExcept with the item's path, and sends message 808 to the handler
 * carrying that path, or an empty string once unchecked.
 */
package com.torbedor.iReader.local.item;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.local.ui.LocalIconImageView;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.ui.extension.view.CompoundButton_EX;
import com.torbedor.read.edu.R;

import java.util.ArrayList;

import app.core.BookFile;

public class ImageFileListAdapter extends LocalFileAdapter {

    public ImageFileListAdapter(Context context, Handler handler, ArrayList<BookFile> items, int viewMode) {
        super(context, handler, items, viewMode);
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(int index, View convertView, ViewGroup parent) {
        // An empty list or an index past the end returns convertView unchanged, which may be null.
        if (items == null || items.size() <= 0 || index >= items.size())
            return convertView;

        final BookFile item = items.get(index);
        if (item.isLoaded()) {
            convertView = getLabelView(index, convertView, parent);
        } else {
            // A recycled view is reused only if it holds that icon id; otherwise a fresh row is
            // inflated.
            if (convertView == null || convertView.findViewById(androidx.media.R.id.icon) == null) {
                convertView = inflater.inflate(R.layout.file_browser_item_image, null);
            }
            bindItemView(convertView, item);
            convertView.setTag(item);
        }
        return convertView;
    }

    @SuppressLint({ "DefaultLocale", "SetTextI18n" })
    private void bindItemView(View convertView, final BookFile item) {
        LocalIconImageView icon = (LocalIconImageView) convertView.findViewById(R.id.local_icon);
        final CompoundButton_EX checkBox;
        checkBox = (CompoundButton_EX) convertView.findViewById(R.id.defualt_compoundButton);

        TextView name = (TextView) convertView.findViewById(R.id.image_name_t);
        TextView size = (TextView) convertView.findViewById(R.id.image_type);
        String nameStr = item.name;
        name.setText(nameStr);

        // Bytes divided by 1024 gives KB. 512,000 bytes is 500 KB and shows "500.00KB"; 3,145,728
        // bytes is 3072 KB, which is 1024 or more, so it shows "3.00MB". Folders compute this too
        // but do not use it.
        double imageSize = item.file.length() / (1024D);
        if (item.isFolder()) {
            icon.setSrcBitmap(R.drawable.file_type_folder);
            checkBox.setVisibility(View.INVISIBLE);

            // For folders item.size is printed as a whole number followed by the item label.
            size.setText(String.format("%d", item.size) + APP.getString(R.string.item));
        } else {
            if (imageSize < 1024)
                size.setText(String.format("%.2fKB", imageSize));
            else
                size.setText(String.format("%.2fMB", imageSize / 1024));

            checkBox.setVisibility(View.VISIBLE);
            icon.setSrcBitmapPath(item.getFullPath());

            // State and listener are set again on every bind, because a recycled row may still
            // show another item's state.
            checkBox.setChecked(item.checked);
            if (item.checked) {
                checkBox.setText(APP.getResources().getString(R.string.btn_apply_ed));
            } else {
                checkBox.setText(APP.getResources().getString(R.string.btn_apply));
            }
            checkBox.setColorStateList();
            checkBox.setBackgroundDrawable(ThemeManager.getInstance().getDrawable(R.drawable.default_btn_selector_c));
            checkBox.setFocusable(false);
            checkBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The model flag flips first, and the button and text then follow it.
                    item.checked = !item.checked;
                    checkBox.setChecked(item.checked);
                    if (item.checked) {
                        checkBox.setText(APP.getResources().getString(R.string.btn_apply_ed));
                    } else {
                        checkBox.setText(APP.getResources().getString(R.string.btn_apply));
                    }
                    // Runs after the flag changes, so it receives this item's path with its new
                    // state already set.
                    clearSelectionExcept(item.getFullPath());
                    if (handler != null) {
                        Message msg = Message.obtain();
                        msg.what = 808;
                        msg.arg2 = R.id.defualt_compoundButton;
                        // arg2 names the button, and obj is the full path when the item is now
                        // checked or "" when it is unchecked.
                        msg.obj=item.checked?item.getFullPath():"";
                        handler.sendMessage(msg);
                    }
                }
            });
        }
    }

}
