package com.brabefen.synaxis.foundation.cimulink.game.lua;

/**
 * Last known state of one Luacuit instance. READY follows a completed run, TIMED_OUT a time or
 * instruction budget, FAULTED any other failure.
 */
public enum LuacuitExecutionStatus {
    READY,
    RUNNING,
    FAULTED,
    TIMED_OUT,
    CANCELLED,
    DISABLED
}
