package com.norlelor.mycurrency.chart;

import android.view.MotionEvent;

/**
 * Of all these gesture callbacks, only the last one does anything; the rest are empty.
 */
class ChartGestureListener implements b.b.a.a.g.c_2 {

    final ChartFragment chart;

    ChartGestureListener(ChartFragment chartFragment) {
        this.chart = chartFragment;
    }

    @Override
    public void a(MotionEvent me) {
    }

    @Override
    public void c(MotionEvent me) {
    }

    @Override
    public void b(MotionEvent me) {
    }

    @Override
    public void a(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
    }

    @Override
    public void b(MotionEvent me, float dX, float dY) {
    }

    @Override
    public void a(MotionEvent me, float scaleX, float scaleY) {
    }

    @Override
    public void a(MotionEvent me, b.b.a.a.g.b_2.a_2 lastPerformedGesture) {
    }

    /**
     * Of the two callbacks that receive the last performed gesture, only this one acts. It returns
     * early on a single tap.
     */
    @Override
    public void b(MotionEvent me, b.b.a.a.g.b_2.a_2 lastPerformedGesture) {

        if (lastPerformedGesture == b.b.a.a.g.b_2.a_2.SINGLE_TAP) {
            return;
        }

        chart.chart.a(null);
    }
}
