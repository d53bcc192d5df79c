package com.torbedor.iReader.cartoon.download;

import com.torbedor.iReader.cartoon.HeadTaskManager.HeadTask;

/**
 * States passed to onHeadStateChanged. Each one ends the task in the manager.
 */
interface CartoonHeadListener
{
    /** 下载完成 */
    static final int STATE_COMPLETE = 1;
    /** 下载失败 */
    static final int STATE_FAILED = 2;
    /** 下载 取消 */
    static final int STATE_CANCELED = 3;

    /**
     * 下载任务状态改变
     *
     * @param state
     * @param head
     */
    public void onHeadStateChanged(int state, HeadTask head);
}
