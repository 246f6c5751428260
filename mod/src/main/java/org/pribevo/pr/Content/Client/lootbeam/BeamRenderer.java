/*
 * Draws client-side effects over dropped items that carry a gear rarity, driven by the name-tag
 * render event for each item entity. For any item with a rarity, onRender draws a vertical beam;
 * only when a raw rarity is also present does it add the name tag, an early flash of rays and a
 * one-off sound. onMobDrops tags rarity-bearing drops of non-player deaths with the IS_MOB_DROP
 * attachment, which both the flash and the sound require. Timing uses the entity's age plus the
 * partial tick, so the beam grows in after a delay and the flash fades over RAY_DURATION ticks.
 */
package org.pribevo.pr.Content.Client.lootbeam;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.shadowsoffire.placebo.color.GradientColor;

import java.util.Optional;
import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

import org.pribevo.pr.C6CSounds;
import org.pribevo.pr.Content.GearRarity;
import org.pribevo.pr.Content.ModAttachments;
import org.pribevo.pr.mixin.Accessors.EntityAccessor;
import org.joml.Matrix4f;

/**
 * Client-side subscriber with static handlers. onMobDrops is not one of them: the living-drops event
 * is fired for the server-side world, so C6C adds it to the game bus on both sides.
 */
@EventBusSubscriber(value = Dist.CLIENT, modid = "c6c")
public class BeamRenderer {

    /**
     * Length in ticks of the drop flash; renderFlash stops drawing once the entity's age exceeds
     * it.
     */
    public static final int RAY_DURATION = 24;
    /**
     * Age in ticks before a beam starts growing; renderBeam adds 15 for rarity ordinal 4 and up,
     * so those start at 35.
     */
    public static final int BEAM_START_TICK = 20;

    @SubscribeEvent
    public static void onRender(RenderNameTagEvent event) {
        Entity entity = event.getEntity();
        if (!(entity instanceof ItemEntity itemEntity)) return;

        ItemStack stack = itemEntity.getItem();
        Optional<GearRarity> rarity = GearRarity.getRarity(stack);
        if (rarity.isEmpty()) return;

        GearRarity gearRarity = rarity.get();
        // Keeps only the RGB bits of the rarity text color and forces full alpha, e.g. 0x55FF55
        // becomes 0xFF55FF55.
        int color = gearRarity.toTextColor().getValue() & 0xFFFFFF;
        color |= 0xFF000000;

        Optional<GearRarity> rawRarity = GearRarity.getRawRarity(stack);
        //光柱
        renderBeam(color, gearRarity.ordinal(), itemEntity, event);
        // Items without a raw rarity stop here and get only the beam.
        if (rawRarity.isEmpty()) return;

        //名字标签
        NameTagRenderer.renderNameTag(color, gearRarity.ordinal(), itemEntity, event);
        //掉落初期的闪光
        renderFlash(color, gearRarity.ordinal(), itemEntity, event);
        //音效
        playZingSound(itemEntity, rawRarity.get().ordinal());

    }

    /**
     * Skips player deaths and any drop whose item has no raw rarity; the flag is set on the item
     * entity so renderFlash and playZingSound, which read it back, act only on these drops.
     */
    public static void onMobDrops(LivingDropsEvent event) {
        if (event.getEntity() instanceof Player) return;
        for (ItemEntity drop : event.getDrops()) {
            var rarity = GearRarity.getRawRarity(drop.getItem());
            if (rarity.isEmpty()) continue;
            drop.setData(ModAttachments.IS_MOB_DROP.get(), true);
        }
    }

    /**
     * Plays at most once per item entity. It runs only while the age is at most 4 and only for mob
     * drops. The accessor's crystal-sound tick works as a played flag and is set to 1 even when
     * the rarity is too low to sound, so later frames return early.
     */
    public static void playZingSound(ItemEntity itemEntity, int rarity) {
        if (itemEntity.getAge() > 4) return;
        if (!itemEntity.getData(ModAttachments.IS_MOB_DROP.get())) return;
        EntityAccessor entity = (EntityAccessor) itemEntity;
        if (entity.getLastCrystalSoundPlayTick() != 0) return;
        entity.setLastCrystalSoundPlayTick(1);
        if (rarity < 4) return;
        // Volume is 3 for ordinal 5 and up, otherwise 1; pitch is random in [1.0, 2.5).
        itemEntity.level().playLocalSound(itemEntity.getX(), itemEntity.getY(), itemEntity.getZ(),
                C6CSounds.ZING.get(), SoundSource.AMBIENT, 1.0f + (rarity >= 5 ? 2 : 0), 1.0f + itemEntity.level().random.nextFloat() * 1.5f, false);
    }

