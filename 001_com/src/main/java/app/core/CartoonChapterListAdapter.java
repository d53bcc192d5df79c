/*
 * Supplies an AdapterView with chapter rows, each inflated from cartoon_chapter_item and styled by
 * reading and download state. setPaints swaps the backing list and refreshes the view. getView
 * reuses or inflates a row, tags it with its item and passes it to bindItemView. bindItemView
 * turns the item and an optional FileDownloadInfo into a status code that picks the title color
 * and the icon.
 */
package app.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbedor.read.edu.R;

import java.util.ArrayList;
import java.util.List;

public class CartoonChapterListAdapter extends BaseAdapter {

    private Context context;
    private List<ChapterDownloadItem> chapters = new ArrayList<>();
    private int readingChapterId;


    public CartoonChapterListAdapter(Context context, int readingChapterId) {
        this.context = context;
        this.readingChapterId = readingChapterId;
    }

    public void bindItemView(View view, ChapterDownloadItem chapterDownloadItem, FileDownloadInfo downloadInfo) {
        // Status is 4 when the item reports downloaded. With no download info it is 2 if the item
        // has a paint path, else 0. Otherwise it is the info's own downloadStatus. For example, an
        // undownloaded chapter with a paint path and null info gets 2.
        int status = 0;
        if (chapterDownloadItem.isDownloaded()) {
            status = 4;
        } else if (downloadInfo == null) {
            if (chapterDownloadItem.hasPaintPath()) {
                status = 2;
            } else {
                status = 0;
            }
        } else {
            status = downloadInfo.downloadStatus;
        }

        ViewGroup itemLayout = (ViewGroup) view;

        TextView chapTitle = (TextView) itemLayout.findViewById(R.id.cartoon_chapter_id_txt);
        ImageView chapImage = (ImageView) itemLayout.findViewById(R.id.cartoon_chapter_id_image);
        // The accent color for the chapter being read takes priority over the downloaded color.
        if (chapterDownloadItem.chapterId == readingChapterId) {
            // 正在阅读
            chapTitle.setTextColor(context.getResources().getColor(R.color.color_common_text_accent));
        } else if (status == 4) {
            // 已下载
            chapTitle.setTextColor(context.getResources().getColor(R.color.color_common_text_secondary));
        } else {
            chapTitle.setTextColor(context.getResources().getColor(R.color.color_common_text_tertiary));
        }
        // Statuses 0 and 4 show the free badge or nothing; any other value, including 2, shows the
        // downloading icon.
        if (status == 0 || status == 4) {
            if (chapterDownloadItem.free) {
                // 部分章节支持免费
                chapImage.setImageResource(R.drawable.chapter_free_onitem);
            } else {
                chapImage.setImageResource(com.torbedor.read.edu.R.color.transparent);
            }
        } else {
            chapImage.setImageResource(R.drawable.cartoon_chapter_downloading);
        }
        chapTitle.setText(chapterDownloadItem.chapterName);
    }

    @Override
    public int getCount() {
        return this.chapters.size();
    }

    @Override
    public ChapterDownloadItem getItem(int position) {
        return this.chapters.get(position);
    }

    public List<ChapterDownloadItem> getPaints() {
        return this.chapters;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ChapterDownloadItem c = getItem(i);
        // A recycled row view is reused as is; only its tag, color, icon and text are rebound
        // below.
        if (view == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.cartoon_chapter_item, null);
        }
        view.setTag(R.id.tag_key, c);
        // getView always passes null info, so rows bound here only ever get status 4, 2 or 0.
        bindItemView(view, c, null);
        return view;
    }

    public void setPaints(List<ChapterDownloadItem> chapters) {
        // Keeps the caller's list object itself, so later changes to it appear on the next
        // refresh; getPaints returns that same object.
        this.chapters = chapters;
        notifyDataSetChanged();
    }

    public void setReadingChapterId(int readingChapterId) {
        // Nothing is refreshed here, so the highlighted row changes only when rows are next bound.
        this.readingChapterId = readingChapterId;
    }
}
