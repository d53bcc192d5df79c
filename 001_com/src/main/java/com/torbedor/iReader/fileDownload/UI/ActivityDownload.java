/*
 * Shows the download tasks returned by FileDownloadManager for type 6 in an ExpandableListView
 * with at most two groups: tasks still downloading and tasks with status 4. DownloadGroupAdapter
 * keeps the groups sorted by type. Each task is stored in exactly one group, matched by its file
 * path, and empty groups are dropped. ViewHolder binds one row, reacts to clicks, and when a
 * refresh finds status 4 it re-adds the task through addItem, which moves it into the finished
 * group. onCreate must create listView and adapter before loadDownloadItems runs. The download
 * callbacks then refresh visible rows or move tasks between groups.
 */
package com.torbedor.iReader.fileDownload.UI;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.read.edu.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.core.ApkUtil;
import app.core.FileDownloadInfo;
import app.core.ThemeItem;

/**
 * APK下载列表
 */
public class ActivityDownload extends ActivityPluginBase
{

    /**
     * Assigned in onCreate; every refresh method assumes it is set.
     */
    private ExpandableListView            listView;
    /**
     * Owns the group list; created in onCreate before any task is added.
     */
    private DownloadGroupAdapter          adapter;

    /**
     * Fills the adapter once at start-up from the manager's type 6 tasks, then expands groups and
     * toggles the empty view in a single refreshListView call.
     */
    private void loadDownloadItems()
    {
        ArrayList<ThemeItem> downloadList = FileDownloadManager.getInstance().getFileNoneAutoDownloadPropertys(6);
        // A null list from the manager is treated as empty, which leads to the empty-state view.
        int length = downloadList == null ? 0 : downloadList.size();
        for (int i = 0; i < length; ++i)
        {
            ThemeItem task = downloadList.get(i);
            // Status 4 decides the group. The title string is used only when that group does not
            // exist yet.
            if (task.downloadInfo.downloadStatus == 4)
            {
                adapter.addTaskToGroup(DownloadGroup.TYPE_DOWNLOADED, getString(R.string.download_text_downloaded), task);
            }
            else
            {
                adapter.addTaskToGroup(DownloadGroup.TYPE_DOWNLOADING, getString(R.string.download_text_downloading), task);
            }
        }
        refreshListView();
    }

    /**
     * Re-adds a task to the group for its current status. Because addTaskToGroup first removes any
     * entry with the same file path, a task already in the list is moved rather than duplicated.
     */
    private void addDownloadItem(ThemeItem task)
    {
        if (task == null)
        {
            return;
        }
        if (task.downloadInfo.downloadStatus == 4)
        {
            adapter.addTaskToGroup(DownloadGroup.TYPE_DOWNLOADED, getString(R.string.download_text_downloaded), task);
            // The list is refreshed only when a task lands in the finished group. A task moved
            // into the downloading group waits for the next refresh elsewhere.
            refreshListView();
        }
        else
        {
            adapter.addTaskToGroup(DownloadGroup.TYPE_DOWNLOADING, getString(R.string.download_text_downloading), task);
        }

    }

