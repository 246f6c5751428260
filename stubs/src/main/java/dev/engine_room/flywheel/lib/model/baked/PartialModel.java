// Stand-in for Flywheel's dev.engine_room.flywheel.lib.model.baked.PartialModel: a plain replacement written from this program's callers.
package dev.engine_room.flywheel.lib.model.baked;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

/** A named extra model; one instance per location. Baking is a renderer's job and does not happen here. */
public final class PartialModel {
    private static final Map<ResourceLocation, PartialModel> ALL = new ConcurrentHashMap<>();

    private final ResourceLocation modelLocation;

    private PartialModel(ResourceLocation modelLocation) {
        this.modelLocation = modelLocation;
    }

    public static PartialModel of(ResourceLocation modelLocation) {
        return ALL.computeIfAbsent(modelLocation, PartialModel::new);
    }

    public ResourceLocation modelLocation() {
        return modelLocation;
    }

    public static Map<ResourceLocation, PartialModel> all() {
        return Collections.unmodifiableMap(ALL);
    }

    @Override
    public String toString() {
        return "PartialModel[" + modelLocation + "]";
    }
}
