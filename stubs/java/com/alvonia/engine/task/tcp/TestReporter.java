/* Replaces the measurement SDK's reporter of a TCP transfer test. */
package com.alvonia.engine.task.tcp;

import com.alvonia.engine.ErrorType;
import com.alvonia.engine.state.TestStage;
import com.alvonia.insight.manager.upload.config.TestConfig;

public interface TestReporter {
    void testReportState(TestConfig config, TestStage stage);

    void testReportError(TestConfig config, ErrorType error, String message);

    void reportTcpStarttime(TestConfig config, long time);

    void reportTcpEndtime(TestConfig config, long time);

    /** Bytes sent in one reporting interval, as the device counted them. */
    void reportTcpLocalStats(TestConfig config, int interval, long bytes);
}
