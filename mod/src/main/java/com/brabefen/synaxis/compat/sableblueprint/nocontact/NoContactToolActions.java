/*
 * Server handlers for the four no-contact blueprint-tool actions, which register() must bind
 * before clients can trigger them. Per-player progress lives in two concurrent maps keyed by
 * player UUID: SELECTIONS holds the first body of a two-click pair, and AREA_SELECTIONS holds the
 * first corner of an area. The two modes exclude each other, because each handler clears the other
 * mode's state. Every action except clearing the selection requires permission level 2 and a
 * blueprint tool in either hand. Outcomes are shown on the action bar under the
 * message.synaxis.blueprint_tool.no_contact prefix.
 */
package com.brabefen.synaxis.compat.sableblueprint.nocontact;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;

import dev.rew1nd.sableschematicapi.network.BlueprintToolServerActions;
import dev.rew1nd.sableschematicapi.tool.SableSchematicApiItems;
import dev.ryanhcode.sable.Sable;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.joml.Vector3d;

public final class NoContactToolActions {
    public static final ResourceLocation SELECT = Synaxis.id("blueprint_tool/no_contact/select");
    public static final ResourceLocation SELECT_AREA = Synaxis.id("blueprint_tool/no_contact/select_area");
    public static final ResourceLocation CLEAR_SELECTION = Synaxis.id("blueprint_tool/no_contact/clear_selection");
    public static final ResourceLocation CLEAR_BODY = Synaxis.id("blueprint_tool/no_contact/clear_body");
    /**
     * Used both as the pick ray length and, squared, for the second distance check in lookedBody.
     */
    private static final double MAX_DISTANCE = 96.0D;
    private static final double MAX_DISTANCE_SQUARED = MAX_DISTANCE * MAX_DISTANCE;
    /**
     * Passed to createInArea as the pair cap and sent as the last message argument, so the text
     * can show the limit.
     */
    private static final int MAX_AREA_PAIRS = 10_000;
    private static final ConcurrentMap<UUID, SelectionState> SELECTIONS = new ConcurrentHashMap<>();
    private static final ConcurrentMap<UUID, AreaSelectionState> AREA_SELECTIONS = new ConcurrentHashMap<>();

    private NoContactToolActions() {
    }

    public static void register() {
        BlueprintToolServerActions.register(SELECT, NoContactToolActions::handleSelect);
        BlueprintToolServerActions.register(SELECT_AREA, NoContactToolActions::handleSelectArea);
        BlueprintToolServerActions.register(CLEAR_SELECTION, NoContactToolActions::handleClearSelection);
        BlueprintToolServerActions.register(CLEAR_BODY, NoContactToolActions::handleClearBody);
    }

    /**
     * Two-click flow: the first valid hit is stored, and a second hit on a different body creates
     * the pair. Clicking the stored body again reports an error and keeps the selection. A failed
     * create also keeps the first selection, so the player can retry with another body.
     */
    private static void handleSelect(ServerPlayer player, CompoundTag data) {
        if (!canUse(player)) {
            notify(player, "status.op_required", ChatFormatting.RED);
            return;
        }
        AREA_SELECTIONS.remove(player.getUUID());

        Optional<NoContactConstraintService.SelectionHit> hit = lookedBody(player);
        if (hit.isEmpty()) {
            notify(player, "status.no_body", ChatFormatting.YELLOW);
            return;
        }

        SelectionState previous = SELECTIONS.get(player.getUUID());
        // A missing state starts a fresh selection with this hit as the first body.
        if (previous == null || previous.second() != null) {
            SELECTIONS.put(player.getUUID(), new SelectionState(hit.get(), null));
            notify(player, "status.selected_first", ChatFormatting.AQUA);
            return;
        }

        if (previous.first().body().equals(hit.get().body())) {
            notify(player, "status.same_body", ChatFormatting.RED);
            return;
        }
        NoContactConstraintService.OperationResult result = NoContactConstraintService.createOrReplace(player.serverLevel(), previous.first(), hit.get());
        if (result.success()) {
            SELECTIONS.remove(player.getUUID());
        }
        notify(player, "status." + result.messageKey(), formatting(result));
    }

    /**
     * Corners come from the player's own position, not the block being looked at. The first call
     * stores a corner. The second call removes it and runs the area operation whatever the
     * outcome, so a third call starts over.
     */
    private static void handleSelectArea(ServerPlayer player, CompoundTag data) {
        if (!canUse(player)) {
            notify(player, "status.op_required", ChatFormatting.RED);
            return;
        }

        Vector3d corner = playerPosition(player);
        SELECTIONS.remove(player.getUUID());
        AreaSelectionState previous = AREA_SELECTIONS.remove(player.getUUID());
        if (previous == null) {
            AREA_SELECTIONS.put(player.getUUID(), new AreaSelectionState(corner));
            notify(player, "status.area_selected_first", ChatFormatting.AQUA);
            return;
        }

        NoContactConstraintService.AreaOperationResult result =
                NoContactConstraintService.createInArea(player.serverLevel(), previous.firstCorner(), corner, MAX_AREA_PAIRS);
        notifyArea(player, result);
    }

