/*
 * Answers multi-pointer questions about a MotionEvent through the MotionEventDelegate held in
 * DELEGATE. The static methods forward to DELEGATE, a MotionEventDelegateApi5 that passes each
 * call to MotionEventHelper and so to MotionEvent itself. MotionEventDelegatePreEclair instead
 * treats every event as having exactly one pointer. Action decoding does not use the delegate:
 * getActionMasked and getActionPointerIndex split the raw getAction() value with the mask and
 * shift constants.
 */
package com.torbedor.iReader.View.box;

import android.view.MotionEvent;

/**
 * MotionEvent 多点触控兼容处理
 */
public class MotionEventCompat {

    /**
     * Pointer lookups an implementation must provide. An index addresses a pointer within one
     * event, while an id stays the same for one pointer across events.
     */
    public interface MotionEventDelegate {

        public float getYAt(MotionEvent event, int pointerIndex);

        public int getPointerId(MotionEvent event, int pointerIndex);

        public int findPointerIndex(MotionEvent event, int pointerId);

        public float getXAt(MotionEvent event, int pointerIndex);

        public int getPointerCount(MotionEvent event);
    }

    /**
     * Emulates a single pointer: only index 0 and id 0 are valid, and any other index throws
     * IndexOutOfBoundsException instead of returning a value.
     */
    public static class MotionEventDelegatePreEclair implements MotionEventDelegate {
        @Override
        public float getYAt(MotionEvent event, final int pointerIndex) {
            if (pointerIndex != 0) {
                throw new IndexOutOfBoundsException("Pre-Eclair does not support multiple pointers");
            } else {
                return event.getY();
            }
        }

        @Override
        public float getXAt(MotionEvent event, final int pointerIndex) {
            if (pointerIndex != 0) {
                throw new IndexOutOfBoundsException("Pre-Eclair does not support multiple pointers");
            } else {
                return event.getX();
            }
        }

        @Override
        public int getPointerId(MotionEvent event, final int pointerIndex) {
            if (pointerIndex != 0) {
                throw new IndexOutOfBoundsException("Pre-Eclair does not support multiple pointers");
            } else {
                return 0;
            }
        }

        @Override
        public int findPointerIndex(MotionEvent event, final int pointerId) {
            // Maps id 0 to index 0 and any other id to -1, the same not-found value
            // MotionEvent.findPointerIndex returns.
            if (pointerId == 0) {
                return 0;
            } else {
                return -1;
            }
        }

        @Override
        public int getPointerCount(MotionEvent event) {
            return 1;
        }
    }

    public static class MotionEventDelegateApi5 implements MotionEventDelegate {
        @Override
        public float getYAt(MotionEvent event, int pointerIndex) {
            return MotionEventHelper.getYAt(event, pointerIndex);
        }

        @Override
        public int getPointerId(MotionEvent event, int pointerIndex) {
            return MotionEventHelper.getPointerId(event, pointerIndex);
        }

        @Override
        public int findPointerIndex(MotionEvent event, int pointerId) {
            return MotionEventHelper.findPointerIndex(event, pointerId);
        }

        @Override
        public float getXAt(MotionEvent event, int pointerIndex) {
            return MotionEventHelper.getXAt(event, pointerIndex);
        }

        @Override
        public int getPointerCount(final MotionEvent event) {
            return MotionEventHelper.getPointerCount(event);
        }
    }

    /**
     * These values match the MotionEvent action codes, so they can be compared directly with
     * getActionMasked results.
     */
    public static final int ACTION_POINTER_DOWN = 5;
    public static final int ACTION_POINTER_UP = 6;

    public static final int ACTION_MASK = 255;
    public static final MotionEventDelegate DELEGATE = new MotionEventDelegateApi5();

    public static int getPointerCount(final MotionEvent event) {
        return DELEGATE.getPointerCount(event);
    }

    public static int getPointerId(final MotionEvent event, final int pointerIndex) {
        return DELEGATE.getPointerId(event, pointerIndex);
    }

    public static float getXAt(final MotionEvent event, final int pointerIndex) {
        return DELEGATE.getXAt(event, pointerIndex);
    }

    /**
     * Drops the pointer-index bits: an action of 0x0105 gives 0x0105 & 255 = 5, which is
     * ACTION_POINTER_DOWN.
     */
    public static int getActionMasked(final MotionEvent event) {
        return event.getAction() & ACTION_MASK;
    }

    public static float getYAt(final MotionEvent event, final int pointerIndex) {
        return DELEGATE.getYAt(event, pointerIndex);
    }

    public static final int ACTION_POINTER_INDEX_MASK = 0xff00;
    public static final int ACTION_POINTER_INDEX_SHIFT = 8;

    public static final int ACTION_HOVER_MOVE = 7;

    public static final int ACTION_SCROLL = 8;

    public static final int ACTION_HOVER_ENTER = 9;

    public static final int ACTION_HOVER_EXIT = 10;

    /**
     * Reads the pointer index from bits 8 to 15: for 0x0105, (0x0105 & 0xff00) >> 8 = 1, so the
     * pointer at index 1 changed.
     */
    public static int getActionPointerIndex(final MotionEvent event) {
        return (event.getAction() & ACTION_POINTER_INDEX_MASK) >> ACTION_POINTER_INDEX_SHIFT;
    }

    public static int findPointerIndex(final MotionEvent event, final int pointerId) {
        return DELEGATE.findPointerIndex(event, pointerId);
    }
}
