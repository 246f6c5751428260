/*
 * Tracks a double that can be overwritten freely through set and reports whether it has drifted
 * from the last value handed out by poll, judged by a pluggable Equivalence test. Callers check
 * changed, then call poll to take the current value and mark it as published. seed moves both
 * sides at once, so no change is pending afterwards.
 */
package com.brabefen.synaxis.foundation.state;

public final class PublishedDoubleTracker
{
    private final Equivalence equivalence;
    private volatile double current;
    private double published;

    private PublishedDoubleTracker(double initialValue, Equivalence equivalence)
    {
        if (equivalence == null)
        {
            throw new IllegalArgumentException("Published double tracker requires an equivalence policy");
        }
        this.equivalence = equivalence;
        this.current = initialValue;
        this.published = initialValue;
    }

    public static PublishedDoubleTracker of(double initialValue, Equivalence equivalence)
    {
        return new PublishedDoubleTracker(initialValue, equivalence);
    }

    public static PublishedDoubleTracker epsilon(double initialValue, double epsilon)
    {
        // A negative epsilon is clamped to zero. Because the test is strictly less-than, an
        // epsilon of zero makes no two values equivalent, so changed stays true even right after
        // poll.
        double safeEpsilon = Math.max(0.0D, epsilon);
        return new PublishedDoubleTracker(
                initialValue,
                (published, current) -> Math.abs(published - current) < safeEpsilon
        );
    }

    public double current()
    {
        return current;
    }

    public void set(double value)
    {
        this.current = value;
    }

    public void seed(double value)
    {
        this.current = value;
        this.published = value;
    }

    public boolean changed()
    {
        return !equivalence.equivalent(published, current);
    }

    public double poll()
    {
        double value = current;
        published = value;
        return value;
    }

    @FunctionalInterface
    public interface Equivalence
    {
        boolean equivalent(double published, double current);
    }
}
