/*
 * Shows and updates one row of the downloading list. bind records which DownloadData the row
 * shows, then fills its titles and status text, sets the status icon and wires clicks to the
 * DownloadListener. Status codes are mapped to both text and icon state. While a comic chapter
 * downloads, its byte progress is animated from the last shown value to the new one. Animation
 * state belongs to the holder, and it is reset whenever the row is rebound to a different data
 * object.
 */
package com.torbedor.iReader.batch.adapter;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.ui.view.DownloadingStatusView;
import com.torbedor.iReader.cartoon.download.CartoonDownloadManager;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.read.edu.R;

import app.core.FileDownloadInfo;
import app.core.DownloadListener;
import app.core.StringUtil;

public class DownloadingHolder extends RecyclerView.ViewHolder {
    public static final String  TAG            = "DownloadingHolder";

    /** 进度动画时长 */
    private static final int ANIMATION_DURATION = 2000;

    /** 根视图 */
    private View                rootView;
    /** 章节标题 */
    private TextView titleView;
    /** 书名 */
    private TextView bookNameView;
    /** 下载状态 */
    private TextView statusView;
    /** 暂停下载的提示 */
    private TextView pauseHintView;
    /** 清除按钮 */
    private ImageView clearButton;
    /** 状态图标 */
    private DownloadingStatusView statusIconView;
    /** 分割线 */
    private View dividerView;

    public DownloadData currentData;

    /** 监听 */
    private DownloadListener listener;

    /** 进度动画 */
    private ValueAnimator progressAnimator;

    /** 上次进度 */
    private long lastProgress;

    public DownloadingHolder(@NonNull View itemView) {
        super(itemView);

        rootView = itemView;
        titleView = itemView.findViewById(R.id.tv_download_title);
        bookNameView = itemView.findViewById(R.id.tv_download_book_name);
        statusView = itemView.findViewById(R.id.tv_download_status);
        pauseHintView = itemView.findViewById(R.id.tv_download_status_pause_hint);
        clearButton = itemView.findViewById(R.id.iv_download_clear);
        statusIconView = itemView.findViewById(R.id.iv_tail);
        dividerView = itemView.findViewById(R.id.download_divider);
    }

