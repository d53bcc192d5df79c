/*
 * Gives the distance in pixels a touch must move before it counts as a drag, taken from the
 * TouchSlopProvider stored in provider. That field is fixed to PagingProvider, so getTouchSlop
 * returns ViewConfiguration's scaled paging touch slop. DefaultProvider would return the ordinary
 * scaled touch slop instead.
 */
package com.torbedor.iReader.View.box;

import android.view.ViewConfiguration;

public class TouchSlopCompat {

    static public class PagingTouchSlopPlatform {
        static public int getPagingTouchSlop(ViewConfiguration vc) {
            return vc.getScaledPagingTouchSlop();
        }
    }

    public static final TouchSlopProvider provider = new PagingProvider();

    public interface TouchSlopProvider {
        int getTouchSlop(ViewConfiguration configuration);
    }

    public static class PagingProvider implements TouchSlopProvider {
        @Override
        public int getTouchSlop(ViewConfiguration vc) {
            return PagingTouchSlopPlatform.getPagingTouchSlop(vc);
        }
    }

    public static class DefaultProvider implements TouchSlopProvider {
        @Override
        public int getTouchSlop(ViewConfiguration vc) {
            return vc.getScaledTouchSlop();
        }
    }

    public static int getTouchSlop(ViewConfiguration vc) {
        return provider.getTouchSlop(vc);
    }
}
