/*
 * Functional check of whether a command context may act on a state key, or on the whole command
 * when the key is null. require turns a refusal into a SecurityException naming the key id, or
 * "command" when there is no key.
 */
package com.brabefen.synaxis.foundation.permission;

import com.brabefen.synaxis.foundation.command.CommandContext;
import com.brabefen.synaxis.foundation.state.StateKey;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface PermissionPolicy {
    boolean allows(CommandContext context, @Nullable StateKey<?> key);

    default void require(CommandContext context, @Nullable StateKey<?> key) {
        if (!allows(context, key)) {
            String target = key == null ? "command" : key.id().toString();
            throw new SecurityException("Player is not allowed to modify " + target);
        }
    }
}
