/*
 * Contract for widget data that can be reloaded; the flag selects how.
 */
package com.torbedor.iReader.appWidget;

interface AppWidgetDataSource {
    void refresh(boolean isChacted);
}
