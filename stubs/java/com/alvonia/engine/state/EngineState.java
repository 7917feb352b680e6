/* Replaces the measurement SDK's states of a transfer runner. */
package com.alvonia.engine.state;

public enum EngineState {
    INIT_TEST, END, ERROR, ABORTED
}
