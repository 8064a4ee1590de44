package com.valvizo.SexyAppFramework;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Queues the input that reaches the game view (touches, gestures, Back, keys and text from the
 * soft keyboard, focus changes) until the engine pulls it with UI_ProcessEvents.
 *
 * Event layout in the engine's buffer, from its position on and in its byte order: 16 bytes an
 * event, int type, int arg, float x, float y.
 * - TOUCH_DOWN 1, TOUCH_MOVE 2, TOUCH_UP 3, TOUCH_CANCEL 4: arg the pointer id, x and y its position
 *   in pixels.
 * - TAP 5, LONG_PRESS 6: x and y the position in pixels.
 * - SCROLL 7: x and y the distance scrolled since the last SCROLL, in pixels.
 * - FLING 8: x and y the velocity in pixels per second.
 * - SCALE 9: x the scale factor since the last SCALE, y 0.
 * - BACK 10.
 * - KEY 11: arg the Android key code.
 * - CHARACTER 12: arg the Unicode code point.
 * - GOT_FOCUS 13, LOST_FOCUS 14.
 * Events that do not fit stay queued for the next call.
 */
public class AndroidUIEventManager implements GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener {
    public static final int EVENT_SIZE = 16;
    public static final int TOUCH_DOWN = 1;
    public static final int TOUCH_MOVE = 2;
    public static final int TOUCH_UP = 3;
    public static final int TOUCH_CANCEL = 4;
    public static final int TAP = 5;
    public static final int LONG_PRESS = 6;
    public static final int SCROLL = 7;
    public static final int FLING = 8;
    public static final int SCALE = 9;
    public static final int BACK = 10;
    public static final int KEY = 11;
    public static final int CHARACTER = 12;
    public static final int GOT_FOCUS = 13;
    public static final int LOST_FOCUS = 14;

    private static final class Event {
        final int mType;
        final int mArg;
        final float mX;
        final float mY;

        Event(int type, int arg, float x, float y) {
            mType = type;
            mArg = arg;
            mX = x;
            mY = y;
        }
    }

    private final ConcurrentLinkedQueue<Event> mEvents = new ConcurrentLinkedQueue<Event>();

    private void queue(int type, int arg, float x, float y) {
        mEvents.add(new Event(type, arg, x, y));
    }

    private void queuePointer(int type, MotionEvent event, int index) {
        queue(type, event.getPointerId(index), event.getX(index), event.getY(index));
    }

    public boolean HandleTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                queuePointer(TOUCH_DOWN, event, event.getActionIndex());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                queuePointer(TOUCH_UP, event, event.getActionIndex());
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_CANCEL:
                int type = event.getActionMasked() == MotionEvent.ACTION_MOVE ? TOUCH_MOVE : TOUCH_CANCEL;
                for (int i = 0; i < event.getPointerCount(); i++) {
                    queuePointer(type, event, i);
                }
                return true;
            default:
                return false;
        }
    }

    public void onBackButtonPressed() {
        queue(BACK, 0, 0, 0);
    }

    public void HandleKeyDown(int keyCode) {
        queue(KEY, keyCode, 0, 0);
    }

    public void HandleCharacters(CharSequence text) {
        text.codePoints().forEach(codePoint -> queue(CHARACTER, codePoint, 0, 0));
    }

    public void HandleGotFocus() {
        queue(GOT_FOCUS, 0, 0, 0);
    }

    public void HandleLostFocus() {
        queue(LOST_FOCUS, 0, 0, 0);
    }

    /**
     * Writes as many queued events as fit into the engine's buffer. Returns whether it wrote any.
     */
    public boolean ProcessEvents(ByteBuffer renderCommands) {
        boolean wrote = false;
        while (renderCommands.remaining() >= EVENT_SIZE) {
            Event event = mEvents.poll();
            if (event == null) {
                break;
            }
            renderCommands.putInt(event.mType).putInt(event.mArg).putFloat(event.mX).putFloat(event.mY);
            wrote = true;
        }
        return wrote;
    }

    // Touches themselves are queued by HandleTouchEvent.
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        queue(TAP, 0, e.getX(), e.getY());
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        queue(SCROLL, 0, distanceX, distanceY);
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        queue(LONG_PRESS, 0, e.getX(), e.getY());
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        queue(FLING, 0, velocityX, velocityY);
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        queue(SCALE, 0, detector.getScaleFactor(), 0);
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }
}
