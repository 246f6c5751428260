/*
 * Static client-side state for the wand. It holds the ordered modes (auto connect, disconnect,
 * compile), a committed mode index, and a pending index that is edited while the menu key is held.
 * tick must run every client tick. Without a level, player or held wand it resets everything;
 * otherwise it tracks menu key edges, updates the selection screen and ticks the committed mode.
 * Scrolling with the key held moves the pending index, and releasing the key commits it. Every
 * other entry point forwards to the committed mode.
 */
package com.brabefen.synaxis.foundation.cimulink.view.client;

import com.brabefen.synaxis.registry.SynaxisKeyMappings;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

public final class AweInWandClientController {
    private static final List<AweInWandMode> MODES = List.of(
            new AutoConnectMode(),
            new CimulinkDisconnectMode(),
            new CircuitCompileMode()
    );
    private static final List<AweInWandModeDescriptor> MODE_DESCRIPTORS = MODES.stream()
            .map(AweInWandMode::descriptor)
            .toList();
    /**
     * Committed mode; pendingModeIndex is the choice shown while the menu is held, and menuWasDown
     * is last tick's key state for edge detection.
     */
    private static int modeIndex;
    private static int pendingModeIndex;
    private static AweInWandSelectionScreen selectionScreen;
    private static boolean menuWasDown;

    private AweInWandClientController() {
    }

    public static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            // Losing the level, player or wand clears every mode's state and drops the screen.
            // Resetting pending to committed keeps a stale scroll from being committed later.
            clearAll();
            selectionScreen = null;
            menuWasDown = false;
            pendingModeIndex = modeIndex;
            return;
        }
        if (!isHoldingWand(minecraft.player)) {
            clearAll();
            selectionScreen = null;
            menuWasDown = false;
            pendingModeIndex = modeIndex;
            return;
        }
        boolean menuDown = SynaxisKeyMappings.AWE_IN_WAND_MENU.isDown();
        updatePendingSelection(menuDown);
        updateSelectionScreen(menuDown);
        activeMode().tick();
    }

    public static InteractionResultHolder<ItemStack> use(Player player, InteractionHand hand) {
        return activeMode().use(player, hand);
    }

    public static InteractionResult useOn(UseOnContext context) {
        return activeMode().useOn(context);
    }

    public static boolean handleMouseScroll(double delta) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || !isHoldingWand(minecraft.player)) {
            return false;
        }
        if (!SynaxisKeyMappings.AWE_IN_WAND_MENU.isDown()) {
            return false;
        }
        // signum collapses any scroll amount to a single step, so one event moves at most one
        // mode.
        int direction = (int) Math.signum(delta);
        if (direction == 0) {
            return false;
        }
        // Scrolling down (negative delta) steps forward and scrolling up steps back, wrapping
        // around. With three modes, pending 0 becomes 1 on a down scroll and 2 on an up scroll.
        pendingModeIndex = Math.floorMod(pendingModeIndex + (direction < 0 ? 1 : -1), MODES.size());
        return true;
    }

    public static void renderModeSelection(GuiGraphics graphics, float partialTicks) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.options.hideGui || !isHoldingWand(minecraft.player)) {
            return;
        }
        ensureSelectionScreen();
        if (selectionScreen != null) {
            boolean focused = SynaxisKeyMappings.AWE_IN_WAND_MENU.isDown();
            selectionScreen.renderPassive(graphics, partialTicks, displayModeIndex(focused), focused);
        }
    }

    public static void renderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        Player player = minecraft.player;
        if (minecraft.level == null || player == null || !isHoldingWand(player)) {
            return;
        }

        activeMode().renderLevel(event);
    }

    public static boolean isHoldingWand(Player player) {
        return AweInWandClientServices.isHoldingWand(player);
    }

    public static AweInWandMode mode() {
        return activeMode();
    }

    public static boolean usesCimulinkPorts() {
        return activeMode().usesCimulinkPorts();
    }

    public static Optional<AweInWandPortSelection> sourceSelection() {
        return activeMode().sourceSelection();
    }

    public static Optional<ClientCimulinkViewStore.HoveredPort> hoveredPort() {
        return activeMode().hoveredPort();
    }

    public static List<AweInWandHudLine> hudLines() {
        // The mode title comes first, the mode's own lines are inserted at index 1, and the scroll
        // hint ends up last.
        return List.of(
                        new AweInWandHudLine("Awe-In-Wand: " + activeMode().label(), AweInWandClientServices.TEXT),
                        new AweInWandHudLine("Hold Wand Menu + Scroll: choose mode", AweInWandClientServices.SUBTEXT)
                ).stream()
                .collect(Collectors.collectingAndThen(
                        Collectors.toCollection(ArrayList::new),
                        lines -> {
                            lines.addAll(1, activeMode().hudLines());
                            return List.copyOf(lines);
                        }
                ));
    }

    private static AweInWandMode activeMode() {
        // floorMod keeps the lookup in range even for a negative or oversized index.
        return MODES.get(Math.floorMod(modeIndex, MODES.size()));
    }

    private static void clearAll() {
        MODES.forEach(AweInWandMode::clear);
    }

    private static void updateSelectionScreen(boolean focused) {
        ensureSelectionScreen();
        selectionScreen.update(focused);
    }

    private static void ensureSelectionScreen() {
        if (selectionScreen == null) {
            selectionScreen = new AweInWandSelectionScreen(MODE_DESCRIPTORS);
        }
    }

    private static void updatePendingSelection(boolean menuDown) {
        // A key press restarts pending from the committed mode, and a release commits it.
        // menuWasDown is updated last so each edge is seen exactly once.
        if (menuDown && !menuWasDown) {
            pendingModeIndex = modeIndex;
        }
        if (!menuDown && menuWasDown) {
            commitPendingMode();
        }
        menuWasDown = menuDown;
    }

    private static void commitPendingMode() {
        int nextIndex = Math.floorMod(pendingModeIndex, MODES.size());
        if (nextIndex == modeIndex) {
            return;
        }
        // The outgoing mode is cleared before the switch, so none of its selection carries over.
        // Picking the current mode again returns early and clears nothing.
        activeMode().clear();
        modeIndex = nextIndex;
        pendingModeIndex = modeIndex;
    }

    private static int displayModeIndex(boolean focused) {
        // While the menu key is held the screen shows the pending choice; otherwise it shows the
        // committed one.
        return Math.floorMod(focused ? pendingModeIndex : modeIndex, MODES.size());
    }
}
