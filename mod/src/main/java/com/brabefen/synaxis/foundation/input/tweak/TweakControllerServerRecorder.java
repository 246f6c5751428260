/*
 * Keeps each player's latest controller axes and buttons on the server. Input whose arrays have
 * the expected lengths is written into a per-player PlayerInput in a shared map. It is then pushed
 * to a terminal only when the controller stack names a position holding a terminal linked to the
 * same player. Readers receive copies, so they cannot change the stored state.
 */
package com.brabefen.synaxis.foundation.input.tweak;

import com.brabefen.synaxis.content.blocks.tweakerminal.TweakerminalBlockEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class TweakControllerServerRecorder {
    public static final int AXIS_COUNT = 6;
    public static final int BUTTON_COUNT = 15;

    /**
     * One entry per player UUID, created on first input; nothing in this class removes entries.
     */
    private static final Map<UUID, PlayerInput> RECORDED_INPUTS = new HashMap<>();

    private TweakControllerServerRecorder() {
    }

    public static PlayerInput recordedInput(UUID userId) {
        if (userId == null) {
            // Null ids, and players with no recorded input, get all axes at 0.0 and all buttons
            // false.
            return PlayerInput.empty();
        }
        return RECORDED_INPUTS.getOrDefault(userId, PlayerInput.empty()).copy();
    }

    public static void receiveAxis(ServerPlayer player, float[] axisValues) {
        if (player == null) {
            return;
        }
        // If neither hand holds a linked controller, the offhand stack is passed in. notifyUpdate
        // then finds no position, so only the stored axes change.
        receiveAxis(player, linkedHeldController(player), axisValues);
    }

    public static void receiveAxis(ServerPlayer player, ItemStack controller, float[] axisValues) {
        // Arrays of any length other than AXIS_COUNT are dropped silently, and the previous state
        // stays in place.
        if (player == null || axisValues == null || axisValues.length != AXIS_COUNT) {
            return;
        }

        PlayerInput input = RECORDED_INPUTS.computeIfAbsent(player.getUUID(), ignored -> new PlayerInput());
        input.setAxes(axisValues);
        notifyUpdate(player, controller, input);
    }

    public static void receiveButtons(ServerPlayer player, ItemStack controller, boolean[] buttonValues) {
        if (player == null || buttonValues == null || buttonValues.length != BUTTON_COUNT) {
            return;
        }

        PlayerInput input = RECORDED_INPUTS.computeIfAbsent(player.getUUID(), ignored -> new PlayerInput());
        input.setButtons(buttonValues);
        notifyUpdate(player, controller, input);
    }

    private static void notifyUpdate(ServerPlayer player, ItemStack controller, PlayerInput input) {
        // The link is read from the stack itself, so an unlinked or empty stack records input
        // without notifying any block.
        BlockPos terminalPos = TweakControllerCompat.linkedTweakerminal(controller);
        if (terminalPos == null) {
            return;
        }

        // The block at that position must still be a terminal linked to this player. Input from
        // another player's controller that names the same block is ignored.
        if (player.level().getBlockEntity(terminalPos) instanceof TweakerminalBlockEntity tweakerminal
                && tweakerminal.isLinkedTo(player.getUUID())) {
            tweakerminal.updateWith(input);
        }
    }

    private static ItemStack linkedHeldController(ServerPlayer player) {
        ItemStack mainHand = player.getMainHandItem();
        // When both hands hold linked controllers, the main hand wins.
        if (TweakControllerCompat.linkedTweakerminal(mainHand) != null) {
            return mainHand;
        }
        return player.getOffhandItem();
    }

    /**
     * A fixed-size snapshot of one player's input; indices out of range read as 0.0 or false
     * instead of throwing.
     */
    public static final class PlayerInput {
        private final double[] axes = new double[AXIS_COUNT];
        private final boolean[] buttons = new boolean[BUTTON_COUNT];

        public static PlayerInput empty() {
            return new PlayerInput();
        }

        public double axis(int index) {
            return index >= 0 && index < axes.length ? axes[index] : 0.0;
        }

        public boolean button(int index) {
            return index >= 0 && index < buttons.length && buttons[index];
        }

        public double[] axesCopy() {
            return axes.clone();
        }

        public boolean[] buttonsCopy() {
            return buttons.clone();
        }

        private PlayerInput copy() {
            PlayerInput copy = new PlayerInput();
            System.arraycopy(axes, 0, copy.axes, 0, axes.length);
            System.arraycopy(buttons, 0, copy.buttons, 0, buttons.length);
            return copy;
        }

        private void setAxes(float[] values) {
            for (int i = 0; i < axes.length; i++) {
                // Floats widen to double; the callers already guarantee that values has exactly
                // AXIS_COUNT entries.
                axes[i] = values[i];
            }
        }

        private void setButtons(boolean[] values) {
            System.arraycopy(values, 0, buttons, 0, buttons.length);
        }
    }
}