    /**
     * Expands each non-empty group and switches between the list and the download_task_is_none
     * view.
     */
    private void refreshListView()
    {
        // Expand all Groups
        int downloaded = DownloadGroupAdapter.findGroupIndexOf(adapter, DownloadGroup.TYPE_DOWNLOADED);
        int downloading = DownloadGroupAdapter.findGroupIndexOf(adapter, DownloadGroup.TYPE_DOWNLOADING);
        // A missing group has index -1, and getChildrenCount returns 0 for it, so the checks below
        // only expand groups that exist.
        int downloadedItemCount = adapter.getChildrenCount(downloaded);
        int downloadingItemCount = adapter.getChildrenCount(downloading);
        if (downloadingItemCount != 0 && downloadedItemCount != 0)
        {
            listView.expandGroup(downloading);
            listView.expandGroup(downloaded);
        }
        else if (downloadingItemCount != 0 && downloadedItemCount == 0)
        {
            listView.expandGroup(downloading);
        }
        else if (downloadingItemCount == 0 && downloadedItemCount != 0)
        {
            listView.expandGroup(downloaded);
        }

        // With both groups empty, the placeholder replaces the list. Otherwise the adapter is
        // notified so rows redraw.
        if (downloadedItemCount == 0 && downloadingItemCount == 0)
        {
            findViewById(R.id.download_task_is_none).setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.download_task_is_none).setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onDeleteItem(ThemeItem task)
    {
        if (null == task)
        {
            return;
        }
        // Only type 6 tasks are handled: the download is cancelled, the file is deleted, the task
        // is taken out of its group, and empty groups are removed.
        if (task.type == 6)
        {
            FileDownloadManager.getInstance().cancel(task.getFilePath(), true);
            FILE.delete(task.getFilePath());

            adapter.removeEmptyGroups(task);
            refreshListView();
        }
    }

    /**
     * Walks only the row views currently attached to the list. Group header views carry no tag and
     * are skipped.
     */
    public void refreshItems()
    {
        int length = listView.getChildCount();
        View itemView;
        for (int i = 0; i < length; ++i)
        {
            itemView = listView.getChildAt(i);
            Object tag = itemView.getTag();
            if (tag != null)
            {
                ViewHolder.refresh((ViewHolder) tag);
            }
        }
    }

    @Override
    public void assembleToolbar()
    {
        setTitleBarTitle(getString(R.string.market_manage));
    }

    @Override
    public void finish()
    {
        new Intent();
        super.finish();
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plugin_list_apk_download_manager);
        initListView();
        listView = (ExpandableListView) findViewById(R.id.apkList);
        adapter = new DownloadGroupAdapter();
        listView.setAdapter(adapter);
        loadDownloadItems();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Redraws visible rows so status changes made while the screen was in the background show
        // up.
        refreshItems();
    }

    @Override
    public void onCancelDownload(ThemeItem task)
    {
        if (task == null)
        {
            return;
        }

        // Only statuses 0 to 3 are cancelled and removed from the list; any other status,
        // including 4, is left alone.
        switch (task.downloadInfo.downloadStatus)
        {
        case 0:
        case 1:
        case 2:
        case 3:
            FileDownloadManager.getInstance().cancel(task.getFilePath(), true);
            adapter.removeEmptyGroups(task);
            refreshListView();
            break;
        default:
            break;
        }
    }

    /**
     * Refreshes only the first visible row whose task has the same file path. Rows that are off
     * screen get fresh data when getChildView binds them again.
     */
    @Override
    public void onDownloadUpdate(ThemeItem task)
    {
        int length = listView.getChildCount();
        View itemView;
        for (int i = 0; i < length; ++i)
        {
            itemView = listView.getChildAt(i);
            Object tag = itemView.getTag();
            if (tag != null)
            {
                ViewHolder holder = (ViewHolder) tag;
                // A null task matches nothing, so the loop just runs to the end.
                if (task != null && task.downloadInfo.filePathName.equals(holder.task.downloadInfo.filePathName))
                {
                    ViewHolder.refresh(holder);
                    return;
                }
            }
        }
    }

    public class DownloadGroupAdapter extends BaseExpandableListAdapter
    {
        /**
         * Kept sorted by DownloadGroup type, so with both groups present TYPE_DOWNLOADING (1) sits
         * at index 0 and TYPE_DOWNLOADED (2) at index 1.
         */
        private ArrayList<DownloadGroup> groups = null;

        private DownloadGroupAdapter()
        {
            groups = new ArrayList<DownloadGroup>();
        }

        /**
         * Sorts after every add so group order never depends on which group was created first.
         */
        private void insertGroup(DownloadGroup group)
        {
            groups.add(group);
            Collections.sort(groups, new Comparator<DownloadGroup>()
            {
                @Override
                public int compare(DownloadGroup lhs, DownloadGroup rhs)
                {
                    return DownloadGroup.getType(lhs) > DownloadGroup.getType(rhs) ? 1 : -1;
                }
            });
        }

