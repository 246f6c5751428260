/*
 * Block entity for a circuit diagram whose settings page holds only an identity group with the
 * device name. Its main UI hands this entity's physics body id to the Cimulink diagram renderer.
 */
package com.brabefen.synaxis.content.blocks.circuitdiagram;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.brabefen.synaxis.foundation.blockentity.OnPhysicsBodyBlockEntity;
import com.brabefen.synaxis.foundation.cimulink.view.diagram.CimulinkDiagramUiRenderer;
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

    /**
     * Uses the registered circuit-diagram block entity type.
     */
    public CircuitDiagramBlockEntity(BlockPos pos, BlockState state) {
        this(SynaxisBlockEntities.CIRCUIT_DIAGRAM.get(), pos, state);
    }

    /**
     * Declares no body state, so only inherited state is kept.
     */
    @Override
    protected void defineBodyState(StateSchema.Builder state) {
    }

    @Override
    protected void defineUi(UiSchema.Builder ui) {
        ui.page("settings", SynaxisUiText.text("common.page.settings"))
                .group("identity", SynaxisUiText.text("common.group.identity"));
        addDeviceNameUi(ui);
    }

    @Override
    public ModularUI createModularUI(Player player) {
        // Network setup runs before rendering, so the renderer gets the body id only after it.
        ensureNetworkInfrastructure();
        return CimulinkDiagramUiRenderer.render(physicsBodyId(), player);
    }

    @Override
    protected String defaultDeviceName() {
        // Name used when no device name has been set.
        return "Circuit Diagram";
    }
}
