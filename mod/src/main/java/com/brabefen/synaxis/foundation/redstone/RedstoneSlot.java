/*
 * Binds one controllable state key to a fixed pool of eight redstone channels and to the callback
 * that receives incoming values. Channels are created up front and are never removed from the
 * list: addChannel activates the first inactive one and removeChannel clears one in place, so
 * indices stay stable. A boolean slot wraps its callback so that values of 0.5 or more mean true.
 * setSuggestedRange pushes the range into every channel, serialize writes all eight channels with
 * the policy, and deserialize also accepts an older two-binding layout.
 */
package com.brabefen.synaxis.foundation.redstone;

import com.brabefen.synaxis.foundation.state.StateKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

public final class RedstoneSlot {
    /**
     * Fixed size of the channel list; serialize always records this count.
     */
    public static final int MAX_CHANNELS = 8;
    private static final String POLICY_TAG = "policy";
    private static final String CHANNEL_COUNT_TAG = "channel_count";
    private static final String CHANNEL_PREFIX = "channel_";
    private static final String LEGACY_BINDING_COUNT_TAG = "binding_count";
    private static final String LEGACY_BINDING_PREFIX = "binding_";

    private final String id;
    private final StateKey<?> key;
    private final DoubleConsumer applier;
    private final boolean booleanSlot;
    /**
     * Always holds MAX_CHANNELS entries; inactive entries stay in place as free slots.
     */
    private final List<RedstoneChannelConfig> channels = new ArrayList<>();
    private Component label;
    private double suggestedMin;
    private double suggestedMax = 1.0d;
    private RedstoneGroupPolicy policy = RedstoneGroupPolicy.EXCLUSIVE;

    RedstoneSlot(String id, StateKey<?> key, DoubleConsumer applier, boolean booleanSlot) {
        this.id = id;
        this.key = key;
        this.applier = Objects.requireNonNull(applier, "applier");
        this.booleanSlot = booleanSlot;
        this.label = Component.literal(id);
        for (int i = 0; i < MAX_CHANNELS; i++) {
            // Field initialisers have already run, so each channel starts with the range 0.0 to
            // 1.0.
            this.channels.add(new RedstoneChannelConfig(this.suggestedMin, this.suggestedMax));
        }
    }

    static RedstoneSlot doubleSlot(String id, StateKey<Double> key, DoubleConsumer applier) {
        return new RedstoneSlot(id, key, applier, false);
    }

    static RedstoneSlot booleanSlot(String id, StateKey<Boolean> key, Consumer<Boolean> applier) {
        // The threshold is 0.5; e.g. 0.49 applies false and 0.5 applies true.
        return new RedstoneSlot(id, key, value -> applier.accept(value >= 0.5d), true);
    }

    public String id() {
        return this.id;
    }

    public StateKey<?> key() {
        return this.key;
    }

    public Component label() {
        return this.label;
    }

    public double suggestedMin() {
        return this.suggestedMin;
    }

    public double suggestedMax() {
        return this.suggestedMax;
    }

    public RedstoneGroupPolicy policy() {
        return this.policy;
    }

    public boolean booleanSlot() {
        return this.booleanSlot;
    }

    public List<RedstoneChannelConfig> channels() {
        // The returned list is unmodifiable, but it holds the same channel objects, so changes
        // made through them affect this slot.
        return List.copyOf(this.channels);
    }

    public List<RedstoneChannelConfig> activeChannels() {
        return this.channels.stream().filter(RedstoneChannelConfig::active).toList();
    }

    public RedstoneChannelConfig addChannel() {
        for (RedstoneChannelConfig channel : this.channels) {
            if (!channel.active()) {
                channel.activate();
                return channel;
            }
        }
        // Returns null when all eight channels are already active, so callers must check the
        // result.
        return null;
    }

    public void removeChannel(int index) {
        // Out-of-range indices are ignored here, whereas channel(int) throws for them.
        if (index < 0 || index >= this.channels.size()) {
            return;
        }
        this.channels.get(index).clear();
    }

    public RedstoneChannelConfig channel(int index) {
        return this.channels.get(index);
    }

    void setLabel(Component label) {
        this.label = label == null ? Component.literal(this.id) : label;
    }

    void setSuggestedRange(double min, double max) {
        // Non-finite bounds fall back to 0.0 and 1.0 before being copied into every channel.
        this.suggestedMin = Double.isFinite(min) ? min : 0.0d;
        this.suggestedMax = Double.isFinite(max) ? max : 1.0d;
        for (RedstoneChannelConfig channel : this.channels) {
            channel.setSuggestedRange(this.suggestedMin, this.suggestedMax);
        }
    }

    public void setPolicy(RedstoneGroupPolicy policy) {
        this.policy = policy == null ? RedstoneGroupPolicy.EXCLUSIVE : policy;
    }

    void apply(double value) {
        this.applier.accept(value);
    }

    void deserialize(CompoundTag tag, HolderLookup.Provider registries) {
        this.policy = readEnum(tag, POLICY_TAG, RedstoneGroupPolicy.class, this.policy);
        // The new layout wins when both counts are present, and legacy bindings are read only when
        // no channel count exists; with neither count, the channels keep their current state.
        if (tag.contains(CHANNEL_COUNT_TAG)) {
            this.readChannels(tag, registries);
            return;
        }
        if (tag.contains(LEGACY_BINDING_COUNT_TAG)) {
            this.readLegacyBindings(tag, registries);
        }
    }

    CompoundTag serialize(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putString(POLICY_TAG, this.policy.name());
        // Writes MAX_CHANNELS rather than the number of active channels, so inactive channels are
        // saved too.
        tag.putInt(CHANNEL_COUNT_TAG, MAX_CHANNELS);
        for (int i = 0; i < this.channels.size(); i++) {
            tag.put(CHANNEL_PREFIX + i, this.channels.get(i).serialize(registries));
        }
        return tag;
    }

    private void readChannels(CompoundTag tag, HolderLookup.Provider registries) {
        // Channels are cleared first so that any index beyond the stored count ends up inactive.
        this.channels.forEach(RedstoneChannelConfig::clear);
        // The count is bounded to 0..8; e.g. a stored 12 reads only eight channels and -1 reads
        // none.
        int count = Math.min(MAX_CHANNELS, Math.max(0, tag.getInt(CHANNEL_COUNT_TAG)));
        for (int i = 0; i < count; i++) {
            this.channels.get(i).deserialize(tag.getCompound(CHANNEL_PREFIX + i), registries);
        }
    }

    // Old saves stored up to two bindings; they are folded into the first channel
    private void readLegacyBindings(CompoundTag tag, HolderLookup.Provider registries) {
        this.channels.forEach(RedstoneChannelConfig::clear);
        // The list always holds eight channels, so getFirst cannot fail.
        RedstoneChannelConfig channel = this.channels.getFirst();
        channel.deserializeLegacyBindings(
            tag.getCompound(LEGACY_BINDING_PREFIX + 0),
            tag.getCompound(LEGACY_BINDING_PREFIX + 1),
            registries
        );
    }

    private static <E extends Enum<E>> E readEnum(CompoundTag tag, String key, Class<E> type, E fallback) {
        // Same lookup as in the input config: a missing key or an unknown name yields the
        // fallback.
        if (!tag.contains(key)) {
            return fallback;
        }
        try {
            return Enum.valueOf(type, tag.getString(key));
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }
}
