/*
 * Shows a reading-progress panel with a stepping seek bar that moves through the book either by
 * page index or by a percentage scaled to 0–10000, plus a position label and the chapter name at
 * that position. init must run first to store the reader core and compute the range and position.
 * The listener setters come next, then build, which wires the views from those fields and ends
 * with onChangeDivideStatus to fill them. Seek-bar callbacks go through seekListener, which keeps
 * mCurProgress, forwards it to the search listener and asks the core for chapter names. While
 * pagination is still running in page mode, a disabled bar shows pagination progress in place of
 * the seek bar.
 */
package com.torbedor.iReader.ui.window;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.View.box.Aliquot;
import com.torbedor.iReader.View.box.Line_SeekBar;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.View.box.listener.ListenerSeekBtnClick;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.read.edu.R;

import java.text.DecimalFormat;

import app.core.ListenerChangeSeek;

public class WindowReadProgress extends WindowBase {
    private ListenerChangeSeek searchListener;
    private core mReaderCore;

    private ImageView resetView;
    private TextView nextChapView;
    private TextView preChapView;
    private TextView currJumpView;
    private TextView chapNameView;
    private SeekBar disableSeekBar;
    private View.OnClickListener clickListener;
    private ListenerSeekBtnClick seekBtnListener;

    private Line_SeekBar lineSeekBar;

    private DecimalFormat percentFormat;
    /**
     * In percent mode a position is a fraction times 10000, so one unit is 0.01%: a fraction of
     * 0.2537 becomes 2537 and is shown as 25.37%.
     */
    private final int percentScale = 10000;
    public int mMaxValue;
    public int mMinValue;
    /**
     * Step that the seek bar's minus and plus buttons subtract or add; build reads it, so init
     * must set it first.
     */
    public int mMuilt = 1;
    /**
     * Stays -1 until init stores the real page index or scaled percent.
     */
    public int mCurProgress = -1;
    private String chapName;
    private boolean mByPage;
    /**
     * Copied from the core's isDividePageFinished; while false, adjust leaves the position label
     * unchanged.
     */
    private boolean divideFinished = true;

    public WindowReadProgress(Context context) {
        super(context);
    }

    public WindowReadProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowReadProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private ListenerSeek seekListener = new ListenerSeek() {

        // Stores the chosen value, forwards it to the search listener, then labels the chapter
        // from the core's current position rather than from value; a null name clears the label.
        @Override
        public void onSeek(View view, int value, int index) {
            mCurProgress = value;
            if (searchListener != null) {
                searchListener.onSeekChange(view, mCurProgress);
            }
            String chapterName = mReaderCore.getChapterNameCur();
            if (chapterName != null) {
                chapName = chapterName;
                setChapName(chapName);
            } else {
                setChapName("");
            }

        }

        // Only refreshes the labels for the value passed in and does not touch mCurProgress.
        @Override
        public void adjust(View view, final int progress, int max) {
            // Negative progress or a non-positive max is ignored, which also keeps setPagePercent
            // from dividing by zero.
            if (progress < 0 || max <= 0)
                return;
            if (divideFinished) {
                setPagePercent(progress, max);
            }
            String fullChapterName = null;
            // Page mode looks the chapter up by page index; percent mode turns progress back into
            // a fraction, e.g. 5000 becomes 0.5.
            if (mByPage) {
                fullChapterName = mReaderCore.getChapterNameByPageIndex(progress);
            } else {
                fullChapterName = mReaderCore.getChapterNameByPercent((float) progress / percentScale); // 书籍百分比
            }
            if (fullChapterName != null) {
                chapName = fullChapterName;
                setChapName(chapName);
            } else {
                setChapName("");
            }

        }

    };

    /**
     * Non-empty names go through core.convertStrFanJian with argument 1 when the read config's
     * mLanguage flag is set; nothing happens before build has found the view.
     */
    private void setChapName(String chapName) {
        if (chapNameView != null) {
            if (!TextUtils.isEmpty(chapName)) {
                if (ConfigMgr.getInstance().getReadConfig().mLanguage) {
                    chapName = core.convertStrFanJian(chapName, 1);
                }
            }
            chapNameView.setText(chapName);
        }
    }

    /**
     * Page mode shows a one-based page of total: index 0 with max 119 (120 pages) gives "1/120".
     * Percent mode floors offset*10000/count and divides by 100, so offset 2537 of 10000 shows
     * "25.37%".
     */
    @SuppressLint("SetTextI18n")
    private void setPagePercent(int offset, int count) {
        if (currJumpView != null) {
            if (mByPage) {
                currJumpView.setText((offset + 1) + "/" + (count + 1));
            } else {
                double pencent = Math.floor((float) offset * percentScale / count);
                currJumpView.setText(percentFormat.format(pencent / 100) + "%");
            }
        }
    }

