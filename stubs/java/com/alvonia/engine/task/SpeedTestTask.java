/* Replaces the measurement SDK's base of a test that runs beside a transfer. */
package com.alvonia.engine.task;

public abstract class SpeedTestTask {
}
