// Stand-in for Minecraft's net.minecraft.world.level.Level: a plain replacement written from this program's callers.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.entity.EntityInLevelCallback;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.attachment.AttachmentHolder;
import net.neoforged.neoforge.event.EventHooks;

/**
 * A world: block states, block entities and entities by position, and a game clock. Everything is
 * held in memory and every position counts as loaded. Placing a state runs the old block's removal
 * hook, makes the block entity of an EntityBlock and runs the new block's placement hook;
 * tickBlockEntities runs the tickers the blocks hand out.
 */
public class Level extends AttachmentHolder implements LevelAccessor, SignalGetter {
    public static final ResourceKey<Level> OVERWORLD = dimensionKey("overworld");
    public static final ResourceKey<Level> NETHER = dimensionKey("the_nether");
    public static final ResourceKey<Level> END = dimensionKey("the_end");

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    protected RegistryAccess registryAccess;
    private final RecipeManager recipeManager = new RecipeManager();
    private DimensionDataStorage dataStorage;

    private final Map<BlockPos, BlockState> states = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<BlockPos, BlockEntityTicker<BlockEntity>> tickers = new LinkedHashMap<>();
    private final Map<BlockPos, BlockEntity> pendingBlockEntities = new LinkedHashMap<>();
    private final java.util.Set<BlockPos> changedBlockEntities = new java.util.LinkedHashSet<>();
    private final Map<ChunkPos, LevelChunk> chunks = new HashMap<>();
    private Holder<Biome> biome = Holder.direct(new Biome(MobSpawnSettings.EMPTY));
    private final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
    private boolean tickingBlockEntities;
    private long gameTime;
    private long dayTime;

    /** A server-side overworld. */
    protected Level() {
        this(OVERWORLD, false);
    }

