/*
 * Tracks, per level, which faces each source block's named channels feed and what signal reaches
 * each face. Connection edits and signal changes act only on a server level, and each ends in
 * applySignalToSink. That method updates the face's node and, if the node's inputs changed,
 * notifies neighbours at the sink and at the block its face points to. Only connections are saved;
 * stored signals and nodes start empty after load and fill again only through later setSource and
 * addConnection calls. Client levels get a separate in-memory manager whose edit methods all
 * return early.
 */
package com.brabefen.synaxis.foundation.controllerwire;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.createmod.catnip.data.WorldAttached;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

public final class ControllerWireNetworkManager {

    private static final String CONNECTIONS_KEY = "Connections";
    private static final String SOURCE_KEY = "Source";
    private static final String SINK_KEY = "Sink";
    private static final String DIRECTION_KEY = "Direction";
    private static final String CHANNEL_KEY = "Channel";
    private static final String VERSION_KEY = "Version";
    private static final int VERSION = 1;
    /**
     * Caps the number of distinct source positions in sinks; a source already listed can still
     * gain channels once the cap is reached.
     */
    private static final int MAX_SOURCES = 128;
    /**
     * Caps the sinks on one channel of one source.
     */
    private static final int MAX_SINKS_PER_CHANNEL = 128;
    /**
     * Each client level gets its own manager, made on first use, whose dirty marker does nothing.
     */
    private static final WorldAttached<ControllerWireNetworkManager> CLIENT_MANAGERS = new WorldAttached<>(level -> new ControllerWireNetworkManager(() -> { }));

    /**
     * Maps source position to channel to sink faces; removal prunes empty sets and maps so the
     * size counts only sources with live connections.
     */
    private final Map<Long, Map<String, Set<ControllerWireSink>>> sinks = new HashMap<>();
    /**
     * Holds the last signal per source and channel, from 1 to 15; a missing entry means 0.
     */
    private final Map<Long, Map<String, Integer>> sourceValues = new HashMap<>();
    /**
     * For each sink face, holds the inputs from every source and channel wired to it; faces with
     * no input are dropped.
     */
    private final Map<ControllerWireBlockFace, ControllerWireNode> nodes = new HashMap<>();
    private final Runnable dirtyMarker;

    ControllerWireNetworkManager(Runnable dirtyMarker) {
        this.dirtyMarker = dirtyMarker;
    }

    /**
     * Server levels use the manager kept in saved data, so every caller for that level shares one
     * instance and its connections outlive restarts.
     */
    public static ControllerWireNetworkManager get(Level level) {
        if (level instanceof ServerLevel serverLevel)
            return ControllerWireSavedData.get(serverLevel);
        return CLIENT_MANAGERS.get(level);
    }

    public static ConnectionResult createConnection(Level level, BlockPos source, BlockPos sinkPos, Direction sinkDirection, String channel) {
        return get(level).addConnection(level, source, sinkPos, sinkDirection, channel);
    }

    public static boolean removeConnection(Level level, BlockPos source, BlockPos sinkPos, Direction sinkDirection, String channel) {
        return get(level).removeConnectionInternal(level, source, sinkPos, sinkDirection, channel);
    }

    public static boolean removeAllFromSource(Level level, BlockPos source) {
        return get(level).removeAllFromSourceInternal(level, source);
    }

    public static void setSignal(Level level, BlockPos source, String channel, int signal) {
        get(level).setSource(level, source, channel, signal);
    }

    public static void clearSignals(Level level, BlockPos source) {
        get(level).clearSourceSignals(level, source);
    }

    /**
     * Checks run cheapest first: nulls and a blank channel, then the same-block case, then the
     * block entity at the source, then the two caps. For a new source, the empty set created by
     * getOrCreateSinksOnChannel always takes the sink, so a rejected call leaves no empty entries.
     */
    public ConnectionResult addConnection(Level level, BlockPos source, BlockPos sinkPos, Direction sinkDirection, String channel) {
        if (level == null || level.isClientSide())
            return ConnectionResult.FAIL_CLIENT_SIDE;
        if (source == null || sinkPos == null || sinkDirection == null || channel == null || channel.isBlank())
            return ConnectionResult.FAIL_INVALID;
        if (source.equals(sinkPos))
            return ConnectionResult.FAIL_SAME_BLOCK;
        ConnectionResult sourceResult = validateSource(level, source, channel);
        if (!sourceResult.isSuccess())
            return sourceResult;

        long sourceKey = source.asLong();
        if (!sinks.containsKey(sourceKey) && sinks.size() >= MAX_SOURCES)
            return ConnectionResult.FAIL_TOO_MANY_SOURCES;

        Set<ControllerWireSink> sinksOnChannel = getOrCreateSinksOnChannel(source, channel);
        if (sinksOnChannel.size() >= MAX_SINKS_PER_CHANNEL)
            return ConnectionResult.FAIL_TOO_MANY_SINKS;

        ControllerWireSink sink = ControllerWireSink.of(sinkPos, sinkDirection);
        if (!sinksOnChannel.add(sink))
            return ConnectionResult.FAIL_EXISTS;

        dirtyMarker.run();
        // A new sink picks up the source's stored signal at once; for example, a channel already
        // at 9 gives the face an input of 9, while 0 changes nothing and sends no updates.
        applySignalToSink(level, sourceKey, channel, sink, getCurrentSignal(source, channel));
        return ConnectionResult.OK;
    }

