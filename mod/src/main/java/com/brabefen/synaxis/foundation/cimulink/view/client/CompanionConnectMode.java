/*
 * Base state machine for wand modes that link an owner block to a target. The first qualifying
 * click picks the owner; clicking the owner again or shift-clicking clears it, and any other click
 * goes to handleTargetClick in the subclass. tick runs each client tick to outline the owner faces
 * and let the subclass preview the block under the crosshair. It also clears state when the player
 * changes dimension or the owner stops qualifying. Static helpers build face boxes, draw outlines,
 * spawn dust along the link and compare physics bodies via SynaxisPhysics.
 */
package com.brabefen.synaxis.foundation.cimulink.view.client;

import com.simibubi.create.AllSpecialTextures;
import com.brabefen.synaxis.content.blocks.motor.AbstractCompanionJointedBlockEntity;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;

import java.util.ArrayList;
import java.util.List;

import net.createmod.catnip.outliner.Outliner;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

abstract class CompanionConnectMode implements AweInWandMode {
    /**
     * Immutable owner position, null while nothing is selected; subclasses read it when sending
     * intents.
     */
    protected BlockPos owner;
    /**
     * Dimension in which the selection was made; seeing a different one clears everything.
     */
    private ResourceKey<Level> dimension;

    @Override
    public final void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        // A dimension change clears state even before the owner checks below.
        if (minecraft.level != null && dimension != null && !minecraft.level.dimension().equals(dimension)) {
            clear();
            return;
        }
        if (minecraft.level == null || minecraft.player == null || owner == null) {
            return;
        }
        // Rechecked every tick, so a broken or replaced owner block drops the selection.
        if (!canSelectOwner(minecraft.level, owner)) {
            clear();
            return;
        }
        Direction ownerFace = ownerFace(minecraft.level, owner);
        AABB ownerAabb = faceAabb(owner, ownerFace);
        showFace("ownerOpposed", owner, ownerFace, ownerAabb, 0xFFD37A);
        Direction alignmentFace = ownerAlignmentFace(minecraft.level, owner);
        // Skipped when the alignment face lies on the owner face's axis, that is, the same or the
        // opposite face.
        if (alignmentFace != null && alignmentFace.getAxis() != ownerFace.getAxis()) {
            showFace("ownerAlignment", owner, alignmentFace, faceAabb(owner, alignmentFace), 0x44D17A);
        }
        renderPersistentState(minecraft.level, ownerAabb);
        // Target preview runs only while the crosshair hits a block.
        if (minecraft.hitResult instanceof BlockHitResult hitResult && hitResult.getType() != HitResult.Type.MISS) {
            renderTargetPreview(minecraft.level, hitResult, ownerAabb);
        }
    }

    @Override
    public final List<AweInWandHudLine> hudLines() {
        List<AweInWandHudLine> lines = new ArrayList<>();
        // The owner line is drawn in a different colour depending on whether an owner is selected.
        lines.add(new AweInWandHudLine("owner " + (owner == null ? "none" : AweInWandClientServices.compact(owner)), owner == null ? 0xBFC8D8 : 0x79D5FF));
        lines.addAll(modeHudLines());
        lines.add(new AweInWandHudLine("Shift + Right Click: clear selection", 0xFFD37A));
        return List.copyOf(lines);
    }

    @Override
    public final boolean hasActiveState() {
        return owner != null;
    }

    @Override
    public final InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        if (player == null) {
            // Without a player there is nowhere to send notices, so the click is passed on.
            return InteractionResult.PASS;
        }
        BlockPos clicked = context.getClickedPos();
        if (player.isShiftKeyDown()) {
            return clearSelection(player);
        }
        // A selection made in another dimension is dropped before the click is handled here.
        if (dimension != null && !dimension.equals(context.getLevel().dimension())) {
            clear();
        }
        dimension = context.getLevel().dimension();
        if (owner == null) {
            if (!canSelectOwner(context.getLevel(), clicked)) {
                AweInWandClientServices.notify(player, ownerPrompt(), ChatFormatting.YELLOW);
                return InteractionResult.SUCCESS;
            }
            // Stores an immutable copy because the clicked position may be a mutable instance.
            owner = clicked.immutable();
            // Lets subclasses reset target state when a fresh owner is chosen.
            clearTargetState();
            AweInWandClientServices.notify(player, ownerSelectedMessage(), ChatFormatting.AQUA);
            return InteractionResult.SUCCESS;
        }
        // Clicking the owner again works as a toggle that clears it.
        if (owner.equals(clicked)) {
            clear();
            AweInWandClientServices.notify(player, "Mechanical owner selection cleared.", ChatFormatting.YELLOW);
            return InteractionResult.SUCCESS;
        }
        return handleTargetClick(context, player, clicked);
    }

    @Override
    public void clear() {
        dimension = null;
        owner = null;
        clearTargetState();
    }

    /**
     * Hook for subclasses holding target state; called on clear and on new owner selection.
     */
    protected void clearTargetState() {
    }

    protected abstract boolean canSelectOwner(Level level, BlockPos pos);

    protected abstract Direction ownerFace(Level level, BlockPos pos);

    /**
     * Null by default, which shows no alignment outline.
     */
    protected Direction ownerAlignmentFace(Level level, BlockPos pos) {
        return null;
    }

    protected abstract String ownerPrompt();

    protected abstract String ownerSelectedMessage();

    protected abstract List<AweInWandHudLine> modeHudLines();

    protected void renderPersistentState(Level level, AABB ownerAabb) {
    }

    protected abstract void renderTargetPreview(Level level, BlockHitResult hitResult, AABB ownerAabb);

    protected abstract InteractionResult handleTargetClick(UseOnContext context, Player player, BlockPos clicked);

    /**
     * False with no owner, with the owner itself as target, when the owner is not a companion
     * jointed block entity, or when no body is at the target. Otherwise true when the bodies
     * differ, including when the owner has no body.
     */
    protected final boolean canTarget(Level level, BlockPos target) {
        if (level == null || owner == null || owner.equals(target)) {
            return false;
        }
        if (!(level.getBlockEntity(owner) instanceof AbstractCompanionJointedBlockEntity)) {
            return false;
        }
        BodyId targetBody = SynaxisPhysics.bodyAt(level, target).orElse(null);
        if (targetBody == null) {
            return false;
        }
        BodyId ownerBody = SynaxisPhysics.bodyAt(level, owner).orElse(null);
        return !targetBody.equals(ownerBody);
    }

    /**
     * True only when both positions have a body and it is the same one.
     */
    protected final boolean sharesBody(Level level, BlockPos a, BlockPos b) {
        if (level == null || a == null || b == null) {
            return false;
        }
        BodyId aBody = SynaxisPhysics.bodyAt(level, a).orElse(null);
        BodyId bBody = SynaxisPhysics.bodyAt(level, b).orElse(null);
        return aBody != null && aBody.equals(bBody);
    }

    private InteractionResult clearSelection(Player player) {
        if (owner != null) {
            clear();
            AweInWandClientServices.notify(player, "Mechanical connection selection cleared.", ChatFormatting.YELLOW);
            return InteractionResult.SUCCESS;
        }
        AweInWandClientServices.notify(player, "No mechanical connection selection to clear.", ChatFormatting.YELLOW);
        return InteractionResult.SUCCESS;
    }

    protected static Direction defaultAlignment(Direction direction) {
        Direction resolved = direction == null ? Direction.UP : direction;
        // Picks an axis perpendicular to the direction: NORTH for up or down, UP for horizontal;
        // null counts as UP and yields NORTH.
        return resolved.getAxis() == Direction.Axis.Y ? Direction.NORTH : Direction.UP;
    }

    protected static AABB faceAabb(BlockPos pos, Direction direction) {
        Vec3 normal = Vec3.atLowerCornerOf(direction.getNormal());
        // Flattens the block box onto the given face and shrinks it by 0.1; the inverted axis is
        // normalised by AABB. Example: the EAST face of (0,0,0) gives x 0.9..1.1, y and z
        // 0.1..0.9.
        return new AABB(pos).contract(-normal.x, -normal.y, -normal.z).inflate(-0.1D);
    }

    protected static void showFace(String kind, BlockPos pos, Direction direction, AABB box, int color) {
        // The key combines kind, position and face, so each face keeps one outline entry that
        // later calls refresh.
        Outliner.getInstance().showAABB(
                        List.of("aweInWandCompanionFace", kind, pos, direction),
                        box
                )
                .colored(color)
                .withFaceTexture(AllSpecialTextures.GLUE)
                .lineWidth(1 / 16f);
    }

    protected static void spawnLinkParticle(Level level, AABB from, AABB to, int color) {
        Vec3 start = from.getCenter();
        Vec3 end = to.getCenter();
        // t lies in [0.1, 0.9), keeping particles off the exact box centers.
        double t = level.getRandom().nextFloat() * 0.8D + 0.1D;
        Vec3 point = start.lerp(end, t);
        float variation = 0.8f;
        // Jitters each axis by up to ±0.2 (0.8 times ±0.25).
        point = point.add(variation * (level.getRandom().nextFloat() * 0.5f - 0.25f),
                variation * (level.getRandom().nextFloat() * 0.5f - 0.25f),
                variation * (level.getRandom().nextFloat() * 0.5f - 0.25f));
        level.addParticle(
                new DustParticleOptions(colorVector(color), 1.0F),
                point.x,
                point.y,
                point.z,
                0.0D,
                0.0D,
                0.0D
        );
    }

    /**
     * Splits the low 24 bits into RGB in 0..1 and ignores alpha; e.g. 0xFFD37A gives about (1.0,
     * 0.827, 0.478).
     */
    private static Vector3f colorVector(int color) {
        return new Vector3f(
                ((color >> 16) & 0xFF) / 255.0F,
                ((color >> 8) & 0xFF) / 255.0F,
                (color & 0xFF) / 255.0F
        );
    }
}
