/*
 * Picks an angle offset that re-expresses an allowed arc of canonical angles as a native min/max
 * range inside [-π, π]. That range must not straddle the ±π seam, and the current angle must sit
 * far enough from that seam. plan builds the arc and tries a deduplicated list of offsets in a
 * fixed order, with the previous offset first so it is preferred while it still works. It returns
 * the first offset whose native range exists and leaves the current angle safe. All helpers share
 * wrapRadians, which maps angles into (-π, π], so offsets, arcs and current angles are compared in
 * one convention.
 */
package com.brabefen.synaxis.foundation.physics.control.motor;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class DynamicMotorWrapLimit {
    public static final double TWO_PI = Math.PI * 2.0;
    private static final double EPSILON = 1.0e-6;

    private DynamicMotorWrapLimit() {
    }

    /**
     * Native angle is wrapRadians(canonical - angleOffset); min and max bound it within [-π, π].
     */
    public record NativeLimit(double angleOffset, double min, double max) {
    }

    /**
     * safeNow tells whether the current angle clears the margin around ±π under limit; guideAngle
     * is the current angle when it does, otherwise the arc center.
     */
    public record Plan(NativeLimit limit, boolean safeNow, double guideAngle) {
    }

    public static Plan plan(
            final double lowerAngle,
            final double upperAngle,
            final boolean acrossWrap,
            final double currentCanonicalAngle,
            final double previousAngleOffset,
            final double safetyMargin
    ) {
        final var arc = Arc.of(lowerAngle, upperAngle, acrossWrap);
        final var current = wrapRadians(currentCanonicalAngle);
        final var previous = wrapRadians(previousAngleOffset);
        // Candidates are tried in insertion order and addCandidate drops near-duplicates; the
        // fixed quarter-turn offsets give more chances when the earlier candidates yield no native
        // range.
        final var candidates = new ArrayList<Double>();
        addCandidate(candidates, previous);
        addCandidate(candidates, current);
        addCandidate(candidates, arc.center());
        addCandidate(candidates, 0.0);
        addCandidate(candidates, Math.PI / 2.0);
        addCandidate(candidates, Math.PI);
        addCandidate(candidates, -Math.PI / 2.0);

        // Returned with safeNow false if no candidate is both inside the arc and able to produce a
        // native range.
        var bestUnsafe = centeredLimit(arc);
        var bestUnsafeScore = Double.POSITIVE_INFINITY;

        for (final var candidate : candidates) {
            // Only offsets inside the arc are tried, so native 0 lies within every range built
            // here.
            if (!arc.contains(candidate)) {
                continue;
            }

            final var maybeLimit = nativeLimit(arc, candidate);
            if (maybeLimit.isEmpty()) {
                continue;
            }

            final var limit = maybeLimit.get();
            final var nativeCurrent = toNative(current, limit.angleOffset());
            // Example: native current 3.0 with margin 0.2 is only about 0.14 from π, so this
            // candidate is unsafe and only scored.
            if (isSafe(nativeCurrent, safetyMargin)) {
                return new Plan(limit, true, current);
            }

            // Score is the wrapped distance from offset to arc center; the unsafe candidate
            // nearest the center is kept.
            final var score = Math.abs(wrapRadians(limit.angleOffset() - arc.center()));
            if (score < bestUnsafeScore) {
                bestUnsafeScore = score;
                bestUnsafe = limit;
            }
        }

        return new Plan(bestUnsafe, false, arc.center());
    }

    public static Optional<NativeLimit> nativeLimit(
            final double lowerAngle,
            final double upperAngle,
            final boolean acrossWrap,
            final double angleOffset
    ) {
        return nativeLimit(Arc.of(lowerAngle, upperAngle, acrossWrap), wrapRadians(angleOffset));
    }

    public static double centerAngle(final double lowerAngle, final double upperAngle, final boolean acrossWrap) {
        return Arc.of(lowerAngle, upperAngle, acrossWrap).center();
    }

    public static double toNative(final double canonicalAngle, final double angleOffset) {
        return wrapRadians(canonicalAngle - angleOffset);
    }

    /**
     * Negative margins count as zero; with margin 0 an angle exactly at ±π is still unsafe because
     * the test is strict.
     */
    public static boolean isSafe(final double nativeAngle, final double safetyMargin) {
        final var margin = Math.max(0.0, safetyMargin);
        return Math.abs(Math.abs(wrapRadians(nativeAngle)) - Math.PI) > margin;
    }

    /**
     * Result lies in (-π, π]: 3π/2 leaves a remainder above π and becomes -π/2, -π becomes π, and
     * NaN or infinities become 0.
     */
    public static double wrapRadians(final double angle) {
        if (!Double.isFinite(angle)) {
            return 0.0;
        }

        var wrapped = angle % TWO_PI;
        if (wrapped <= -Math.PI) {
            wrapped += TWO_PI;
        }
        if (wrapped > Math.PI) {
            wrapped -= TWO_PI;
        }
        return wrapped;
    }

    /**
     * Start is moved into native coordinates and shifted down one turn if the arc would run past
     * π; if it then begins below -π the arc cannot fit. Example: start 2.0, width 2.0, offset 0
     * gives start -4.28, so empty; offset 3.0 gives -1.0 to 1.0.
     */
    private static Optional<NativeLimit> nativeLimit(final Arc arc, final double offset) {
        if (arc.fullCircle()) {
            return Optional.of(new NativeLimit(offset, -Math.PI, Math.PI));
        }

        var startNative = wrapRadians(arc.start() - offset);
        if (startNative + arc.width() > Math.PI + EPSILON) {
            startNative -= TWO_PI;
        }
        final var endNative = startNative + arc.width();
        if (startNative < -Math.PI - EPSILON || endNative > Math.PI + EPSILON) {
            return Optional.empty();
        }

        // clampPi snaps overshoots that the EPSILON tolerance let through back to exactly ±π.
        return Optional.of(new NativeLimit(offset, clampPi(startNative), clampPi(endNative)));
    }

    /**
     * Offset at the arc center gives a symmetric range of ±width/2, which stays within [-π, π]
     * because width never exceeds 2π.
     */
    private static NativeLimit centeredLimit(final Arc arc) {
        if (arc.fullCircle()) {
            return new NativeLimit(arc.center(), -Math.PI, Math.PI);
        }
        final var halfWidth = arc.width() * 0.5;
        return new NativeLimit(arc.center(), -halfWidth, halfWidth);
    }

    private static double clampPi(final double value) {
        if (value < -Math.PI && value > -Math.PI - EPSILON) {
            return -Math.PI;
        }
        if (value > Math.PI && value < Math.PI + EPSILON) {
            return Math.PI;
        }
        return value;
    }

    /**
     * Two angles count as equal when their wrapped difference is under EPSILON, so π and -π
     * collapse into one candidate.
     */
    private static void addCandidate(final List<Double> candidates, final double angle) {
        final var wrapped = wrapRadians(angle);
        for (final var candidate : candidates) {
            if (Math.abs(wrapRadians(candidate - wrapped)) < EPSILON) {
                return;
            }
        }
        candidates.add(wrapped);
    }

    /**
     * Counterclockwise distance in [0, 2π): from 3.0 to -3.0 it is about 0.28, not -6.0.
     */
    private static double positiveDistance(final double from, final double to) {
        var distance = wrapRadians(to - from);
        if (distance < 0.0) {
            distance += TWO_PI;
        }
        return distance;
    }

    /**
     * Arc runs counterclockwise from start for width radians; a full circle is stored as start 0,
     * width 2π.
     */
    private record Arc(double start, double width, boolean fullCircle) {
        static Arc of(final double lowerAngle, final double upperAngle, final boolean acrossWrap) {
            if (!acrossWrap && Double.isFinite(lowerAngle) && Double.isFinite(upperAngle) && upperAngle - lowerAngle >= TWO_PI - EPSILON) {
                return new Arc(0.0, TWO_PI, true);
            }

            var lower = wrapRadians(lowerAngle);
            var upper = wrapRadians(upperAngle);
            if (acrossWrap && Math.abs(wrapRadians(upper - lower)) < EPSILON) {
                return new Arc(0.0, TWO_PI, true);
            }

            // Without wrap, the smaller wrapped bound becomes the start.
            if (!acrossWrap && lower > upper) {
                final var swap = lower;
                lower = upper;
                upper = swap;
            }

            final double start;
            double width;
            // Across the wrap the region runs counterclockwise from upper to lower: lower -2.5,
            // upper 2.5 gives start 2.5 and width about 1.28, covering ±π, with center about π.
            if (acrossWrap) {
                start = upper;
                width = positiveDistance(upper, lower);
            } else {
                start = lower;
                width = upper - lower;
            }

            final var fullCircle = width >= TWO_PI - EPSILON;
            if (fullCircle) {
                width = TWO_PI;
            }
            return new Arc(wrapRadians(start), Math.max(0.0, width), fullCircle);
        }

        boolean contains(final double angle) {
            if (fullCircle) {
                return true;
            }
            // EPSILON lets angles marginally past the end still count as inside.
            return positiveDistance(start, wrapRadians(angle)) <= width + EPSILON;
        }

        double center() {
            if (fullCircle) {
                return 0.0;
            }
            return wrapRadians(start + width * 0.5);
        }
    }
}