    public boolean containsConnection(BlockPos source, BlockPos sinkPos, Direction sinkDirection, String channel) {
        if (source == null || sinkPos == null || sinkDirection == null || channel == null)
            return false;
        // Uses read-only lookups with empty defaults, so a query never adds entries.
        return sinks.getOrDefault(source.asLong(), Map.of()).getOrDefault(channel, Set.of()).contains(ControllerWireSink.of(sinkPos, sinkDirection));
    }

    /**
     * Zeroes the sink's input before pruning, then drops the channel and source entries once they
     * are empty so the source cap is freed.
     */
    public boolean removeConnectionInternal(Level level, BlockPos source, BlockPos sinkPos, Direction sinkDirection, String channel) {
        if (level == null || level.isClientSide() || source == null || sinkPos == null || sinkDirection == null || channel == null)
            return false;
        long sourceKey = source.asLong();
        Map<String, Set<ControllerWireSink>> perChannel = sinks.get(sourceKey);
        if (perChannel == null)
            return false;
        Set<ControllerWireSink> sinksOnChannel = perChannel.get(channel);
        if (sinksOnChannel == null)
            return false;

        ControllerWireSink sink = ControllerWireSink.of(sinkPos, sinkDirection);
        if (!sinksOnChannel.remove(sink))
            return false;

        applySignalToSink(level, sourceKey, channel, sink, 0);
        if (sinksOnChannel.isEmpty())
            perChannel.remove(channel);
        if (perChannel.isEmpty())
            sinks.remove(sourceKey);

        dirtyMarker.run();
        return true;
    }

    /**
     * Drops the source's connections and its stored signals together. Signals are dropped even
     * when the source has no connections, but only a source with connections returns true and
     * marks the data dirty.
     */
    public boolean removeAllFromSourceInternal(Level level, BlockPos source) {
        if (level == null || level.isClientSide() || source == null)
            return false;
        long sourceKey = source.asLong();
        Map<String, Set<ControllerWireSink>> perChannel = sinks.remove(sourceKey);
        sourceValues.remove(sourceKey);
        if (perChannel == null)
            return false;

        // Each former sink loses this source's input, and its neighbours update only if that input
        // was non-zero.
        perChannel.forEach((channel, sinksOnChannel) -> sinksOnChannel.forEach(sink -> applySignalToSink(level, sourceKey, channel, sink, 0)));
        dirtyMarker.run();
        return true;
    }

    /**
     * Clamps to the redstone range, so 20 becomes 15 and -3 becomes 0, and returns without
     * touching sinks when the clamped value equals the stored one. Values are kept even for
     * channels with no sinks, so a later connection picks them up; they are never marked dirty
     * because they are not saved.
     */
    public void setSource(Level level, BlockPos source, String channel, int signal) {
        if (level == null || level.isClientSide() || source == null || channel == null || channel.isBlank())
            return;
        int clamped = Mth.clamp(signal, 0, 15);
        long sourceKey = source.asLong();

        Map<String, Integer> values = sourceValues.computeIfAbsent(sourceKey, ignored -> new HashMap<>());
        Integer previous = values.get(channel);
        if ((previous == null ? 0 : previous) == clamped)
            return;

        // Zero is stored as absence, matching the rule that a missing entry reads as 0.
        if (clamped <= 0) {
            values.remove(channel);
            if (values.isEmpty())
                sourceValues.remove(sourceKey);
        } else {
            values.put(channel, clamped);
        }

        Set<ControllerWireSink> sinksOnChannel = sinks.getOrDefault(sourceKey, Map.of()).get(channel);
        if (sinksOnChannel == null)
            return;
        sinksOnChannel.forEach(sink -> applySignalToSink(level, sourceKey, channel, sink, clamped));
    }

