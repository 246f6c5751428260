/*
 * Immutable message describing one step of control chair input. It carries a sequence number, a
 * full-snapshot flag, the accepting-input state, per-axis values and bit masks of the buttons
 * pressed and released, plus an optional complete held mask. Instances come only from the nested
 * Builder. The Builder ORs button masks together, keeps the last value given for each axis and
 * copies its axis map at build time.
 */
package com.brabefen.synaxis.foundation.input;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public final class ControlChairInputDelta {
    private final long sequence;
    private final boolean fullSnapshot;
    private final boolean acceptingInput;
    private final EnumMap<ControlChairAxis, Double> axisUpdates;
    private final long pressedButtonsMask;
    private final long releasedButtonsMask;
    /**
     * Boxed so that null can mean heldButtonsMask was never called on the builder.
     */
    private final @Nullable Long heldButtonsMask;

    private ControlChairInputDelta(
            long sequence,
            boolean fullSnapshot,
            boolean acceptingInput,
            EnumMap<ControlChairAxis, Double> axisUpdates,
            long pressedButtonsMask,
            long releasedButtonsMask,
            @Nullable Long heldButtonsMask
    ) {
        this.sequence = sequence;
        this.fullSnapshot = fullSnapshot;
        this.acceptingInput = acceptingInput;
        // Copying the builder's map keeps this delta unchanged if the builder is reused or changed
        // after build.
        this.axisUpdates = new EnumMap<>(axisUpdates);
        this.pressedButtonsMask = pressedButtonsMask;
        this.releasedButtonsMask = releasedButtonsMask;
        this.heldButtonsMask = heldButtonsMask;
    }

    public static Builder builder(long sequence) {
        return new Builder(sequence);
    }

    public long sequence() {
        return sequence;
    }

    public boolean isFullSnapshot() {
        return fullSnapshot;
    }

    public boolean acceptingInput() {
        return acceptingInput;
    }

    public Map<ControlChairAxis, Double> axisUpdates() {
        // Returns a read-only view, so callers cannot change the stored axis values.
        return Collections.unmodifiableMap(axisUpdates);
    }

    public long pressedButtonsMask() {
        return pressedButtonsMask;
    }

    public long releasedButtonsMask() {
        return releasedButtonsMask;
    }

    public @Nullable Long heldButtonsMask() {
        return heldButtonsMask;
    }

    public static final class Builder {
        private final long sequence;
        private final EnumMap<ControlChairAxis, Double> axisUpdates = new EnumMap<>(ControlChairAxis.class);
        /**
         * Defaults to true, so a built delta accepts input unless the builder is told otherwise.
         */
        private boolean acceptingInput = true;
        private long pressedButtonsMask;
        private long releasedButtonsMask;
        private @Nullable Long heldButtonsMask;
        private boolean fullSnapshot;

        private Builder(long sequence) {
            this.sequence = sequence;
        }

        public Builder axis(ControlChairAxis axis, double value) {
            // A second call for the same axis replaces the earlier value.
            this.axisUpdates.put(axis, value);
            return this;
        }

        public Builder acceptingInput(boolean acceptingInput) {
            this.acceptingInput = acceptingInput;
            return this;
        }

        public Builder press(ControlChairButton button) {
            // Masks accumulate across calls; pressing buttons with masks 0b01 and 0b10 leaves
            // 0b11.
            this.pressedButtonsMask |= button.mask();
            return this;
        }

        public Builder pressedButtonsMask(long pressedButtonsMask) {
            // ORs into the existing bits instead of replacing them, so it combines with earlier
            // press calls.
            this.pressedButtonsMask |= pressedButtonsMask;
            return this;
        }

        public Builder release(ControlChairButton button) {
            this.releasedButtonsMask |= button.mask();
            return this;
        }

        public Builder releasedButtonsMask(long releasedButtonsMask) {
            this.releasedButtonsMask |= releasedButtonsMask;
            return this;
        }

        public Builder heldButtonsMask(long heldButtonsMask) {
            // Unlike the pressed and released masks, this value is replaced on each call, not
            // combined.
            this.heldButtonsMask = heldButtonsMask;
            return this;
        }

        public Builder fullSnapshot() {
            this.fullSnapshot = true;
            return this;
        }

        /**
         * build can be called more than once, and each delta takes its own copy of the axis map as
         * it stands at that moment.
         */
        public ControlChairInputDelta build() {
            return new ControlChairInputDelta(
                    sequence,
                    fullSnapshot,
                    acceptingInput,
                    axisUpdates,
                    pressedButtonsMask,
                    releasedButtonsMask,
                    heldButtonsMask
            );
        }
    }
}
