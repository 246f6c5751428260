/*
 * Draws a two-line floating label over an item entity: the rarity's translated name above the
 * item's hover name. The label shows only while the local player's view ray hits a thin capsule
 * around the item's beam. isLookingAt builds that capsule from the entity's position up to the
 * beam height, and capIntersect performs the ray test. renderNameTag then turns the text toward
 * the camera, lifts it with distance and keeps its scale within fixed limits.
 */
package org.pribevo.pr.Content.Client.lootbeam;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;

import org.pribevo.pr.Content.GearRarity;

public class NameTagRenderer {

    public static void renderNameTag(int color, int rarity, ItemEntity entity, RenderNameTagEvent event) {
        // The hit test uses the beam height for start tick 20 at the item's whole-tick age, and a
        // capsule radius of 0.1.
        if (!isLookingAt(Minecraft.getInstance().player, entity, BeamRenderer.calcBeamHeight(rarity, entity.getAge(), 20), 0.1f))
            return;

        PoseStack stack = event.getPoseStack();
        MultiBufferSource bufferSource = event.getMultiBufferSource();

        float foregroundAlpha = 1f;
        float backgroundAlpha = 0.5f;
        double yOffset = 0.75;
        
        int foregroundColor = (int) (foregroundAlpha * 255) << 24 | (color & 0xFFFFFF);

        stack.pushPose();

        double distance = Minecraft.getInstance().player.distanceTo(entity);
        // Lifts the label 0.08 per block beyond the first, capped at 2, on top of 0.75; at 11
        // blocks it sits 0.8 + 0.75 = 1.55 above the item.
        stack.translate(0, Math.min(2.0, Math.max(0.0, distance - 1) * 0.08) + yOffset, 0);

        stack.mulPose(Minecraft.getInstance().getEntityRenderDispatcher().cameraOrientation());
        stack.mulPose(Axis.YP.rotationDegrees(180.0f));

        // 按距离缩放
        float scale = (float) (distance * 0.004f);
        // Scale tracks distance at 0.004 per block but is clamped, so it stays fixed inside 5
        // blocks and beyond 10.
        scale = Math.clamp(scale, 0.02f, 0.04f);
        stack.scale(-scale, -scale, scale);

        Font fontrenderer = Minecraft.getInstance().font;
        stack.translate(0.0F, 1.0F, -10.0F);
        ItemStack item = entity.getItem();

        renderText(fontrenderer, stack, bufferSource, Component.translatable(GearRarity.values()[rarity].getTranslationKey()), foregroundColor, backgroundAlpha);

        // Moves one font line height in the scaled text space, so the item name sits below the
        // rarity line.
        stack.translate(0.0F, Minecraft.getInstance().font.lineHeight, 0.0F);
        renderText(fontrenderer, stack, bufferSource, getHoverName(item).getString(), foregroundColor, backgroundAlpha);

        stack.popPose();
    }

    private static void renderText(Font fontRenderer, PoseStack stack, MultiBufferSource buffer, String text, int foregroundColor, float backgroundAlpha) {
        // Negative half width centres the text on the origin.
        float w = -fontRenderer.width(text) / 2f;
        // Background is black with the alpha in the top byte, e.g. 0.5 gives 127 << 24.
        int bg = (int) (255 * backgroundAlpha) << 24;
        
        Component comp = Component.literal(text);
        fontRenderer.drawInBatch8xOutline(comp.getVisualOrderText(), w, 0F, foregroundColor, bg, stack.last().pose(), buffer, 0xF000F0);
    }

    private static void renderText(Font fontRenderer, PoseStack stack, MultiBufferSource buffer, Component text, int foregroundColor, float backgroundAlpha) {
        float w = -fontRenderer.width(text) / 2f;
        int bg = (int) (255 * backgroundAlpha) << 24;
        fontRenderer.drawInBatch8xOutline(text.getVisualOrderText(), w, 0F, foregroundColor, bg, stack.last().pose(), buffer, 0xF000F0);
    }

    /**
     * Prefers the custom name, then the item-name component, then the item's own name for this
     * stack.
     */
    public static Component getHoverName(ItemStack stack) {
        Component customName = stack.get(DataComponents.CUSTOM_NAME);
        if (customName != null) return customName;
        Component itemName = stack.get(DataComponents.ITEM_NAME);
        return itemName != null ? itemName : stack.getItem().getName(stack);
    }

    /**
     * Returns false for a missing player or target, or an invisible target. Otherwise it casts
     * from the eye along the normalized look vector against a vertical capsule from the target's
     * position up height blocks, and counts only hits in front of the eye.
     */
    public static boolean isLookingAt(LocalPlayer player, Entity target, float height, float radius) {
        if (player == null || target == null || target.isInvisible()) return false;
        Vec3 ro = player.getEyePosition();
        Vec3 rd = player.getViewVector(1.0f).normalize();
        Vec3 pa = target.position();
        Vec3 pb = pa.add(0, height, 0);

        float t = capIntersect(ro, rd, pa, pb, radius);
        return t > 0.0f;
    }

    /**
     * Ray-capsule test that returns the distance along rd to the first hit, or -1 on a miss. It
     * solves the quadratic for the infinite cylinder around pa-pb and keeps that hit if its axial
     * projection y lies strictly between 0 and baba, the squared axis length. Otherwise it tests
     * the sphere at the nearer end. The sphere step assumes rd is unit length.
     */
    private static float capIntersect(Vec3 ro, Vec3 rd, Vec3 pa, Vec3 pb, float ra) {
        Vec3 ba = pb.subtract(pa);
        Vec3 oa = ro.subtract(pa);

        double baba = ba.dot(ba);
        double bard = ba.dot(rd);
        double baoa = ba.dot(oa);
        double rdoa = rd.dot(oa);
        double oaoa = oa.dot(oa);

        double a = baba - bard * bard;
        double b = baba * rdoa - baoa * bard;
        double c = baba * oaoa - baoa * baoa - ra * ra * baba;
        double h = b * b - a * c;
        if (h >= 0.0) {
            // Takes the smaller root, the entry point on the cylinder.
            double t = (-b - Math.sqrt(h)) / a;
            double y = baoa + t * bard;

            if (y > 0.0 && y < baba) return (float) t;

            // A y at or below 0 means the cylinder hit falls beyond pa, so the pa end sphere is
            // tested; otherwise the pb end sphere.
            Vec3 oc = (y <= 0.0) ? oa : ro.subtract(pb);
            b = rd.dot(oc);
            c = oc.dot(oc) - ra * ra;
            h = b * b - c;

            if (h > 0.0) return (float) (-b - Math.sqrt(h));
        }
        return -1.0f;
    }
}
