/*
 * Provides the block entity for a circuit diagram placed on a physics body. It declares no body
 * state of its own, and its settings schema holds only a settings page with an identity group plus
 * the shared device-name field. Opening the block renders the diagram UI chosen by the physics
 * body id, not a panel built from this block's state.
 */
package com.brabefen.synaxis.content.blocks.circuitdiagram;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.brabefen.synaxis.foundation.blockentity.OnPhysicsBodyBlockEntity;
import com.brabefen.synaxis.foundation.cimulink.view.diagram.CimulinkDiagramUiRouter;
import com.brabefen.synaxis.foundation.state.StateSchema;
import com.brabefen.synaxis.foundation.ui.SynaxisUiText;
import com.brabefen.synaxis.foundation.ui.UiSchema;
import com.brabefen.synaxis.registry.SynaxisBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class CircuitDiagramBlockEntity extends OnPhysicsBodyBlockEntity {

    public CircuitDiagramBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public CircuitDiagramBlockEntity(BlockPos pos, BlockState state) {
        // Fills in the registered circuit diagram block entity type, so callers need only a
        // position and state.
        this(SynaxisBlockEntities.CIRCUIT_DIAGRAM.get(), pos, state);
    }

    @Override
    protected void defineBodyState(StateSchema.Builder builder) {
    }

    @Override
    protected void defineUi(UiSchema.Builder ui) {
        ui.page("settings", SynaxisUiText.text("common.page.settings"))
                .group("identity", SynaxisUiText.text("common.group.identity"));
        addDeviceNameUi(ui);
    }

    @Override
    public ModularUI createModularUI(Player player) {
        // Network infrastructure is set up before rendering, and the diagram is looked up by
        // physicsBodyId() rather than by this block's position.
        ensureNetworkInfrastructure();
        return CimulinkDiagramUiRouter.render(physicsBodyId(), player);
    }

    @Override
    protected String defaultDeviceName() {
        return "Circuit Diagram";
    }
}
