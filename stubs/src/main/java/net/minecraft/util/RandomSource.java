// Stand-in for Minecraft's net.minecraft.util.RandomSource: a plain replacement written from this program's callers.
package net.minecraft.util;

import java.util.Random;

/** A source of random numbers (backed by java.util.Random). */
public interface RandomSource {
    static RandomSource create() {
        // The seed here comes from java.util.Random's own default, while Minecraft's create()
        // takes its seed from RandomSupport.generateUniqueSeed.
        return new Simple(new Random());
    }

    static RandomSource create(long seed) {
        return new Simple(new Random(seed));
    }

    void setSeed(long seed);

    int nextInt();

    int nextInt(int bound);

    default int nextInt(int origin, int bound) {
        if (origin >= bound) {
            throw new IllegalArgumentException("bound - origin is non positive");
        }
        return origin + nextInt(bound - origin);
    }

    default int nextIntBetweenInclusive(int min, int max) {
        return nextInt(max - min + 1) + min;
    }

    long nextLong();

    boolean nextBoolean();

    float nextFloat();

    double nextDouble();

    double nextGaussian();

    default RandomSource fork() {
        return create(nextLong());
    }

    default double triangle(double center, double spread) {
        return center + spread * (nextDouble() - nextDouble());
    }

    default void consumeCount(int count) {
        for (int i = 0; i < count; i++) {
            nextInt();
        }
    }

    final class Simple implements RandomSource {
        private final Random random;

        Simple(Random random) {
            this.random = random;
        }

        @Override
        public void setSeed(long seed) {
            random.setSeed(seed);
        }

        @Override
        public int nextInt() {
            return random.nextInt();
        }

        @Override
        public int nextInt(int bound) {
            return random.nextInt(bound);
        }

        @Override
        public long nextLong() {
            return random.nextLong();
        }

        @Override
        public boolean nextBoolean() {
            return random.nextBoolean();
        }

        @Override
        public float nextFloat() {
            return random.nextFloat();
        }

        @Override
        public double nextDouble() {
            return random.nextDouble();
        }

        @Override
        public double nextGaussian() {
            return random.nextGaussian();
        }
    }
}