        /**
         * Returns -1 when no group of that type exists; callers pass this to getChildrenCount,
         * which yields 0.
         */
        private int findGroupIndex(int type)
        {
            int length = getGroupCount();
            DownloadGroup group;
            for (int i = 0; i < length; ++i)
            {
                group = groups.get(i);
                if (type == DownloadGroup.getType(group))
                {
                    return i;
                }
            }
            return -1;
        }

        public static int findGroupIndexOf(DownloadGroupAdapter adapterObj, int type)
        {
            return adapterObj.findGroupIndex(type);
        }

        /**
         * Indexes past the end are ignored instead of throwing.
         */
        private void removeGroup(int index)
        {
            if (index >= getGroupCount())
            {
                return;
            }
            groups.remove(index);
        }

        /**
         * 添加一项任务到相应的组
         * 
         * @param title
         *            如果没有这一类的组则使用该标题创建一个新的。
         */
        private void addTaskToGroup(int groupType, String title, ThemeItem task)
        {
            // Removing the task first means one file path never appears in two groups. For
            // example, a task moving from downloading to finished leaves the downloading group,
            // which is dropped if it becomes empty. The group count is read only after that
            // removal.
            removeEmptyGroups(task);
            int length = getGroupCount();
            int i = 0;
            DownloadGroup group;
            for (; i < length; ++i)
            {
                group = (DownloadGroup) getGroup(i);
                if (DownloadGroup.getType(group) == groupType)
                {
                    break;
                }
            }

            // Reaching the end of the loop means no group of this type exists, so one is created
            // with the given title and inserted in sorted order.
            if (i == length)
            {
                group = new DownloadGroup(title, groupType);
                insertGroup(group);
            }
            else
            {
                group = (DownloadGroup) getGroup(i);
            }

            // insertTask keeps the group's tasks sorted, newest first.
            DownloadGroup.addTaskTo(group, task);
        }

        /**
         * 删除Group中的空组
         */
        private void removeEmptyGroups(ThemeItem currentDownloadingTask)
        {
            int groupCount = getGroupCount();
            // Stops at the first group that held the task, because a task is in at most one group.
            for (int i = 0; i < groupCount; ++i)
            {
                DownloadGroup group = (DownloadGroup) getGroup(i);
                if (DownloadGroup.removeTaskFrom(group, currentDownloadingTask))
                {
                    break;
                }
            }
            // Empty groups are found in a separate pass after the removal, so a group emptied by
            // this call is dropped too.
            ArrayList<Integer> emptyGroupIndexs = new ArrayList<Integer>();
            for (int i = 0; i < groupCount; ++i)
            {
                if (getChildrenCount(i) == 0)
                {
                    emptyGroupIndexs.add(i);
                }
            }
            int removeGroupCounts = emptyGroupIndexs.size();
            for (int j = 0; j < removeGroupCounts; ++j)
            {
                removeGroup(emptyGroupIndexs.get(j));
            }
        }

        /**
         * Bad positions return null instead of throwing; getChildView then leaves the row unbound.
         */
        public Object getChild(int groupPosition, int childPosition)
        {
            Object task = null;
            try
            {
                DownloadGroup group = groups.get(groupPosition);
                ArrayList<ThemeItem> currList = group.tasks;
                if (currList != null)
                {
                    task = currList.get(childPosition);
                }
            }
            catch (IndexOutOfBoundsException e)
            {
                // do nothing
            }
            return task;
        }

        public long getChildId(int arg0, int arg1)
        {
            // The child id is just its position; hasStableIds returns false, which fits ids that
            // change when items move.
            return arg1;
        }

        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            if (convertView == null)
            {
                // New rows get a fresh ViewHolder; reused rows take theirs from the view tag.
                // Either way the holder is stored as the tag, which refreshItems and
                // onDownloadUpdate rely on.
                convertView = View.inflate(getApplicationContext(), R.layout.download_list_status_item_layout, null);
                holder = new ViewHolder();
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            convertView.setTag(holder);
            // findViews runs on every bind, resetting the icon to the default before the
            // asynchronous icon load and reattaching the listeners.
            holder.findViews(convertView);
            Object task = getChild(groupPosition, childPosition);
            if (task != null)
            {
                ViewHolder.bind(holder, (ThemeItem) task);
            }
            return convertView;
        }

