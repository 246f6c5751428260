/*
 * Registers a server action for the blueprint tool that removes the weld constraints from the
 * physics body the player is looking at. The handler checks that the player may use the action,
 * then casts a ray of up to 96 blocks to find a body other than ground. It then calls
 * WeldConstraintService.clearBody and shows the returned count in the action bar. If the honey
 * welder's clear operation is active, that operation is finished after clearing.
 */
package com.brabefen.synaxis.compat.sableblueprint.weld;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;

import dev.rew1nd.sableschematicapi.api.honeywelder.HoneyWelderOperations;
import dev.rew1nd.sableschematicapi.network.BlueprintToolServerActions;
import dev.rew1nd.sableschematicapi.tool.SableSchematicApiItems;
import dev.ryanhcode.sable.Sable;

import java.util.Optional;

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

public final class WeldToolActions {

    /**
     * The id that register binds to the clear-body handler.
     */
    public static final ResourceLocation CLEAR_BODY = Synaxis.id("blueprint_tool/weld/clear_body");
    private static final double MAX_DISTANCE = 96.0;
    /**
     * Squared so that distances can be compared without taking square roots.
     */
    private static final double MAX_DISTANCE_SQUARED = MAX_DISTANCE * MAX_DISTANCE;

    private WeldToolActions() {
    }

    public static void register() {
        BlueprintToolServerActions.register(CLEAR_BODY, WeldToolActions::handleClearBody);
    }

    /**
     * Any failed check is reported to the player and ends the handler; the data payload is not
     * read.
     */
    private static void handleClearBody(ServerPlayer player, CompoundTag data) {
        if (!canUse(player)) {
            notify(player, "status.op_required", ChatFormatting.RED);
            return;
        }

        Optional<BodyId> body = lookedBody(player);
        if (body.isEmpty()) {
            notify(player, "status.no_body", ChatFormatting.YELLOW);
            return;
        }

        // The honey welder state is read before clearing, so finish runs only when the operation
        // was active at the start of this call.
        boolean honeyWelder = HoneyWelderOperations.isActive(
                player,
                HoneyWelderWeldConsumer.ID,
                HoneyWelderWeldConsumer.CLEAR
        );
        int removed = WeldConstraintService.clearBody(player.serverLevel(), body.get());
        if (honeyWelder) {
            HoneyWelderOperations.finish(player, HoneyWelderWeldConsumer.ID, 0);
        }
        notify(player, "status.cleared_body", ChatFormatting.GREEN, removed);
    }

    private static Optional<BodyId> lookedBody(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        // The third argument to pick allows fluid blocks to be hit as well.
        HitResult hit = player.pick(MAX_DISTANCE, 1.0f, true);
        if (!(hit instanceof BlockHitResult blockHit) || hit.getType() == HitResult.Type.MISS) {
            return Optional.empty();
        }
        // Checks the distance again using Sable's sub-level-aware measure and drops hits that are
        // farther than 96 blocks by that measure.
        if (Sable.HELPER.distanceSquaredWithSubLevels(level, player.position(), hit.getLocation()) > MAX_DISTANCE_SQUARED) {
            return Optional.empty();
        }
        Vector3d hitWorld = new Vector3d(hit.getLocation().x(), hit.getLocation().y(), hit.getLocation().z());
        // Looks up a body by the hit block position first, and only if that finds nothing, by the
        // exact hit point.
        Optional<BodyId> body = SynaxisPhysics.bodyAt(level, blockHit.getBlockPos())
                .or(() -> SynaxisPhysics.bodyAt(level, hitWorld));
        // The ground body is treated the same as no body, so it can never be cleared through this
        // action.
        if (body.isEmpty() || body.get().isGround()) {
            return Optional.empty();
        }
        return body;
    }

    /**
     * Because && binds tighter than ||, the player passes with an active honey welder clear
     * operation, or with permission level 2 and a blueprint tool in either hand.
     */
    private static boolean canUse(ServerPlayer player) {
        return HoneyWelderOperations.isActive(player, HoneyWelderWeldConsumer.ID, HoneyWelderWeldConsumer.CLEAR)
                || player.hasPermissions(2) && holdingBlueprintTool(player);
    }

    private static boolean holdingBlueprintTool(ServerPlayer player) {
        ItemStack main = player.getMainHandItem();
        ItemStack off = player.getOffhandItem();
        return main.is((Item) SableSchematicApiItems.BLUEPRINT_TOOL.get())
                || off.is((Item) SableSchematicApiItems.BLUEPRINT_TOOL.get());
    }

    /**
     * The key is appended to the weld message prefix, and passing true shows the message in the
     * action bar instead of chat.
     */
    private static void notify(ServerPlayer player, String key, ChatFormatting formatting, Object... args) {
        player.displayClientMessage(
                Component.translatable("message.synaxis.blueprint_tool.weld." + key, args).withStyle(formatting),
                true
        );
    }
}