    private static void renderBeam(int color, int rarity, ItemEntity entity, RenderNameTagEvent event) {
        float age = entity.getAge() + event.getPartialTick();
        // Rarer items wait longer: ordinal 3 starts at 20, ordinal 4 at 35.
        float start_tick = BEAM_START_TICK + (rarity >= 4 ? 15 : 0);
        if (age < start_tick) return;
        PoseStack stack = event.getPoseStack();
        MultiBufferSource bufferSource = event.getMultiBufferSource();
        Camera cam = Minecraft.getInstance().gameRenderer.getMainCamera();

        float height = calcBeamHeight(rarity, age, start_tick);

        // Radius grows with rarity, e.g. ordinal 5 gives 0.02 + 0.02 = 0.04 blocks.
        float radius = 0.02f + (rarity * 0.004f);
        float a = ((color >> 24) & 0xFF) / 255f;
        float r = ((color >> 16) & 0xFF) / 255f;
        float g = ((color >> 8) & 0xFF) / 255f;
        float b = (color & 0xFF) / 255f;

        stack.pushPose();
        // Turns the pose to the camera yaw so the flat quads act as an upright billboard that
        // turns only around Y.
        stack.mulPose(Axis.YP.rotationDegrees(-cam.getYRot()));

        // Scrolls the texture's V coordinate over game time; the core uses 1.5 times this rate so
        // the two layers drift against each other.
        float time = (Minecraft.getInstance().level.getGameTime() + event.getPartialTick()) * 0.03f;

        VertexConsumer buffer = bufferSource.getBuffer(BeamRenderType.LOOT_BEAM_RT);
        Matrix4f matrix = stack.last().pose();

        // The glow widens with rarity: ordinal 5 gives 0.04 * 6 / 2 = 0.12, three times the core.
        // It uses three quarters of the height and half the alpha.
        float glowRadius = radius * (1 + rarity) / 2f;

        renderQuad(buffer, matrix, glowRadius, height * 0.75f, r, g, b, a * 0.5f, time);
        float coreRadius = radius;
        // The core is pulled 30% toward white so it reads brighter than the glow around it.
        renderQuad(buffer, matrix, coreRadius, height,
                mixColor(r, 1.0f, 0.3f),
                mixColor(g, 1.0f, 0.3f),
                mixColor(b, 1.0f, 0.3f),
                a, time * 1.5f);

        stack.popPose();
    }

    /**
     * Emits one upright quad in the pose's XY plane from y 0 to h, opaque at the base and fading
     * to zero alpha at the top. vOffset shifts both V coordinates, so the texture scrolls while
     * the geometry stays put.
     */
    private static void renderQuad(VertexConsumer buffer, Matrix4f matrix, float rad, float h, float r, float g, float b, float a, float vOffset) {
        buffer.addVertex(matrix, -rad, 0, 0).setColor(r, g, b, a).setUv(0, 1 + vOffset)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(15728880).setNormal(0, 1, 0);
        buffer.addVertex(matrix, -rad, h, 0).setColor(r, g, b, 0).setUv(0, 0 + vOffset)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(15728880).setNormal(0, 1, 0);
        buffer.addVertex(matrix, rad, h, 0).setColor(r, g, b, 0).setUv(1, 0 + vOffset)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(15728880).setNormal(0, 1, 0);
        buffer.addVertex(matrix, rad, 0, 0).setColor(r, g, b, a).setUv(1, 1 + vOffset)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(15728880).setNormal(0, 1, 0);
    }

    /**
     * Linear blend from s toward d by fraction f; with d = 1 and f = 0.3, 0.5 becomes 0.65.
     */
    static float mixColor(float s, float d, float f) {
        return s * (1.0f - f) + d * f;
    }

