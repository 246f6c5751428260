/*
 * Keeps a level's controller wire graph, which links a source block position and a named channel
 * to one or more sink block faces, and pushes each source's 0 to 15 signal into per-face runtime
 * nodes that neighbouring blocks read through getSignalAt. Server levels get their manager from
 * ControllerWireSavedData and client levels from a per-level map, and adding, removing and
 * signalling all return early on client levels. Graph edits run the dirty marker so the saved data
 * is written, while stored signal values and nodes live only in memory and are rebuilt by later
 * setSource calls after load. Each connection also records the physics body at both ends, and
 * setSource, removal by body and clearing by body use those ids to drop, hold at zero or fill in
 * links whose endpoints moved.
 */
package com.brabefen.synaxis.foundation.controllerwire;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.createmod.catnip.data.WorldAttached;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class ControllerWireNetworkManager {
    /**
     * Tag keys for save and load: one compound per connection goes under CONNECTIONS_KEY, and body
     * ids are nested compounds holding BODY_DIMENSION_KEY and BODY_ID_KEY.
     */
    private static final String CONNECTIONS_KEY = "Connections";
    private static final String SOURCE_KEY = "Source";
    private static final String SOURCE_BODY_KEY = "SourceBody";
    private static final String SINK_KEY = "Sink";
    private static final String SINK_BODY_KEY = "SinkBody";
    private static final String DIRECTION_KEY = "Direction";
    private static final String CHANNEL_KEY = "Channel";
    private static final String VERSION_KEY = "Version";
    private static final String BODY_DIMENSION_KEY = "Dimension";
    private static final String BODY_ID_KEY = "Id";
    /**
     * Written by save under VERSION_KEY; load does not read it.
     */
    private static final int VERSION = 2;
    /**
     * Cap on distinct source positions in sinks, checked by addConnection only when the source has
     * no entry yet; load does not apply it.
     */
    private static final int MAX_SOURCES = 128;
    /**
     * Cap on the size of one source/channel connection set, checked by addConnection.
     */
    private static final int MAX_SINKS_PER_CHANNEL = 128;
    /**
     * Client levels each get a lazily created manager whose dirty marker does nothing.
     */
    private static final WorldAttached<ControllerWireNetworkManager> CLIENT_MANAGERS = new WorldAttached<>(level -> new ControllerWireNetworkManager(() -> {
    }));

    /**
     * Persisted graph: source BlockPos.asLong, then channel, then connections. The removal paths
     * prune empty channel sets and source maps, so size() counts live sources for MAX_SOURCES.
     */
    private final Map<Long, Map<String, Set<ControllerWireConnection>>> sinks = new HashMap<>();
    /**
     * Last clamped signal per source and channel. Channel entries are put only when positive, and
     * this map is never saved.
     */
    private final Map<Long, Map<String, Integer>> sourceValues = new HashMap<>();
    /**
     * Runtime input collectors keyed by sink face; applySignalToSink drops a node as soon as it
     * reports empty.
     */
    private final Map<ControllerWireBlockFace, ControllerWireNode> nodes = new HashMap<>();
    /**
     * Run after changes to sinks so the owning saved data persists the graph.
     */
    private final Runnable dirtyMarker;

    ControllerWireNetworkManager(Runnable dirtyMarker) {
        this.dirtyMarker = dirtyMarker;
    }

    public static ControllerWireNetworkManager get(Level level) {
        if (level instanceof ServerLevel serverLevel)
            return ControllerWireSavedData.get(serverLevel);
        return CLIENT_MANAGERS.get(level);
    }

    /**
     * The static entry points only resolve the level's manager and delegate to the matching
     * instance method.
     */
    public static ConnectionResult createConnection(Level level, BlockPos source, BlockPos sinkPos, Direction sinkDirection, String channel) {
        return get(level).addConnection(level, source, sinkPos, sinkDirection, channel);
    }

    public static boolean removeConnection(Level level, BlockPos source, BlockPos sinkPos, Direction sinkDirection, String channel) {
        return get(level).removeConnectionInternal(level, source, sinkPos, sinkDirection, channel);
    }

    public static boolean removeAllFromSource(Level level, BlockPos source) {
        return get(level).removeAllFromSourceInternal(level, source);
    }

    public static boolean removeConnectionsTouchingBody(Level level, BodyId bodyId) {
        return get(level).removeConnectionsTouchingBodyInternal(level, bodyId);
    }

    public static boolean clearSignalsTouchingBody(Level level, BodyId bodyId) {
        return get(level).clearSignalsTouchingBodyInternal(level, bodyId);
    }

    public static void setSignal(Level level, BlockPos source, String channel, int signal) {
        get(level).setSource(level, source, channel, signal);
    }

    public static void clearSignals(Level level, BlockPos source) {
        get(level).clearSourceSignals(level, source);
    }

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

        // Only a source with no existing entry counts against MAX_SOURCES; adding channels or
        // sinks to an existing source is never blocked by it.
        long sourceKey = source.asLong();
        if (!sinks.containsKey(sourceKey) && sinks.size() >= MAX_SOURCES)
            return ConnectionResult.FAIL_TOO_MANY_SOURCES;

        // Creates the source map and channel set when absent; a fresh set is empty, so neither
        // failure below can be reached with it.
        Set<ControllerWireConnection> sinksOnChannel = getOrCreateSinksOnChannel(source, channel);
        if (sinksOnChannel.size() >= MAX_SINKS_PER_CHANNEL)
            return ConnectionResult.FAIL_TOO_MANY_SINKS;
        // Duplicates are judged by sink face alone. The set's own equality also compares body ids,
        // so add by itself would accept a second link to the same face recorded on another body.
        if (sinksOnChannel.stream().anyMatch(connection -> connection.matchesSink(sinkPos, sinkDirection)))
            return ConnectionResult.FAIL_EXISTS;

        ControllerWireConnection connection = ControllerWireConnection.of(level, source, sinkPos, sinkDirection);
        if (!sinksOnChannel.add(connection))
            return ConnectionResult.FAIL_EXISTS;

        dirtyMarker.run();
        // The new sink is driven at once with the value the source already holds, e.g. a source at
        // 9 on "lamp" makes the new face read 9 without waiting for the next setSource.
        applySignalToSink(level, sourceKey, channel, connection, getCurrentSignal(source, channel));
        return ConnectionResult.OK;
    }

    /**
     * Read-only lookup by sink face, ignoring recorded bodies; a missing source or channel yields
     * false.
     */
    public boolean containsConnection(BlockPos source, BlockPos sinkPos, Direction sinkDirection, String channel) {
        if (source == null || sinkPos == null || sinkDirection == null || channel == null)
            return false;
        return sinks.getOrDefault(source.asLong(), Map.of()).getOrDefault(channel, Set.of()).stream()
                .anyMatch(connection -> connection.matchesSink(sinkPos, sinkDirection));
    }

    public boolean removeConnectionInternal(Level level, BlockPos source, BlockPos sinkPos, Direction sinkDirection, String channel) {
        if (level == null || level.isClientSide())
            return false;
        if (source == null || sinkPos == null || sinkDirection == null || channel == null)
            return false;

        long sourceKey = source.asLong();
        Map<String, Set<ControllerWireConnection>> perChannel = sinks.get(sourceKey);
        if (perChannel == null)
            return false;
        Set<ControllerWireConnection> sinksOnChannel = perChannel.get(channel);
        if (sinksOnChannel == null)
            return false;

        // target carries the bodies resolved right now, for an exact match before the face-only
        // fallback.
        ControllerWireConnection target = ControllerWireConnection.of(level, source, sinkPos, sinkDirection);
        ControllerWireConnection removed = removeConnectionFromSet(sinksOnChannel, target, sinkPos, sinkDirection);
        if (removed == null)
            return false;

        // Zeroes with the stored record, not target, because its sourceBody is part of the node
        // input key; a different body would leave the old input in place.
        applySignalToSink(level, sourceKey, channel, removed, 0);
        // Drops the channel and its stored value once empty, and the source once it has no
        // channels.
        cleanupEmptyChannel(sourceKey, channel, perChannel, sinksOnChannel);
        dirtyMarker.run();
        return true;
    }

    /**
     * Removes the source's whole graph and stored values first, then zeroes every former sink;
     * returns false when the source had no connections.
     */
    public boolean removeAllFromSourceInternal(Level level, BlockPos source) {
        if (level == null || level.isClientSide() || source == null)
            return false;
        long sourceKey = source.asLong();
        Map<String, Set<ControllerWireConnection>> perChannel = sinks.remove(sourceKey);
        sourceValues.remove(sourceKey);
        if (perChannel == null)
            return false;

        perChannel.forEach((channel, sinksOnChannel) -> sinksOnChannel.forEach(connection -> applySignalToSink(level, sourceKey, channel, connection, 0)));
        dirtyMarker.run();
        return true;
    }

    /**
     * Explicit iterators let connections, channels and sources be removed during traversal. Each
     * matching link is zeroed before removal so its sink input is cleared, and the dirty marker
     * runs only if some connection was removed.
     */
    public boolean removeConnectionsTouchingBodyInternal(Level level, BodyId bodyId) {
        if (level == null || level.isClientSide() || bodyId == null)
            return false;

        boolean changed = false;
        Iterator<Map.Entry<Long, Map<String, Set<ControllerWireConnection>>>> sourceIterator = sinks.entrySet().iterator();
        while (sourceIterator.hasNext()) {
            Map.Entry<Long, Map<String, Set<ControllerWireConnection>>> sourceEntry = sourceIterator.next();
            long sourceKey = sourceEntry.getKey();
            Map<String, Set<ControllerWireConnection>> perChannel = sourceEntry.getValue();
            Iterator<Map.Entry<String, Set<ControllerWireConnection>>> channelIterator = perChannel.entrySet().iterator();
            while (channelIterator.hasNext()) {
                Map.Entry<String, Set<ControllerWireConnection>> channelEntry = channelIterator.next();
                String channel = channelEntry.getKey();
                Set<ControllerWireConnection> connections = channelEntry.getValue();
                Iterator<ControllerWireConnection> connectionIterator = connections.iterator();
                while (connectionIterator.hasNext()) {
                    ControllerWireConnection connection = connectionIterator.next();
                    if (!touchesBody(level, sourceKey, connection, bodyId))
                        continue;
                    applySignalToSink(level, sourceKey, channel, connection, 0);
                    connectionIterator.remove();
                    changed = true;
                }

                // Also prunes sets that were already empty, along with the channel's stored value.
                if (connections.isEmpty()) {
                    cleanupSourceChannel(sourceKey, channel);
                    channelIterator.remove();
                }
            }

            // A source left with no channels loses all of its stored values too.
            if (perChannel.isEmpty()) {
                sourceValues.remove(sourceKey);
                sourceIterator.remove();
            }
        }

        if (changed)
            dirtyMarker.run();
        return changed;
    }

    /**
     * Unlike removal, keeps every connection and does not mark dirty, since the saved graph is
     * unchanged. Matching sinks are zeroed and the channel's stored value is forgotten, so they
     * stay at 0 until the source signals again.
     */
    public boolean clearSignalsTouchingBodyInternal(Level level, BodyId bodyId) {
        if (level == null || level.isClientSide() || bodyId == null)
            return false;

        boolean changed = false;
        for (Map.Entry<Long, Map<String, Set<ControllerWireConnection>>> sourceEntry : sinks.entrySet()) {
            long sourceKey = sourceEntry.getKey();
            for (Map.Entry<String, Set<ControllerWireConnection>> channelEntry : sourceEntry.getValue().entrySet()) {
                String channel = channelEntry.getKey();
                for (ControllerWireConnection connection : channelEntry.getValue()) {
                    if (!touchesBody(level, sourceKey, connection, bodyId))
                        continue;
                    applySignalToSink(level, sourceKey, channel, connection, 0);
                    // cleanupSourceChannel only edits sourceValues, so the loops over sinks stay
                    // valid.
                    cleanupSourceChannel(sourceKey, channel);
                    changed = true;
                }
            }
        }

        return changed;
    }

    /**
     * Drives every sink on one channel of a source, checking each link's recorded bodies against
     * the bodies found now; links may be dropped, held at zero or rewritten with filled-in bodies.
     */
    public void setSource(Level level, BlockPos source, String channel, int signal) {
        if (level == null || level.isClientSide())
            return;
        if (source == null || channel == null || channel.isBlank())
            return;

        long sourceKey = source.asLong();
        Set<ControllerWireConnection> sinksOnChannel = sinksOnChannel(sourceKey, channel);
        // With no sinks there is nothing to drive, so any stored value is forgotten rather than
        // kept.
        if (sinksOnChannel == null || sinksOnChannel.isEmpty()) {
            cleanupSourceChannel(sourceKey, channel);
            return;
        }

        // Clamped to the redstone range, e.g. 20 becomes 15 and -3 becomes 0.
        int clamped = Mth.clamp(signal, 0, 15);
        // False when the stored value already equals clamped, with a missing entry counting as 0.
        boolean valueChanged = setCurrentSignal(sourceKey, channel, clamped);

        boolean graphChanged = false;
        List<ControllerWireConnection> replacements = new ArrayList<>();
        Iterator<ControllerWireConnection> iterator = sinksOnChannel.iterator();
        while (iterator.hasNext()) {
            ControllerWireConnection connection = iterator.next();
            // For a recorded non-ground body this is the body now at the position or null;
            // otherwise it is the body or ground there.
            BodyId currentSourceBody = resolveCurrentEndpointBody(level, source, connection.sourceBody());
            BodyId currentSinkBody = resolveCurrentEndpointBody(level, BlockPos.of(connection.sinkPosition()), connection.sinkBody());
            // Both ends known and different means the end now sits on another body, so the link is
            // zeroed and removed for good.
            if (endpointChanged(connection.sourceBody(), currentSourceBody) || endpointChanged(connection.sinkBody(), currentSinkBody)) {
                applySignalToSink(level, sourceKey, channel, connection, 0);
                iterator.remove();
                graphChanged = true;
                continue;
            }

            // A recorded non-ground body that cannot be found now keeps the link but holds it at 0
            // until the body resolves again.
            if (endpointUnavailable(connection.sourceBody(), currentSourceBody) || endpointUnavailable(connection.sinkBody(), currentSinkBody)) {
                applySignalToSink(level, sourceKey, channel, connection, 0);
                continue;
            }

            // Null recorded bodies, as from a save entry without body tags, take the current
            // resolution. A changed record is swapped out because its hash changes, and the old
            // record's input is zeroed first since sourceBody is part of the input key.
            ControllerWireConnection normalized = connection.withBodies(
                    connection.sourceBody() == null ? currentSourceBody : connection.sourceBody(),
                    connection.sinkBody() == null ? currentSinkBody : connection.sinkBody());
            if (!normalized.equals(connection)) {
                applySignalToSink(level, sourceKey, channel, connection, 0);
                iterator.remove();
                replacements.add(normalized);
                graphChanged = true;
                connection = normalized;
            }
            applySignalToSink(level, sourceKey, channel, connection, clamped);
        }

        // Added after the loop because adding to the HashSet while iterating would break the
        // iterator.
        if (!replacements.isEmpty())
            sinksOnChannel.addAll(replacements);

        // If every link was dropped, prune the channel, its value and possibly the source.
        if (sinksOnChannel.isEmpty()) {
            Map<String, Set<ControllerWireConnection>> perChannel = sinks.get(sourceKey);
            if (perChannel != null)
                cleanupEmptyChannel(sourceKey, channel, perChannel, sinksOnChannel);
        }

        // Only graph edits are persisted; a value change alone does not mark dirty because values
        // are not saved.
        if (graphChanged)
            dirtyMarker.run();
        else if (valueChanged && clamped <= 0)
            cleanupSourceChannel(sourceKey, channel);
    }

    /**
     * Forgets all stored values of the source and zeroes its sinks only on channels that had a
     * positive stored value; connections remain and nothing is marked dirty.
     */
    public void clearSourceSignals(Level level, BlockPos source) {
        if (level == null || level.isClientSide() || source == null)
            return;

        long sourceKey = source.asLong();
        Map<String, Integer> values = sourceValues.remove(sourceKey);
        if (values == null)
            return;

        values.keySet().forEach(channel -> {
            Set<ControllerWireConnection> sinksOnChannel = sinks.getOrDefault(sourceKey, Map.of()).get(channel);
            if (sinksOnChannel == null)
                return;

            sinksOnChannel.forEach(connection -> applySignalToSink(level, sourceKey, channel, connection, 0));
        });
    }

    /**
     * Immutable snapshot of the source's positive channel values; source must be non-null.
     */
    public Map<String, Integer> getSourceSignals(BlockPos source) {
        Map<String, Integer> values = sourceValues.get(source.asLong());
        return values == null ? Map.of() : Map.copyOf(values);
    }

    /**
     * Returns 0 when no node exists on that face.
     */
    public int getSignalAt(BlockPos sinkPos, Direction direction) {
        ControllerWireNode node = nodes.get(ControllerWireBlockFace.of(sinkPos, direction));
        return node == null ? 0 : node.signal();
    }

    /**
     * True while any sink face still has a node; applySignalToSink removes nodes once they are
     * empty.
     */
    public boolean hasRuntimeSignals() {
        return !nodes.isEmpty();
    }

    /**
     * Deep immutable copy reduced to sink position and direction, without body ids.
     */
    public Map<Long, Map<String, Set<ControllerWireSink>>> getNetwork() {
        Map<Long, Map<String, Set<ControllerWireSink>>> copy = new HashMap<>();
        sinks.forEach((source, perChannel) -> {
            Map<String, Set<ControllerWireSink>> channelCopy = new HashMap<>();
            perChannel.forEach((channel, sinksOnChannel) -> {
                Set<ControllerWireSink> sinkCopy = new HashSet<>();
                sinksOnChannel.forEach(connection -> sinkCopy.add(connection.asSink()));
                channelCopy.put(channel, Set.copyOf(sinkCopy));
            });
            copy.put(source, Map.copyOf(channelCopy));
        });
        return Map.copyOf(copy);
    }

    /**
     * Flattened immutable list. Blank channels and direction values outside 0 to 5 are skipped
     * because the ConnectionView constructor would throw for them.
     */
    public List<ConnectionView> connections() {
        if (sinks.isEmpty())
            return List.of();

        List<ConnectionView> connections = new ArrayList<>();
        sinks.forEach((sourceKey, perChannel) -> {
            BlockPos source = BlockPos.of(sourceKey);
            perChannel.forEach((channel, sinksOnChannel) -> {
                if (channel == null || channel.isBlank())
                    return;
                sinksOnChannel.forEach(connection -> {
                    Direction direction = directionFromDataValue(connection.direction());
                    if (direction == null)
                        return;
                    connections.add(new ConnectionView(source, connection.sourceBody(), channel, BlockPos.of(connection.sinkPosition()), connection.sinkBody(), direction));
                });
            });
        });
        return List.copyOf(connections);
    }

    /**
     * Writes one compound per connection into a flat list, with body tags only when known. Signal
     * values and nodes are not written.
     */
    public CompoundTag save(CompoundTag tag) {
        ListTag connections = new ListTag();
        sinks.forEach((sourceKey, perChannel) -> perChannel.forEach((channel, sinksOnChannel) -> sinksOnChannel.forEach(connection -> {
            CompoundTag connectionTag = new CompoundTag();
            connectionTag.putLong(SOURCE_KEY, sourceKey);
            connectionTag.putString(CHANNEL_KEY, channel);
            connectionTag.putLong(SINK_KEY, connection.sinkPosition());
            connectionTag.putByte(DIRECTION_KEY, (byte) connection.direction());
            if (connection.sourceBody() != null)
                connectionTag.put(SOURCE_BODY_KEY, writeBodyId(connection.sourceBody()));
            if (connection.sinkBody() != null)
                connectionTag.put(SINK_BODY_KEY, writeBodyId(connection.sinkBody()));
            connections.add(connectionTag);
        })));
        tag.putInt(VERSION_KEY, VERSION);
        tag.put(CONNECTIONS_KEY, connections);
        return tag;
    }

    /**
     * Clears all three maps, including runtime nodes, without sending neighbour updates or marking
     * dirty. Entries with missing or mistyped fields, blank channels or invalid directions are
     * skipped, and the caps are not applied.
     */
    public void load(CompoundTag tag) {
        sinks.clear();
        sourceValues.clear();
        nodes.clear();
        if (tag == null || !tag.contains(CONNECTIONS_KEY, Tag.TAG_LIST))
            return;

        ListTag connections = tag.getList(CONNECTIONS_KEY, Tag.TAG_COMPOUND);
        for (Tag entry : connections) {
            if (!(entry instanceof CompoundTag connection))
                continue;
            if (!connection.contains(SOURCE_KEY, Tag.TAG_LONG)
                    || !connection.contains(SINK_KEY, Tag.TAG_LONG)
                    || !connection.contains(DIRECTION_KEY, Tag.TAG_BYTE)
                    || !connection.contains(CHANNEL_KEY, Tag.TAG_STRING))
                continue;

            BlockPos source = BlockPos.of(connection.getLong(SOURCE_KEY));
            String channel = connection.getString(CHANNEL_KEY);
            long sinkPos = connection.getLong(SINK_KEY);
            int direction = connection.getByte(DIRECTION_KEY);
            Direction sinkDirection = directionFromDataValue(direction);
            if (channel.isBlank() || sinkDirection == null)
                continue;
            // The direction is re-derived from Direction so the stored value is canonical; missing
            // body tags give null bodies that setSource fills in later.
            getOrCreateSinksOnChannel(source, channel).add(new ControllerWireConnection(
                    sinkPos,
                    sinkDirection.get3DDataValue(),
                    readBodyId(connection, SOURCE_BODY_KEY),
                    readBodyId(connection, SINK_BODY_KEY)
            ));
        }
    }

    /**
     * The block entity at source must implement ControllerSignalSource and report the channel.
     */
    private ConnectionResult validateSource(Level level, BlockPos source, String channel) {
        BlockEntity blockEntity = level.getBlockEntity(source);
        if (!(blockEntity instanceof ControllerSignalSource signalSource))
            return ConnectionResult.FAIL_NOT_SOURCE;
        return signalSource.controllerWireHasChannel(channel) ? ConnectionResult.OK : ConnectionResult.FAIL_UNKNOWN_CHANNEL;
    }

    private Set<ControllerWireConnection> getOrCreateSinksOnChannel(BlockPos source, String channel) {
        return sinks.computeIfAbsent(source.asLong(), ignored -> new HashMap<>())
                .computeIfAbsent(channel, ignored -> new HashSet<>());
    }

    private Set<ControllerWireConnection> sinksOnChannel(long sourceKey, String channel) {
        Map<String, Set<ControllerWireConnection>> perChannel = sinks.get(sourceKey);
        return perChannel == null ? null : perChannel.get(channel);
    }

    /**
     * Returns 0 when nothing is stored.
     */
    private int getCurrentSignal(BlockPos source, String channel) {
        return sourceValues.getOrDefault(source.asLong(), Map.of()).getOrDefault(channel, 0);
    }

    /**
     * Returns whether the stored value changed, with absent counting as 0. A signal of 0 or below
     * removes the channel entry, e.g. previous 5 and signal 0 removes it and returns true, while
     * absent and 0 returns false.
     */
    private boolean setCurrentSignal(long sourceKey, String channel, int signal) {
        Map<String, Integer> values = sourceValues.computeIfAbsent(sourceKey, ignored -> new HashMap<>());
        Integer previous = values.get(channel);
        if ((previous == null ? 0 : previous) == signal)
            return false;

        if (signal <= 0) {
            values.remove(channel);
            if (values.isEmpty())
                sourceValues.remove(sourceKey);
        } else {
            values.put(channel, signal);
        }

        return true;
    }

    /**
     * Forgets one channel's value and drops the source map when that empties it.
     */
    private void cleanupSourceChannel(long sourceKey, String channel) {
        Map<String, Integer> values = sourceValues.get(sourceKey);
        if (values == null)
            return;

        values.remove(channel);
        if (values.isEmpty())
            sourceValues.remove(sourceKey);
    }

    /**
     * Does nothing while connections remain; otherwise removes the channel and its value, and the
     * source map if that was its last channel.
     */
    private void cleanupEmptyChannel(long sourceKey, String channel, Map<String, Set<ControllerWireConnection>> perChannel, Set<ControllerWireConnection> connections) {
        if (!connections.isEmpty())
            return;

        perChannel.remove(channel);
        cleanupSourceChannel(sourceKey, channel);
        if (perChannel.isEmpty())
            sinks.remove(sourceKey);
    }

    /**
     * Tries an exact match first, then the first link on the same face whatever its bodies, so a
     * link recorded before its endpoints moved can still be removed. The removed record is
     * returned so the caller zeroes the right input.
     */
    private ControllerWireConnection removeConnectionFromSet(Set<ControllerWireConnection> connections, ControllerWireConnection target, BlockPos sinkPos, Direction sinkDirection) {
        if (connections.remove(target))
            return target;

        Iterator<ControllerWireConnection> iterator = connections.iterator();
        while (iterator.hasNext()) {
            ControllerWireConnection connection = iterator.next();
            if (connection.matchesSink(sinkPos, sinkDirection)) {
                iterator.remove();
                return connection;
            }
        }

        return null;
    }

    /**
     * Matches recorded body ids, and for an end with no recorded body, the body or ground resolved
     * there now.
     */
    private boolean touchesBody(Level level, long sourceKey, ControllerWireConnection connection, BodyId bodyId) {
        if (bodyId.equals(connection.sourceBody()) || bodyId.equals(connection.sinkBody()))
            return true;
        if (connection.sourceBody() == null && bodyId.equals(resolveBody(level, BlockPos.of(sourceKey))))
            return true;
        return connection.sinkBody() == null && bodyId.equals(resolveBody(level, BlockPos.of(connection.sinkPosition())));
    }

    /**
     * True only when both bodies are known and differ.
     */
    private static boolean endpointChanged(BodyId expected, BodyId current) {
        return expected != null && current != null && !expected.equals(current);
    }

    /**
     * Ground and unrecorded endpoints never count as unavailable.
     */
    private static boolean endpointUnavailable(BodyId expected, BodyId current) {
        return expected != null && !expected.isGround() && current == null;
    }

    /**
     * A non-ground expectation uses bodyAt, whose empty Optional becomes null for
     * endpointUnavailable.
     */
    private static BodyId resolveCurrentEndpointBody(Level level, BlockPos pos, BodyId expected) {
        if (expected != null && !expected.isGround())
            return SynaxisPhysics.bodyAt(level, pos).orElse(null);
        return resolveBody(level, pos);
    }

    private static BodyId resolveBody(Level level, BlockPos pos) {
        return SynaxisPhysics.bodyOrGroundAt(level, pos);
    }

    /**
     * from3DDataValue wraps out-of-range input, so the round trip rejects it: 7 maps to the
     * direction with data value 1, which differs from 7, giving null.
     */
    private static Direction directionFromDataValue(int direction) {
        Direction mapped = Direction.from3DDataValue(direction);
        return mapped.get3DDataValue() == direction ? mapped : null;
    }

    /**
     * The input key holds source, channel and source body, so each link into a face is a separate
     * input of its node. The node is created on demand and removed when empty, so zeroing an
     * unknown input leaves no node behind.
     */
    private void applySignalToSink(Level level, long sourceKey, String channel, ControllerWireConnection connection, int signal) {
        BlockPos sinkPos = BlockPos.of(connection.sinkPosition());
        Direction sinkDirection = Direction.from3DDataValue(connection.direction());
        ControllerWireBlockFace face = ControllerWireBlockFace.of(sinkPos, sinkDirection);
        ControllerWireNode node = nodes.computeIfAbsent(face, ignored -> new ControllerWireNode());
        boolean changed = node.setInput(new ControllerWireNode.InputKey(sourceKey, channel, connection.sourceBody()), signal);
        if (node.isEmpty())
            nodes.remove(face);
        // Neighbour updates run only when setInput reports a change.
        if (!changed)
            return;

        // Updates both the block the face points at and the sink block itself.
        BlockPos updatedPos = sinkPos.relative(sinkDirection);
        updateNeighborsIfLoaded(level, updatedPos);
        updateNeighborsIfLoaded(level, sinkPos);
    }

    /**
     * Skips positions that are not loaded.
     */
    private static void updateNeighborsIfLoaded(Level level, BlockPos pos) {
        if (!level.isLoaded(pos))
            return;

        level.updateNeighborsAt(pos, level.getBlockState(pos).getBlock());
    }

    /**
     * Stores the dimension as its resource location string plus the UUID; readBodyId reverses
     * this.
     */
    private static CompoundTag writeBodyId(BodyId bodyId) {
        CompoundTag tag = new CompoundTag();
        tag.putString(BODY_DIMENSION_KEY, bodyId.dimension().location().toString());
        tag.putUUID(BODY_ID_KEY, bodyId.id());
        return tag;
    }

    /**
     * Returns null for a missing or malformed tag or an unparsable dimension, leaving that end's
     * body unknown.
     */
    private static BodyId readBodyId(CompoundTag owner, String key) {
        if (owner == null || !owner.contains(key, Tag.TAG_COMPOUND))
            return null;
        CompoundTag tag = owner.getCompound(key);
        if (!tag.contains(BODY_DIMENSION_KEY, Tag.TAG_STRING) || !tag.hasUUID(BODY_ID_KEY))
            return null;
        ResourceLocation dimensionLocation = ResourceLocation.tryParse(tag.getString(BODY_DIMENSION_KEY));
        if (dimensionLocation == null)
            return null;
        ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, dimensionLocation);
        return new BodyId(dimension, tag.getUUID(BODY_ID_KEY));
    }

    /**
     * Equality covers sink face and both body ids, which may be null when loaded without them. The
     * source position is not stored here; it is the key in sinks.
     */
    private record ControllerWireConnection(long sinkPosition, int direction, BodyId sourceBody, BodyId sinkBody) {
        /**
         * Resolves the body or ground at each end at creation time.
         */
        private static ControllerWireConnection of(Level level, BlockPos source, BlockPos sink, Direction direction) {
            return new ControllerWireConnection(
                    sink.asLong(),
                    direction.get3DDataValue(),
                    resolveBody(level, source),
                    resolveBody(level, sink));
        }

        private ControllerWireConnection withBodies(BodyId nextSourceBody, BodyId nextSinkBody) {
            return new ControllerWireConnection(sinkPosition, direction, nextSourceBody, nextSinkBody);
        }

        /**
         * Ignores bodies; null arguments never match.
         */
        private boolean matchesSink(BlockPos sink, Direction sinkDirection) {
            return sink != null && sinkDirection != null && sinkPosition == sink.asLong() && direction == sinkDirection.get3DDataValue();
        }

        /**
         * Drops both body ids.
         */
        private ControllerWireSink asSink() {
            return new ControllerWireSink(sinkPosition, direction);
        }
    }

    /**
     * Read-only description built by connections(); the four-argument constructor leaves both
     * bodies null.
     */
    public record ConnectionView(BlockPos source, BodyId sourceBody, String channel, BlockPos sink, BodyId sinkBody, Direction direction) {
        public ConnectionView(BlockPos source, String channel, BlockPos sink, Direction direction) {
            this(source, null, channel, sink, null, direction);
        }

        /**
         * Rejects a missing source, sink or direction and a blank channel, and stores immutable
         * copies of both positions.
         */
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
     * Outcome of addConnection with a user-facing message; only OK counts as success, and its
     * description is empty.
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
