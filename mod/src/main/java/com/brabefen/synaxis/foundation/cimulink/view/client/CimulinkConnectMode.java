/*
 * Implements Connect mode for the wand, a two-click flow that remembers one port between clicks
 * and sends a connect packet once it has an output and an input. useOn sends each click either to
 * clearing or to connect(), and hudLines() reports the stored and hovered ports. hasActiveState()
 * and clear() let the mode's owner see and drop the pending selection.
 */
package com.brabefen.synaxis.foundation.cimulink.view.client;

import com.brabefen.synaxis.foundation.network.SynaxisPackets;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;

final class CimulinkConnectMode implements AweInWandMode {

    /**
     * The null icon becomes the settings icon in the descriptor constructor.
     */
    private static final AweInWandModeDescriptor DESCRIPTOR = new AweInWandModeDescriptor(
            "connect",
            Component.translatable("gui.synaxis.awe_in_wand.mode.connect.name"),
            List.of(
                    Component.translatable("gui.synaxis.awe_in_wand.mode.connect.description.0"),
                    Component.translatable("gui.synaxis.awe_in_wand.mode.connect.description.1"),
                    Component.translatable("gui.synaxis.awe_in_wand.mode.connect.description.2")), null);

    /**
     * The pending first port; null means nothing is selected, and it is the only state this mode
     * keeps.
     */
    private AweInWandPortSelection portSelection;

    @Override public AweInWandModeDescriptor descriptor() { return DESCRIPTOR; }
    @Override public boolean usesCimulinkPorts() { return true; }
    @Override public Optional<AweInWandPortSelection> sourceSelection() { return Optional.ofNullable(portSelection); }

    @Override
    public List<AweInWandHudLine> hudLines() {
        // Builds two HUD lines, the stored selection then the hovered port, each falling back to a
        // grey "none" line; input ports use one colour and output ports another.
        return List.of(
                sourceSelection()
                        .map(selection -> new AweInWandHudLine("selected " + (selection.input() ? "in  " : "out ") + selection.label(), selection.input() ? 0x98E8A7 : 0x79D5FF))
                        .orElseGet(() -> new AweInWandHudLine("selected none", 0xBFC8D8)),
                hoveredPort()
                        .map(hovered -> new AweInWandHudLine(AweInWandClientServices.hoverPortValueLine(hovered, false), hovered.port().input() ? 0x98E8A7 : 0x79D5FF))
                        .orElseGet(() -> new AweInWandHudLine("hover none", 0xBFC8D8)));
    }

    @Override public boolean hasActiveState() { return portSelection != null; }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        if (player == null) return InteractionResult.PASS;
        // Sneak-clicking clears the selection instead of picking, whether or not a port is under
        // the cursor.
        if (player.isShiftKeyDown()) {
            if (portSelection != null) {
                portSelection = null;
                AweInWandClientServices.notify(player, "Port selection cleared.", ChatFormatting.YELLOW);
            } else {
                AweInWandClientServices.notify(player, "No Cimulink port selection to clear.", ChatFormatting.YELLOW);
            }
            return InteractionResult.SUCCESS;
        }
        // A click with no port under the cursor still returns SUCCESS, so the use is consumed
        // without any change.
        return AweInWandClientServices.hoveredPort(context, player)
                .map(hovered -> connect(player, hovered))
                .orElse(InteractionResult.SUCCESS);
    }

    @Override
    public void clear() {
        portSelection = null;
    }

    /**
     * Compares the click with the stored port: with no selection the click is stored, the same
     * port again deselects it, another port of the same role replaces it, and a port of the
     * opposite role completes the pair.
     */
    private InteractionResult connect(Player player, ClientCimulinkViewStore.HoveredPort hovered) {
        AweInWandPortSelection clicked = AweInWandPortSelection.from(hovered);
        if (portSelection == null) {
            portSelection = clicked;
            AweInWandClientServices.notify(player, "Selected " + clicked.label() + " as " + clicked.roleLabel() + ".", ChatFormatting.AQUA);
            return InteractionResult.SUCCESS;
        }
        if (clicked.matches(portSelection)) {
            portSelection = null;
            AweInWandClientServices.notify(player, "Port selection cleared.", ChatFormatting.YELLOW);
            return InteractionResult.SUCCESS;
        }
        if (clicked.input() == portSelection.input()) {
            portSelection = clicked;
            AweInWandClientServices.notify(player, "Selection switched to " + clicked.label() + " as " + clicked.roleLabel() + ".", ChatFormatting.AQUA);
            return InteractionResult.SUCCESS;
        }

        // Roles differ here, so these lines order the pair by direction whatever the click order;
        // selecting an input and then clicking an output still sends output then input.
        AweInWandPortSelection output = clicked.input() ? portSelection : clicked;
        AweInWandPortSelection input = clicked.input() ? clicked : portSelection;
        if (!output.input() && input.input()) {
            SynaxisPackets.connectCimulink(output.endpointId(), output.port(), input.endpointId(), input.port());
            AweInWandClientServices.notify(player, "Connecting " + output.label() + " -> " + input.label(), ChatFormatting.GREEN);
            // Dropping the selection after sending makes the next click start a new pair.
            portSelection = null;
            return InteractionResult.SUCCESS;
        }

        portSelection = clicked;
        AweInWandClientServices.notify(player, "Pick one output port and one input port.", ChatFormatting.YELLOW);
        return InteractionResult.SUCCESS;
    }
}
