// Stand-in for NeoForge's net.neoforged.neoforge.client.model.generators.ConfiguredModel: a plain replacement written from this program's callers.
package net.neoforged.neoforge.client.model.generators;

/**
 * A model file with the rotation, uv-lock and weight a block state shows it with.
 */
public final class ConfiguredModel {
    public final ModelFile model;
    public final int rotationX;
    public final int rotationY;
    public final boolean uvLock;
    public final int weight;

    /**
     * This stub checks only the rotations, so a null model or a weight of 0 gets through, while
     * NeoForge's ConfiguredModel also refuses a null model and any weight below 1.
     */
    public ConfiguredModel(ModelFile model, int rotationX, int rotationY, boolean uvLock, int weight) {
        if (rotationX % 90 != 0 || rotationY % 90 != 0) {
            throw new IllegalArgumentException("Model rotations must be multiples of 90: " + rotationX + ", " + rotationY);
        }
        this.model = model;
        this.rotationX = rotationX;
        this.rotationY = rotationY;
        this.uvLock = uvLock;
        this.weight = weight;
    }

    public ConfiguredModel(ModelFile model) {
        this(model, 0, 0, false, 1);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private ModelFile model;
        private int rotationX;
        private int rotationY;
        private boolean uvLock;
        private int weight = 1;

        private Builder() {
        }

        public Builder modelFile(ModelFile model) {
            this.model = model;
            return this;
        }

        public Builder rotationX(int rotationX) {
            this.rotationX = rotationX;
            return this;
        }

        public Builder rotationY(int rotationY) {
            this.rotationY = rotationY;
            return this;
        }

        public Builder uvLock(boolean uvLock) {
            this.uvLock = uvLock;
            return this;
        }

        public Builder weight(int weight) {
            this.weight = weight;
            return this;
        }

        public ConfiguredModel buildLast() {
            if (model == null) {
                throw new IllegalStateException("No model file set");
            }
            return new ConfiguredModel(model, rotationX, rotationY, uvLock, weight);
        }

        /** The configured models (one, here) a state maps to. */
        public ConfiguredModel[] build() {
            return new ConfiguredModel[] {buildLast()};
        }
    }
}
