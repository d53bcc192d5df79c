/*
 * The shelf's bottom edit bar, inflated from layout_bottom_edit, with delete, move-to and detail
 * buttons. The three buttons share one click handler, which passes the clicked button to a single
 * ShelfActionClickListener. The buttons are told apart by their Integer tags 1, 2 and 3. Enabling
 * or disabling a button also covers its direct children and sets its icon tint. Detail is enabled
 * only when the edit manager holds exactly one item.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbedor.read.edu.R;

import app.core.ShelfActionClickListener;

public class BottomEditLayout extends FrameLayout {
    /**
     * Icon tint colours for the enabled and disabled states, applied with SRC_IN so they replace
     * the icon's own colours.
     */
    private static final int COLOR_ENABLED = -16777216;
    private static final int COLOR_DISABLED = 1493172224;
    private ViewGroup deleteButton;
    private TextView deleteText;
    private ImageView deleteIcon;

    private ViewGroup moveToButton;
    private ImageView moveToIcon;
    private ViewGroup detailButton;
    private ImageView detailIcon;
    private ShelfActionClickListener bottomClickListener;
    /**
     * A click made while no listener is set is ignored.
     */
    private View.OnClickListener clickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(BottomEditLayout.this.bottomClickListener != null) {
                BottomEditLayout.this.bottomClickListener.onClick(view);
            }
        }
    };

    public BottomEditLayout(Context context) {
        super(context);
        this.initView(context);
    }

    public BottomEditLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initView(context);
    }

    /**
     * Only direct children are switched, not deeper descendants. A group that is none of the three
     * buttons gets no tint change.
     */
    private void setGroupEnabled(ViewGroup group, boolean enabled) {
        group.setEnabled(enabled);

        for(int i = 0; i < group.getChildCount(); ++i) {
            View child = group.getChildAt(i);
            child.setEnabled(enabled);
        }

        int color = enabled? COLOR_ENABLED:COLOR_DISABLED;
        if(group == this.deleteButton) {
            this.deleteIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        } else if(group == this.moveToButton) {
            this.moveToIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        } else if(group == this.detailButton) {
            this.detailIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    private boolean getDetailEnabled() {
        // Zero selected items or more than one both disable detail.
        return BookshelfEditManager.getInstance().getEditSize() == 1;
    }

    private void initView(Context context) {
        // Because attachToRoot is true, root is this layout and the lookups search the freshly
        // inflated children.
        View root = LayoutInflater.from(context).inflate(R.layout.layout_bottom_edit, this, true);
        this.deleteButton = (ViewGroup)root.findViewById(R.id.btn_delete);
        this.moveToButton = (ViewGroup)root.findViewById(R.id.btn_move_to);
        this.detailButton = (ViewGroup)root.findViewById(R.id.btn_detail);
        this.deleteText = (TextView)root.findViewById(R.id.tv_delete);
        this.deleteIcon = (ImageView)root.findViewById(R.id.iv_delete);
        this.moveToIcon = (ImageView)root.findViewById(R.id.iv_move_to);
        this.detailIcon = (ImageView)root.findViewById(R.id.iv_detail);
        // The listener receives the clicked group itself and can read these tags to tell delete
        // (1), move-to (2) and detail (3) apart.
        this.deleteButton.setTag(Integer.valueOf(1));
        this.moveToButton.setTag(Integer.valueOf(2));
        this.detailButton.setTag(Integer.valueOf(3));
        this.deleteButton.setOnClickListener(this.clickHandler);
        this.moveToButton.setOnClickListener(this.clickHandler);
        this.detailButton.setOnClickListener(this.clickHandler);

    }

    public void setCountViewEnabled(boolean enabled) {
        this.setGroupEnabled(this.deleteButton, enabled);
        this.setGroupEnabled(this.moveToButton, enabled);
        // Detail needs both the caller's flag and a single selection. Passing true while two items
        // are selected still disables detail.
        this.setGroupEnabled(this.detailButton, enabled && this.getDetailEnabled());
    }

    public void setDeleteCount(int uerBookCount) {
        this.deleteText.setText(R.string.public_remove);
    }


    /**
     * Passing null makes every later button click do nothing.
     */
    public void setIBottomClickListener(ShelfActionClickListener listener) {
        this.bottomClickListener = listener;
    }
}
