/*
 * Dim-backed dialog menu with two entries, import and my books, placed below an anchor view and
 * right-aligned with it. The constructor builds the dialog from its layout once. Both entries
 * dismiss first, then call the listener set through setOnMenuItemClickListener. The listener is
 * read at click time, so it can be set after construction. showAt sizes and positions the window
 * only when the dialog is not already showing.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.torbedor.read.edu.R;

/**
 * BookshelfMorePopup - bookshelf "more" popup menu with the import and my-books items.
 */
public class BookshelfMorePopup {

    /**
     * Fixed window width in pixels from resources, also used to right-align the popup.
     */
    private int popupWidth;


    /**
     * Static accessor that returns the listener currently set on the given instance, which may be
     * null.
     */
    public static MenuItemClickListener getListener(BookshelfMorePopup instance) {
        return instance.listener;
    }

    public interface MenuItemClickListener {
        void onImport();
        void onMyBooks();
    }

    private MenuItemClickListener listener;


    private Dialog dialog;

    public BookshelfMorePopup(Context context) {
        popupWidth = context.getResources().getDimensionPixelSize(R.dimen.more_popup_width);

        dialog = new Dialog(context, R.style.MorePopupDialogTheme);
        View menuView = LayoutInflater.from(context).inflate(R.layout.popup_bookshelf_more, null);
        dialog.setContentView(menuView);
        // Touching outside the menu cancels it without calling the listener.
        dialog.setCanceledOnTouchOutside(true);

        View menuImport = menuView.findViewById(R.id.menu_item_import);
        View menuMyBooks = menuView.findViewById(R.id.menu_item_my_books);

        menuImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onImport();
                }
            }
        });

        menuMyBooks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onMyBooks();
                }
            }
        });
    }

    public void showAt(View anchorView) {
        // Calling showAt while the dialog is showing does nothing, not even repositioning.
        if (dialog != null && !dialog.isShowing()) {
            int[] location = new int[2];
            anchorView.getLocationOnScreen(location);
            int anchorRight = location[0] + anchorView.getWidth();
            int anchorBottom = location[1] + anchorView.getHeight();

            // Shown first; size and position are then applied to the live window through its
            // attributes.
            dialog.show();

            Window window = dialog.getWindow();
            if (window != null) {
                // set dim.
                window.setDimAmount(0.5f);
                // dim behind.
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                // transparent.
                window.setBackgroundDrawable(new ColorDrawable(0x00000000));

                // status bar height.
                int statusBarHeight = 0;
                // Status bar height from the platform's status_bar_height dimen; it stays 0 if
                // that resource is not found.
                int resId = anchorView.getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resId > 0) {
                    statusBarHeight = anchorView.getResources().getDimensionPixelSize(resId);
                }

                WindowManager.LayoutParams lp = window.getAttributes();
                lp.width = popupWidth;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                lp.gravity = Gravity.TOP | Gravity.LEFT;

                // 右对齐到按钮右边缘
                lp.x = anchorRight - popupWidth;
                // 定位到按钮下方（Y 减去状态栏高度）+ 额外间距 4dp
                int gap = (int) (4 * anchorView.getResources().getDisplayMetrics().density);
                // Example: anchor right 1040, width 400, anchor bottom 200, status bar 60 and
                // density 3 give x = 640, gap = 12 and y = 200 - 60 + 12 = 152.
                lp.y = anchorBottom - statusBarHeight + gap;

                window.setAttributes(lp);
            }
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * Does nothing when the dialog is not showing, so the click handlers can call it without
     * checking.
     */
    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void setOnMenuItemClickListener(MenuItemClickListener menuItemClickListener) {
        this.listener = menuItemClickListener;
    }
}
