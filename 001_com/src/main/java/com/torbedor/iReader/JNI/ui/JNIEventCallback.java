/*
 * Declares the callbacks an implementer supplies to a page renderer: one method reports a page
 * event with its coordinates, style and size, and the others return HTML items, ad items or ad
 * item arrays, a fee page, or a string. Each loader is keyed by chapter and ad ids and takes extra
 * flags and page or ad rectangles.
 */
package com.torbedor.iReader.JNI.ui;

import android.graphics.RectF;

public abstract interface JNIEventCallback {
    public static enum EventType {
        EventTypeShow(0), EventTypeHide(1);

        /**
         * Numeric code for each constant: 0 for show, 1 for hide.
         */
        public int value;

        private EventType(int value) {
            this.value = value;
        }
    }

    public abstract void onPageEventChange(int pageIndex, int x, int y, int style, int size);

    public abstract JNIHtmlItem onLoadPageAdHtml(int chapterId, int adId, RectF pageRect, RectF adRect, int adposition, boolean isRent);

    public abstract JNIHtmlItem onLoadPagePatchHtml(int chapterId, int adId, boolean isRent, boolean isPlayMusic);

    public abstract JNIAdItem[] onLoadPagePatchAdItem(int chapterId, int adId, int adAlignment, int adArrayIndex, boolean isRent, boolean isPlayMusic, boolean isNight);

    public abstract JNIAdItem onLoadPageAdItem(int chapterId, int adId, int adAlignment, int adArrayIndex, RectF pageRect, RectF adRect, int adposition, boolean isRent);

    public abstract String onLoadInformationIdeaCountEvent(int eventType, float eventTypeParam1, int eventTypeParam2, float eventTypeParm3);

    /**
     * Overload of the method above without the isNight flag.
     */
    public abstract JNIAdItem[] onLoadPagePatchAdItem(int chapterId, int adId, int adAlignment, int adArrayIndex, boolean isRent, boolean isPlayMusic);

    public abstract JNIHtmlItem onLoadFeeHtml(int loadChapterId);
}
