/*
 * Configures a two-book variant of the books widget. It sets bookCount to 2 and supplies the
 * layout, the two cover and cover-flag view ids, and the shared BooksAppWidgetDataSource
 * singleton. It also binds two buttons that open WelcomeActivity with a view URI built by
 * BooksWidgetHelper from a section name. Id arrays and intents are built on first use and cached
 * per provider instance.
 */
package com.torbedor.iReader.appWidget;

import android.app.PendingIntent;
import android.content.Intent;
import android.widget.RemoteViews;

import com.vellelor.iReader.ui.activity.WelcomeActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.read.edu.R;

import app.core.BooksWidgetHelper;

public class BooksAppWidgetProviderLenovo extends AbsBookHolderAppWidgetProvider {
    private Intent storeIntent;
    private Intent libIntent;
    private int[] coverViewIds;
    private int[] coverFlagViewIds;

    public BooksAppWidgetProviderLenovo() {
        // Two slots, matching the two entries in each view-id array below.
        bookCount = 2;
    }

    @Override
    public void bindClickActions(int appWidgetId, RemoteViews rv) {
        if (storeIntent == null) {
            storeIntent = new Intent(APP.getAppContext(), WelcomeActivity.class);
            storeIntent.setAction(Intent.ACTION_VIEW);
            storeIntent.setData(BooksWidgetHelper.toUri("优选"));
        }
        // Both buttons use request code 0. The intents differ in their data URI, so Android keeps
        // them as separate PendingIntents rather than one replacing the other's extras.
        // FLAG_IMMUTABLE meets the mutability flag requirement of newer Android versions.
        rv.setOnClickPendingIntent(R.id.app_widget_books_store_view_lenovo, PendingIntent.getActivity(APP.getAppContext(), 0, storeIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        if (libIntent == null) {
            libIntent = new Intent(APP.getAppContext(), WelcomeActivity.class);
            libIntent.setAction(Intent.ACTION_VIEW);
            libIntent.setData(BooksWidgetHelper.toUri("图书馆"));
        }
        rv.setOnClickPendingIntent(R.id.app_widget_books_lib_view_lenovo, PendingIntent.getActivity(APP.getAppContext(), 0, libIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    @Override
    public int[] getBookCoverFlagViewIds() {
        // Order must match getBookCoverViewIds, so that index i pairs a cover with its flag.
        if (coverFlagViewIds == null)
            coverFlagViewIds = new int[]{
                R.id.app_widget_book_cover_flag_first,
                R.id.app_widget_book_cover_flag_second
            };
        return coverFlagViewIds;
    }

    @Override
    public int[] getBookCoverViewIds() {
        if (coverViewIds == null)
            coverViewIds = new int[]{
                R.id.app_widget_book_cover_first,
                R.id.app_widget_book_cover_second
            };
        return coverViewIds;
    }

    @Override
    public BooksAppWidgetDataSource getAppWidgetDataSource() {
        return BooksAppWidgetDataSource.getInstance();
    }

    @Override
    public int getLayoutId() {
        return R.layout.app_widget_books_layout_lenovo;
    }
}
