/*
 * Replaces the entity's fluid update with a version that first checks every chunk in a
 * one-block-inflated box around the entity is fully loaded and skips the tick if not. It then
 * scans the blocks under the slightly shrunk bounding box and, per fluid type, keeps the deepest
 * submersion, the summed flow and how many pushing blocks there were. After the scan, each fluid
 * type with flow pushes the entity's motion, and each type found has its height recorded. The
 * legacy tag-based overload runs the same update and answers from the recorded fluid types.
 */
package org.pribevo.pr.mixin.Optimizations;

import it.unimi.dsi.fastutil.objects.Object2ObjectArrayMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.common.extensions.IEntityExtension;
import net.neoforged.neoforge.fluids.FluidType;

import org.pribevo.pr.Content.InterimCalculation;
import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Mixin(value = Entity.class, remap = false)
public abstract class EntityFluidPush implements IEntityExtension {


    @Shadow
    private Level level;

    @Shadow public abstract AABB getBoundingBox();

    @Shadow protected abstract void setFluidTypeHeight(FluidType type, double height);


    @Unique
    @Nullable//礼貌的提醒你这个可能是null
    protected ObjectArrayList<LevelChunk> c6c$prepareTouchedChunksWithInflateCheck() {
        Level level = this.level;
        AABB inflated = this.getBoundingBox().inflate(1.0);//扩大1的膨胀区域变量

        int inflateMinChunkX = SectionPos.blockToSectionCoord(Mth.floor(inflated.minX));
        int inflateMaxChunkX = SectionPos.blockToSectionCoord(Mth.ceil(inflated.maxX));
        int inflateMinChunkZ = SectionPos.blockToSectionCoord(Mth.floor(inflated.minZ));
        int inflateMaxChunkZ = SectionPos.blockToSectionCoord(Mth.ceil(inflated.maxZ));//上面是膨胀后的区块范围

        // The same 0.001 shrink as the scan below, so a box resting exactly on a block edge does
        // not pull in the neighbouring chunk or block.
        AABB aabb = this.getBoundingBox().deflate(0.001);
        int entityMinChunkX = SectionPos.blockToSectionCoord(Mth.floor(aabb.minX));
        int entityMaxChunkX = SectionPos.blockToSectionCoord(Mth.ceil(aabb.maxX));
        int entityMinChunkZ = SectionPos.blockToSectionCoord(Mth.floor(aabb.minZ));
        int entityMaxChunkZ = SectionPos.blockToSectionCoord(Mth.ceil(aabb.maxZ));

        // Sized for the entity's own chunk span, since the inflated ring is only checked and never
        // stored.
        ObjectArrayList<LevelChunk> touchedChunks = new ObjectArrayList<>(
                (entityMaxChunkX - entityMinChunkX + 1) * (entityMaxChunkZ - entityMinChunkZ + 1)
        );

        for (int cx = inflateMinChunkX; cx <= inflateMaxChunkX; cx++) {
            for (int cz = inflateMinChunkZ; cz <= inflateMaxChunkZ; cz++) {
                LevelChunk chunk = (LevelChunk) level.getChunk(cx, cz, ChunkStatus.FULL, false);
                if (chunk == null) return null;
                if (cx >= entityMinChunkX && cx <= entityMaxChunkX &&
                        cz >= entityMinChunkZ && cz <= entityMaxChunkZ) {
                    touchedChunks.add(chunk);
                }
            }
        }

        return touchedChunks;
    }

