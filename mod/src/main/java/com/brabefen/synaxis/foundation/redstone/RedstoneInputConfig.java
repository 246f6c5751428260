/*
 * Holds one redstone input's settings and turns the last stored signal into a value: whether it
 * reads a block side or a Create link frequency, which sides it accepts, the two frequency item
 * slots, an enabled flag, an output range and a curve. Callers push a strength through storeSignal
 * and read latestValue, which scales it through the curve into min..max. acceptsSide and
 * listensToCreateLink gate which source may feed the config, and both require enabled plus the
 * matching source kind. serialize and deserialize round-trip everything except the latest signal,
 * and deserializeLegacyBinding accepts an older tag only if its stored source kind matches.
 */
package com.brabefen.synaxis.foundation.redstone;

import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

public final class RedstoneInputConfig {
    private static final String SOURCE_TAG = "source";
    private static final String SIDE_TAG = "side";
    private static final String FREQUENCY_ITEMS_TAG = "frequency_items";
    private static final String ENABLED_TAG = "enabled";
    private static final String MIN_TAG = "min";
    private static final String MAX_TAG = "max";
    private static final String CURVE_TAG = "curve";

    /**
     * Fixed at construction and never read back from a tag, so a config keeps its kind across
     * loads.
     */
    private final RedstoneSourceKind sourceKind;
    /**
     * Two slots whose item stacks form the link frequency pair; an item in either slot alone
     * counts as a frequency.
     */
    private final ItemStackHandler frequencyItems = new ItemStackHandler(2);
    private RedstoneSideMask sideMask = RedstoneSideMask.NONE;
    private boolean enabled;
    private double min;
    private double max = 1.0;
    private RedstoneCurve curve = RedstoneCurve.LINEAR;
    /**
     * Last clamped signal, 0 to 15; serialize does not write it and deserialize does not touch it.
     */
    private int latestSignal;

    private RedstoneInputConfig(RedstoneSourceKind sourceKind, double min, double max) {
        this.sourceKind = sourceKind;
        // Non-finite arguments fall back to 0.0 and 1.0 here.
        this.setSuggestedRange(min, max);
    }

    public static RedstoneInputConfig side(double min, double max) {
        return new RedstoneInputConfig(RedstoneSourceKind.SIDE, min, max);
    }

    public static RedstoneInputConfig wireless(double min, double max) {
        return new RedstoneInputConfig(RedstoneSourceKind.WIRELESS, min, max);
    }

    public RedstoneSourceKind sourceKind() {
        return this.sourceKind;
    }

    public RedstoneSideMask sideMask() {
        return this.sideMask;
    }

    public ItemStackHandler frequencyItems() {
        return this.frequencyItems;
    }

    public boolean enabled() {
        return this.enabled;
    }

    public double min() {
        return this.min;
    }

    public double max() {
        return this.max;
    }

    public RedstoneCurve curve() {
        return this.curve;
    }

