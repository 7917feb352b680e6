/*
 * A pair of callbacks that carry the tile kind, so a host can track which detail view is showing.
 */
package com.alvonia.insight.performancelibrary.interfaces;

import com.alvonia.insight.performancelibrary.data.Types;

/**
 * Told when a tile's detail view opens and closes.
 */
public interface OnDetailViewListener {
    void onDetailViewOpened(Types detailViewType);

    void onDetailViewClosed(Types detailViewType);
}
