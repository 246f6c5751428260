// Stand-in for Create's com.simibubi.create.infrastructure.config.AllConfigs: a plain replacement written from this program's callers.
package com.simibubi.create.infrastructure.config;

import java.util.function.Supplier;

/** Create's configs, held in memory with Create's defaults; values can be set. */
public final class AllConfigs {
    private static final Server SERVER = new Server();

    private AllConfigs() {
    }

    public static Server server() {
        return SERVER;
    }

    /** Server-side settings. */
    public static final class Server {
        public final Kinetics kinetics = new Kinetics();
        public final Logistics logistics = new Logistics();
    }

    public static final class Kinetics {
        /**
         * Only maxRotationSpeed is kept here; Create's kinetics config has many more settings.
         */
        public final ConfigInt maxRotationSpeed = new ConfigInt("maxRotationSpeed", 256, 64, 4096);
    }

    public static final class Logistics {
        /**
         * Only linkRange is kept here; Create's logistics config has many more settings.
         */
        public final ConfigInt linkRange = new ConfigInt("linkRange", 256, 1, Integer.MAX_VALUE);
    }

    /** An int setting with bounds. */
    public static final class ConfigInt implements Supplier<Integer> {
        private final String name;
        private final int min;
        private final int max;
        private int value;

        public ConfigInt(String name, int defaultValue, int min, int max) {
            this.name = name;
            this.min = min;
            this.max = max;
            this.value = defaultValue;
        }

        @Override
        public Integer get() {
            return value;
        }

        public void set(int value) {
            if (value < min || value > max) {
                throw new IllegalArgumentException(name + " must be within [" + min + ", " + max + "]: " + value);
            }
            this.value = value;
        }

        public String getName() {
            return name;
        }
    }
}
