package com.brabefen.synaxis.foundation.cimulink.game.lua;

/**
 * Thrown by LuacuitWatcherLib when a run is cancelled. It is an Error, not a LuaError: pcall and
 * the interpreter catch LuaError and Exception, so a script can neither swallow the interrupt nor
 * have it turned into a runtime error.
 */
public final class LuacuitInterruptedError extends Error {
    public LuacuitInterruptedError(String message) {
        super(message);
    }
}
