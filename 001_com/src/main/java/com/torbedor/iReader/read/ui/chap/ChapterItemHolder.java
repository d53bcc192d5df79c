/*
 * Holds the views of one table-of-contents row and draws it from the bound ChapterListItem:
 * indentation by level, an expand arrow for level-1 chapters that have children, and a colour and
 * alpha chosen by selection and availability. The adapter calls bind and then refresh on every
 * bind. Taps on the arrow or the title are turned into ACTION_EXPAND or ACTION_SELECT and passed
 * to the listener set by the adapter. The holder implements the listener interface itself only to
 * forward those events.
 */
package com.torbedor.iReader.read.ui.chap;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.read.Book.EpubBook;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import app.core.ChapterListItem;
import app.core.ColorUtils;
import app.core.OnlineBookReader;

public class ChapterItemHolder implements View.OnClickListener, ChapterExpandAdapter.OnItemActionListener {
    private ChapterExpandAdapter.OnItemActionListener itemListener;
    public View rootView;
    public View itemLayout;
    public TextView contentView;
    public View expandButton;
    public ImageView expandIcon, divider;
    public int normalColor;
    private int indent;

    public ChapterListItem chapter;
    public ChapterItem selectedChapter;
    public AbstractBook book;

    /**
     * Set while the arrow rotation runs, so updateView does not snap the rotation back in the
     * middle of the animation.
     */
    private boolean animating = false;

    public int position;

    public ChapterItemHolder(View convertView) {
        indent = Util.dipToPixel(APP.getAppContext(), 15);
        rootView = convertView;
        itemLayout = convertView.findViewById(R.id.fl_item_layout);
        contentView = (TextView) convertView.findViewById(R.id.item_content_id);
        expandButton = convertView.findViewById(R.id.fl_item_expand_btn);
        expandIcon = (ImageView) convertView.findViewById(R.id.item_expand_btn);
        divider = (ImageView) convertView.findViewById(R.id.item_div);
        expandButton.setOnClickListener(this);
        contentView.setOnClickListener(this);
    }

    /**
     * 目录展开时箭头的动画
     *
     * @param targetRotation 目标角度
     */
    public void animateExpandIcon(int targetRotation) {
        // Pivots on the icon's centre (half width and half height), so the arrow turns in place.
        expandIcon.setPivotX((expandIcon.getWidth() >> 1));
        expandIcon.setPivotY((expandIcon.getHeight() >> 1));
        // Starts from the current rotation instead of a fixed angle, so a tap during a running
        // animation continues from wherever the arrow is.
        ObjectAnimator anim = ObjectAnimator.ofFloat(expandIcon, "rotation",
                expandIcon.getRotation(), targetRotation);
        anim.setDuration(250);
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                animating = false;
            }
        });

        anim.start();
    }

    /**
     * Draws as not selected, so the dimming branch of updateView always applies when it is
     * reached.
     */
    public void refresh() {
        updateView(false);
    }

    public void updateView(boolean selected) {
        // With no chapter bound, the row content is hidden rather than showing stale data.
        if (chapter == null) {
            itemLayout.setVisibility(View.GONE);
            return;
        }
        itemLayout.setVisibility(View.VISIBLE);

        String title = chapter.title;

        // When the read config's mLanguage flag is set, the title text goes through
        // core.convertStrFanJian before it is shown.
        if (ConfigMgr.getInstance().getReadConfig().mLanguage) {
            title = core.convertStrFanJian(title, 1);
        }

        contentView.setText(title);
        // Indents 15dp for each level below 1, so a level-3 chapter gets 30dp of left padding and
        // a level-1 chapter gets none.
        itemLayout.setPadding((chapter.level - 1) * indent, 0, 0, 0);

        if (chapter.level > 1) {
            expandIcon.setVisibility(View.INVISIBLE);
        } else {
            if (chapter.hasChildren) {
                expandIcon.setVisibility(View.VISIBLE);
                if (!animating) {
                    // 180 degrees means expanded and 90 means collapsed, the same angles onClick
                    // animates between.
                    expandIcon.setRotation(chapter.expanded ? 180 : 90);
                }
            } else {
                expandIcon.setVisibility(View.INVISIBLE);
            }
        }

        int color = normalColor;
        float alpha = 1;
        // Chapters are matched by getId(). The selected chapter gets the accent colour at full
        // alpha; otherwise, a chapter that is available, or that needs repair in an
        // OnlineBookReader, or that hasNoCatalogChapter in an EpubBook, is drawn at 0.3 alpha
        // unless selected is true.
        if (selectedChapter != null && selectedChapter.getId() == chapter.getId()) {
            color = Util.getNightColorV2(contentView.getResources().getColor(R.color.color_common_text_accent));
        } else if (chapter.available || ((selectedChapter == null || selectedChapter.getId() != chapter.getId()) &&
                ((book instanceof OnlineBookReader && OnlineBookReader.needsRepair(book.getBookItem().mFile, chapter.getId())) ||
                        (book instanceof EpubBook && ((EpubBook) book).hasNoCatalogChapter(chapter.getId()))))) {
            if (!selected) {
                alpha = 0.3f;
            }
        }

        contentView.setAlpha(alpha);
        contentView.setTextColor(color);
        ColorUtils.setViewColor(expandIcon, color, alpha);
        // The divider always uses normalColor at 0.25 alpha, whatever the selection state.
        ColorUtils.setViewColor(divider, normalColor, 0.25f);

    }

    public void bind(ChapterListItem chapter1, ChapterItem selectChapter, int pos, AbstractBook readerBook, int normalColor) {
        chapter = chapter1;
        selectedChapter = selectChapter;
        this.position = pos;
        this.book = readerBook;
        this.normalColor = normalColor;
    }

    @Override
    public void onClick(View v) {
        if (v == expandButton) {// 展开
            // Animates toward the state after the toggle: from expanded (180) to 90, or from
            // collapsed to 180. It runs before expanded is flipped.
            animateExpandIcon(chapter.expanded ? 90 : 180);
            chapter.expanded = !chapter.expanded;

            onItemAction(ACTION_EXPAND, null, null, position, 0, chapter);
        } else if (v == contentView) {// 选择
            onItemAction(ACTION_SELECT, null, null, position, 0, chapter);
        }
    }

    @Override
    public void onItemAction(int action, View v1, View v2, int p2, int p3, Object obj) {
        if (itemListener != null) {
            itemListener.onItemAction(action, v1, v2, p2, p3, obj);
        }
    }

    public void setOnItemClickListener(ChapterExpandAdapter.OnItemActionListener listener) {
        itemListener = listener;
    }
}
