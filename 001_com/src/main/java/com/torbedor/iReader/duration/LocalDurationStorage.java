/*
 * Keeps the set of live timers and has each one save its time and stop, on account change or
 * crash. ReadBeans are passed straight on to DurationStorage.
 */
package com.torbedor.iReader.duration;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArraySet;

public class LocalDurationStorage {


    /**
     * A copy-on-write set lets timers register or leave while the loops below iterate.
     */
    public static CopyOnWriteArraySet<IDuration> sDurationList = new CopyOnWriteArraySet<>();
    public static Queue<ReadBean> sDurationCache = new LinkedList<>();

    public static void storage(ReadBean readBean) {
        DurationStorage.storage(readBean);
    }

    /**
     * 切换账号前调用，保存数据并停止计时
     */
    public static void eventBeforeAccountChange() {

        for (IDuration duration : sDurationList) {
            if (duration != null) {
                duration.storageAndStop();
            }
        }

    }

    public static void eventOnCrach() {

        for (IDuration duration : sDurationList) {
            if (duration != null) {
                duration.storageAndStop();
            }
        }

    }

}
