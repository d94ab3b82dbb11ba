// Stand-in for MPAndroidChart 3.1.0 (com.github.PhilJay:MPAndroidChart; not served here), written from the callers.
package com.github.mikephil.charting.components;

/**
 * The x axis; the stand-in only keeps its settings.
 */
public class XAxis extends AxisBase {

    private XAxisPosition position = XAxisPosition.TOP;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public enum XAxisPosition {
        TOP, BOTTOM
    }
}
