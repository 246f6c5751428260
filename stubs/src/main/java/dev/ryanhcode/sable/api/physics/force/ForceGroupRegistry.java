// Stand-in for Sable's dev.ryanhcode.sable.api.physics.force.ForceGroupRegistry: a plain replacement written from this program's callers.
package dev.ryanhcode.sable.api.physics.force;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/** The force groups by id, in registration order. */
public final class ForceGroupRegistry {
    private final Map<ResourceLocation, ForceGroup> byId = new LinkedHashMap<>();
    private final Map<ForceGroup, ResourceLocation> byGroup = new LinkedHashMap<>();

    public synchronized ForceGroup register(ResourceLocation id, ForceGroup group) {
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Force group " + id + " is already registered");
        }
        byId.put(id, group);
        byGroup.put(group, id);
        return group;
    }

    @Nullable
    public synchronized ForceGroup get(ResourceLocation id) {
        return byId.get(id);
    }

    @Nullable
    public synchronized ResourceLocation getKey(ForceGroup group) {
        return byGroup.get(group);
    }

    public synchronized Set<ResourceLocation> keySet() {
        return Set.copyOf(byId.keySet());
    }
}
