/*
 * Names each tile kind; the detail-view and info-icon listeners receive it.
 */
package com.alvonia.insight.performancelibrary.data;

/**
 * The kinds of performance tile.
 */
public enum Types {
    DATAAVAILABILITY, DROPPEDCALLS, RATSHARE, DATASPEED, SIGNALSTRENGTHSHARE, APPUSAGE
}
