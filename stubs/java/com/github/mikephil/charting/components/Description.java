// Stand-in for MPAndroidChart 3.1.0 (com.github.PhilJay:MPAndroidChart; not served here), written from the callers.
package com.github.mikephil.charting.components;

/**
 * The chart's description text; the stand-in only keeps it.
 */
public class Description extends ComponentBase {

    private String text = "";

    public void setText(String text) {
        this.text = text;
    }
}
