/*
 * The mode and trust level a program definition asks for, with nulls replaced by DEFAULT. withMode
 * and withTrust return a new copy with one field changed; passing null to either resets that field
 * to DEFAULT through the constructor.
 */
package com.brabefen.synaxis.foundation.cimulink.game.lua;

/**
 * Execution options requested by the program definition.
 */
public record LuacuitExecutionOptions(
        LuacuitExecutionMode requestedMode,
        LuacuitTrustLevel requestedTrust
) {
    public static final LuacuitExecutionOptions DEFAULT = new LuacuitExecutionOptions(
            LuacuitExecutionMode.DEFAULT,
            LuacuitTrustLevel.DEFAULT
    );

    public LuacuitExecutionOptions {
        requestedMode = requestedMode == null ? LuacuitExecutionMode.DEFAULT : requestedMode;
        requestedTrust = requestedTrust == null ? LuacuitTrustLevel.DEFAULT : requestedTrust;
    }

    public LuacuitExecutionOptions withMode(LuacuitExecutionMode mode) {
        return new LuacuitExecutionOptions(mode, requestedTrust);
    }

    public LuacuitExecutionOptions withTrust(LuacuitTrustLevel trust) {
        return new LuacuitExecutionOptions(requestedMode, trust);
    }
}
