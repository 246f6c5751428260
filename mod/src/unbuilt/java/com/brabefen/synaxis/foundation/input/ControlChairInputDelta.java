/*
 * Immutable input message from one player, built with a fluent builder: a sequence number,
 * optional axis values, press and release bitmasks, an optional absolute held mask, and view and
 * input-acceptance flags. The timeline applies the sequence, axis and button fields, and the
 * session copies the view and acceptance fields. The held mask replaces timeline state only when
 * the fullSnapshot flag is set and the mask is present.
 */
package com.brabefen.synaxis.foundation.input;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public final class ControlChairInputDelta {
    private final long sequence;
    private final boolean fullSnapshot;
    private final boolean acceptingInput;
    private final boolean thirdPersonView;
    private final double viewYaw;
    private final double viewPitch;
    private final EnumMap<ControlChairAxis, Double> axisUpdates;
    private final long pressedButtonsMask;
    private final long releasedButtonsMask;
    /**
     * Boxed so an absent mask (null) can be told apart from an explicit zero; the timeline ignores
     * it unless the delta is also a full snapshot.
     */
    private final Long heldButtonsMask;

    private ControlChairInputDelta(
            long sequence,
            boolean fullSnapshot,
            boolean acceptingInput,
            boolean thirdPersonView,
            double viewYaw,
            double viewPitch,
            EnumMap<ControlChairAxis, Double> axisUpdates,
            long pressedButtonsMask,
            long releasedButtonsMask,
            Long heldButtonsMask
    ) {
        this.sequence = sequence;
        this.fullSnapshot = fullSnapshot;
        this.acceptingInput = acceptingInput;
        this.thirdPersonView = thirdPersonView;
        this.viewYaw = viewYaw;
        this.viewPitch = viewPitch;
        // Copied so that builder calls made after build() cannot change this delta.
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

    public boolean thirdPersonView() {
        return thirdPersonView;
    }

    public double viewYaw() {
        return viewYaw;
    }

    public double viewPitch() {
        return viewPitch;
    }

    public Map<ControlChairAxis, Double> axisUpdates() {
        // Read-only view; the timeline overwrites only the axes present here, and the other axes
        // keep their previous values.
        return Collections.unmodifiableMap(axisUpdates);
    }

    public long pressedButtonsMask() {
        return pressedButtonsMask;
    }

    public long releasedButtonsMask() {
        return releasedButtonsMask;
    }

    public Long heldButtonsMask() {
        return heldButtonsMask;
    }

    public static final class Builder {
        private final long sequence;
        private final EnumMap<ControlChairAxis, Double> axisUpdates = new EnumMap<>(ControlChairAxis.class);
        /**
         * Defaults to true, so a delta that never sets it marks the session as accepting input.
         */
        private boolean acceptingInput = true;
        private boolean thirdPersonView;
        private double viewYaw;
        private double viewPitch;
        private long pressedButtonsMask;
        private long releasedButtonsMask;
        private Long heldButtonsMask;
        private boolean fullSnapshot;

        private Builder(long sequence) {
            this.sequence = sequence;
        }

        /**
         * Setting the same axis twice keeps the last value.
         */
        public Builder axis(ControlChairAxis axis, double value) {
            this.axisUpdates.put(axis, value);
            return this;
        }

        public Builder acceptingInput(boolean acceptingInput) {
            this.acceptingInput = acceptingInput;
            return this;
        }

        public Builder thirdPersonView(boolean thirdPersonView) {
            this.thirdPersonView = thirdPersonView;
            return this;
        }

        public Builder viewAngles(double viewYaw, double viewPitch) {
            this.viewYaw = viewYaw;
            this.viewPitch = viewPitch;
            return this;
        }

        /**
         * Presses and releases accumulate by OR across calls, whether given per button or as
         * masks, while heldButtonsMask replaces any earlier value.
         */
        public Builder press(ControlChairButton button) {
            this.pressedButtonsMask |= button.mask();
            return this;
        }

        public Builder pressedButtonsMask(long pressedButtonsMask) {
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

        /**
         * Has no effect on held state unless fullSnapshot() is also called.
         */
        public Builder heldButtonsMask(long heldButtonsMask) {
            this.heldButtonsMask = heldButtonsMask;
            return this;
        }

        /**
         * Without a held mask, a full snapshot leaves the timeline's held state as it was.
         */
        public Builder fullSnapshot() {
            this.fullSnapshot = true;
            return this;
        }

        /**
         * The builder keeps its state, so calling build again yields another delta with the same
         * sequence, which the timeline still applies because equal sequences are not dropped.
         */
        public ControlChairInputDelta build() {
            return new ControlChairInputDelta(
                    sequence,
                    fullSnapshot,
                    acceptingInput,
                    thirdPersonView,
                    viewYaw,
                    viewPitch,
                    axisUpdates,
                    pressedButtonsMask,
                    releasedButtonsMask,
                    heldButtonsMask
            );
        }
    }
}
