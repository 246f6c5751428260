// Stand-in for Registrate's com.tterrag.registrate.providers.RegistrateTagsProvider: a plain replacement written from this program's callers.
package com.tterrag.registrate.providers;

import com.tterrag.registrate.AbstractRegistrate;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** Collects tag memberships (tag id to member ids) of one data generation run. */
public class RegistrateTagsProvider implements RegistrateProvider {
    private final AbstractRegistrate<?> owner;
    private final String name;
    private final Map<ResourceLocation, Set<ResourceLocation>> tags = new TreeMap<>((a, b) -> a.toString().compareTo(b.toString()));

    public RegistrateTagsProvider(AbstractRegistrate<?> owner, String name) {
        this.owner = owner;
        this.name = name;
    }

    @Override
    public String getName() {
        return name + " for " + owner.getModid();
    }

    public void addTag(TagKey<?> tag, ResourceLocation member) {
        tags.computeIfAbsent(tag.location(), k -> new LinkedHashSet<>()).add(member);
    }

    public Map<ResourceLocation, Set<ResourceLocation>> getTags() {
        return Collections.unmodifiableMap(tags);
    }
}
