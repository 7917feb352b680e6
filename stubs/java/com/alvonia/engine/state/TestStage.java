/* Replaces the measurement SDK's stages of one transfer test. */
package com.alvonia.engine.state;

public enum TestStage {
    CONNECT, REGISTER, SETUP_SOCKETS, RUNNING, FINISHED
}
