/*
 * Chooses one of three connect sub-modes from what the player aims at or clicks, and forwards HUD,
 * tick, use and render calls to it. The sub-modes are Cimulink ports, revolute motor axes, and
 * oriented actuators or joint motors. While no sub-mode is locked in, tick re-picks from the
 * crosshair every tick. Once a right-click gives the picked sub-mode an active state, running
 * locks it, so looking elsewhere no longer switches it. The lock ends when that state ends, either
 * inside useOn or through refreshRunning during tick.
 */
package com.brabefen.synaxis.foundation.cimulink.view.client;

import com.brabefen.synaxis.content.blocks.motor.DynamicJointMotorBlockEntity;
import com.brabefen.synaxis.content.blocks.motor.DynamicRevoluteMotorBlockEntity;
import com.brabefen.synaxis.content.blocks.slider.HydraulicLinearActuatorBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

final class AutoConnectMode implements AweInWandMode {
    private static final AweInWandModeDescriptor DESCRIPTOR = new AweInWandModeDescriptor(
            "connect",
            Component.translatable("gui.synaxis.awe_in_wand.mode.connect.name"),
            List.of(
                    Component.translatable("gui.synaxis.awe_in_wand.mode.connect.description.0"),
                    Component.translatable("gui.synaxis.awe_in_wand.mode.connect.description.1"),
                    Component.translatable("gui.synaxis.awe_in_wand.mode.connect.description.2")
            ),
            null
    );

    /**
     * These three instances live as long as this object, and setActiveMode clears only idle ones,
     * so a sub-mode's state can outlast switching away from it.
     */
    private final CimulinkConnectMode cimulink = new CimulinkConnectMode();
    private final CompanionAxisConnectMode axis = new CompanionAxisConnectMode();
    private final CompanionOrientedConnectMode oriented = new CompanionOrientedConnectMode();

    /**
     * Null means nothing connectable is targeted; running is set only by useOn seeing an idle
     * sub-mode become active.
     */
    private AweInWandMode activeMode;
    private boolean running;

    @Override
    public AweInWandModeDescriptor descriptor() {
        return DESCRIPTOR;
    }

    @Override
    public boolean usesCimulinkPorts() {
        // Port use is reported when the Cimulink sub-mode is picked, or when nothing is locked and
        // a port or wire port is under the crosshair, even if another sub-mode or none is
        // currently picked.
        return activeMode == cimulink || (!running && AweInWandClientServices.hoveredPort().isPresent());
    }

    @Override
    public Optional<AweInWandPortSelection> sourceSelection() {
        return cimulink.sourceSelection();
    }

    @Override
    public Optional<ClientCimulinkViewStore.HoveredPort> hoveredPort() {
        // Same condition as usesCimulinkPorts, inverted: nothing is reported while a non-Cimulink
        // sub-mode is locked, or while nothing is locked and no port is under the cursor.
        if (activeMode != cimulink && (running || AweInWandClientServices.hoveredPort().isEmpty())) {
            return Optional.empty();
        }
        return cimulink.hoveredPort();
    }

    @Override
    public List<AweInWandHudLine> hudLines() {
        List<AweInWandHudLine> lines = new ArrayList<>();
        if (activeMode == null) {
            lines.add(new AweInWandHudLine("connect target none", AweInWandClientServices.SUBTEXT));
            lines.add(new AweInWandHudLine("Right Click Port / Motor / Actuator", AweInWandClientServices.SUBTEXT));
            return List.copyOf(lines);
        }
        // The header reads "running" in the output color while locked, or "auto" in subtext color
        // otherwise, followed by the sub-mode's own lines.
        lines.add(new AweInWandHudLine((running ? "running " : "auto ") + activeMode.label(),
                running ? AweInWandClientServices.OUTPUT : AweInWandClientServices.SUBTEXT));
        lines.addAll(activeMode.hudLines());
        return List.copyOf(lines);
    }

    @Override
    public boolean hasActiveState() {
        return activeMode != null && activeMode.hasActiveState();
    }

    @Override
    public void tick() {
        // Runs before picking so that a state which ended since the last tick unlocks selection.
        // It runs again after the sub-mode's tick so that a state ended by that tick does not keep
        // the lock.
        refreshRunning();
        if (!running) {
            setActiveMode(pickModeFromLook());
        }
        if (activeMode != null) {
            activeMode.tick();
        }
        refreshRunning();
    }

