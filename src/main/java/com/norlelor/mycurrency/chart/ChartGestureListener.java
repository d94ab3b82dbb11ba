/*
 * Gesture listener for a ChartFragment's chart that acts only when a gesture ends. After any
 * gesture except a single tap, it clears every highlighted value through the fragment's chart
 * field. A drag or pinch therefore leaves no marker selected, while a tap keeps its selection.
 */
package com.norlelor.mycurrency.chart;

import android.view.MotionEvent;

import com.github.mikephil.charting.listener.ChartTouchListener.ChartGesture;
import com.github.mikephil.charting.listener.OnChartGestureListener;

class ChartGestureListener implements OnChartGestureListener {

    final ChartFragment fragment;

    ChartGestureListener(ChartFragment chartFragment) {
        this.fragment = chartFragment;
    }

    @Override
    public void onChartLongPressed(MotionEvent me) {
    }

    @Override
    public void onChartSingleTapped(MotionEvent me) {
    }

    @Override
    public void onChartDoubleTapped(MotionEvent me) {
    }

    @Override
    public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
    }

    @Override
    public void onChartTranslate(MotionEvent me, float dX, float dY) {
    }

    @Override
    public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
    }

    @Override
    public void onChartGestureStart(MotionEvent me, ChartGesture lastPerformedGesture) {
    }

    @Override
    public void onChartGestureEnd(MotionEvent me, ChartGesture lastPerformedGesture) {

        if (lastPerformedGesture == ChartGesture.SINGLE_TAP) {
            return;
        }

        // Passing null to highlightValues removes all current highlights.
        fragment.chart.highlightValues(null);
    }
}