    /**
     * Runs without the permission and tool check, since it only discards this player's own state.
     */
    private static void handleClearSelection(ServerPlayer player, CompoundTag data) {
        SELECTIONS.remove(player.getUUID());
        AREA_SELECTIONS.remove(player.getUUID());
        notify(player, "status.selection_cleared", ChatFormatting.YELLOW);
    }

    /**
     * Drops any pending area selection at once. The pair selection is dropped only after a body is
     * found, so a miss leaves a pending pair selection intact.
     */
    private static void handleClearBody(ServerPlayer player, CompoundTag data) {
        if (!canUse(player)) {
            notify(player, "status.op_required", ChatFormatting.RED);
            return;
        }
        AREA_SELECTIONS.remove(player.getUUID());
        Optional<NoContactConstraintService.SelectionHit> hit = lookedBody(player);
        if (hit.isEmpty()) {
            notify(player, "status.no_body", ChatFormatting.YELLOW);
            return;
        }
        SELECTIONS.remove(player.getUUID());
        int removed = NoContactConstraintService.clearBody(player.serverLevel(), hit.get().body());
        // The removed count is passed as the message argument.
        notify(player, "status.cleared_body", ChatFormatting.GREEN, removed);
    }

    /**
     * Casts a 96-block ray that includes fluids and accepts only block hits. It looks for a body
     * first at the hit block's position and then at the exact hit point, and it rejects ground.
     */
    private static Optional<NoContactConstraintService.SelectionHit> lookedBody(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        HitResult hit = player.pick(MAX_DISTANCE, 1.0F, true);
        if (!(hit instanceof BlockHitResult blockHit) || blockHit.getType() == HitResult.Type.MISS) {
            return Optional.empty();
        }
        // Re-checks the distance through the Sable helper, comparing squared values against the
        // precomputed limit.
        if (Sable.HELPER.distanceSquaredWithSubLevels(level, player.position(), hit.getLocation()) > MAX_DISTANCE_SQUARED) {
            return Optional.empty();
        }
        Vector3d hitWorld = new Vector3d(hit.getLocation().x(), hit.getLocation().y(), hit.getLocation().z());
        Optional<BodyId> body = SynaxisPhysics.bodyAt(level, blockHit.getBlockPos())
                .or(() -> SynaxisPhysics.bodyAt(level, hitWorld));
        if (body.isEmpty() || body.get().isGround()) {
            return Optional.empty();
        }
        return Optional.of(new NoContactConstraintService.SelectionHit(body.get(), hitWorld));
    }

    private static Vector3d playerPosition(ServerPlayer player) {
        return new Vector3d(player.getX(), player.getY(), player.getZ());
    }

    /**
     * Both the permission level 2 check and holding the tool must pass.
     */
    private static boolean canUse(ServerPlayer player) {
        return player.hasPermissions(2) && holdingBlueprintTool(player);
    }

    private static boolean holdingBlueprintTool(ServerPlayer player) {
        ItemStack main = player.getMainHandItem();
        ItemStack off = player.getOffhandItem();
        return main.is((Item) SableSchematicApiItems.BLUEPRINT_TOOL.get()) || off.is((Item) SableSchematicApiItems.BLUEPRINT_TOOL.get());
    }

    private static void notify(ServerPlayer player, String key, ChatFormatting formatting, Object... args) {
        player.displayClientMessage(
                Component.translatable("message.synaxis.blueprint_tool.no_contact." + key, args).withStyle(formatting),
                true
        );
    }

    /**
     * Green means full success, yellow means success with some failed pairs, and red means
     * failure. The arguments always follow this order: body count, pair count, created, queued,
     * already existing, failed, then the cap. The translation's placeholders depend on that order.
     */
    private static void notifyArea(ServerPlayer player, NoContactConstraintService.AreaOperationResult result) {
        ChatFormatting formatting = result.success()
                ? result.partialFailure() ? ChatFormatting.YELLOW : ChatFormatting.GREEN
                : ChatFormatting.RED;
        notify(
                player,
                "status." + result.messageKey(),
                formatting,
                result.bodyCount(),
                result.pairCount(),
                result.created(),
                result.queued(),
                result.alreadyExists(),
                result.failed(),
                MAX_AREA_PAIRS
        );
    }

    /**
     * A successful put that found an existing pair is shown in yellow instead of green.
     */
    private static ChatFormatting formatting(NoContactConstraintService.OperationResult result) {
        if (!result.success()) {
            return ChatFormatting.RED;
        }
        return "already_exists".equals(result.messageKey()) ? ChatFormatting.YELLOW : ChatFormatting.GREEN;
    }

    private record SelectionState(
            NoContactConstraintService.SelectionHit first,
            NoContactConstraintService.SelectionHit second
    ) {
    }

    private record AreaSelectionState(Vector3d firstCorner) {
        /**
         * The corner is copied, so later changes to the caller's vector cannot move the stored
         * corner.
         */
        private AreaSelectionState {
            firstCorner = new Vector3d(firstCorner);
        }
    }
}