    @Override
    public void clear() {
        cimulink.clear();
        axis.clear();
        oriented.clear();
        activeMode = null;
        running = false;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Player player, InteractionHand hand) {
        if (activeMode == null) {
            return InteractionResultHolder.pass(player.getItemInHand(hand));
        }
        return activeMode.use(player, hand);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        if (player == null) {
            return InteractionResult.PASS;
        }
        // When nothing is locked, the clicked block decides the sub-mode, which may differ from
        // the one picked from the crosshair on the last tick.
        if (!running) {
            setActiveMode(pickMode(context));
        }
        if (activeMode == null) {
            AweInWandClientServices.notify(player, "Pick a Cimulink port, revolute motor, actuator, or joint motor.", ChatFormatting.YELLOW);
            return InteractionResult.SUCCESS;
        }

        // Comparing the state before and after the click finds transitions. Idle to active starts
        // the lock; active to idle ends it and drops the sub-mode so the next tick re-picks. An
        // unchanged state leaves running as it was.
        boolean hadState = activeMode.hasActiveState();
        InteractionResult result = activeMode.useOn(context);
        boolean hasState = activeMode.hasActiveState();
        if (!hadState && hasState) {
            running = true;
        } else if (hadState && !hasState) {
            running = false;
            activeMode = null;
        }
        return result;
    }

    @Override
    public void renderLevel(RenderLevelStageEvent event) {
        if (activeMode != null) {
            activeMode.renderLevel(event);
        }
    }

    private void refreshRunning() {
        if (activeMode == null || !activeMode.hasActiveState()) {
            running = false;
        }
    }

    private void setActiveMode(AweInWandMode nextMode) {
        if (activeMode == nextMode) {
            return;
        }
        // The outgoing sub-mode is cleared only when it is idle, so one still holding a selection
        // keeps it.
        if (activeMode != null && !activeMode.hasActiveState()) {
            activeMode.clear();
        }
        activeMode = nextMode;
    }

    private AweInWandMode pickModeFromLook() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level != null
                && minecraft.hitResult instanceof BlockHitResult hitResult) {
            return pickMode(minecraft.level, hitResult);
        }
        return null;
    }

    private AweInWandMode pickMode(UseOnContext context) {
        // The click is rebuilt as a BlockHitResult so clicks and crosshair picks go through the
        // same resolver path.
        BlockHitResult hitResult = new BlockHitResult(
                context.getClickLocation(),
                context.getClickedFace(),
                context.getClickedPos(),
                context.isInside()
        );
        return pickMode(context.getLevel(), hitResult);
    }

    private AweInWandMode pickMode(Level level, BlockHitResult hitResult) {
        if (level == null || hitResult == null || hitResult.getType() == HitResult.Type.MISS) {
            return null;
        }

        // Ports, wires and endpoint providers take priority over companion blocks.
        Optional<CimulinkClientHitResolver.ResolvedHit> resolved = CimulinkClientHitResolver.resolve(level, hitResult);
        Optional<ClientCimulinkViewStore.HoveredPort> hoveredPort = resolved
                .flatMap(hit -> ClientCimulinkViewStore.hoveredPort(hit.modelPos(), hit.bodyId(), hit.modelHitPos()))
                .filter(hovered -> hovered.distanceSq() <= AweInWandClientServices.MAX_PORT_PICK_DISTANCE_SQ);
        // Any port within the squared pick limit, any wire port, or any block with an endpoint
        // provider selects the Cimulink sub-mode before block types are checked.
        if (hoveredPort.isPresent()
                || AweInWandClientServices.hoveredWirePort().isPresent()
                || resolved.flatMap(CimulinkClientHitResolver.ResolvedHit::endpointProvider).isPresent()) {
            return cimulink;
        }

        // Otherwise the block entity type decides through modeFor. A miss or an unmatched block
        // gives null, which makes the HUD show "connect target none".
        return resolved
                .flatMap(CimulinkClientHitResolver.ResolvedHit::blockEntity)
                .map(this::modeFor)
                .orElse(null);
    }

    private AweInWandMode modeFor(BlockEntity blockEntity) {
        if (blockEntity instanceof DynamicRevoluteMotorBlockEntity) {
            return axis;
        }
        if (blockEntity instanceof HydraulicLinearActuatorBlockEntity || blockEntity instanceof DynamicJointMotorBlockEntity) {
            return oriented;
        }
        return null;
    }
}