    /**
     * Zeroes only the channels that had a non-zero stored value and, unlike removeAllFromSource,
     * keeps the connections.
     */
    public void clearSourceSignals(Level level, BlockPos source) {
        if (level == null || level.isClientSide() || source == null)
            return;
        long sourceKey = source.asLong();
        Map<String, Integer> values = sourceValues.remove(sourceKey);
        if (values == null)
            return;

        values.keySet().forEach(channel -> {
            Set<ControllerWireSink> sinksOnChannel = sinks.getOrDefault(sourceKey, Map.of()).get(channel);
            if (sinksOnChannel != null)
                sinksOnChannel.forEach(sink -> applySignalToSink(level, sourceKey, channel, sink, 0));
        });
    }

    /**
     * Returns an unmodifiable copy; source must not be null.
     */
    public Map<String, Integer> getSourceSignals(BlockPos source) {
        Map<String, Integer> values = sourceValues.get(source.asLong());
        return values == null ? Map.of() : Map.copyOf(values);
    }

    /**
     * A face's signal is the strongest input among all sources and channels wired to it, or 0 when
     * the face has no node.
     */
    public int getSignalAt(BlockPos sinkPos, Direction direction) {
        ControllerWireNode node = nodes.get(ControllerWireBlockFace.of(sinkPos, direction));
        return node == null ? 0 : node.signal();
    }

    public Map<Long, Map<String, Set<ControllerWireSink>>> getNetwork() {
        Map<Long, Map<String, Set<ControllerWireSink>>> copy = new HashMap<>();
        sinks.forEach((source, perChannel) -> {
            Map<String, Set<ControllerWireSink>> channelCopy = new HashMap<>();
            perChannel.forEach((channel, sinksOnChannel) -> channelCopy.put(channel, Set.copyOf(sinksOnChannel)));
            copy.put(source, Map.copyOf(channelCopy));
        });
        return Map.copyOf(copy);
    }

    /**
     * Flattens the graph into one view per connection, skipping blank channels and direction
     * values that do not map back to a face, because ConnectionView would reject them.
     */
    public List<ConnectionView> connections() {
        if (sinks.isEmpty()) return List.of();

        List<ConnectionView> connections = new ArrayList<>();
        sinks.forEach((sourceKey, perChannel) -> {
            BlockPos source = BlockPos.of(sourceKey);
            perChannel.forEach((channel, sinksOnChannel) -> {
                if (channel == null || channel.isBlank())
                    return;
                sinksOnChannel.forEach(sink -> {
                    Direction direction = directionFromDataValue(sink.direction());
                    if (direction != null)
                        connections.add(new ConnectionView(source, channel, BlockPos.of(sink.position()), direction));
                });
            });
        });

        return List.copyOf(connections);
    }

    /**
     * Writes one flat compound per connection; stored signals and nodes are not written.
     */
    public CompoundTag save(CompoundTag tag) {
        ListTag connections = new ListTag();
        sinks.forEach((sourceKey, perChannel) -> perChannel.forEach((channel, sinksOnChannel) -> sinksOnChannel.forEach(sink -> {
            CompoundTag connection = new CompoundTag();
            connection.putLong(SOURCE_KEY, sourceKey);
            connection.putString(CHANNEL_KEY, channel);
            connection.putLong(SINK_KEY, sink.position());
            connection.putByte(DIRECTION_KEY, (byte) sink.direction());
            connections.add(connection);
        })));
        tag.putInt(VERSION_KEY, VERSION);
        tag.put(CONNECTIONS_KEY, connections);
        return tag;
    }

    /**
     * Replaces all state, including signals and nodes, with the saved connections. Entries with a
     * wrong tag type, a blank channel or a direction byte outside the face range are skipped,
     * duplicates merge in the set, and neither cap applies here.
     */
    public void load(CompoundTag tag) {
        sinks.clear();
        sourceValues.clear();
        nodes.clear();
        if (tag == null || !tag.contains(CONNECTIONS_KEY, Tag.TAG_LIST))
            return;

        ListTag connections = tag.getList(CONNECTIONS_KEY, Tag.TAG_COMPOUND);
        for (Tag entry : connections) {
            if (entry instanceof CompoundTag connection &&
                    connection.contains(SOURCE_KEY, Tag.TAG_LONG) &&
                    connection.contains(SINK_KEY, Tag.TAG_LONG) &&
                    connection.contains(DIRECTION_KEY, Tag.TAG_BYTE) &&
                    connection.contains(CHANNEL_KEY, Tag.TAG_STRING)) {
                BlockPos source = BlockPos.of(connection.getLong(SOURCE_KEY));
                String channel = connection.getString(CHANNEL_KEY);
                long sinkPos = connection.getLong(SINK_KEY);
                int direction = connection.getByte(DIRECTION_KEY);
                Direction sinkDirection = directionFromDataValue(direction);
                if (!channel.isBlank() && sinkDirection != null)
                    getOrCreateSinksOnChannel(source, channel).add(ControllerWireSink.of(BlockPos.of(sinkPos), sinkDirection));
            }
        }
    }

