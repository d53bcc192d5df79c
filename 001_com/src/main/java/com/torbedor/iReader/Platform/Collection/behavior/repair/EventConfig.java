/*
 * Holds the settings for one event reporting pipeline: log path, scene, data type, delay, cache
 * size, minimum file size, topic, upload listener and extra data. Values can be set only through
 * the nested Builder. Builder.build copies them into a new EventConfig through private setters,
 * and public getters expose them afterwards. The scene and data-type constants are two separate
 * numbering schemes. Serializing a config succeeds only if its listener and paramData are null or
 * themselves serializable.
 */
package com.torbedor.iReader.Platform.Collection.behavior.repair;

import java.io.Serializable;

import app.core.EventUploadListener;

public class EventConfig implements Serializable {

    public static final String SHOW_BOOK_STORE = "SHOW_BOOK_STORE";

    /*--------------- 场景 scence ----------------*/
    public static final int SCENE_BOOKSTORE_SHOW = 2;
    public static final int SCENE_COLLECT_APP = 3;
    public static final int SCENE_UC_EVENT = 4;
    //实时补报场景
    public static final int SCENE_REALTIME_REPAIR = 5;

    /*--------------- 数据类型 dataType ----------------*/
    public static final int DATA_TYPE_BOOKSTORE = 2;
    public static final int DATA_COLLECT_APP = 3;
    //实时补报数据
    public static final int DATA_REALTIME_REPAIR = 5;

    /**
     * Fields are written only by the private setters, which only Builder.build calls.
     */
    private String logAdapter;
    /**
     * A bare EventConfig defaults to false, but every config made by Builder gets the Builder's
     * value, which defaults to true.
     */
    private boolean runOnAppStart;
    private String logPath;
    private int scene;
    private long delayTime;
    private int dataType;
    private int cacheSize;
    private long minFileSize;
    private String topic;
    private EventUploadListener uploadListener;
    private Object paramData;

    public static class Builder implements Serializable {
        private String logAdapter;
        /**
         * True unless runOnAppStart(false) is called before build.
         */
        private boolean runOnAppStart = true;
        private String logPath;  //单独设置上报文件存储位置
        private int scene; //用于区分上报场景
        private long delayTime; //用于延时启动上报任务
        private int dataType; //用于区分数据类型
        /**
         * Zero when never set; RealTimeRepairManager sets it to 0 explicitly.
         */
        private int cacheSize;
        private long minFileSize; // 文件最小字节数
        private String topic;
        private EventUploadListener uploadListener; // 上传回调
        private Object paramData;


        public Builder setLogAdapter(String logAdapter) {
            this.logAdapter = logAdapter;
            return this;
        }

        public Builder setLogPath(String logPath) {
            this.logPath = logPath;
            return this;
        }

        public Builder setScene(int scene) {
            this.scene = scene;
            return this;
        }

        public Builder setDelayTime(long delayTime) {
            this.delayTime = delayTime;
            return this;
        }

        public Builder setDataType(int dataType) {
            this.dataType = dataType;
            return this;
        }

        public Builder setCacheSize(int cacheSize) {
            this.cacheSize = cacheSize;
            return this;
        }

        /**
         * Accepts an int and widens it to the long field, so values above Integer.MAX_VALUE cannot
         * be passed through the Builder.
         */
        public Builder setMinFileSize(int minFileSize) {
            this.minFileSize = minFileSize;
            return this;
        }

        public Builder setTopic(String topic) {
            this.topic = topic;
            return this;
        }

        public Builder setUploadListener(EventUploadListener uploadListener) {
            this.uploadListener = uploadListener;
            return this;
        }

        public Builder setParamData(Object paramData) {
            this.paramData = paramData;
            return this;
        }

        public Builder runOnAppStart(boolean runOnAppStart) {
            this.runOnAppStart = runOnAppStart;
            return this;
        }

        /**
         * Each call returns a new config holding the Builder's current values, so later Builder
         * changes do not alter configs already built. The listener and paramData objects are
         * shared by reference.
         */
        public EventConfig build() {
            EventConfig eventConfig = new EventConfig();
            eventConfig.setLogAdapter(logAdapter);
            eventConfig.setLogPath(logPath);
            eventConfig.setScene(scene);
            eventConfig.setDelayTime(delayTime);
            eventConfig.setDataType(dataType);
            eventConfig.setCacheSize(cacheSize);
            eventConfig.setMinFileSize(minFileSize);
            eventConfig.setTopic(topic);
            eventConfig.setUploadListener(uploadListener);
            eventConfig.setParamData(paramData);
            eventConfig.setRunOnAppStart(runOnAppStart);
            return eventConfig;
        }

    }

    //===========================private===================================

    private void setLogAdapter(String logAdapter) {
        // Private, so once built a config cannot be changed from outside this class.
        this.logAdapter = logAdapter;
    }

    private void setLogPath(String logPath) {
        this.logPath = logPath;
    }

    private void setScene(int scene) {
        this.scene = scene;
    }

    private void setDelayTime(long delayTime) {
        this.delayTime = delayTime;
    }

    private void setDataType(int dataType) {
        this.dataType = dataType;
    }

    private void setCacheSize(int cacheSize) {
        this.cacheSize = cacheSize;
    }

    private void setMinFileSize(long minFileSize) {
        this.minFileSize = minFileSize;
    }

    private void setTopic(String topic) {
        this.topic = topic;
    }

    private void setUploadListener(EventUploadListener uploadListener) {
        this.uploadListener = uploadListener;
    }

    private void setParamData(Object paramData) {
        this.paramData = paramData;
    }

    private void setRunOnAppStart(boolean runOnAppStart) {
        this.runOnAppStart = runOnAppStart;
    }

    //==========================public======================================

    public int getCacheSize() {
        return cacheSize;
    }

    public int getDataType() {
        return dataType;
    }

    public long getDelayTime() {
        return delayTime;
    }

    public String getLogAdapter() {
        return logAdapter;
    }

    public String getLogPath() {
        return logPath;
    }

    public long getMinFileSize() {
        return minFileSize;
    }

    public Object getParamData() {
        return paramData;
    }

    public int getScene() {
        return scene;
    }

    public String getTopic() {
        return topic;
    }

    public EventUploadListener getUploadListener() {
        return uploadListener;
    }

    /**
     * Getter for runOnAppStart, named without the usual "is" prefix.
     */
    public boolean runOnAppStart() {
        return runOnAppStart;
    }

}