    /**
     * 进度动画
     * @param progressTextView      需要更新进度的textView
     * @param progress              当前进度
     * @param total                 总进度
     * @param isCurrentDownloading  是否正在下载，正在下载且动画进行中时不重新开始动画
     */
    private void animateProgress(TextView progressTextView, long progress, long total, boolean isCurrentDownloading) {
        // While the item is downloading and an animation is still running, a new progress value is
        // dropped; the running animation finishes at its old target.
        boolean noNeedNew = progressAnimator != null && progressAnimator.isRunning() && isCurrentDownloading;
        if (noNeedNew) {
            return;
        }

        // 取消已有的动画
        if (progressAnimator != null && progressAnimator.isRunning()) {
            // Any other running animation is stopped so two animators never write to the same
            // TextView.
            progressAnimator.cancel();
            progressAnimator = null;
        }

        // For example, with lastProgress 0 and progress 3000 bytes, the text counts from 0 up to
        // 3000 over the duration, with the total in the denominator.
        progressAnimator = ValueAnimator.ofObject(new ProgressEvaluator(), lastProgress, progress);
        progressAnimator.setDuration(ANIMATION_DURATION);
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                long animatedValue = (Long) animation.getAnimatedValue();
                progressTextView.setText(Util.fastFileSizeToM(animatedValue) + "/" + Util.fastFileSizeToM(total)+"  点击暂停");
            }
        });
        progressAnimator.start();
        // Recorded as soon as the animation starts, so the next animation begins where this one
        // ends, not where its display happens to be.
        lastProgress = progress;

    }

    /** 取消动画 */
    private void cancelAnimation(){
        if (progressAnimator != null) {
            if (progressAnimator.isRunning()){
                progressAnimator.cancel();
            }
            progressAnimator = null;
        }
    }

    /** 绑定点击事件 */
    private void bindClickListeners(DownloadData data,DownloadingHolder holder) {
        // Tapping the row and tapping the status icon both report onDownloadDone, while the clear
        // button reports onDownloadStart; the listener comes from the adapter.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDownloadDone(data);
            }
        });

        statusIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDownloadDone(data);
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDownloadStart(data);
            }
        });
    }


    private void updateStatusIcon(DownloadData data) {
        if (data == null){
            return;
        }

        // Codes not listed fall through to icon state 0.
        int status = 0;
        // For example, code 8 and code 0 both give icon state 2, and codes -2, 1 and 4 all give
        // icon state 1.
        switch (data.downloadStatus) {
            case -2:
            case 1:
            case 4:
                status = 1;
                break;
            case -1:
                status = 4;       // 下载错误
                break;
            case 0:
            case 2:
            case 8:
                status = 2;
                break;
            case 3:
                status = 3;       // 排队中
                break;
            default:
                break;
        }

        statusIconView.setStatus(status);
    }

    private void bindContent(DownloadData data) {
        if (data == null){
            return;
        }

        // Chapter names of ChapterBean items may wrap to two lines; every other item is cut to one
        // line with an ellipsis.
        titleView.setText(data.getChapterName());
        if (data instanceof ChapterBean) {
            titleView.setMaxLines(2);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
        } else {
            titleView.setMaxLines(1);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
        }

        // An empty or null book name hides the line instead of showing a blank row.
        if (!TextUtils.isEmpty(data.getBookName())) {
            bookNameView.setVisibility(View.VISIBLE);
            bookNameView.setText(data.getBookName());
        } else {
            bookNameView.setVisibility(View.GONE);
        }
        // Colour and hint are reset on every bind because holders are reused and case 8 changes
        // the colour; without this, an old row's look would carry over.
        statusView.setTextColor(0x59222222);
        pauseHintView.setVisibility(View.GONE);
        // Codes 4 and unknown values leave the status text as it was.
        switch (data.downloadStatus) {
            case -2:
            case 1: {
                if (data instanceof ChapterBean) {
                    // ChapterBean items show the progress text from BatchDownloaderManager, and
                    // the pause hint appears only when that text is non-empty.
                    String downloadProgress = BatchDownloaderManager.instance().getDownloadProgress(((ChapterBean) data).mBookId, data.getChapterId());
                    statusView.setText(downloadProgress);
                    pauseHintView.setVisibility(StringUtil.isEmpty(downloadProgress) ? View.GONE : View.VISIBLE);
                } else {
                    // 漫画更新下载进度
                    FileDownloadInfo downloadInfo = CartoonDownloadManager.getInstance().getDownloadInfo(data.getBookId(), data.getChapterId());
                    // Comic progress is animated only when the total size is known and positive
                    // and the current size does not exceed it; otherwise the status text is left
                    // unchanged.
                    if ((downloadInfo != null) && (downloadInfo.fileTotalSize > 0)) {
                        if (downloadInfo.fileTotalSize >= downloadInfo.currentSize){
                            pauseHintView.setVisibility(View.GONE);
                            animateProgress(statusView,downloadInfo.currentSize,downloadInfo.fileTotalSize,downloadInfo.downloadStatus == 1);
                        } else {
                            pauseHintView.setVisibility(View.GONE);
                        }

                    } else {
                        pauseHintView.setVisibility(View.GONE);
                    }
                }
            }
            break;
            // Each non-downloading state stops any progress animation first, so it cannot
            // overwrite the fixed text set here.
            case 0:
            case 2: {
                cancelAnimation();
                String downloadQuenueing = PluginRely.getAppContext().getResources().getString(R.string.download_state_pause);
                statusView.setText(downloadQuenueing);
            }break;
            // This is the only state that switches to the accent colour; the reset above restores
            // the default colour on the next bind.
            case 8: {
                cancelAnimation();
                String download_state_quenueing = PluginRely.getAppContext().getResources().getString(R.string.download_state_needs_buy);
                statusView.setTextColor(APP.getResources().getColor(R.color.color_common_accent));

                statusView.setText(download_state_quenueing);
            }break;
            case 3: {
                //排队中
                cancelAnimation();
                String download_state_quenueing = PluginRely.getAppContext().getResources().getString(R.string.download_state_quenueing);
                statusView.setText(download_state_quenueing);
            }break;
            case -1: {
                //下载错误
                cancelAnimation();
                String download_state_quenueing = PluginRely.getAppContext().getResources().getString(R.string.download_state_error);
                statusView.setText(download_state_quenueing);
            }break;
            case 4: {
                cancelAnimation();
            }break;
            default:
                break;
        }
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public void bind(DownloadData data,DownloadingHolder holder) {
        // Compared by reference, so rebinding the same object keeps the running animation and its
        // lastProgress.
        if (this.currentData != data) {
            cancelAnimation();
            lastProgress = 0;
        }
        // Must be set before the steps below, because refreshHolder matches rows by this field.
        this.currentData = data;
        bindContent(data);
        updateStatusIcon(data);
        bindClickListeners(data,holder);
    }

    /**
     * 自定义的动画估值器
     */
    public static class ProgressEvaluator implements TypeEvaluator<Long> {

        @Override
        public Long evaluate(float fraction, Long startValue, Long endValue) {
            // Linear interpolation cast back to long: with start 1000, end 3000 and fraction 0.25,
            // the result is 1500.
            return (long) (startValue + fraction * (endValue - startValue));
        }
    }
}
