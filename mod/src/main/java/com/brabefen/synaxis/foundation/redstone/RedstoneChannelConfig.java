/*
 * Holds one redstone channel's settings: a side input and a wireless input that share a suggested
 * value range, plus an active flag and a negate flag. Callers read values through valueOf, reset
 * with clear, and persist through serialize and deserialize, which write and read the same four
 * NBT keys. Older saves that stored only the two bindings load through deserializeLegacyBindings.
 */
package com.brabefen.synaxis.foundation.redstone;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

public final class RedstoneChannelConfig {
    private static final String ACTIVE_TAG = "active";
    private static final String SIDE_TAG = "side";
    private static final String WIRELESS_TAG = "wireless";
    private static final String NEGATE_TAG = "negate";

    private final RedstoneInputConfig side;
    private final RedstoneInputConfig wireless;
    /**
     * The suggested range is kept here as well as in both inputs so that clear can reset them to
     * the latest range set through setSuggestedRange.
     */
    private double suggestedMin;
    private double suggestedMax;
    private boolean active;
    private boolean negate;

    public RedstoneChannelConfig(final double min, final double max) {
        this.suggestedMin = min;
        this.suggestedMax = max;
        this.side = RedstoneInputConfig.side(min, max);
        this.wireless = RedstoneInputConfig.wireless(min, max);
    }

    public boolean active() {
        return active;
    }

    public void activate() {
        active = true;
    }

    public void clear() {
        active = false;
        negate = false;
        // Both inputs go back to the suggested range, not to a fixed default.
        side.reset(suggestedMin, suggestedMax);
        wireless.reset(suggestedMin, suggestedMax);
    }

    public RedstoneInputConfig side() {
        return side;
    }

    public RedstoneInputConfig wireless() {
        return wireless;
    }

    public boolean negate() {
        return negate;
    }

    public void setNegate(final boolean negate) {
        this.negate = negate;
    }

    /**
     * Updates the stored range and both inputs so they stay in step.
     */
    public void setSuggestedRange(final double min, final double max) {
        this.suggestedMin = min;
        this.suggestedMax = max;
        side.setSuggestedRange(min, max);
        wireless.setSuggestedRange(min, max);
    }

    /**
     * Negation applies only to boolean slots, so a numeric slot never inverts even when negate is
     * set.
     */
    public double valueOf(final RedstoneInputConfig input, final boolean booleanSlot) {
        return input.latestValue(booleanSlot && negate);
    }

    public CompoundTag serialize(final HolderLookup.Provider registries) {
        final CompoundTag tag = new CompoundTag();
        tag.putBoolean(ACTIVE_TAG, active);
        tag.put(SIDE_TAG, side.serialize(registries));
        tag.put(WIRELESS_TAG, wireless.serialize(registries));
        tag.putBoolean(NEGATE_TAG, negate);
        return tag;
    }

    public void deserialize(final CompoundTag tag, final HolderLookup.Provider registries) {
        // An empty tag leaves the current state untouched; otherwise missing keys read as false or
        // as an empty compound.
        if (tag.isEmpty()) return;
        active = tag.getBoolean(ACTIVE_TAG);
        side.deserialize(tag.getCompound(SIDE_TAG), registries);
        wireless.deserialize(tag.getCompound(WIRELESS_TAG), registries);
        negate = tag.getBoolean(NEGATE_TAG);
    }

    public void deserializeLegacyBindings(final CompoundTag sideTag, final CompoundTag wirelessTag, final HolderLookup.Provider registries) {
        // A legacy save counts as active because it had bindings at all.
        active = true;
        side.deserializeLegacyBinding(sideTag, registries);
        wireless.deserializeLegacyBinding(wirelessTag, registries);
    }
}