        public int getChildrenCount(int groupPosition)
        {
            // Any position that is not valid, including -1 from findGroupIndex, gives 0 children.
            int len = 0;
            try
            {
                DownloadGroup group = groups.get(groupPosition);
                ArrayList<ThemeItem> currList = group.tasks;
                if (currList != null)
                {
                    len = currList.size();
                }
            }
            catch (IndexOutOfBoundsException e)
            {
                // run-time error
            }
            return len;
        }

        public Object getGroup(int groupPosition)
        {
            // Positions past the end give null, which getGroupView and addTaskToGroup can meet.
            if (groupPosition >= getGroupCount())
            {
                return null;
            }
            return groups.get(groupPosition);
        }

        public int getGroupCount()
        {
            return groups.size();
        }

        public long getGroupId(int arg0)
        {
            return arg0;
        }

        public View getGroupView(int groupPosition, boolean arg1, View convertView, ViewGroup arg3)
        {
            // The header view is reused if supplied and never given a tag.
            if (convertView == null)
                convertView = View.inflate(getApplicationContext(), R.layout.plugin_download_apk_list_group, null);
            TextView textView = (TextView) convertView.findViewById(R.id.apk_download_tv);
            DownloadGroup group = (DownloadGroup) getGroup(groupPosition);
            if (group != null)
            {
                textView.setText(group.title);
            }
            return convertView;
        }

        public boolean hasStableIds()
        {
            return false;
        }

        public boolean isChildSelectable(int groupPostion, int childPosition)
        {
            return true;
        }

    }

    public class ViewHolder
    {
        private ImageView              iconView;
        private TextView               nameView;
        private UIDownloadStatuTextView statusView;
        private TextView               sizeView;
        /**
         * Set on each bind. Both listeners read this field when clicked, so a reused row acts on
         * the task it shows now.
         */
        private ThemeItem              task;

        private View.OnLongClickListener longClickListener = new View.OnLongClickListener()
                                                         {
                                                             @Override
                                                             public boolean onLongClick(View v)
                                                             {
                                                                 // Hands the task to showOptions from the base class
                                                                 // and consumes the long press.
                                                                 showOptions(task);
                                                                 return true;
                                                             }
                                                         };

        private View.OnClickListener   clickListener     = new View.OnClickListener()
                                                         {
                                                             @Override
                                                             public void onClick(View onclickView)
                                                             {
                                                                 // Any status other than 4 is passed to
                                                                 // FileDownloadManager.changeStatus using the file
                                                                 // path. Status 4 instead opens, installs or
                                                                 // re-downloads the app below.
                                                                 if (task.downloadInfo.downloadStatus != 4)
                                                                 {
                                                                     FileDownloadManager.getInstance().changeStatus(task.downloadInfo.filePathName);
                                                                 }
                                                                 else
                                                                 {
                                                                     Context context = getApplicationContext();
                                                                     // Without extra data there is no package to check,
                                                                     // so clicking a finished task does nothing.
                                                                     if (task.extra != null)
                                                                     {
                                                                         String pkgName = task.extra.getPackName();
                                                                         // If the package is installed with the expected
                                                                         // version code it is opened. Otherwise the APK is
                                                                         // installed if the file is ready, or downloaded
                                                                         // again.
                                                                         if (ApkUtil.isAppInstalled(context, pkgName, task.extra.getVersionCode()))
                                                                         {
                                                                             ApkUtil.openApp(context, pkgName);
                                                                         }
                                                                         else
                                                                         {
                                                                             // 安装出错，重新安装
                                                                             if (ApkUtil.isApkFileReady(getApplicationContext(), task.downloadInfo.filePathName))
                                                                             {
                                                                                 ApkUtil.installApk(getApplicationContext(), task.downloadInfo.filePathName);
                                                                             }
                                                                          // 下载的文件损坏，重新下载
                                                                             else
                                                                             {
                                                                                 // The download state is reset before restarting. The
                                                                                 // task is then re-added, which moves it to the group
                                                                                 // for its new status, and the list is redrawn before
                                                                                 // the toast.
                                                                                 task.downloadInfo.reset();
                                                                                 FileDownloadManager.getInstance().start(task.downloadInfo.filePathName);
                                                                                 addItem(ActivityDownload.this, task);
                                                                                 ActivityDownload.getAdapter(ActivityDownload.this).notifyDataSetChanged();
                                                                                 APP.showToast(R.string.market_install_file_error);
                                                                             }
                                                                         }
                                                                     }
                                                                 }
                                                             }
                                                         };

