/*
 * A wand mode that collects two block corners from right-clicks on blocks, draws the box they
 * enclose, and on a right-click in the air asks for that area to be compiled into a circuit
 * blueprint. The fields dimension, first and second hold the selection. useOn fills them, tick and
 * clear reset them, and renderLevel reads them every frame. The box corners are mapped through a
 * physics render view, so the box can be drawn in a moving body's frame rather than plain world
 * space. use checks that both corners are set and that the compiler's selection limit is met
 * before it sends the request packet.
 */
package com.brabefen.synaxis.foundation.cimulink.view.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.brabefen.synaxis.foundation.cimulink.game.circuit.CircuitWorldBlueprintCompiler;
import com.brabefen.synaxis.foundation.network.SynaxisPackets;
import com.brabefen.synaxis.foundation.physics.render.PhysicsRenderLookup;
import com.brabefen.synaxis.foundation.physics.render.PhysicsRenderView;
import com.brabefen.synaxis.foundation.physics.render.SynaxisClientPhysics;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4dc;
import org.joml.Vector3d;

final class CircuitCompileMode implements AweInWandMode {
    /**
     * Built once and returned by every call to descriptor(). The name and the three description
     * lines are translation keys, so their text comes from the language files.
     */
    private static final AweInWandModeDescriptor DESCRIPTOR = new AweInWandModeDescriptor(
            "circuit_compile",
            Component.translatable("gui.synaxis.awe_in_wand.mode.circuit_compile.name"),
            List.of(
                    Component.translatable("gui.synaxis.awe_in_wand.mode.circuit_compile.description.0"),
                    Component.translatable("gui.synaxis.awe_in_wand.mode.circuit_compile.description.1"),
                    Component.translatable("gui.synaxis.awe_in_wand.mode.circuit_compile.description.2")
            ),
            null
    );

    /**
     * Dimension the corners were picked in, or null when nothing is selected. useOn and tick
     * compare against it so that a selection never spans two dimensions.
     */
    private ResourceKey<Level> dimension;
    /**
     * Corner A. Once set it is an immutable copy, and it is null until the first block click.
     */
    private BlockPos first;
    /**
     * Corner B. It is null while the selection is incomplete, and renderLevel then draws a
     * single-block box at corner A.
     */
    private BlockPos second;

    @Override
    public AweInWandModeDescriptor descriptor() {
        return DESCRIPTOR;
    }

