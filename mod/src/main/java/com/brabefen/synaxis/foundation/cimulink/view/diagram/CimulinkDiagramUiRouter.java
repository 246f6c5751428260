/*
 * Chooses the diagram UI by side: on a client level the optional body id goes to
 * CimulinkDiagramClientRenderer, otherwise to the server shell with an empty Optional turned into
 * null. The nullable overload wraps its argument first.
 */
package com.brabefen.synaxis.foundation.cimulink.view.diagram;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.brabefen.synaxis.foundation.physics.BodyId;

import java.util.Optional;

import net.minecraft.world.entity.player.Player;

public final class CimulinkDiagramUiRouter {
    private CimulinkDiagramUiRouter() {}

    public static ModularUI render(BodyId bodyId, Player player) {
        return render(Optional.ofNullable(bodyId), player);
    }

    public static ModularUI render(Optional<BodyId> bodyId, Player player) {
        if (player.level().isClientSide()) {
            return CimulinkDiagramClientRenderer.render(bodyId, player);
        }
        return CimulinkDiagramServerShell.render(bodyId.orElse(null), player);
    }
}
