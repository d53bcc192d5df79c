package app.core;

import org.json.JSONObject;

/**
 * 处理 Flutter 发送数据的任务类。
 * 接收 Flutter 层传递的 JSON 数据，包装为 FlutterLogEntry 并通过事件总线分发。
 */
public class FlutterDataTask implements Runnable {

    private final JSONObject data;

    public FlutterDataTask(JSONObject data) {
        this.data = data;
    }

    @Override
    public void run() {
        // 将Flutter数据包装为事件对象，提交到事件总线
        FlutterLogEntry eventObj = new FlutterLogEntry(data);
        // The event is dispatched even when data is null. In debug mode a null data is logged as
        // an empty string.
        TaskDispatcher2.getInstance().dispatch(eventObj);

        // 如果是 debug 模式，打印 Flutter 数据
        if (ApiConfig.isDebug()) {
            StatLogger.logStrings(new String[]{"Receive:FlutterData \n" + (data != null ? data.toString() : "")});
        }

    }
}