    @Overwrite
    public void updateFluidHeightAndDoFluidPushing() {
        ObjectArrayList<LevelChunk> chunks = c6c$prepareTouchedChunksWithInflateCheck();
        // Skipping leaves the entity's motion and stored fluid heights as they were from the last
        // completed update.
        if (chunks == null) return;  // 区块未完全加载，本次跳过（下次tick还会再尝试）

        Entity self = (Entity)(Object)this;
        Level level = self.level();
        AABB aabb = self.getBoundingBox().deflate(0.001);

        int minX = Mth.floor(aabb.minX);
        int maxX = Mth.ceil(aabb.maxX);
        int minY = Mth.floor(aabb.minY);
        int maxY = Mth.ceil(aabb.maxY);
        int minZ = Mth.floor(aabb.minZ);
        int maxZ = Mth.ceil(aabb.maxZ);

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        Object2ObjectArrayMap<FluidType, InterimCalculation> map = null;

        int chunkCount = chunks.size();
        // The common single-chunk case skips the linear search through the list for every block.
        LevelChunk only = (chunkCount == 1) ? chunks.getFirst() : null;

        for (int x = minX; x < maxX; x++) {
            for (int y = minY; y < maxY; y++) {
                for (int z = minZ; z < maxZ; z++) {
                    pos.set(x, y, z);

                    // With several chunks, the owning chunk is found by matching chunk coordinates
                    // (block x and z shifted right by 4), for example x = 37 in chunk 2.
                    LevelChunk chunk = only;
                    if (chunk == null) {
                        int cx = SectionPos.blockToSectionCoord(x);
                        int cz = SectionPos.blockToSectionCoord(z);
                        for (LevelChunk c : chunks) {
                            if (c.getPos().x == cx && c.getPos().z == cz) {
                                chunk = c;
                                break;
                            }
                        }
                    }
                    if (chunk == null) return;  // 理论上永远不会发生

                    FluidState fluidState = chunk.getFluidState(pos);
                    if (fluidState.getType() == Fluids.EMPTY) continue;

                    FluidType fluidType = fluidState.getFluidType();
                    if (fluidType.isAir()) continue;

                    double fluidTop = y + fluidState.getHeight(level, pos);
                    // A fluid surface lying below the box's bottom cannot submerge the entity, so
                    // that block is ignored.
                    if (fluidTop < aabb.minY) continue;

                    // The map is created lazily, so entities that touch no fluid allocate nothing.
                    if (map == null) map = new Object2ObjectArrayMap<>();
                    InterimCalculation interim = map.computeIfAbsent(fluidType, t -> new InterimCalculation());
                    // fluidHeight keeps the greatest depth for each fluid type across all its
                    // blocks. A surface at y + 0.9 over a box bottom at y + 0.2 gives a depth of
                    // 0.7.
                    interim.fluidHeight = Math.max(fluidTop - aabb.minY, interim.fluidHeight);

                    if (self.isPushedByFluid(fluidType)) {
                        Vec3 flow = fluidState.getFlow(level, pos);
                        // While the running depth is under 0.4, flow is weakened in proportion to
                        // that depth. Because the check reads the maximum found so far, blocks
                        // scanned before a deeper one can still be scaled.
                        if (interim.fluidHeight < 0.4) {
                            flow = flow.scale(interim.fluidHeight);
                        }
                        interim.flowVector = interim.flowVector.add(flow);
                        interim.blockCount++;
                    }
                }
            }
        }

        if (map != null) {
            map.forEach((fluidType, interim) -> {
                // Fluids with zero net flow still reach setFluidTypeHeight below; they only skip
                // the push.
                if (interim.flowVector.length() > 0.0D) {
                    if (interim.blockCount > 0) {
                        // Averages the flow over the pushing blocks; afterwards non-players get a
                        // unit vector, so players alone keep the strength of the averaged flow.
                        interim.flowVector = interim.flowVector.scale(1.0D / interim.blockCount);
                    }
                    if (!(self instanceof Player)) {
                        interim.flowVector = interim.flowVector.normalize();
                    }

                    Vec3 dm = self.getDeltaMovement();
                    interim.flowVector = interim.flowVector.scale(self.getFluidMotionScale(fluidType));
                    double threshold = 0.003D;
                    // When the entity is nearly still horizontally (both axes under 0.003) and the
                    // push would be weaker than 0.0045, the push is lifted to exactly 0.0045 in
                    // the same direction, so slow currents still move resting entities.
                    if (Math.abs(dm.x) < threshold && Math.abs(dm.z) < threshold
                            && interim.flowVector.length() < 0.0045D) {
                        interim.flowVector = interim.flowVector.normalize().scale(0.0045D);
                    }
                    self.setDeltaMovement(self.getDeltaMovement().add(interim.flowVector));
                }
                this.setFluidTypeHeight(fluidType, interim.fluidHeight);
            });
        }
    }

    @Overwrite
    @Deprecated
    public boolean updateFluidHeightAndDoFluidPushing(TagKey<Fluid> tagKey, double motionScale) {
        // The tag and motion scale arguments do not affect the update, which always covers every
        // fluid type.
        this.updateFluidHeightAndDoFluidPushing();
        // Only the water and lava tags are matched, and only by identity against the vanilla tag
        // keys; any other tag returns false.
        if (!this.isInFluidType()) return false;
        else if (tagKey == FluidTags.WATER) return this.isInFluidType(NeoForgeMod.WATER_TYPE.value());
        else if (tagKey == FluidTags.LAVA) return this.isInFluidType(NeoForgeMod.LAVA_TYPE.value());
        return false;
    }

}
