/* Stand-in for the chart library's zoom event; the app's listener reads nothing from it. */
package org.achartengine.tools;

/**
 * The library's event also carries isZoomIn and getZoomRate.
 */
public class ZoomEvent {
}