    @Override
    public void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        // The selection is kept when there is no client level, and dropped as soon as the loaded
        // level's dimension differs from the one the corners were picked in.
        if (minecraft.level != null && dimension != null && !minecraft.level.dimension().equals(dimension)) {
            clear();
        }
    }

    @Override
    public List<AweInWandHudLine> hudLines() {
        // Each corner line uses one color value when that corner is set and another while it is
        // still "none".
        return List.of(
                new AweInWandHudLine("corner A " + (first == null ? "none" : AweInWandClientServices.compact(first)), first == null ? 0xBFC8D8 : 0x98E8A7),
                new AweInWandHudLine("corner B " + (second == null ? "none" : AweInWandClientServices.compact(second)), second == null ? 0xBFC8D8 : 0x98E8A7),
                new AweInWandHudLine("Right Click Block: set corners", 0xBFC8D8),
                new AweInWandHudLine("Right Click Air: save SNBT", 0xFFD37A)
        );
    }

    @Override
    public boolean hasActiveState() {
        // True as soon as corner A is set, even before corner B exists.
        return first != null || second != null;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Returns success even on this early exit, so the click counts as handled and the player
        // only sees the message.
        if (first == null || second == null) {
            AweInWandClientServices.notify(player, "Select two area corners before compiling.", ChatFormatting.YELLOW);
            return InteractionResultHolder.success(stack);
        }
        // The compiler's size limit is checked on the client first, so an oversized selection
        // produces a chat message and no request.
        Optional<String> limitError = CircuitWorldBlueprintCompiler.selectionLimitError(first, second);
        if (limitError.isPresent()) {
            AweInWandClientServices.notify(player, limitError.get(), ChatFormatting.YELLOW);
            return InteractionResultHolder.success(stack);
        }
        // Only the two corners are passed; the recorded dimension is not part of the call.
        SynaxisPackets.requestCircuitBlueprintCompile(first, second);
        AweInWandClientServices.notify(
                player,
                "Compiling selected area into a Circuit blueprint...",
                ChatFormatting.AQUA
        );
        return InteractionResultHolder.success(stack);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        // UseOnContext can carry no player, and then the click is passed on untouched.
        if (player == null) {
            return InteractionResult.PASS;
        }
        // Clicking in another dimension first discards the old corners, so A and B always come
        // from the same level.
        if (dimension != null && !dimension.equals(context.getLevel().dimension())) {
            clear();
        }
        dimension = context.getLevel().dimension();
        BlockPos clicked = context.getClickedPos();
        // Clicks cycle A, B, then A again. For example, clicks on P, Q and R give A=P, B=Q after
        // the second click, then A=R and B=null after the third.
        if (first == null || second != null) {
            // immutable() is needed because the clicked position may be a mutable instance that
            // changes after this call.
            first = clicked.immutable();
            second = null;
            AweInWandClientServices.notify(player, "Circuit compile corner A selected: " + AweInWandClientServices.compact(first), ChatFormatting.AQUA);
            return InteractionResult.SUCCESS;
        }
        second = clicked.immutable();
        AweInWandClientServices.notify(player, "Circuit compile corner B selected: " + AweInWandClientServices.compact(second), ChatFormatting.GREEN);
        return InteractionResult.SUCCESS;
    }

    @Override
    public void renderLevel(RenderLevelStageEvent event) {
        // Nothing is drawn until corner A exists.
        if (first == null) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        PoseStack poseStack = event.getPoseStack();
        Vec3 camera = event.getCamera().getPosition();
        float partialTicks = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        BlockPos a = first;
        // With only corner A set, b falls back to a, which yields a one-block box.
        BlockPos b = second == null ? first : second;
        Vec3 min = new Vec3(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()));
        // The max side gets +1 so the box covers whole blocks. For example, A=(0,64,0) and
        // B=(2,64,-1) give min (0,64,-1) and max (3,65,1), a 3×1×2 block box.
        Vec3 max = new Vec3(Math.max(a.getX(), b.getX()) + 1.0, Math.max(a.getY(), b.getY()) + 1.0, Math.max(a.getZ(), b.getZ()) + 1.0);
        // One color marks a box with only corner A set, and another marks a finished A–B box.
        CimulinkRenderPrimitives.Color color = second == null
                ? new CimulinkRenderPrimitives.Color(1.0F, 0.82F, 0.25F, 0.22F)
                : new CimulinkRenderPrimitives.Color(0.20F, 0.95F, 0.48F, 0.18F);
        // Picks the model-to-world transform for the box; see selectionRenderView for how a shared
        // body is detected.
        PhysicsRenderView renderView = selectionRenderView(minecraft.level, a, b, partialTicks);
        Vec3[] corners = selectionBoxCorners(renderView, min, max, camera);
        // Push and pop keep the shared pose stack balanced for the other renderers in this stage.
        poseStack.pushPose();
        CimulinkRenderPrimitives.drawBatch(
                consumer -> CimulinkRenderPrimitives.box(consumer, poseStack.last().pose(), corners, color)
        );
        poseStack.popPose();
    }

    @Override
    public void clear() {
        // Resetting all three fields makes hasActiveState false and stops renderLevel from
        // drawing.
        dimension = null;
        first = null;
        second = null;
    }

    /**
     * Reads each corner's render view. If both corners report the same bodyId, the box uses that
     * body's transform. If they differ, it uses the level's identityGround view, so a box spanning
     * two bodies is not drawn in either body's frame.
     */
    private static PhysicsRenderView selectionRenderView(Level level, BlockPos first, BlockPos second, float partialTicks) {
        PhysicsRenderLookup renderLookup = SynaxisClientPhysics.renderLookup();
        PhysicsRenderView firstView = renderLookup.readSelfRender(level, first, partialTicks);
        // A missing or identical second corner needs only one lookup.
        if (second == null || first.equals(second)) {
            return firstView;
        }
        PhysicsRenderView secondView = renderLookup.readSelfRender(level, second, partialTicks);
        return firstView.bodyId().equals(secondView.bodyId())
                ? firstView
                : renderLookup.identityGround(level);
    }

    /**
     * Corner index i takes max.x when bit 4 is set, max.y when bit 2 is set and max.z when bit 1
     * is set. For example, index 5 is (max.x, min.y, max.z).
     */
    private static Vec3[] selectionBoxCorners(PhysicsRenderView renderView, Vec3 min, Vec3 max, Vec3 camera) {
        Matrix4dc modelToWorld = renderView.modelToWorld();
        return new Vec3[]{
                modelPointToCameraRelative(modelToWorld, min.x, min.y, min.z, camera),
                modelPointToCameraRelative(modelToWorld, min.x, min.y, max.z, camera),
                modelPointToCameraRelative(modelToWorld, min.x, max.y, min.z, camera),
                modelPointToCameraRelative(modelToWorld, min.x, max.y, max.z, camera),
                modelPointToCameraRelative(modelToWorld, max.x, min.y, min.z, camera),
                modelPointToCameraRelative(modelToWorld, max.x, min.y, max.z, camera),
                modelPointToCameraRelative(modelToWorld, max.x, max.y, min.z, camera),
                modelPointToCameraRelative(modelToWorld, max.x, max.y, max.z, camera)
        };
    }

    /**
     * transformPosition applies the translation as well as the rotation. Subtracting the camera
     * afterwards gives vertices relative to the camera, matching the camera-relative pose used for
     * drawing.
     */
    private static Vec3 modelPointToCameraRelative(Matrix4dc modelToWorld, double x, double y, double z, Vec3 camera) {
        Vector3d world = modelToWorld.transformPosition(new Vector3d(x, y, z), new Vector3d());
        return new Vec3(world.x - camera.x, world.y - camera.y, world.z - camera.z);
    }
}
