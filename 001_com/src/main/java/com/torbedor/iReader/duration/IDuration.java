/*
 * Timer contract: pause and start timing, and save with or without stopping.
 */
package com.torbedor.iReader.duration;

import app.core.DurationLifecycle;

public interface IDuration extends DurationLifecycle {
    void pause();//暂停计时
    void start();//启动计时
    void storageAndContinue();//保存计时，计时未终止
    void storageAndStop();//保存计时，终止计时
}
