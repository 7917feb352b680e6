/* Replaces the measurement SDK's statuses of a speed test; a run ends in FINISH, ABORTED or ERROR. */
package com.alvonia.insight.speedtest;

public enum SpeedtestStatus {
    PING_INIT, DOWN_INIT, UP_INIT, UP_RUN, FINISH, ABORTED, ERROR
}
