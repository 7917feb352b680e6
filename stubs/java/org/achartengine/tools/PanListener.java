/* Stand-in for the chart library's pan listener. */
package org.achartengine.tools;

public interface PanListener {
    void panApplied();
}
