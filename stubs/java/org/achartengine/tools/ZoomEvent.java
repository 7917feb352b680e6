/* Stand-in for the chart library's zoom event. */
package org.achartengine.tools;

public class ZoomEvent {
    private final boolean mZoomIn;
    private final float mRate;

    public ZoomEvent(boolean zoomIn, float rate) {
        mZoomIn = zoomIn;
        mRate = rate;
    }

    public boolean isZoomIn() {
        return mZoomIn;
    }

    public float getZoomRate() {
        return mRate;
    }
}
