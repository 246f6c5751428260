// Stand-in for Minecraft: net.minecraft.client.DeltaTracker, a plain replacement written from this program's callers.
package net.minecraft.client;

/** The fraction of a game tick elapsed at the current frame. */
public interface DeltaTracker {
    DeltaTracker ZERO = new Fixed(0.0F);
    DeltaTracker ONE = new Fixed(1.0F);

    float getGameTimeDeltaTicks();

    float getGameTimeDeltaPartialTick(boolean runsNormally);

    float getRealtimeDeltaTicks();

    /** A tracker holding a partial tick that its owner sets. */
    final class Fixed implements DeltaTracker {
        private float partialTick;
        private float deltaTicks;

        public Fixed(float partialTick) {
            this.partialTick = partialTick;
        }

        public void set(float partialTick, float deltaTicks) {
            this.partialTick = partialTick;
            this.deltaTicks = deltaTicks;
        }

        @Override
        public float getGameTimeDeltaTicks() {
            return deltaTicks;
        }

        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            return partialTick;
        }

        @Override
        public float getRealtimeDeltaTicks() {
            return deltaTicks;
        }
    }
}