    /**
     * Reads mMaxValue, mMinValue, mCurProgress, mMuilt and both listeners at this moment, so init
     * and the setters must come first; listeners set afterwards do not reach these views.
     */
    @Override
    public void build(int left) {
        super.build(left);
        enableAnimation();
        ViewGroup contentView = (ViewGroup) mInflater.inflate(R.layout.pop_adjust_jump2, null);
        lineSeekBar = (Line_SeekBar) contentView.findViewById(R.id.read_jump_group_id);

        // The minus and plus step buttons move the value by -mMuilt and +mMuilt.
        Aliquot subAliquots = new Aliquot(0, R.drawable.icon_schedule_triangle_pressed, 1);
        Aliquot addAliquots = new Aliquot(0, R.drawable.icon_schedule_triangle_normal, 0);
        subAliquots.mAliquotValue = -mMuilt;
        addAliquots.mAliquotValue = mMuilt;

        disableSeekBar = (SeekBar) contentView.findViewById(R.id.disable_skbProgress);

        lineSeekBar.bindAliquots(mMaxValue, mMinValue, mCurProgress, subAliquots, addAliquots, true);
        // A transparent thumb on a disabled bar turns disableSeekBar into a display-only bar for
        // pagination progress.
        disableSeekBar.setThumb(new ColorDrawable(0));
        disableSeekBar.setEnabled(false);

        lineSeekBar.setListenerSeek(seekListener);
        lineSeekBar.setListenerBtnSeek(seekBtnListener);
        resetView = (ImageView) contentView.findViewById(R.id.read_jump_reset);
        resetView.setOnClickListener(clickListener);

        nextChapView = (TextView) contentView.findViewById(R.id.read_next_Chap);
        preChapView = (TextView) contentView.findViewById(R.id.read_pre_Chap);

        currJumpView = (TextView) contentView.findViewById(R.id.read_chap_currJump);

        chapNameView = (TextView) contentView.findViewById(R.id.read_chap_Name);

        nextChapView.setOnClickListener(clickListener);
        preChapView.setOnClickListener(clickListener);

        // The tags let the shared clickListener tell the Pre, Next and Reset views apart.
        preChapView.setTag("Pre");
        nextChapView.setTag("Next");

        resetView.setTag("Reset");

        // Fills range, labels and visibility from the core's current state, with 0 as the
        // pagination percent.
        onChangeDivideStatus(0);
        addButtom(contentView);
    }

    /**
     * Sets max to the last page index or to 10000, with the current position in the same units: a
     * getPositionPercent of 0.42 gives 4200.
     */
    public void init(core reader, boolean byPage, int min, int muilt) {
        percentFormat = new DecimalFormat("0.00");
        mReaderCore = reader;
        mByPage = byPage;
        if (byPage) {
            mMaxValue = mReaderCore.getBookPageCount() - 1;
            mCurProgress = mReaderCore.getPageIndexCur();
        } else {
            mMaxValue = percentScale;
            mCurProgress = (int) (reader.getPositionPercent() * percentScale);
        }
        divideFinished = mReaderCore.isDividePageFinished();
        mMuilt = muilt;
        mMinValue = min;
    }

    /**
     * Recomputes range and position from the core and updates the views, so it needs build to have
     * run; dividdePercent drives the disabled bar, whose max is 99.
     */
    public void onChangeDivideStatus(int dividdePercent) {
        if (mByPage) {
            mMaxValue = mReaderCore.getBookPageCount() - 1;
            mCurProgress = mReaderCore.getPageIndexCur();
        } else {
            mMaxValue = percentScale;
            mCurProgress = (int) (mReaderCore.getPositionPercent() * percentScale);
        }
        divideFinished = mReaderCore.isDividePageFinished();
        // Only page mode waits for pagination; percent mode keeps the seek bar while pages are
        // still being counted.
        if (!divideFinished && mByPage) {
            lineSeekBar.setVisibility(View.GONE);
            disableSeekBar.setVisibility(View.VISIBLE);
            currJumpView.setVisibility(View.VISIBLE);
            currJumpView.setText(APP.getString(R.string.being_paged));
            disableSeekBar.setMax(99);
            disableSeekBar.setProgress(dividdePercent);
        } else {
            lineSeekBar.setVisibility(View.VISIBLE);
            disableSeekBar.setVisibility(View.GONE);
            boolean is_temp_chapter = mReaderCore.isTempChapterCur();

            // For the core's temporary chapter, the seek bar, position label and chapter name are
            // hidden and not refreshed.
            if (is_temp_chapter) {
                lineSeekBar.setVisibility(View.INVISIBLE);
                currJumpView.setVisibility(View.INVISIBLE);
                chapNameView.setVisibility(View.INVISIBLE);
            } else {
                setPagePercent(mCurProgress, mMaxValue);
                lineSeekBar.setRange(mMaxValue, mMinValue, mCurProgress);
                chapName = mReaderCore.getChapterNameCur();
                setChapName(chapName);
                lineSeekBar.setVisibility(View.VISIBLE);
                chapNameView.setVisibility(View.VISIBLE);
                // A book reporting zero pages gives a max of -1 in page mode, which hides the
                // position label.
                if (mMaxValue >= 0) {
                    currJumpView.setVisibility(View.VISIBLE);
                } else {
                    currJumpView.setVisibility(View.INVISIBLE);
                }

            }
        }
    }

    public void setListenerChangeSeek(ListenerChangeSeek searchListener) {
        this.searchListener = searchListener;
    }

    public void setListenerSeekBtnClick(ListenerSeekBtnClick seekBtnListener) {
        this.seekBtnListener = seekBtnListener;
    }

    /**
     * Stores the listener for the Pre, Next and Reset views instead of registering it on this
     * window; build hands it to those views.
     */
    @Override
    public void setOnClickListener(View.OnClickListener l) {
        this.clickListener = l;
    }
}
