/* Stand-in for the chart library's zoom listener. */
package org.achartengine.tools;

public interface ZoomListener {
    void zoomApplied(ZoomEvent event);

    void zoomReset();
}
