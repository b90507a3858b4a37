/*
 * Every touch goes to a GestureDetector, whose listener forwards confirmed single taps and double
 * taps to two optional listeners. A double tap never also fires the single-tap callback, because
 * onSingleTapConfirmed waits until no second tap follows.
 */
package com.weldeza.tao_ke.pages.trillvideo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Transparent layer over the video that tells a single tap from a double tap.
 */
public class LikeView extends View {

    private final GestureDetector detector;
    private OnSimpleClickListener simpleClickListener;
    private OnDoubleClickListener doubleClickListener;

    public LikeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on the down event keeps the rest of the gesture coming to this
                // view. Without it, the detector never sees the up event and no tap fires.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Either listener may be unset; the tap is then still consumed and nothing
                // happens.
                if (simpleClickListener != null) {
                    simpleClickListener.onSimpleClick();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (doubleClickListener != null) {
                    doubleClickListener.onDoubleClick();
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector's answer becomes the view's answer, so gestures it consumes do not reach
        // views underneath.
        return detector.onTouchEvent(event);
    }

    public void setOnSimpleClickListener(OnSimpleClickListener listener) {
        simpleClickListener = listener;
    }

    public void setOnDoubleClickListener(OnDoubleClickListener listener) {
        doubleClickListener = listener;
    }

    public interface OnSimpleClickListener {
        void onSimpleClick();
    }

    public interface OnDoubleClickListener {
        void onDoubleClick();
    }
}
