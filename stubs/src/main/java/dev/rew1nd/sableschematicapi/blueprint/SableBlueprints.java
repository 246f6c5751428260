// Stand-in for the Sable schematic API's dev.rew1nd.sableschematicapi.blueprint.SableBlueprints: a plain replacement written from this program's callers.
package dev.rew1nd.sableschematicapi.blueprint;

import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockPlaceContext;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockRef;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockSaveContext;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintPlaceSession;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintSaveSession;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintBlockMapper;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintEvent;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintEventRegistry;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintMapperRegistry;
import dev.rew1nd.sableschematicapi.api.blueprint.SubLevelSaveFrame;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3dc;

/**
 * Saves bodies into a blueprint and places a blueprint as new bodies. Saving runs the registered
 * block mappers on each block entity, then every blueprint event; placing puts the blocks, loads
 * the block entities and runs their mappers, then runs the events that saved data.
 */
public final class SableBlueprints {
    private SableBlueprints() {
    }

    public static SableBlueprint save(ServerLevel level, Collection<ServerSubLevel> bodies) {
        Level world = level;
        HolderLookup.Provider registries = world.registryAccess();
        List<SubLevelSaveFrame> frames = new ArrayList<>();
        List<ServerSubLevel> saved = new ArrayList<>();
        for (ServerSubLevel body : bodies) {
            if (body == null || body.isRemoved() || body.getPlot().blockCount() == 0) {
                continue;
            }
            BoundingBox3i bounds = new BoundingBox3i(body.getPlot().getBoundingBox());
            frames.add(new SubLevelSaveFrame(frames.size(), body.getUniqueId(),
                    new BlockPos(bounds.minX(), bounds.minY(), bounds.minZ()), bounds));
            saved.add(body);
        }
        BlueprintSaveSession session = new BlueprintSaveSession(level, frames);
        List<SableBlueprint.SubLevelEntry> entries = new ArrayList<>();
        for (int i = 0; i < frames.size(); i++) {
            SubLevelSaveFrame frame = frames.get(i);
            ServerSubLevel body = saved.get(i);
            List<SableBlueprint.BlockEntry> blocks = new ArrayList<>();
            for (BlockPos pos : body.getPlot().getBlocks()) {
                BlockState state = world.getBlockState(pos);
                if (state.isAir()) {
                    continue;
                }
                CompoundTag data = null;
                BlockEntity blockEntity = world.getBlockEntity(pos);
                if (blockEntity != null) {
                    data = blockEntity.saveWithoutMetadata(registries);
                    BlueprintBlockSaveContext context = new BlueprintBlockSaveContext(session, frame, pos, blockEntity, registries);
                    for (SableBlueprintBlockMapper mapper : SableBlueprintMapperRegistry.get(blockEntity.getType())) {
                        if (data == null) {
                            break;
                        }
                        data = mapper.save(context, data);
                    }
                }
                blocks.add(new SableBlueprint.BlockEntry(frame.toLocal(pos), state, data));
            }
            Pose3d pose = new Pose3d(body.logicalPose());
            pose.rotationPoint().sub(frame.blocksOrigin().getX(), frame.blocksOrigin().getY(), frame.blocksOrigin().getZ());
            entries.add(new SableBlueprint.SubLevelEntry(frame.subLevelId(), frame.sourceUuid(), pose, blocks));
        }
        Map<ResourceLocation, CompoundTag> eventData = new LinkedHashMap<>();
        for (SableBlueprintEvent event : SableBlueprintEventRegistry.all()) {
            CompoundTag data = new CompoundTag();
            event.onSaveAfterBlocks(session, data);
            if (!data.isEmpty()) {
                eventData.put(event.id(), data);
            }
        }
        return new SableBlueprint(entries, eventData);
    }

    /** Places each saved sub-level as a new body, moved by the offset in world space. */
    public static BlueprintPlaceSession place(ServerLevel level, SableBlueprint blueprint, Vector3dc offset) {
        Level world = level;
        HolderLookup.Provider registries = world.registryAccess();
        ServerSubLevelContainer container = SubLevelContainer.getContainer(world);
        BlueprintPlaceSession session = new BlueprintPlaceSession(level);
        if (container == null) {
            return session;
        }
        List<Runnable> afterLoad = new ArrayList<>();
        for (SableBlueprint.SubLevelEntry entry : blueprint.subLevels()) {
            ServerSubLevel body = container.allocateNewSubLevel(new Pose3d());
            BlockPos origin = body.getPlot().getCenterBlock();
            Pose3dc saved = entry.pose();
            Pose3d pose = new Pose3d(saved);
            pose.rotationPoint().add(origin.getX(), origin.getY(), origin.getZ());
            pose.position().add(offset);
            body.logicalPose().set(pose);
            body.lastPose().set(pose);
            session.addPlaced(entry.subLevelId(), entry.sourceUuid(), body, origin);
            for (SableBlueprint.BlockEntry block : entry.blocks()) {
                BlockPos target = origin.offset(block.localPos().getX(), block.localPos().getY(), block.localPos().getZ());
                world.setBlock(target, block.state(), SubLevelAssemblyHelper.MOVE_FLAGS);
                body.getPlot().addBlock(target);
                CompoundTag data = block.blockEntityData();
                if (data == null) {
                    continue;
                }
                BlockEntity blockEntity = world.getBlockEntity(target);
                if (blockEntity == null) {
                    continue;
                }
                blockEntity.loadWithComponents(data.copy(), registries);
                blockEntity.setChanged();
                BlueprintBlockPlaceContext context = new BlueprintBlockPlaceContext(session,
                        new BlueprintBlockRef(entry.subLevelId(), block.localPos()), target, registries);
                for (SableBlueprintBlockMapper mapper : SableBlueprintMapperRegistry.get(blockEntity.getType())) {
                    afterLoad.add(() -> mapper.afterLoadBlockEntity(context, blockEntity, data));
                }
            }
            body.updateMass();
        }
        // Mappers run once every body is placed, so references to other bodies resolve.
        afterLoad.forEach(Runnable::run);
        for (Map.Entry<ResourceLocation, CompoundTag> data : blueprint.eventData().entrySet()) {
            SableBlueprintEventRegistry.get(data.getKey())
                    .ifPresent(event -> event.onPlaceAfterBlockEntities(session, data.getValue().copy()));
        }
        return session;
    }
}