        /**
         * A null task leaves the row's views as they were.
         */
        private void bindTask(ThemeItem task)
        {
            this.task = task;
            if (this.task == null)
            {
                return;
            }

            sizeView.setVisibility(View.VISIBLE);
            double percent = 0D;
            int status = 0;
            String size = this.task.showSize;

            // This local path also serves as the cache key checked in onResponse.
            String iconPath = FileDownloadConfig.getDownloadFullIconPath(this.task.fileName);

            nameView.setText(this.task.name);
            sizeView.setText(size);
            if (this.task != null)
            {
                // 根据Url获取本地显示的图标
                VolleyLoader.getInstance().get(task.iconUrl, iconPath, new ImageListener()
                {
                    @Override
                    public void onResponse(ImageContainer response, boolean isImmediate)
                    {
                        // The path is recomputed from the holder's current task. If the row was
                        // rebound to another task during the load, the keys differ and the stale
                        // bitmap is not shown.
                        String curIconPath = FileDownloadConfig.getDownloadFullIconPath(ViewHolder.this.task.fileName);
                        if (!BitmapUtil.isBitmapInvalid(response.mBitmap) && response.mCacheKey.equals(curIconPath))
                        {
                            iconView.setImageBitmap(response.mBitmap);
                            iconView.postInvalidate();
                        }
                    }

                    @Override
                    public void onErrorResponse(ErrorVolley error)
                    {
                        // do nothing
                    }
                });
            }

            FileDownloadInfo downloadInfo = this.task.downloadInfo;
            // Progress comes from total and downloaded sizes in
            // FileDownloadInfo.calculateProgress.
            percent = FileDownloadInfo.calculateProgress(downloadInfo.fileTotalSize, downloadInfo.downloadedSize);
            status = downloadInfo.downloadStatus;
            // A status 4 task whose package is already installed at the expected version is shown
            // as status 6. findViews labels 6 with the open text and 4 with the install text.
            if (status == 4)
            {
                if (this.task.extra != null)
                {
                    Context context = getApplicationContext();
                    String pkgName = this.task.extra.getPackName();
                    if (ApkUtil.isAppInstalled(context, pkgName, this.task.extra.getVersionCode()))
                    {
                        status = 6;
                    }
                }
            }

            // Only the displayed status changes; the task's stored downloadStatus keeps its value.
            statusView.setDownloadState(status, percent, false);
        }

        public static void bind(ViewHolder instance, ThemeItem newTask)
        {
            instance.bindTask(newTask);
        }

        /**
         * Looks up the row's views, resets the icon, wires the listeners and sets the labels for
         * states 4, 6 and 10000 on the status view.
         */
        private void findViews(View container)
        {
            iconView = (ImageView) container.findViewById(R.id.download_item_Icon);
            nameView = (TextView) container.findViewById(R.id.download_item_Name);
            statusView = (UIDownloadStatuTextView) container.findViewById(R.id.tv_download_item_Status);
            sizeView = (TextView) container.findViewById(R.id.download_item_Size);
            iconView.setBackgroundResource(R.drawable.download_defult_icon);
            iconView.setImageResource(R.drawable.download_defult_icon);

            statusView.setOnClickListener(clickListener);
            container.setOnClickListener(clickListener);
            container.setOnLongClickListener(longClickListener);

            View pointsLayout = container.findViewById(R.id.download_point_layout);
            // The points layout in this row layout is always hidden here.
            pointsLayout.setVisibility(View.GONE);

            statusView.setLabel(4, getString(R.string.market_install));
            statusView.setLabel(6, getString(R.string.market_open));
            statusView.setLabel(10000, getString(R.string.plugin_down));

        }

