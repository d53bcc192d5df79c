/*
 * Serves as the abstract base for this app's home-screen widget providers: it logs lifecycle
 * callbacks and leaves data and rendering to subclasses. onUpdate first calls ensureDataLoaded,
 * then calls refreshRemoteView for each id it was given. onReceive handles the custom
 * ACTION_UPDATE broadcast: it refreshes the data source once, forced if the intent asks, then
 * redraws every placed instance of this provider class. onDisabled clears the data source, and
 * every callback ends by calling the framework's own handler.
 */
package com.torbedor.iReader.appWidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.torbedor.iReader.tools.LOG;

public abstract class AbsAppWidgetProvider<T extends AppWidgetDataSource> extends AppWidgetProvider {

    /**
     * onReceive acts on this action only when the subclass's data source is non-null; the boolean
     * extra "isForceUpdate" (default false) is passed on to the data source's refresh.
     */
    public static final String ACTION_UPDATE = "com.torbedor.read.edu.app_widget.update";

    /**
     * Holds the concrete subclass's simple name, so log lines from different providers sharing
     * this base can be told apart.
     */
    public final String tag = this.getClass().getSimpleName();

    /**
     * Builds and pushes the views for one widget id; onUpdate and onReceive call it once per id,
     * after the data step.
     */
    public abstract void refreshRemoteView(Context context, int appWidgetId);

    public abstract T getAppWidgetDataSource();

    /**
     * onUpdate calls this before drawing, so refreshRemoteView reads data that has been loaded.
     */
    public abstract void ensureDataLoaded();

    public abstract void clearDataSource();

    /**
     * Only logs the new size bounds; a key missing from the bundle reads as 0 through
     * Bundle.getInt's default.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        LOG.e(tag + " onAppWidgetOptionsChanged newOptions:" + newOptions);
        if (newOptions != null) {
            int maxWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
            int maxHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
            int minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int minHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            LOG.e(tag + " maxWidth:" + maxWidth + " maxHeight:" + maxHeight + " minWidth:" + minWidth + " minHeight:" + minHeight);
        }
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        LOG.e(tag + " onDeleted(): appWidgetIds.length=" + appWidgetIds.length);
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * The framework calls this when the last instance of this provider is removed, so the shared
     * data is cleared here.
     */
    @Override
    public void onDisabled(Context context) {
        LOG.e(tag + " onDisabled");
        clearDataSource();
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        LOG.e(tag + " onEnabled");
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LOG.e(tag + " onReceive getAction:" + intent.getAction());
        // Any other action, and ACTION_UPDATE too, still reaches super.onReceive below, which
        // dispatches the standard callbacks such as onUpdate.
        if (ACTION_UPDATE.equals(intent.getAction()) && getAppWidgetDataSource() != null) {
            boolean isForceUpdate = intent.getBooleanExtra("isForceUpdate", false);
            // Ids come from getClass(), so only widgets of this concrete provider are redrawn. The
            // data is refreshed once before the loop and not per widget, and nothing is refreshed
            // when no instance is placed.
            ComponentName componentName = new ComponentName(context, getClass());
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
            if (appWidgetIds != null && appWidgetIds.length > 0) {
                getAppWidgetDataSource().refresh(isForceUpdate);
                for (int appWidgetId : appWidgetIds) {
                    refreshRemoteView(context, appWidgetId);
                }
            }
        }
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        LOG.e(tag + " onUpdate(): appWidgetIds.length=" + appWidgetIds.length);
        // Loading comes before drawing because refreshRemoteView reads the data source directly.
        ensureDataLoaded();
        for (int appWidgetId : appWidgetIds) {
            refreshRemoteView(context, appWidgetId);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