    private ConnectionResult validateSource(Level level, BlockPos source, String channel) {
        // Only a block entity that is a ControllerSignalSource can act as a source, and it must
        // report the requested channel.
        if (level.getBlockEntity(source) instanceof ControllerSignalSource signalSource)
            return signalSource.controllerWireHasChannel(channel) ? ConnectionResult.OK : ConnectionResult.FAIL_UNKNOWN_CHANNEL;
        return ConnectionResult.FAIL_NOT_SOURCE;
    }

    private Set<ControllerWireSink> getOrCreateSinksOnChannel(BlockPos source, String channel) {
        return sinks.computeIfAbsent(source.asLong(), ignored -> new HashMap<>()).computeIfAbsent(channel, ignored -> new HashSet<>());
    }

    private int getCurrentSignal(BlockPos source, String channel) {
        return sourceValues.getOrDefault(source.asLong(), Map.of()).getOrDefault(channel, 0);
    }

    /**
     * from3DDataValue maps any int onto some direction, so the round trip rejects values outside 0
     * to 5; for example, 7 maps to the direction whose value is 1, which differs, giving null.
     */
    private static Direction directionFromDataValue(int direction) {
        Direction mapped = Direction.from3DDataValue(direction);
        return mapped.get3DDataValue() == direction ? mapped : null;
    }

    /**
     * Inputs are keyed by source and channel, so several wires to one face combine by maximum.
     * Empty nodes are removed at once so that nodes holds only faces with some input.
     */
    private void applySignalToSink(Level level, long sourceKey, String channel, ControllerWireSink sink, int signal) {
        BlockPos sinkPos = BlockPos.of(sink.position());
        // Sinks built in this class always come from real Directions, so the unchecked lookup is
        // exact here.
        Direction sinkDirection = Direction.from3DDataValue(sink.direction());
        ControllerWireBlockFace face = ControllerWireBlockFace.of(sinkPos, sinkDirection);
        ControllerWireNode node = nodes.computeIfAbsent(face, ignored -> new ControllerWireNode());
        boolean changed = node.setInput(new ControllerWireNode.InputKey(sourceKey, channel), signal);
        if (node.isEmpty())
            nodes.remove(face);

        if (!changed)
            return;

        // The face points at the block it powers; both that block's neighbours and the sink's own
        // neighbours are told to recheck signals.
        BlockPos updatedPos = sinkPos.relative(sinkDirection);
        level.updateNeighborsAt(updatedPos, level.getBlockState(updatedPos).getBlock());
        level.updateNeighborsAt(sinkPos, level.getBlockState(sinkPos).getBlock());
    }

    /**
     * Validates every field and stores immutable positions, so a view keeps fixed coordinates even
     * when given mutable ones.
     */
    public record ConnectionView(BlockPos source, String channel, BlockPos sink, Direction direction) {
        public ConnectionView {
            if (source == null)
                throw new IllegalArgumentException("Controller wire connection view requires a source");
            if (channel == null || channel.isBlank())
                throw new IllegalArgumentException("Controller wire connection view requires a channel");
            if (sink == null)
                throw new IllegalArgumentException("Controller wire connection view requires a sink");
            if (direction == null)
                throw new IllegalArgumentException("Controller wire connection view requires a direction");
            source = source.immutable();
            sink = sink.immutable();
        }
    }

    /**
     * Each result carries a readable message; OK has an empty one and is the only success.
     */
    public enum ConnectionResult {
        OK(""),
        FAIL_CLIENT_SIDE("Controller wire connections must be edited on the server."),
        FAIL_INVALID("Invalid controller wire connection."),
        FAIL_NOT_SOURCE("The selected block is not a controller signal source."),
        FAIL_UNKNOWN_CHANNEL("The selected channel is no longer available."),
        FAIL_EXISTS("That controller wire connection already exists."),
        FAIL_TOO_MANY_SOURCES("Too many controller wire sources are registered in this level."),
        FAIL_TOO_MANY_SINKS("Too many controller wire outputs are attached to this source channel."),
        FAIL_SAME_BLOCK("Source and target must be different blocks.");

        private final String description;

        ConnectionResult(String description) {
            this.description = description;
        }

        public boolean isSuccess() {
            return this == OK;
        }

        public String description() {
            return description;
        }
    }
}
