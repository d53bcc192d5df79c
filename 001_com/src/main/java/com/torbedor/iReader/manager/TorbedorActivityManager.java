/*
 * Tracks the app's open activities in a static list of weak references, newest last, so they can
 * be finished together without the list keeping them alive. addActivity appends and removeActivity
 * drops one entry. The two bulk methods finish activities from the top down while isExitApp keeps
 * removeActivity from changing the list they are indexing.
 */
package com.torbedor.iReader.manager;

import android.app.Activity;

import com.torbedor.iReader.tools.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 阅读APP所有的Activity的管理类
 * 
 */
public class TorbedorActivityManager {
	
	private static List<WeakReference<Activity>> activityStack;
	private static TorbedorActivityManager instance;
	
	/**
	 * 正在结束Activity时为true，此时removeActivity不操作堆栈
	 */
	public static boolean isExitApp;

	private TorbedorActivityManager() {
		activityStack = new ArrayList<WeakReference<Activity>>();
	}

	/**
	 * 单一实例
	 */
	public static TorbedorActivityManager getInstance() {
		// The second null check under the class lock stops two threads that both passed the first
		// check from each building an instance.
		if (instance == null) {
			synchronized (TorbedorActivityManager.class) {
				if (instance == null)
					instance = new TorbedorActivityManager();
			}
		}
		return instance;
	}

	/**
	 * 添加Activity到堆栈
	 */
	public void addActivity(Activity activity) {
		if (activity != null)
			activityStack.add(new WeakReference<Activity>(activity));
	}

	/**
	 * 结束栈底以外的所有Activity
	 */
	public void clearTopActivity() {
		isExitApp = true;
		// Stops at index 1, so the bottom entry survives. Entries whose activity is already
		// collected are skipped and stay in the list.
		for (int i = activityStack.size() - 1; i > 0; i--) {
			WeakReference<Activity> activityRef = activityStack.get(i);
			if (activityRef == null || activityRef.get() == null)
				continue;
			activityStack.remove(i);
			Util.overridePendingTransition(activityRef.get(), 0, 0);
			activityRef.get().finish();
		}
		isExitApp = false;
	}

	/**
	 * 结束所有Activity
	 */
	public void popAllActivity() {
		isExitApp = true;
		for (int i = activityStack.size() - 1; i >= 0; i--) {
			WeakReference<Activity> activityRef = activityStack.get(i);
			if (activityRef == null || activityRef.get() == null)
				continue;
			activityRef.get().finish();
			Util.overridePendingTransition(activityRef.get(), 0, 0);
			activityStack.remove(i);
		}
		// Also drops the entries the loop skipped because their activity was collected.
		activityStack.clear();
		isExitApp = false;
	}

	/**
	 * 移除Activity
	 * 
	 * @param activity
	 */
	public void removeActivity(Activity activity) {
		if (isExitApp)
			return;
		// Searches from the top and removes only the first entry that holds this exact object. A
		// null argument matches the topmost cleared reference.
		for (int i = activityStack.size() - 1; i >= 0; i--) {
			WeakReference<Activity> activityRef = activityStack.get(i);
			if (activityRef == null)
				continue;
			if (activityRef.get() == activity) {
				activityStack.remove(i);
				break;
			}
		}

	}

}
