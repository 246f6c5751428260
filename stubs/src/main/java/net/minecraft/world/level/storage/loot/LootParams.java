// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootParams: a plain replacement written from this program's callers.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;

/** The level and named values a loot roll is made with. */
public class LootParams {
    private final ServerLevel level;
    private final Map<String, Object> params;
    private final float luck;

    LootParams(ServerLevel level, Map<String, Object> params, float luck) {
        this.level = level;
        this.params = Map.copyOf(params);
        this.luck = luck;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public float getLuck() {
        return luck;
    }

    /**
     * An unset name gives null here, unlike Minecraft, which throws.
     */
    public Object getParameter(String name) {
        return params.get(name);
    }

    public static class Builder {
        private final ServerLevel level;
        private final Map<String, Object> params = new HashMap<>();
        private float luck;

        public Builder(ServerLevel level) {
            this.level = level;
        }

        public ServerLevel getLevel() {
            return level;
        }

        public Builder withParameter(String name, Object value) {
            params.put(name, value);
            return this;
        }

        public Builder withLuck(float luck) {
            this.luck = luck;
            return this;
        }

        /**
         * Checks no required parameters, unlike Minecraft's create, which throws when one is
         * missing.
         */
        public LootParams create() {
            return new LootParams(level, params, luck);
        }
    }
}
