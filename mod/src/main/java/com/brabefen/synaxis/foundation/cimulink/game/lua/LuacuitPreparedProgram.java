package com.brabefen.synaxis.foundation.cimulink.game.lua;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;

/**
 * A program whose definition pass has completed. Warm VMs compare prepared programs by identity,
 * so each compile gives a new VM.
 */
public record LuacuitPreparedProgram(LuacuitProgram program, LuacuitDefinition definition) {
    public LuacuitPreparedProgram {
        if (program == null) {
            throw new IllegalArgumentException("Luacuit prepared program requires a program");
        }
        if (definition == null) {
            throw new IllegalArgumentException("Luacuit prepared program requires a definition");
        }
    }

    public ComponentSchema schema() {
        return definition.schema();
    }
}
