/* Replaces the measurement SDK's test engine interface: what a transfer runner reports to its owner. */
package com.alvonia.engine;

import com.alvonia.engine.state.EngineState;
import com.alvonia.engine.task.SpeedTestTask;

public interface TestEngine {
    void engineStateChanged(EngineState state);

    /** Runs tests beside the transfer, started when the transfer starts. */
    void runForegroundTests(SpeedTestTask[] tasks);
}
