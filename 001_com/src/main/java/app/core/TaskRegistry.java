package app.core;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 任务注册表
 *
 * <p>单例模式管理任务，提供任务的添加、获取和删除操作。
 * 使用 LinkedHashMap 存储任务，保持任务添加顺序。
 *
 * @see DownloadTaskInfo
 */
public class TaskRegistry {
    /**
     * 单例实例
     */
    private static TaskRegistry instance;
    
    /**
     * 任务映射表，key 为任务 ID
     */
    private Map<String, DownloadTaskInfo> tasks;

    /**
     * 私有构造函数
     */
    private TaskRegistry() {
        initTasks();
    }

    /**
     * 初始化任务映射表
     */
    private void initTasks() {
        if (tasks == null) {
            tasks = new LinkedHashMap<>();
        }
    }

    /**
     * 获取单例实例
     *
     * @return TaskRegistry 实例
     */
    public static TaskRegistry getInstance() {
        if (instance == null) {
            synchronized (TaskRegistry.class) {
                if (instance == null) {
                    instance = new TaskRegistry();
                }
            }
        }
        return instance;
    }

    /**
     * 移除任务
     *
     * @param taskId 任务 ID
     */
    public synchronized void removeTask(String taskId) {
        // Removing an unknown ID does nothing.
        tasks.remove(taskId);
    }

    /**
     * 获取任务
     *
     * @param taskId 任务 ID
     * @return 任务信息，不存在返回 null
     */
    public synchronized DownloadTaskInfo getTask(String taskId) {
        return tasks.get(taskId);
    }

    /**
     * 取消任务（当前为空实现）
     *
     * @param taskId 任务 ID
     */
    public synchronized void cancelTask(String taskId) {

    }

    /**
     * 添加任务
     *
     * @param task 任务信息
     */
    public synchronized void addTask(DownloadTaskInfo task) {
        // Keyed by getTaskId(). An existing ID has its task replaced but keeps its original
        // position, and a null task throws NullPointerException.
        tasks.put(task.getTaskId(), task);
    }
}
