/*
 * Checks that removing one persistent attachment from an unloaded body leaves that body's other
 * attachments in the level's saved data once dirty changes are flushed. Each attachment type is
 * registered as persistent with a serializer that stores the string under one tag key. The
 * bindings are reset after every test so registrations do not carry over.
 */
package com.brabefen.synaxis.foundation.physics.sable.attachment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.attachment.BodyAttachmentType;
import com.brabefen.synaxis.foundation.physics.attachment.PortableBodyAttachmentSerializer;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SableBodyAttachmentAccessTest {
    /**
     * Round-trips a String through the key v; load ignores the schema version.
     */
    private static final PortableBodyAttachmentSerializer<String> TEXT = new PortableBodyAttachmentSerializer<>() {
        @Override public CompoundTag save(String value, HolderLookup.Provider registries) {
            CompoundTag tag = new CompoundTag();
            tag.putString("v", value);
            return tag;
        }
        @Override public String load(CompoundTag tag, int schemaVersion, HolderLookup.Provider registries) {
            return tag.getString("v");
        }
    };

    private static BodyAttachmentType<String> persistentText(String path) {
        var type = BodyAttachmentType.builder(ResourceLocation.fromNamespaceAndPath("synaxis", path), String.class)
                .persistentLifetime().build();
        SableAttachmentBindings.persistentType(type, TEXT);
        return type;
    }

    @AfterEach
    void resetBindings() {
        SableAttachmentBindings.resetForTests();
    }

    @Test
    void removingOneAttachmentOfAnUnloadedBodyKeepsItsOtherStoredAttachments() {
        var name = persistentText("name");
        var owner = persistentText("owner");
        var level = new MinecraftServer().createLevel(Level.OVERWORLD);
        var body = new BodyId(Level.OVERWORLD, UUID.randomUUID());
        var access = new SableBodyAttachmentAccess(bodyId -> true);
        access.set(body, name, "ship");
        access.set(body, owner, "alex");
        // Unloading before the removal is the case under test: the body is no longer loaded when
        // one of its attachments is removed.
        access.onBodyUnloaded(level, body);

        access.remove(body, name);
        access.flushDirty(level);

        var stored = BodyAttachmentSavedData.get(level).attachments(body);
        // Only the owner attachment remains stored, in a list of exactly one id.
        assertEquals(List.of(owner.id()), stored.stream().map(BodyAttachmentSavedData.PersistedAttachment::id).toList());
    }
}
