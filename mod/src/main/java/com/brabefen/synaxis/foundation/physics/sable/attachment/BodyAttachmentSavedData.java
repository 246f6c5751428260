/*
 * Keeps each body's persisted attachments as level saved data, keyed by body UUID. get fetches the
 * instance from the level's data storage, which either creates it or loads it through load and
 * BodyAttachmentNbt.readBodies. save writes it back through BodyAttachmentNbt.writeBodies.
 * replaceBody and removeBody are the only public mutators, and they call setDirty so the storage
 * knows a save is needed. The nested records copy their inputs on construction, so the lists they
 * hold are unmodifiable.
 */
package com.brabefen.synaxis.foundation.physics.sable.attachment;

import com.brabefen.synaxis.foundation.physics.BodyId;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class BodyAttachmentSavedData extends SavedData {
    public static final String DATA_NAME = "synaxis_body_attachments";
    private static final SavedData.Factory<BodyAttachmentSavedData> FACTORY = new SavedData.Factory<>(
            BodyAttachmentSavedData::new,
            BodyAttachmentSavedData::load
    );

    /**
     * Insertion-ordered, so bodies are written in the order they were first added; replacing an
     * existing body keeps its position.
     */
    private final Map<UUID, PersistedBodyAttachments> bodies = new LinkedHashMap<>();

    public static BodyAttachmentSavedData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    /**
     * A null level gives an empty result, and so does any NullPointerException thrown by get.
     */
    public static Optional<BodyAttachmentSavedData> getIfReady(ServerLevel level) {
        if (level == null) {
            return Optional.empty();
        }
        try {
            return Optional.of(get(level));
        } catch (NullPointerException exception) {
            return Optional.empty();
        }
    }

    private static BodyAttachmentSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        var data = new BodyAttachmentSavedData();
        data.setBodies(BodyAttachmentNbt.readBodies(tag));
        return data;
    }

    public List<PersistedAttachment> attachments(BodyId bodyId) {
        var body = bodies.get(bodyId.id());
        // Returns an unmodifiable list in both cases.
        return body == null ? List.of() : body.attachments();
    }

    public void replaceBody(BodyId bodyId, Collection<PersistedAttachment> attachments) {
        // An empty replacement deletes the entry rather than storing an empty body, which
        // writeBodies would skip anyway.
        if (attachments == null || attachments.isEmpty()) {
            removeBody(bodyId);
            return;
        }
        bodies.put(bodyId.id(), new PersistedBodyAttachments(bodyId.id(), attachments));
        setDirty();
    }

    public void removeBody(BodyId bodyId) {
        // Only an actual removal marks the data dirty, so removing an unknown body does not
        // trigger a save.
        if (bodies.remove(bodyId.id()) != null) {
            setDirty();
        }
    }

    public List<PersistedBodyAttachments> bodies() {
        return List.copyOf(bodies.values());
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        BodyAttachmentNbt.writeBodies(tag, bodies.values());
        return tag;
    }

    private void setBodies(Collection<PersistedBodyAttachments> persistedBodies) {
        bodies.clear();
        // If the read list holds the same UUID twice, the later entry wins.
        persistedBodies.forEach(body -> bodies.put(body.bodyUuid(), body));
    }

    public record PersistedBodyAttachments(UUID bodyUuid, List<PersistedAttachment> attachments) {
        /**
         * Accepts any collection and passes an unmodifiable copy to the canonical constructor.
         */
        public PersistedBodyAttachments(UUID bodyUuid, Collection<PersistedAttachment> attachments) {
            this(bodyUuid, List.copyOf(attachments));
        }

        public PersistedBodyAttachments {
            if (bodyUuid == null) {
                throw new IllegalArgumentException("Persisted body attachments require a body UUID");
            }
            // A null list becomes an empty one; List.copyOf throws on null elements.
            attachments = attachments == null ? List.of() : List.copyOf(attachments);
        }
    }

    public record PersistedAttachment(ResourceLocation id, int version, CompoundTag data) {
        public PersistedAttachment {
            if (id == null) {
                throw new IllegalArgumentException("Persisted attachment requires an id");
            }
            if (version < 1) {
                throw new IllegalArgumentException("Persisted attachment version must be at least 1");
            }
            // Null data becomes an empty compound; otherwise a copy is stored, so later changes to
            // the caller's tag do not reach saved data.
            data = data == null ? new CompoundTag() : data.copy();
        }
    }
}
