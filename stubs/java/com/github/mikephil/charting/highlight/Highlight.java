// Stand-in for MPAndroidChart 3.1.0 (com.github.PhilJay:MPAndroidChart; not served here), written from the callers.
package com.github.mikephil.charting.highlight;

/**
 * A highlighted value. The callers only pass it on (or pass null to clear), so it holds nothing.
 */
public class Highlight {
}