    public void setSideMask(RedstoneSideMask sideMask) {
        this.sideMask = sideMask == null ? RedstoneSideMask.NONE : sideMask;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setMin(double min) {
        // A NaN or infinite value is ignored and the current bound is kept; setMax behaves the
        // same way.
        this.min = finiteOr(min, this.min);
    }

    public void setMax(double max) {
        this.max = finiteOr(max, this.max);
    }

    public void setCurve(RedstoneCurve curve) {
        this.curve = curve == null ? RedstoneCurve.LINEAR : curve;
    }

    public void reset(double min, double max) {
        this.sideMask = RedstoneSideMask.NONE;
        this.frequencyItems.setStackInSlot(0, ItemStack.EMPTY);
        this.frequencyItems.setStackInSlot(1, ItemStack.EMPTY);
        this.enabled = false;
        // Unlike setMin and setMax, a non-finite bound here resets to 0.0 or 1.0 rather than
        // keeping the old value.
        this.setSuggestedRange(min, max);
        this.curve = RedstoneCurve.LINEAR;
        this.latestSignal = 0;
    }

    public void setSuggestedRange(double min, double max) {
        this.min = finiteOr(min, 0.0);
        this.max = finiteOr(max, 1.0);
    }

    public boolean acceptsSide(Direction direction) {
        return this.enabled && this.sourceKind == RedstoneSourceKind.SIDE && this.sideMask.test(direction);
    }

    public boolean listensToCreateLink() {
        return this.enabled && this.sourceKind == RedstoneSourceKind.WIRELESS && this.hasCreateFrequency();
    }

    public boolean hasCreateFrequency() {
        // An empty pair means there is no frequency, so listensToCreateLink stays false even when
        // the input is enabled.
        return !this.frequencyItems.getStackInSlot(0).isEmpty()
            || !this.frequencyItems.getStackInSlot(1).isEmpty();
    }

    public Couple<RedstoneLinkNetworkHandler.Frequency> createNetworkKey() {
        // Builds the link network key from the two slot items, kept in slot order.
        return Couple.create(
            RedstoneLinkNetworkHandler.Frequency.of(this.frequencyItems.getStackInSlot(0)),
            RedstoneLinkNetworkHandler.Frequency.of(this.frequencyItems.getStackInSlot(1))
        );
    }

    public void storeSignal(int signal) {
        // Out-of-range strengths are clamped, e.g. 20 becomes 15 and -3 becomes 0.
        this.latestSignal = Mth.clamp(signal, 0, 15);
    }

    public double latestValue(boolean negate) {
        // Example: a signal of 12 gives a ratio of 0.8, or 0.2 when negated.
        double ratio = this.latestSignal / 15.0d;
        if (negate) {
            ratio = 1.0d - ratio;
        }
        // The ratio is clamped before the curve so the curve always receives a value from 0 to 1.
        ratio = this.curve.apply(Mth.clamp(ratio, 0.0d, 1.0d));
        // If min exceeds max the mapping inverts; e.g. min 10, max 0 and a curved ratio of 0.25
        // give 7.5.
        return this.min + (this.max - this.min) * ratio;
    }

    public CompoundTag serialize(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // deserialize never reads the source kind, but deserializeLegacyBinding uses it to check
        // that the tag belongs to this kind.
        tag.putString(SOURCE_TAG, this.sourceKind.name());
        tag.putString(SIDE_TAG, this.sideMask.name());
        tag.put(FREQUENCY_ITEMS_TAG, this.frequencyItems.serializeNBT(registries));
        tag.putBoolean(ENABLED_TAG, this.enabled);
        tag.putDouble(MIN_TAG, this.min);
        tag.putDouble(MAX_TAG, this.max);
        tag.putString(CURVE_TAG, this.curve.name());
        return tag;
    }

    public void deserialize(CompoundTag tag, HolderLookup.Provider registries) {
        // An empty tag leaves every field untouched, so a missing entry does not wipe an existing
        // config.
        if (tag.isEmpty()) {
            return;
        }
        this.sideMask = readEnum(tag, SIDE_TAG, RedstoneSideMask.class, this.sideMask);
        if (tag.contains(FREQUENCY_ITEMS_TAG, Tag.TAG_COMPOUND)) {
            this.frequencyItems.deserializeNBT(registries, tag.getCompound(FREQUENCY_ITEMS_TAG));
        } else {
            this.frequencyItems.setStackInSlot(0, ItemStack.EMPTY);
            this.frequencyItems.setStackInSlot(1, ItemStack.EMPTY);
        }
        // An absent key reads as false, which disables the input.
        this.enabled = tag.getBoolean(ENABLED_TAG);
        // finiteOr rejects NaN or infinity from the tag; a missing key reads as 0.0, which is
        // finite and so replaces the current value.
        this.min = finiteOr(tag.getDouble(MIN_TAG), this.min);
        this.max = finiteOr(tag.getDouble(MAX_TAG), this.max);
        this.curve = readEnum(tag, CURVE_TAG, RedstoneCurve.class, this.curve);
    }

    public void deserializeLegacyBinding(CompoundTag tag, HolderLookup.Provider registries) {
        if (tag.isEmpty()) {
            return;
        }
        // Legacy bindings only apply when they were stored for the same source kind
        RedstoneSourceKind legacySource = readEnum(tag, SOURCE_TAG, RedstoneSourceKind.class, this.sourceKind);
        if (legacySource != this.sourceKind) {
            return;
        }
        this.deserialize(tag, registries);
    }

    private static double finiteOr(double value, double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }

    private static <E extends Enum<E>> E readEnum(CompoundTag tag, String key, Class<E> type, E fallback) {
        // Both a missing key and a name that is not a constant of the enum return the fallback
        // instead of throwing.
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
