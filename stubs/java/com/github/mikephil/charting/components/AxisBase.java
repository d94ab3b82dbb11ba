// Stand-in for MPAndroidChart 3.1.0 (com.github.PhilJay:MPAndroidChart; not served here), written from the callers.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * Settings shared by both axes; the stand-in only keeps them.
 */
public abstract class AxisBase extends ComponentBase {

    protected ValueFormatter valueFormatter;
    protected boolean drawGridLines = true;
    protected boolean drawAxisLine = true;
    protected boolean granularityEnabled;
    /** Line length, space length and phase of dashed grid lines; null draws them solid. */
    protected float[] gridDashedLine;

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public void setDrawAxisLine(boolean enabled) {
        drawAxisLine = enabled;
    }

    public void setGranularityEnabled(boolean enabled) {
        granularityEnabled = enabled;
    }

    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) {
        gridDashedLine = new float[]{lineLength, spaceLength, phase};
    }

    public void setValueFormatter(ValueFormatter formatter) {
        valueFormatter = formatter;
    }
}
