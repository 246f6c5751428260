// Stand-in for NeoForge's net.neoforged.neoforge.fluids.FluidType: a plain replacement written from this program's callers.
package net.neoforged.neoforge.fluids;

/**
 * The shared traits of a fluid and its flowing form.
 */
public class FluidType {
    private final String descriptionId;
    private final boolean canConvertToSource;
    private final double motionScale;
    private final boolean canPushEntity;
    private final boolean air;

    public FluidType(Properties properties) {
        this.descriptionId = properties.descriptionId;
        this.canConvertToSource = properties.canConvertToSource;
        this.motionScale = properties.motionScale;
        this.canPushEntity = properties.canPushEntity;
        this.air = properties.air;
    }

    /** True for the empty fluid type that stands for no fluid. */
    public boolean isAir() {
        return air;
    }

    public boolean canConvertToSource() {
        return canConvertToSource;
    }

    /**
     * Takes no entity here, unlike NeoForge's motionScale and canPushEntity, which take one.
     */
    public double motionScale() {
        return motionScale;
    }

    public boolean canPushEntity() {
        return canPushEntity;
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    @Override
    public String toString() {
        return "FluidType[" + descriptionId + "]";
    }

    public static final class Properties {
        /**
         * Defaults to an empty string in this stub, while NeoForge builds the id from the type's
         * registry name when none is set.
         */
        private String descriptionId = "";
        private boolean canConvertToSource;
        private double motionScale = 0.014D;
        private boolean canPushEntity = true;
        private boolean air;

        private Properties() {
        }

        public static Properties create() {
            return new Properties();
        }

        public Properties descriptionId(String descriptionId) {
            this.descriptionId = descriptionId;
            return this;
        }

        public Properties canConvertToSource(boolean canConvertToSource) {
            this.canConvertToSource = canConvertToSource;
            return this;
        }

        public Properties motionScale(double motionScale) {
            this.motionScale = motionScale;
            return this;
        }

        public Properties canPushEntity(boolean canPushEntity) {
            this.canPushEntity = canPushEntity;
            return this;
        }

        /** Marks the type as the empty one. */
        public Properties air() {
            this.air = true;
            return this;
        }
    }
}
