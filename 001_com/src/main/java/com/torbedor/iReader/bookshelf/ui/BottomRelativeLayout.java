/*
 * Draws the bookshelf's bottom action bar: it inflates five action areas and a count badge into
 * itself, tags each action with an integer code, and passes every click on those areas to one
 * ShelfActionClickListener that can be set at any time. Callers update the badge with
 * setDeleteCount and enable or disable single actions, or the whole bar, through
 * setEnabledRecursively, which walks down each view tree.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.ThemeLinearLayout;
import com.torbedor.read.edu.R;

import app.core.ShelfActionClickListener;

public class BottomRelativeLayout extends ThemeLinearLayout {

    /**
     * Badge showing a count; it is hidden while the count is zero.
     */
    private TextView countText;
    private View moveLayout;
    private View deleteLayout;
    private View shareLayout;
    private View booklistLayout;
    private View detailLayout;
    /**
     * Stays null until setIBottomClickListener is called; clicks made before then are dropped.
     */
    private ShelfActionClickListener bottomClickListener;

    public BottomRelativeLayout(Context context) {
        super(context);
        initView(context);
    }

    public BottomRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as root attaches the layout's children here, so the findViewById
        // lookups below must come after this call.
        mInflater.inflate(R.layout.bookshelf_bottom_bar_content, this);
        countText = findViewById(R.id.tv_count);
        Util.setContentDesc(countText, "bookshelf_delete_num");

        deleteLayout = findViewById(R.id.tv_delete_layout);
        moveLayout = findViewById(R.id.tv_move_layout);
        shareLayout = findViewById(R.id.tv_share_layout);
        booklistLayout = findViewById(R.id.tv_add_to_booklist_layout);
        detailLayout = findViewById(R.id.tv_detail_layout);

        // tags identify the pressed action for the bottom click listener
        deleteLayout.setTag(Integer.valueOf(1));
        // The codes are not contiguous: delete 1, move 2, detail 3, share 4, booklist 6, with no 5
        // assigned here.
        moveLayout.setTag(Integer.valueOf(2));
        shareLayout.setTag(Integer.valueOf(4));
        booklistLayout.setTag(Integer.valueOf(6));
        detailLayout.setTag(Integer.valueOf(3));

        // All five areas share one listener, so the pressed view (and its tag) is the only thing
        // that tells them apart.
        deleteLayout.setOnClickListener(clickListener);
        moveLayout.setOnClickListener(clickListener);
        shareLayout.setOnClickListener(clickListener);
        booklistLayout.setOnClickListener(clickListener);
        detailLayout.setOnClickListener(clickListener);

        Drawable resources = APP.getResources().getDrawable(R.drawable.bookshelf_edit_del_bg);
        countText.setBackgroundDrawable(resources);
    }

    /**
     * Reads the field on each click rather than capturing it, so a listener set or replaced later
     * takes effect at once.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (bottomClickListener != null) {
                bottomClickListener.onClick(v);
            }
        }
    };

    /**
     * Android does not pass setEnabled down to children, so this visits the whole subtree
     * depth-first and sets the same state on every view.
     */
    public void setEnabledRecursively(View root, boolean enable) {
        root.setEnabled(enable);

        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                setEnabledRecursively(group.getChildAt(i), enable);
            }
        }
    }

    public void setBooklistEnable(boolean enable) {
        if (booklistLayout != null) {
            setEnabledRecursively(booklistLayout, enable);
        }
    }

    @SuppressLint("SetTextI18n")
    public void setDeleteCount(int count) {
        // Only exactly zero hides the badge; a negative count is shown as its text, e.g. -1
        // becomes "-1".
        if (count == 0) {
            countText.setVisibility(View.GONE);
        } else {
            countText.setVisibility(View.VISIBLE);
            countText.setText(count + "");
        }
    }

    public void setIBottomClickListener(ShelfActionClickListener bottomClickListener) {
        this.bottomClickListener = bottomClickListener;
    }

    public void setShareEnable(boolean enable) {
        if (shareLayout != null) {
            setEnabledRecursively(shareLayout, enable);
        }
    }

    /**
     * Applies to the whole bar, so all five actions and the badge change together.
     */
    public void setViewBg(boolean enable) {
        setEnabledRecursively(this, enable);
    }
}
