// Stand-in for MPAndroidChart 3.1.0 (com.github.PhilJay:MPAndroidChart; not served here), written from the callers.
package com.github.mikephil.charting.components;

/**
 * The chart's legend; only the inherited settings are used.
 */
public class Legend extends ComponentBase {
}
