/*
 * Wraps the map view built by SupportMapFragment in a FrameLayout that watches every touch event
 * before passing it on unchanged, and reports drag start and end to a swappable listener.
 * onCreateView nests the map in the frame, while getView still returns the inner map view. The
 * frame keeps a down point, a dragging flag and a multi-touch flag across events, and sends 0 once
 * a single finger moves more than 20 pixels, then 1 or 2 when that drag ends.
 */
package com.albetia.smarttruckroute;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

public class TTSupportMapFragment extends SupportMapFragment {

    // TouchStateListener

    // state: 0 = dragging started, 1 = dragging ended by a single-finger lift, 2 = dragging ended otherwise
    public interface TouchStateListener {
        void onStateChanged(int state);
    }

    public View mapView;
    public TouchInterceptFrame touchLayout;
    public TouchStateListener noOpListener;
    /**
     * Both fields start as the same do-nothing listener, so state changes can be sent before any
     * caller sets a real one.
     */
    public TouchStateListener listener = noOpListener = new TouchStateListener() {
        @Override
        public void onStateChanged(int state) { }
    };

    @Override
    public View getView() {
        // Returns the inner map, not the touchLayout that onCreateView hands back as the
        // fragment's root.
        return mapView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = super.onCreateView(inflater, container, savedInstanceState);

        // need to nest map in another layout to intercept touches
        touchLayout = new TouchInterceptFrame(getActivity());
        touchLayout.addView(mapView);

        return touchLayout;
    }

    public class TouchInterceptFrame extends FrameLayout {

        public final PointF downPoint = new PointF();
        public boolean dragging = false;
        public boolean multiTouch = false;

        public TouchInterceptFrame(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {

            // Masking strips the pointer index, so ACTION_POINTER_DOWN matches whichever extra
            // finger goes down.
            switch (ev.getActionMasked()) {

                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    // remember initial touch location
                    // if another drag is pending, then this touch cancels it
                    downPoint.set(ev.getX(), ev.getY());
                    if (dragging) {
                        dragging = false;
                        listener.onStateChanged(2);
                    }
                    if (ev.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                        multiTouch = true;
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:

                    if (dragging) {
                        dragging = false;
                        // a drag ended by lifting the only finger counts as a single-finger release
                        listener.onStateChanged(!multiTouch && ev.getActionMasked() == MotionEvent.ACTION_UP && ev.getPointerCount() == 1 ? 1 : 2);
                    }

                    // Cleared after every gesture so the next one starts as single-touch.
                    multiTouch = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (ev.getPointerCount() > 1) {
                        // there are multiple fingers down and movement, disable dragging behavior
                        multiTouch = true;
                        downPoint.set(ev.getX(), ev.getY());
                        if (dragging) {
                            dragging = false;
                            listener.onStateChanged(2);
                        }
                        break;
                    }

                    float dx = Math.abs(ev.getX() - downPoint.x);
                    float dy = Math.abs(ev.getY() - downPoint.y);

                    // Each axis is checked on its own: a down at (100,100) and a move to (115,125)
                    // gives dy 25, so dragging starts and 0 is sent once.
                    if ((dx > 20 || dy > 20) && !dragging) {
                        // receive dragging events until the finger is raised
                        dragging = true;
                        listener.onStateChanged(0);
                    }

                    break;
            }

            // The frame only observes, so the map still receives every event.
            return super.dispatchTouchEvent(ev);
        }
    }
}
