/*
 * Builds a dedicated event queue for real-time repair reports and registers it with BEvent. The
 * constructor resolves a log directory under the app's external cache dir, falling back to the
 * internal cache dir, creates it, then runs initParams. initParams builds an EventConfig with zero
 * cache size and zero delay, then hands both the config and a new EventQueue to BEvent.
 * recordEvent and recordEventWithParams post a Runnable that builds a ReportEvent and enqueues it.
 * triggerUpload asks BEvent to start uploading for this config. If neither cache dir can be read,
 * the constructor returns early and nothing is registered.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

import com.torbedor.iReader.Platform.Collection.behavior.repair.EventConfig;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.util.Map;

import app.core.EventQueue;
import app.core.ReportEvent;
import app.core.EventUploadListener;
import app.core.TopicConfig;

public class RealTimeRepairManager {

	/**
	 * Appended to the chosen cache dir path, so each of the two fallbacks ends in the same folder
	 * name.
	 */
	private static final String REPAIR_DIR_NAME = ".mob_analysis_rtime_repair";
	private EventConfig eventConfig;
	private EventQueue eventQueue;
	private String logPath;

	/**
	 * Repair logs go under the external cache dir. If that is null or throws, the internal cache dir
	 * is used instead.
	 */
	public RealTimeRepairManager() {
		try{
			// getExternalCacheDir can return null; the resulting NullPointerException is caught by
			// the Throwable handler below, which then tries the internal cache dir.
			logPath = BEvent.getAppContext().getExternalCacheDir().getAbsolutePath() + File.separator + REPAIR_DIR_NAME;
		} catch(Throwable e){
			e.printStackTrace();
			try {
				// The File returned by getCacheDir is turned into its path string by
				// concatenation.
				logPath = BEvent.getAppContext().getCacheDir() + File.separator + REPAIR_DIR_NAME;
			} catch (Exception exception) {
				LOG.e(exception);
				// Returning here skips createDir and initParams, so eventConfig and eventQueue
				// stay null and no queue is registered with BEvent.
				return;
			}
		}

		// The directory is created before initParams, which passes the same path to the config.
		FILE.createDir(logPath);
		initParams();
	}

	/**
	 * Builds this manager's config with scene SCENE_REALTIME_REPAIR and topic REALTIME_REPAIR. It
	 * sets cache size and delay to 0, and its listener returns true on success and false on
	 * failure.
	 */
	private void initParams() {
		eventConfig = new EventConfig.Builder()
				.setLogPath(logPath)
				.setCacheSize(0)
				.setDelayTime(0)
				.setTopic(TopicConfig.REALTIME_REPAIR)
				.setScene(EventConfig.SCENE_REALTIME_REPAIR)
                .setUploadListener(new EventUploadListener() {
                    @Override
                    public boolean onSuccess() {
                        LOG.d("realtime2 initParams UploadListener onSuccess");
                        return true;
                    }

                    @Override
                    public boolean onFail() {
                        LOG.d("realtime2 initParams UploadListener onFail");
                        return false;
                    }
                })
				.build();

        eventQueue = new EventQueue(eventConfig);
		LOG.d("realtime2 RealTimeRepairManager mEventQueue: " + eventQueue
				+ " mConfig: " + eventConfig
				+ " mLogPath: " + logPath);
        // The queue is registered under its config, and the config is also added to BEvent's
        // config list. Both calls reuse the same config object.
        BEvent.addEventQueue(eventConfig, eventQueue);
        BEvent.addConfigs(eventConfig);
	}

    /**
     * Static accessor used by the posted Runnables to read the queue of the manager that created
     * them.
     */
    public static EventQueue getEventQueue(RealTimeRepairManager manager) {
                return manager.eventQueue;
    }

    public void triggerUpload() {
		// Uses this instance's config, so only the real-time repair queue is targeted.
		BEvent.trigUploadTimer(0, 1, eventConfig);
	}

	public void recordEventWithParams(final String eventName, final Map<String, String> params) {
		// The event is built and enqueued inside the posted Runnable, not directly on the caller's
		// thread of control.
		BEvent.post(new Runnable() {
			@Override
			public void run() {
				// The first argument is an empty string and the scene is fixed to
				// SCENE_REALTIME_REPAIR. The params map is passed in as the caller gave it.
				final ReportEvent reportEvent = new ReportEvent("", EventConfig.SCENE_REALTIME_REPAIR, eventName, params);
				getEventQueue(RealTimeRepairManager.this).enqueue(reportEvent);
			}
		});
	}

	public void recordEvent(final String eventName, final String detail) {
		BEvent.post(new Runnable() {
			@Override
			public void run() {
				final ReportEvent reportEvent = new ReportEvent("", EventConfig.SCENE_REALTIME_REPAIR, eventName, detail);
				getEventQueue(RealTimeRepairManager.this).enqueue(reportEvent);
			}
		});
	}
}
