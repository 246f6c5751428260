/*
 * Describes a partial update to one constraint's settings: an optional contacts flag and per-axis
 * limits. The compact constructor turns a null flag into empty and a null map into no limits,
 * rejects null axes and null limits, and keeps an unmodifiable copy. The with/without methods and
 * Builder each return a new instance and leave the original unchanged. ConstraintAccess.replace
 * uses isEmpty to decide whether configure needs to be called at all.
 */
package com.brabefen.synaxis.foundation.physics.constraint;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Configurable settings for one body constraint.
 *
 * <p>A record field whose value is {@link Optional#empty()} leaves that setting
 * unchanged. {@link #genericLimits()} replaces or appends the supplied axis
 * limits and leaves limits for other axes unchanged.
 */
public record ConstraintConfiguration(
    Optional<Boolean> contactsEnabled,
    Map<ConstraintAxis, AxisLimit> genericLimits
) {
    public static final ConstraintConfiguration EMPTY = new ConstraintConfiguration(Optional.empty(), Map.of());

    public ConstraintConfiguration {
        contactsEnabled = contactsEnabled == null ? Optional.empty() : contactsEnabled;
        // Entries are copied one by one, so a null axis or limit throws NullPointerException
        // naming the field. The caller's map is never kept.
        var copiedLimits = new LinkedHashMap<ConstraintAxis, AxisLimit>();
        if (genericLimits != null) {
            genericLimits.forEach((axis, limit) -> copiedLimits.put(
                Objects.requireNonNull(axis, "axis"),
                Objects.requireNonNull(limit, "limit")
            ));
        }
        // Map.copyOf returns an unmodifiable map, so later changes to the source map or to a
        // reused Builder do not affect this record.
        genericLimits = Map.copyOf(copiedLimits);
    }

    public boolean isEmpty() {
        return contactsEnabled.isEmpty() && genericLimits.isEmpty();
    }

    public ConstraintConfiguration withContactsEnabled(boolean enabled) {
        return new ConstraintConfiguration(Optional.of(enabled), genericLimits);
    }

    public ConstraintConfiguration withoutContactsEnabled() {
        return new ConstraintConfiguration(Optional.empty(), genericLimits);
    }

    /**
     * Replaces any existing limit for the axis. For example, withGenericLimit(axis, 0, 1.5) called
     * on a config that already holds (0, 1) for that axis leaves only (0, 1.5).
     */
    public ConstraintConfiguration withGenericLimit(ConstraintAxis axis, double min, double max) {
        var limits = new LinkedHashMap<>(genericLimits);
        limits.put(Objects.requireNonNull(axis, "axis"), new AxisLimit(min, max));
        return new ConstraintConfiguration(contactsEnabled, limits);
    }

    /**
     * Returns this same instance when the axis is null or has no limit, so no copy is made.
     */
    public ConstraintConfiguration withoutGenericLimit(ConstraintAxis axis) {
        if (axis == null || !genericLimits.containsKey(axis)) {
            return this;
        }
        var limits = new LinkedHashMap<>(genericLimits);
        limits.remove(axis);
        return new ConstraintConfiguration(contactsEnabled, limits);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Optional<Boolean> contactsEnabled = Optional.empty();
        private final LinkedHashMap<ConstraintAxis, AxisLimit> genericLimits = new LinkedHashMap<>();

        private Builder() {
        }

        public Builder contactsEnabled(boolean enabled) {
            this.contactsEnabled = Optional.of(enabled);
            return this;
        }

        /**
         * Setting the same axis twice keeps only the last limit. AxisLimit checks the bounds
         * immediately, so a bad range throws here and not at build().
         */
        public Builder genericLimit(ConstraintAxis axis, double min, double max) {
            genericLimits.put(Objects.requireNonNull(axis, "axis"), new AxisLimit(min, max));
            return this;
        }

        public ConstraintConfiguration build() {
            return new ConstraintConfiguration(contactsEnabled, genericLimits);
        }
    }

    public record AxisLimit(double min, double max) {
        public AxisLimit {
            // NaN and infinite bounds fail isFinite. Equal bounds such as (2, 2) are allowed,
            // while (2, 1) throws.
            if (!Double.isFinite(min) || !Double.isFinite(max) || max < min) {
                throw new IllegalArgumentException("Generic axis limit must be finite and ordered");
            }
        }
    }
}
