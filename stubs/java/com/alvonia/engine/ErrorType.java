/* Replaces the measurement SDK's error classes of a transfer. */
package com.alvonia.engine;

public enum ErrorType {
    UNEXPECTED_ERROR, IOEXCEPTION, UNKNOWN_HOST, INVALID_PARAMETER
}