    public Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this(dimension, isClientSide, null);
    }

    public Level(ResourceKey<Level> dimension, boolean isClientSide, RegistryAccess registryAccess) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
        this.registryAccess = registryAccess;
    }

    private static ResourceKey<Level> dimensionKey(String name) {
        return ResourceKey.create(ResourceKey.<Level>createRegistryKey(ResourceLocation.withDefaultNamespace("dimension")),
                ResourceLocation.withDefaultNamespace(name));
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    public RandomSource getRandom() {
        return random;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    /** The server running this level; none for a plain level (server levels override this). */
    public MinecraftServer getServer() {
        return null;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    /** The level's saved data by name (made on first use). */
    public DimensionDataStorage getDataStorage() {
        if (dataStorage == null) {
            dataStorage = new DimensionDataStorage(registryAccess());
        }
        return dataStorage;
    }

    // ---- time

    @Override
    public long getGameTime() {
        return gameTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    /** Advances the game clock by one tick. */
    public void tickTime() {
        gameTime++;
        dayTime++;
    }

    // ---- blocks

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = states.get(pos);
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    /** Every block that is not air, by position (read-only), as the client's join and a save read them. */
    public Map<BlockPos, BlockState> getBlockStates() {
        return Collections.unmodifiableMap(states);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    public boolean hasChunkAt(BlockPos pos) {
        return true;
    }

    @Override
    public boolean isLoaded(BlockPos pos) {
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    /**
     * Puts the state at pos. The old state's removal hook runs (it drops the old block entity when
     * the block changes), an EntityBlock gets its block entity, the new state's placement hook runs,
     * with UPDATE_CLIENTS the clients are told (sendBlockUpdated) and with UPDATE_NEIGHBORS the
     * neighbours are.
     */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockPos key = pos.immutable();
        BlockState old = getBlockState(key);
        if (old == state) {
            return false;
        }
        if (state.isAir()) {
            states.remove(key);
        } else {
            states.put(key, state);
        }
        boolean movedByPiston = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
        old.onRemove(this, key, state, movedByPiston);
        if (state.hasBlockEntity()) {
            BlockEntity existing = blockEntities.get(key);
            if (existing != null && existing.getType().isValid(state)) {
                existing.setBlockState(state);
                updateTicker(key, existing);
            } else {
                BlockEntity created = ((EntityBlock) state.getBlock()).newBlockEntity(key, state);
                if (created != null) {
                    setBlockEntity(created);
                }
            }
        } else if (blockEntities.containsKey(key)) {
            removeBlockEntity(key);
        }
        state.onPlace(this, key, old, movedByPiston);
        if ((flags & Block.UPDATE_CLIENTS) != 0) {
            sendBlockUpdated(key, old, state, flags);
        }
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
            updateNeighborsAt(key, state.getBlock());
        }
        return true;
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | (movedByPiston ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        if (getBlockState(pos).isAir()) {
            return false;
        }
        return removeBlock(pos, false);
    }

    /** Tells the six neighbours of pos that the block there changed. */
    public void updateNeighborsAt(BlockPos pos, Block block) {
        for (Direction direction : SignalGetter.DIRECTIONS) {
            BlockPos neighbour = pos.relative(direction);
            getBlockState(neighbour).handleNeighborChanged(this, neighbour, block, pos, false);
        }
    }

    /** Tells the clients that see the block that it changed; a plain level has none (a server level tells its chunk source). */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    // ---- block entities

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        BlockEntity blockEntity = blockEntities.get(pos);
        if (blockEntity == null) {
            blockEntity = pendingBlockEntities.get(pos);
        }
        return blockEntity == null || blockEntity.isRemoved() ? null : blockEntity;
    }

    /** Puts the block entity at its position (replacing any other), binds it to this level and loads it. */
    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos key = blockEntity.getBlockPos().immutable();
        BlockEntity previous = blockEntities.get(key);
        if (previous != null && previous != blockEntity) {
            previous.setRemoved();
        }
        blockEntity.setLevel(this);
        blockEntity.clearRemoved();
        if (tickingBlockEntities) {
            pendingBlockEntities.put(key, blockEntity);
        } else {
            blockEntities.put(key, blockEntity);
            updateTicker(key, blockEntity);
        }
        blockEntity.onLoad();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(pos);
        if (removed == null) {
            removed = pendingBlockEntities.remove(pos);
        }
        tickers.remove(pos);
        if (removed != null) {
            removed.setRemoved();
        }
    }

    /** Called by BlockEntity.setChanged. */
    public void blockEntityChanged(BlockPos pos) {
        changedBlockEntities.add(pos.immutable());
    }

    /** Positions whose block entity reported a change since the last call (then forgotten). */
    public List<BlockPos> takeChangedBlockEntities() {
        List<BlockPos> changed = new ArrayList<>(changedBlockEntities);
        changedBlockEntities.clear();
        return changed;
    }

    /** All block entities now in the level. */
    public List<BlockEntity> getBlockEntities() {
        List<BlockEntity> all = new ArrayList<>(blockEntities.values());
        all.addAll(pendingBlockEntities.values());
        return Collections.unmodifiableList(all);
    }

    /** Puts a saved state back as a chunk load does: no removal or placement hook runs and no block entity is made. */
    public void loadBlockState(BlockPos pos, BlockState state) {
        if (!state.isAir()) {
            states.put(pos.immutable(), state);
        }
    }

    @SuppressWarnings("unchecked")
    private void updateTicker(BlockPos pos, BlockEntity blockEntity) {
        BlockState state = getBlockState(pos);
        BlockEntityTicker<BlockEntity> ticker = (BlockEntityTicker<BlockEntity>) state.getTicker(this,
                (net.minecraft.world.level.block.entity.BlockEntityType<BlockEntity>) blockEntity.getType());
        if (ticker == null) {
            tickers.remove(pos);
        } else {
            tickers.put(pos, ticker);
        }
    }

    /** Runs the ticker of every block entity that has one; block entities added meanwhile join afterwards. */
    public void tickBlockEntities() {
        tickingBlockEntities = true;
        try {
            Iterator<Map.Entry<BlockPos, BlockEntityTicker<BlockEntity>>> it = new ArrayList<>(tickers.entrySet()).iterator();
            while (it.hasNext()) {
                Map.Entry<BlockPos, BlockEntityTicker<BlockEntity>> entry = it.next();
                BlockEntity blockEntity = blockEntities.get(entry.getKey());
                if (blockEntity == null || blockEntity.isRemoved()) {
                    tickers.remove(entry.getKey());
                    continue;
                }
                entry.getValue().tick(this, entry.getKey(), blockEntity.getBlockState(), blockEntity);
            }
        } finally {
            tickingBlockEntities = false;
        }
        if (!pendingBlockEntities.isEmpty()) {
            Map<BlockPos, BlockEntity> pending = new LinkedHashMap<>(pendingBlockEntities);
            pendingBlockEntities.clear();
            for (Map.Entry<BlockPos, BlockEntity> entry : pending.entrySet()) {
                if (!entry.getValue().isRemoved()) {
                    blockEntities.put(entry.getKey(), entry.getValue());
                    updateTicker(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /** Ticks every entity in the level that is not removed and rides nothing. */
    public void tickEntities() {
        for (Entity entity : new ArrayList<>(entitiesById.values())) {
            if (!entity.isRemoved() && !entity.isPassenger()) {
                entity.tick();
            }
        }
    }

    /** One game tick of this level: the clock, the entities, then the block entity tickers. */
    public void tick() {
        tickTime();
        tickEntities();
        tickBlockEntities();
    }

    // ---- chunks and biomes

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(new ChunkPos(chunkX, chunkZ), pos -> new LevelChunk(this, pos));
    }

    /** Every chunk exists here, so this never returns null. */
    public ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean load) {
        return getChunk(chunkX, chunkZ);
    }

    /** The biome at quarter-block coordinates: the level has one biome everywhere. */
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        return biome;
    }

    public void setBiome(Holder<Biome> biome) {
        this.biome = biome;
    }

    // ---- entities

    /**
     * Adds the entity to this level and gives it its level callback, whose onRemove takes it out of
     * the level's lists and leaves it the NULL callback; false if one with the same UUID is already
     * here, or when a listener cancels the EntityJoinLevelEvent posted for it.
     */
    public boolean addFreshEntity(Entity entity) {
        if (entitiesByUuid.containsKey(entity.getUUID())) {
            return false;
        }
        if (!EventHooks.fireEntityJoinLevel(entity, this, false)) {
            return false;
        }
        entity.setLevel(this);
        entitiesById.put(entity.getId(), entity);
        entitiesByUuid.put(entity.getUUID(), entity);
        entity.setLevelCallback(new EntityInLevelCallback() {
            @Override
            public void onMove() {
            }

            @Override
            public void onRemove(Entity.RemovalReason reason) {
                entitiesById.remove(entity.getId(), entity);
                entitiesByUuid.remove(entity.getUUID(), entity);
                entity.setLevelCallback(EntityInLevelCallback.NULL);
            }
        });
        return true;
    }

    public Entity getEntity(int id) {
        return entitiesById.get(id);
    }

    public Entity getEntity(UUID uuid) {
        return entitiesByUuid.get(uuid);
    }

    public Iterable<Entity> entitiesForRendering() {
        return new ArrayList<>(entitiesById.values());
    }

    public List<? extends Player> players() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : entitiesById.values()) {
            if (entity instanceof Player player) {
                players.add(player);
            }
        }
        return players;
    }

    public List<Entity> getEntities(Entity except, AABB box) {
        return getEntities(except, box, entity -> true);
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> result = new ArrayList<>();
        for (Entity entity : entitiesById.values()) {
            if (entity != except && !entity.isRemoved() && entity.getBoundingBox().intersects(box) && filter.test(entity)) {
                result.add(entity);
            }
        }
        return result;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, entity -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> result = new ArrayList<>();
        for (Entity entity : entitiesById.values()) {
            if (type.isInstance(entity) && !entity.isRemoved() && entity.getBoundingBox().intersects(box)) {
                T typed = type.cast(entity);
                if (filter.test(typed)) {
                    result.add(typed);
                }
            }
        }
        return result;
    }

    public Player getPlayerByUUID(UUID uuid) {
        return getEntity(uuid) instanceof Player player ? player : null;
    }

    // ---- ray casts

    /**
     * The first hit on a block's shape (outline or collision, as the context says) along the
     * segment, or a miss at the end point. Sable's bodies are met where they are posed: the
     * segment is carried into each body near it and cast against the blocks of its plot; such a
     * hit is given in the body's plot space (block, point and face), as Sable gives it, and the
     * nearest hit in the level wins.
     */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        BlockHitResult nearest = clipBlocks(context, from, to);
        dev.ryanhcode.sable.api.sublevel.SubLevelContainer bodies = dev.ryanhcode.sable.api.sublevel.SubLevelContainer.getExisting(this);
        if (bodies == null) {
            return nearest;
        }
        double best = nearest.getType() == net.minecraft.world.phys.HitResult.Type.MISS ? Double.MAX_VALUE : nearest.getLocation().distanceToSqr(from);
        AABB segment = new AABB(from, to).inflate(1.0E-3D);
        for (dev.ryanhcode.sable.sublevel.SubLevel body : bodies.getAllSubLevels()) {
            if (body.isRemoved() || !body.boundingBox().toMojang().intersects(segment)) {
                continue;
            }
            dev.ryanhcode.sable.companion.math.Pose3dc pose = body.logicalPose();
            BlockHitResult hit = clipBlocks(context, modelPoint(pose, from), modelPoint(pose, to));
            if (hit.getType() == net.minecraft.world.phys.HitResult.Type.MISS || !body.getPlot().contains(hit.getBlockPos())) {
                continue;
            }
            Vec3 point = hit.getLocation();
            double distance = pose.transformPosition(new org.joml.Vector3d(point.x, point.y, point.z)).distanceSquared(from.x, from.y, from.z);
            if (distance < best) {
                best = distance;
                nearest = hit;
            }
        }
        return nearest;
    }

    private static Vec3 modelPoint(dev.ryanhcode.sable.companion.math.Pose3dc pose, Vec3 world) {
        org.joml.Vector3d model = pose.transformPositionInverse(new org.joml.Vector3d(world.x, world.y, world.z));
        return new Vec3(model.x, model.y, model.z);
    }

    /**
     * Walks the segment block by block and returns the first hit on a block's shape (outline or
     * collision, as the context says), or a miss at the end point.
     */
    private BlockHitResult clipBlocks(ClipContext context, Vec3 from, Vec3 to) {
        if (from.equals(to)) {
            return missAt(from, to);
        }
        int x = (int) Math.floor(from.x);
        int y = (int) Math.floor(from.y);
        int z = (int) Math.floor(from.z);
        int endX = (int) Math.floor(to.x);
        int endY = (int) Math.floor(to.y);
        int endZ = (int) Math.floor(to.z);
        double dx = to.x - from.x;
        double dy = to.y - from.y;
        double dz = to.z - from.z;
        int stepX = dx > 0 ? 1 : dx < 0 ? -1 : 0;
        int stepY = dy > 0 ? 1 : dy < 0 ? -1 : 0;
        int stepZ = dz > 0 ? 1 : dz < 0 ? -1 : 0;
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1.0D / dx);
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1.0D / dy);
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1.0D / dz);
        double tMaxX = stepX == 0 ? Double.MAX_VALUE : tDeltaX * (stepX > 0 ? (x + 1 - from.x) : (from.x - x));
        double tMaxY = stepY == 0 ? Double.MAX_VALUE : tDeltaY * (stepY > 0 ? (y + 1 - from.y) : (from.y - y));
        double tMaxZ = stepZ == 0 ? Double.MAX_VALUE : tDeltaZ * (stepZ > 0 ? (z + 1 - from.z) : (from.z - z));
        int guard = 0;
        while (guard++ < 100000) {
            BlockHitResult hit = clipBlock(context, new BlockPos(x, y, z), from, to);
            if (hit != null) {
                return hit;
            }
            if (x == endX && y == endY && z == endZ) {
                break;
            }
            if (tMaxX < tMaxY && tMaxX < tMaxZ) {
                if (tMaxX > 1.0D) {
                    break;
                }
                x += stepX;
                tMaxX += tDeltaX;
            } else if (tMaxY < tMaxZ) {
                if (tMaxY > 1.0D) {
                    break;
                }
                y += stepY;
                tMaxY += tDeltaY;
            } else {
                if (tMaxZ > 1.0D) {
                    break;
                }
                z += stepZ;
                tMaxZ += tDeltaZ;
            }
        }
        return missAt(from, to);
    }

    private BlockHitResult clipBlock(ClipContext context, BlockPos pos, Vec3 from, Vec3 to) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) {
            return null;
        }
        CollisionContext collision = context.getCollisionContext();
        net.minecraft.world.phys.shapes.VoxelShape shape = context.getBlockMode() == ClipContext.Block.COLLIDER
                ? state.getCollisionShape(this, pos, collision)
                : state.getShape(this, pos, collision);
        BlockHitResult best = null;
        double bestDistance = Double.MAX_VALUE;
        for (AABB box : shape.toAabbs()) {
            AABB placed = box.move(pos);
            java.util.Optional<Vec3> point = placed.clip(from, to);
            if (point.isPresent()) {
                double distance = point.get().distanceToSqr(from);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = new BlockHitResult(point.get(), faceOf(placed, point.get(), from), pos, placed.contains(from));
                }
            }
        }
        return best;
    }

    private static Direction faceOf(AABB box, Vec3 point, Vec3 from) {
        double eps = 1.0E-7D;
        if (Math.abs(point.x - box.minX) < eps && from.x <= box.minX) {
            return Direction.WEST;
        }
        if (Math.abs(point.x - box.maxX) < eps && from.x >= box.maxX) {
            return Direction.EAST;
        }
        if (Math.abs(point.y - box.minY) < eps && from.y <= box.minY) {
            return Direction.DOWN;
        }
        if (Math.abs(point.y - box.maxY) < eps && from.y >= box.maxY) {
            return Direction.UP;
        }
        if (Math.abs(point.z - box.minZ) < eps && from.z <= box.minZ) {
            return Direction.NORTH;
        }
        return Direction.SOUTH;
    }

    private static BlockHitResult missAt(Vec3 from, Vec3 to) {
        Vec3 delta = from.subtract(to);
        Direction direction = Direction.getNearest(delta.x, delta.y, delta.z);
        return BlockHitResult.miss(to, direction, BlockPos.containing(to.x, to.y, to.z));
    }

    // ---- sounds and particles (nothing to play or draw here)

    public void playLocalSound(double x, double y, double z, net.minecraft.sounds.SoundEvent sound,
            net.minecraft.sounds.SoundSource source, float volume, float pitch, boolean distanceDelay) {
    }

    public void playSound(Player player, BlockPos pos, net.minecraft.sounds.SoundEvent sound,
            net.minecraft.sounds.SoundSource source, float volume, float pitch) {
    }

    public void addParticle(Object particle, double x, double y, double z,
            double xSpeed, double ySpeed, double zSpeed) {
    }
}
