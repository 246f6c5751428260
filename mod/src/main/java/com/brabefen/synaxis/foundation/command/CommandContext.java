/*
 * Holds the server player, target block entity and menu container id passed to command handlers,
 * and runs permission checks on that block entity's state fields.
 */
package com.brabefen.synaxis.foundation.command;

import com.brabefen.synaxis.foundation.blockentity.NetworkBlockEntityAccess;
import com.brabefen.synaxis.foundation.state.StateField;
import com.brabefen.synaxis.foundation.state.StateKey;

import net.minecraft.server.level.ServerPlayer;

public record CommandContext(ServerPlayer player, NetworkBlockEntityAccess blockEntity, int containerId) {

    public void require(StateKey<?> key) {
        blockEntity.permissions().require(this, key);
    }

    /**
     * Checks run in order: the key must exist in the schema (else IllegalArgumentException), the
     * field must be editable (else SecurityException), then block permissions, then the field's
     * own edit policy.
     */
    public void requireEditable(StateKey<?> key) {
        StateField<?> field = (StateField<?>) blockEntity.state().schema().field(key)
                .orElseThrow(() -> new IllegalArgumentException("Unknown state key " + key.id()));
        if (!field.editable())
            throw new SecurityException("State field is not editable: " + key.id());
        blockEntity.permissions().require(this, key);
        field.editPolicy().require(this, key);
    }
}
