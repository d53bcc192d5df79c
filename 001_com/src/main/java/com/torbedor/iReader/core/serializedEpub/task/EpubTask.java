/*
 * Base for serialized-epub tasks that wraps the StatefulTask lifecycle hooks (running, finished,
 * pause, resume, observer notification). Each override calls the superclass first, then logs the
 * step with toString and the subclass's getKey. Subclasses supply the key and the book id, and
 * fail gives them a shared way to report failure as a JSON payload.
 */
package com.torbedor.iReader.core.serializedEpub.task;

import com.torbedor.iReader.tools.LOG;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.StatefulTask;

public abstract class EpubTask extends StatefulTask{
	/**
	 * Identifies the task in every log line here and in fail's payload.
	 */
	public abstract String getKey();
	public abstract int getBookId();
	
	@Override
	public void notifyObservers(boolean success, Object obj) {
		super.notifyObservers(success, obj);
		if (success) {
			LOG.D("SERIALIZEDEPUB", "finish task " + toString() + " success ,taskKey=" + getKey());
		} else {
			LOG.E("SERIALIZEDEPUB", "finish task " + toString() + " fail ,taskKey=" + getKey());
		}
	}
	
	@Override
	public void markFinished() {
		super.markFinished();
		LOG.E("SERIALIZEDEPUB", "cancel task " + toString() + ", taskKey=" + getKey());
	}
	
	@Override
	public void markRunning() {
		super.markRunning();
		LOG.D("SERIALIZEDEPUB", "execute task " + toString() + ", taskKey=" + getKey());
	}
	
	@Override
	public void pause() {
		super.pause();
		LOG.E("SERIALIZEDEPUB", "pause task " + toString() + " ,taskKey=" + getKey());
	}
	
	@Override
	public void resume() {
		super.resume();
		LOG.D("SERIALIZEDEPUB", "resume task " + toString() + " ,taskKey=" + getKey());
	}
	
	@Override
	public EpubTask clone() throws CloneNotSupportedException {
		return (EpubTask)super.clone();
	}
	
	public void fail(Object obj) {
		// Ends the task as failed: resetTask runs first, then observers get a JSON object
		// holding task, taskKey and reason. If building it throws, the partial object is still
		// sent.
		resetTask();
		JSONObject object = new JSONObject();
		try {
			object.put("task", toString());
			object.put("taskKey", getKey());
			object.put("reason", obj);
		} catch (JSONException e) {
			LOG.e(e);
		}
		notifyObservers(false, object);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
	}
	
}
