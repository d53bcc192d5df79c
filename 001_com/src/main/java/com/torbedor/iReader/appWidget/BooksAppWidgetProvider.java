/*
 * Supplies the concrete three-slot books widget: its layout, three cover ids and three badge ids,
 * the singleton data source, and click targets. The search box, shelf button and logo each open
 * WelcomeActivity with their own URI. The intents and id arrays are created on first use and kept
 * in fields of this provider instance.
 */
package com.torbedor.iReader.appWidget;

import android.app.PendingIntent;
import android.content.Intent;
import android.widget.RemoteViews;

import com.vellelor.iReader.ui.activity.WelcomeActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.read.edu.R;

import app.core.BooksWidgetHelper;

public class BooksAppWidgetProvider extends AbsBookHolderAppWidgetProvider {

    /**
     * Each intent is built once per provider instance and reused on later bindClickActions calls
     * on that instance.
     */
    private Intent shelfIntent;
    private Intent searchIntent;
    private Intent logoIntent;
    private int[] coverViewIds;
    private int[] coverFlagViewIds;

    @Override
    public void bindClickActions(int appWidgetId, RemoteViews views) {
        // All three targets use request code 0, and they stay separate PendingIntents only because
        // their data URIs differ.
        if (searchIntent == null) {
            searchIntent = new Intent(APP.getAppContext(), WelcomeActivity.class);
            searchIntent.setAction(Intent.ACTION_VIEW);
            searchIntent.setData(BooksWidgetHelper.buildUri("搜索页"));
        }
        views.setOnClickPendingIntent(R.id.app_widget_books_search_view, PendingIntent.getActivity(APP.getAppContext(), 0, searchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        if (shelfIntent == null) {
            shelfIntent = new Intent(APP.getAppContext(), WelcomeActivity.class);
            shelfIntent.setAction(Intent.ACTION_VIEW);
            shelfIntent.setData(BooksWidgetHelper.buildUri("书架"));
        }
        views.setOnClickPendingIntent(R.id.app_widget_books_shelf_btn, PendingIntent.getActivity(APP.getAppContext(), 0, shelfIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        if (logoIntent == null) {
            logoIntent = new Intent(APP.getAppContext(), WelcomeActivity.class);
            logoIntent.setAction(Intent.ACTION_VIEW);
            logoIntent.setData(BooksWidgetHelper.buildUri(""));
        }
        views.setOnClickPendingIntent(R.id.app_widget_books_logo_view, PendingIntent.getActivity(APP.getAppContext(), 0, logoIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    @Override
    public int[] getBookCoverFlagViewIds() {
        // The ids run first, second, third to match slot indexes in bindBookCovers, and three
        // entries cover the default bookCount of 3.
        if (coverFlagViewIds == null) {
            coverFlagViewIds = new int[]{R.id.app_widget_book_cover_flag_first, R.id.app_widget_book_cover_flag_second, R.id.app_widget_book_cover_flag_third};
        }
        return coverFlagViewIds;
    }

    @Override
    public int[] getBookCoverViewIds() {
        if (coverViewIds == null) {
            coverViewIds = new int[]{R.id.app_widget_book_cover_first, R.id.app_widget_book_cover_second, R.id.app_widget_book_cover_third};
        }
        return coverViewIds;
    }

    @Override
    public BooksAppWidgetDataSource getAppWidgetDataSource() {
        // Returns the shared singleton, so every instance of this provider reads the same book
        // list, and onDisabled's clear empties it for all of them.
        return BooksAppWidgetDataSource.getInstance();
    }

    @Override
    public int getLayoutId() {
        return R.layout.app_widget_books_layout;
    }
}
