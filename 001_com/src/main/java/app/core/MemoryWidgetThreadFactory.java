/*
 * ThreadFactory producing plain, unstarted threads for the Runnable it is given.
 */
package app.core;

import androidx.annotation.NonNull;

import java.util.concurrent.ThreadFactory;

/**
 * 自定义线程工厂
 * <p>
 * Description: 自定义线程工厂，会设置线程名称为 "MemoryWidget_" + name
 */
public class MemoryWidgetThreadFactory implements ThreadFactory {
    public final String name;

    public MemoryWidgetThreadFactory(@NonNull String name) {
        this.name = "MemoryWidget_" + name;
    }

    @Override
    public Thread newThread(@NonNull Runnable r) {
        // Every thread from one factory gets the same name, so names do not tell them apart;
        // daemon status and priority come from the calling thread, as the Thread constructor does.
        return new Thread(r, name);
    }
}
