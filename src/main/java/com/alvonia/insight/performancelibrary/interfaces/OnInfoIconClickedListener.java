/*
 * A single callback that hands the host the tile kind and the title and text to show.
 */
package com.alvonia.insight.performancelibrary.interfaces;

import com.alvonia.insight.performancelibrary.data.Types;

/**
 * Told when a tile's info icon is tapped, in place of the library's own dialog.
 */
public interface OnInfoIconClickedListener {
    void onInfoIconClicked(Types detailViewType, String title, String text);
}
