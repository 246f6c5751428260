// Stand-in for Registrate's com.tterrag.registrate.providers.RegistrateItemModelProvider: a plain replacement written from this program's callers.
package com.tterrag.registrate.providers;

import com.tterrag.registrate.AbstractRegistrate;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.resources.ResourceLocation;

/** Collects item models of one data generation run: item id to the parent model it uses. */
public class RegistrateItemModelProvider implements RegistrateProvider {
    private final AbstractRegistrate<?> owner;
    private final Map<String, ResourceLocation> models = new TreeMap<>();

    public RegistrateItemModelProvider(AbstractRegistrate<?> owner) {
        this.owner = owner;
    }

    @Override
    public String getName() {
        return "Item models for " + owner.getModid();
    }

    public ResourceLocation modLoc(String path) {
        return ResourceLocation.fromNamespaceAndPath(owner.getModid(), path);
    }

    /** Records that item "name" uses the given parent model. */
    public void withExistingParent(String name, ResourceLocation parent) {
        models.put(name, parent);
    }

    public Map<String, ResourceLocation> getModels() {
        return Collections.unmodifiableMap(models);
    }
}