    /**
     * Draws only for ordinal 4 and up on mob drops, during the first RAY_DURATION ticks. Rays
     * shrink with the square of the remaining progress: at age 12, progress is 0.5 and rays are a
     * quarter of full size. Alpha falls from 1 to 0.5.
     */
    private static void renderFlash(int color, int rarity, ItemEntity entity, RenderNameTagEvent event) {
        if (rarity < 4) return;
        if (!entity.getData(ModAttachments.IS_MOB_DROP.get())) return;
        PoseStack stack = event.getPoseStack();
        MultiBufferSource bufferSource = event.getMultiBufferSource();
        float partialTick = event.getPartialTick();
        float age = entity.getAge() + partialTick;
        float duration = RAY_DURATION;
        if (age > duration) return;

        float progress = age / duration;

        float burstScale = (float) Math.pow((1.0 - progress), 2.0);

        float alphaBase = (float) Math.pow((1.0 - progress), 1.5) * 0.5f + 0.5f;

        float r = ((color >> 16) & 0xFF) / 255f;
        float g = ((color >> 8) & 0xFF) / 255f;
        float b = (color & 0xFF) / 255f;

        // Seeding with the entity id makes each ray's angle, length, width and rainbow offset
        // repeat every frame, so the burst holds its shape instead of flickering.
        Random random = new Random(entity.getId());
        int rayCount = 8;
        Camera cam = Minecraft.getInstance().gameRenderer.getMainCamera();

        VertexConsumer buffer = bufferSource.getBuffer(BeamRenderType.RAY_RT);

        stack.pushPose();
        stack.translate(0.0f, 0.25f, 0.0f);
        // The camera rotation makes the ray plane face the viewer; each ray then turns about Z
        // within that plane.
        stack.mulPose(cam.rotation());

        // Ordinal 5 and up get long rays and ordinal 4 short ones; randLen below then lies between
        // the base and three times it.
        float baseLen = rarity > 4 ? 2.5f : 0.6f;

        for (int i = 0; i < rayCount; ++i) {
            stack.pushPose();
            if (rarity >= 5) {
                int rainbowLen = GradientColor.RAINBOW_GRADIENT.length;
                // Spreads the eight rays evenly over the rainbow gradient, shifted by a seeded
                // random step and wrapped by the modulo.
                int newColor = GradientColor.RAINBOW_GRADIENT[((i * rainbowLen / rayCount) + random.nextInt(rainbowLen)) % rainbowLen];
                r = ((newColor >> 16) & 0xFF) / 255f;
                g = ((newColor >> 8) & 0xFF) / 255f;
                b = (newColor & 0xFF) / 255f;
            }
            // A seeded base angle plus a sweep that grows with the cube root of progress, reaching
            // 160 degrees at the end, so rays twist fastest just after the drop.
            float rotation = random.nextFloat() * 360f + (float) Math.pow(progress, 0.33) * 160f;
            stack.mulPose(Axis.ZP.rotationDegrees(rotation));

            float randLen = baseLen + random.nextFloat() * baseLen * 2.0f;
            float randWidth = 0.8f + random.nextFloat() * 1.8f;
            float currentLen = randLen * burstScale;
            float currentWidth = randWidth * burstScale;
            Matrix4f mat = stack.last().pose();
            drawSharpTriangle(buffer, mat, currentWidth * 1.5f, currentLen, r, g, b, alphaBase * 0.5f);
            float nr = mixColor(r, 1.0f, 0.7f);
            float ng = mixColor(g, 1.0f, 0.7f);
            float nb = mixColor(b, 1.0f, 0.7f);

            // The inner triangle is a third as wide, 10% longer and 70% toward white, giving a
            // bright core inside the colored halo.
            drawSharpTriangle(buffer, mat, currentWidth * 0.5f, currentLen * 1.1f, nr, ng, nb, alphaBase);

            stack.popPose();
        }
        stack.popPose();
    }

    /**
     * Emits a four-vertex quad: the tip at the origin and three points on the line y = len, so it
     * renders as a triangle fanning outward. Only the tip has alpha, so it fades toward the far
     * edge.
     */
    private static void drawSharpTriangle(VertexConsumer buffer, Matrix4f mat, float width, float len, float r, float g, float b, float a) {
        buffer.addVertex(mat, 0, 0, 0).setColor(r, g, b, a).setUv(0.5f, 0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(15728880).setNormal(0, 0, 1);
        buffer.addVertex(mat, -width, len, 0).setColor(r, g, b, 0).setUv(0, 1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(15728880).setNormal(0, 0, 1);
        buffer.addVertex(mat, 0, len, 0).setColor(r, g, b, 0).setUv(0.5f, 1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(15728880).setNormal(0, 0, 1);
        buffer.addVertex(mat, width, len, 0).setColor(r, g, b, 0).setUv(1, 1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(15728880).setNormal(0, 0, 1);
    }

    /**
     * Full height is 1.5 * (0.75 + 0.2 * rarity, plus 0.12 * (rarity - 2)^2 from ordinal 3 up). It
     * ramps linearly over 8 ticks after start_tick and is 0 before it. For example, ordinal 4
     * fully grown gives 1.5 * (0.75 + 0.8 + 0.48) = 3.045 blocks.
     */
    public static float calcBeamHeight(int rarity, float age, float start_tick) {
        float heightByRarity = rarity * 0.2f + (rarity >= 3 ? (rarity - 2) * (rarity - 2) * 0.12f : 0);
        return 1.5f * (0.75f + heightByRarity) * Math.clamp((age - start_tick) / 8.0F, 0.0F, 1.0F);
    }
}