        /**
         * Unlike bindTask, shows the stored status as it is, without the installed-app check.
         */
        private void refreshView()
        {
            double percent = 0;
            FileDownloadInfo downloadInfo = task.downloadInfo;
            percent = FileDownloadInfo.calculateProgress(downloadInfo.fileTotalSize, downloadInfo.downloadedSize);
            statusView.setDownloadState(task.downloadInfo.downloadStatus, percent, false);
            // A task found at status 4 is re-added, which moves it to the finished group and
            // refreshes the list. This may repeat on later refreshes without creating duplicates,
            // because addTaskToGroup removes the old entry first.
            if (task.downloadInfo.downloadStatus == 4)
            {
                addItem(ActivityDownload.this, task);
            }
        }

        public static void refresh(ViewHolder holder)
        {
            holder.refreshView();
        }

        public static ImageView getIconView(ViewHolder holder)
        {
            return holder.iconView;
        }
    }

    public class DownloadGroup
    {
        /**
         * These values also order the groups in insertGroup: the downloading group comes before
         * the finished group.
         */
        private  static final int TYPE_DOWNLOADING = 1;
        private  static final int TYPE_DOWNLOADED  = 2;
        private int               type;
        private String            title;
        /**
         * Created empty in the constructor. Only insertTask adds tasks and only removeTask removes
         * them.
         */
        private ArrayList<ThemeItem> tasks;

        private DownloadGroup(String title, int type)
        {
            this.type = type;
            this.title = title;
            this.tasks = new ArrayList<ThemeItem>();
        }

        /**
         * Returns true only when a task with the same file path was found and removed.
         */
        public static boolean removeTaskFrom(DownloadGroup instance, ThemeItem task)
        {
            return instance.removeTask(task);
        }

        public static void addTaskTo(DownloadGroup instance, ThemeItem task)
        {
            instance.insertTask(task);
        }

        /**
         * Sorts by createdTime after each add, so newer tasks come first; a single task needs no
         * sort.
         */
        private void insertTask(ThemeItem task)
        {
            tasks.add(task);
            if (tasks != null && tasks.size() > 1)
            {
                Collections.sort(tasks, new Comparator<ThemeItem>()
                {
                    @Override
                    public int compare(ThemeItem o1, ThemeItem o2)
                    {
                        return o1.createdTime < o2.createdTime ? 1 : -1;
                    }
                });
            }
        }

        public static int getType(DownloadGroup group)
        {
            return group.type;
        }

        /**
         * Matches by downloadInfo.filePathName rather than object identity and removes only the
         * first match.
         */
        private boolean removeTask(ThemeItem task)
        {
            int index = -1;
            int size = tasks.size();
            for (int i = 0; i < size; ++i)
            {
                ThemeItem item = tasks.get(i);
                if (item.downloadInfo.filePathName.equals(task.downloadInfo.filePathName))
                {
                    index = i;
                    break;
                }
            }

            if (index != -1 && tasks.remove(index) != null)
            {
                return true;
            }
            return false;
        }
    }

    /**
     * Lets ViewHolder code move a task into its group through the outer activity.
     */
    public static void addItem(ActivityDownload apkDownloadManager, ThemeItem task)
    {
        apkDownloadManager.addDownloadItem(task);
    }

    /**
     * Used by the click handler to notify the adapter after re-adding a task.
     */
    public static ActivityDownload.DownloadGroupAdapter getAdapter(ActivityDownload apkDownloadManager)
    {
        return apkDownloadManager.adapter;
    }
}
