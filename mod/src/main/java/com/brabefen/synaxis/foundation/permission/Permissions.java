/*
 * Static factory for PermissionPolicy instances that ignore the key and decide from the player
 * alone. The choices are always allow, creative mode or permission level 2, or a level chosen by
 * the caller.
 */
package com.brabefen.synaxis.foundation.permission;

import com.brabefen.synaxis.foundation.command.CommandContext;
import com.brabefen.synaxis.foundation.state.StateKey;

public final class Permissions {
    private static final PermissionPolicy ALLOW_ALL = (context, key) -> true;
    /**
     * Passes creative-mode players and players whose permission level is at least 2.
     */
    private static final PermissionPolicy OWNER_OR_OP = Permissions::isCreativeOrOp;

    private Permissions() {
    }

    public static PermissionPolicy allowAll() {
        return ALLOW_ALL;
    }

    public static PermissionPolicy ownerOrOp() {
        return OWNER_OR_OP;
    }

    public static PermissionPolicy opLevel(int level) {
        return (context, key) -> context.player().hasPermissions(level);
    }

    private static boolean isCreativeOrOp(CommandContext context, StateKey<?> key) {
        return context.player().isCreative() || context.player().hasPermissions(2);
    }
}
