/*
 * Keeps attachment values for physics bodies in memory, one container per body, and syncs the
 * persistent ones with BodyAttachmentSavedData. get, getOrCreate, set and remove check the binding
 * registry and whether the body may be used, and writes of persistent types add the body to a
 * dirty set. onBodyAdded hydrates a body's container from saved data. flushDirty, flushAllDirty
 * and onBodyUnloaded turn dirty bodies back into saved entries through each persistent binding's
 * serializer. Removals on bodies that have no container are remembered per type id, so a later
 * flush deletes only those stored entries.
 */
package com.brabefen.synaxis.foundation.physics.sable.attachment;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.attachment.BodyAttachmentAccess;
import com.brabefen.synaxis.foundation.physics.attachment.BodyAttachmentLifetime;
import com.brabefen.synaxis.foundation.physics.attachment.BodyAttachmentType;
import com.brabefen.synaxis.foundation.physics.attachment.PortableBodyAttachmentSerializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public final class SableBodyAttachmentAccess implements BodyAttachmentAccess {
    private final ConcurrentMap<BodyId, SableBodyAttachmentContainer> containers = new ConcurrentHashMap<>();
    /**
     * Bodies whose persistent attachments changed since their last flush; a ground body never
     * enters this set, so nothing is ever saved for it.
     */
    private final Set<BodyId> dirtyBodies = ConcurrentHashMap.newKeySet();
    /**
     * For each body, the persistent type ids removed while it had no container; the next flush of
     * that body consumes them.
     */
    private final ConcurrentMap<BodyId, Set<ResourceLocation>> removedWithoutContainer = new ConcurrentHashMap<>();
    /**
     * Decides whether a non-ground body counts as loaded; ground bodies are always treated as
     * loaded.
     */
    private final Predicate<BodyId> bodyLoadedPredicate;

    public SableBodyAttachmentAccess(Predicate<BodyId> bodyLoadedPredicate) {
        this.bodyLoadedPredicate = Objects.requireNonNull(bodyLoadedPredicate, "bodyLoadedPredicate");
    }

    @Override
    public <T> Optional<T> get(BodyId bodyId, BodyAttachmentType<T> type) {
        Objects.requireNonNull(bodyId, "bodyId");
        Objects.requireNonNull(type, "type");
        // Unlike getOrCreate and set, reading does not require the body to be loaded; an unloaded
        // body simply has no container to read from.
        if (!supports(type) || !canUseBody(bodyId, type)) {
            return Optional.empty();
        }
        var container = containers.get(bodyId);
        return container == null ? Optional.empty() : container.get(type);
    }

    @Override
    public <T> Optional<T> getOrCreate(BodyId bodyId, BodyAttachmentType<T> type) {
        Objects.requireNonNull(bodyId, "bodyId");
        Objects.requireNonNull(type, "type");
        if (!supports(type) || !canUseBody(bodyId, type) || !isLoaded(bodyId)) {
            return Optional.empty();
        }
        // A type without a factory yields empty; otherwise the body's container is created if
        // needed and asked for the value through its getOrCreate with that factory.
        return type.factory().map(factory -> container(bodyId).getOrCreate(type, factory));
    }

    @Override
    public <T> void set(BodyId bodyId, BodyAttachmentType<T> type, T value) {
        Objects.requireNonNull(bodyId, "bodyId");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(value, "value");
        // Throws before anything is written, so a rejected set leaves no container behind.
        validateWritable(bodyId, type);
        container(bodyId).set(type, value);
        markPersistentDirty(bodyId, type);
    }

    @Override
    public <T> Optional<T> remove(BodyId bodyId, BodyAttachmentType<T> type) {
        Objects.requireNonNull(bodyId, "bodyId");
        Objects.requireNonNull(type, "type");
        if (!supports(type) || !canUseBody(bodyId, type)) {
            return Optional.empty();
        }
        var container = containers.get(bodyId);
        // Still marks the body dirty and remembers the persistent type, so the next flush deletes
        // any stored copy of this persistent attachment and keeps the body's other stored ones.
        if (container == null) {
            if (type.lifetime() == BodyAttachmentLifetime.PERSISTENT) {
                removedWithoutContainer.computeIfAbsent(bodyId, ignored -> ConcurrentHashMap.newKeySet()).add(type.id());
            }
            markPersistentDirty(bodyId, type);
            return Optional.empty();
        }
        var removed = container.remove(type);
        if (container.empty()) {
            // The two-argument remove drops the entry only while it still maps to this container,
            // so a container put there meanwhile by another thread is kept.
            containers.remove(bodyId, container);
        }
        markPersistentDirty(bodyId, type);
        return removed;
    }

    @Override
    public boolean supports(BodyAttachmentType<?> type) {
        Objects.requireNonNull(type, "type");
        return SableAttachmentBindings.supports(type);
    }

    @Override
    public void markDirty(BodyId bodyId, BodyAttachmentType<?> type) {
        Objects.requireNonNull(bodyId, "bodyId");
        Objects.requireNonNull(type, "type");
        if (!supports(type)) {
            throw new IllegalArgumentException("Sable backend does not support attachment " + type.id());
        }
        // Transient types, and bodies the type may not use, are ignored silently; only an
        // unsupported type throws.
        if (type.lifetime() == BodyAttachmentLifetime.PERSISTENT && canUseBody(bodyId, type)) {
            markDirty(bodyId);
        }
    }

    @Override
    public void markDirty(BodyId bodyId) {
        Objects.requireNonNull(bodyId, "bodyId");
        if (!bodyId.isGround()) {
            dirtyBodies.add(bodyId);
        }
    }

    public void onBodyAdded(ServerLevel level, BodyId bodyId) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(bodyId, "bodyId");
        // Only bodies of this level's dimension are hydrated; hydration fills the container
        // without marking the body dirty.
        if (bodyId.isGround() || !level.dimension().equals(bodyId.dimension())) {
            return;
        }
        BodyAttachmentSavedData.getIfReady(level)
                .ifPresent(data -> data.attachments(bodyId).forEach(attachment -> hydrateAttachment(level, bodyId, attachment)));
    }

    public void onBodyUnloaded(ServerLevel level, BodyId bodyId) {
        // The flush must come before removeBody, because the snapshot is read from the container
        // that removeBody discards.
        flushIfDirty(level, bodyId);
        removeBody(bodyId);
    }

    public void onBodyRemoved(ServerLevel level, BodyId bodyId) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(bodyId, "bodyId");
        // Pending state is cleared first so that a later flush cannot write the deleted body back
        // into saved data.
        dirtyBodies.remove(bodyId);
        removedWithoutContainer.remove(bodyId);
        if (!bodyId.isGround() && level.dimension().equals(bodyId.dimension())) {
            BodyAttachmentSavedData.getIfReady(level).ifPresent(data -> data.removeBody(bodyId));
        }
        removeBody(bodyId);
    }

    public void removeBody(BodyId bodyId) {
        Objects.requireNonNull(bodyId, "bodyId");
        var container = containers.remove(bodyId);
        if (container != null) {
            container.clear();
        }
    }

    public void clearSessionState() {
        // Only in-memory state is dropped; saved data is left as it is and unflushed changes are
        // lost.
        for (var container : containers.values()) {
            container.clear();
        }
        containers.clear();
        dirtyBodies.clear();
        removedWithoutContainer.clear();
    }

    public void flushDirty(ServerLevel level) {
        Objects.requireNonNull(level, "level");
        // The matching ids are copied into a list before flushing, since each flush removes its
        // own id from dirtyBodies.
        dirtyBodies.stream()
                .filter(bodyId -> level.dimension().equals(bodyId.dimension()))
                .toList()
                .forEach(bodyId -> flushIfDirty(level, bodyId));
    }

    public void flushAllDirty(MinecraftServer server) {
        if (server == null) {
            return;
        }
        for (ServerLevel level : server.getAllLevels()) {
            flushDirty(level);
        }
    }

    private void flushIfDirty(ServerLevel level, BodyId bodyId) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(bodyId, "bodyId");
        // remove returns true only when the id was queued, so it both clears the flag and ensures
        // at most one flush; a markDirty arriving afterwards queues the body again.
        if (!dirtyBodies.remove(bodyId)) {
            return;
        }
        flushBody(level, bodyId);
    }

    private void flushBody(ServerLevel level, BodyId bodyId) {
        if (bodyId.isGround() || !level.dimension().equals(bodyId.dimension())) {
            return;
        }
        // If saved data is unavailable, nothing is written and pending removals stay recorded, but
        // flushIfDirty has already cleared the dirty flag, so the body waits until it is marked
        // again.
        BodyAttachmentSavedData.getIfReady(level).ifPresent(data -> {
            var removedIds = removedWithoutContainer.remove(bodyId);
            // A body still without a container after removals keeps its stored attachments, less
            // the removed ones; any other body writes its snapshot. An empty list deletes the stored
            // entry, for example after the last persistent attachment was removed.
            var attachments = removedIds != null && !containers.containsKey(bodyId)
                    ? data.attachments(bodyId).stream().filter(attachment -> !removedIds.contains(attachment.id())).toList()
                    : persistentSnapshot(level, bodyId);
            if (attachments.isEmpty()) {
                data.removeBody(bodyId);
            } else {
                data.replaceBody(bodyId, attachments);
            }
        });
    }

    private List<BodyAttachmentSavedData.PersistedAttachment> persistentSnapshot(ServerLevel level, BodyId bodyId) {
        List<BodyAttachmentSavedData.PersistedAttachment> attachments = new ArrayList<>();
        // Only persistent bindings are visited, so transient attachments never reach saved data.
        // For example, with bindings A then B and a container holding only B, the list holds a
        // single entry, for B.
        for (SableAttachmentBinding<?> binding : SableAttachmentBindings.persistentBindings()) {
            saveAttachment(level, bodyId, binding).ifPresent(attachments::add);
        }
        return attachments;
    }

    private <T> Optional<BodyAttachmentSavedData.PersistedAttachment> saveAttachment(
            ServerLevel level,
            BodyId bodyId,
            SableAttachmentBinding<T> binding
    ) {
        var container = containers.get(bodyId);
        if (container == null) {
            return Optional.empty();
        }
        var type = binding.type();
        var value = container.get(type);
        if (value.isEmpty()) {
            return Optional.empty();
        }
        PortableBodyAttachmentSerializer<T> serializer = binding.serializerOptional().orElse(null);
        if (serializer == null) {
            return Optional.empty();
        }
        // The record constructor runs inside the try, so a type whose schemaVersion is below 1 is
        // logged and skipped like a serializer failure.
        try {
            var tag = serializer.save(value.get(), level.registryAccess());
            // A null tag from the serializer means nothing is stored for this attachment.
            if (tag == null) {
                return Optional.empty();
            }
            return Optional.of(new BodyAttachmentSavedData.PersistedAttachment(type.id(), type.schemaVersion(), tag));
        } catch (RuntimeException exception) {
            Synaxis.LOGGER.warn("Failed to save body attachment {} for {}", type.id(), bodyId, exception);
            return Optional.empty();
        }
    }

    private void hydrateAttachment(
            ServerLevel level,
            BodyId bodyId,
            BodyAttachmentSavedData.PersistedAttachment attachment
    ) {
        // Stored entries whose id has no binding are skipped. They are dropped from saved data the
        // next time this body is flushed from its snapshot.
        SableAttachmentBinding<?> binding = SableAttachmentBindings.binding(attachment.id()).orElse(null);
        if (binding == null) {
            return;
        }
        hydrateAttachment(level, bodyId, attachment, binding);
    }

    private <T> void hydrateAttachment(
            ServerLevel level,
            BodyId bodyId,
            BodyAttachmentSavedData.PersistedAttachment attachment,
            SableAttachmentBinding<T> binding
    ) {
        // A stored id that is now bound as transient has no serializer, so the entry is skipped.
        if (binding.serializerOptional().isEmpty()) {
            return;
        }
        var type = binding.type();
        try {
            // The stored version is the schemaVersion that saveAttachment recorded when writing,
            // which tells the serializer which layout the data uses.
            T value = binding.serializerOptional().orElseThrow().load(attachment.data(), attachment.version(), level.registryAccess());
            // A null result leaves the body without this attachment; a thrown exception is logged
            // and only this entry is skipped.
            if (value != null) {
                container(bodyId).set(type, value);
            }
        } catch (RuntimeException exception) {
            Synaxis.LOGGER.warn("Failed to load body attachment {} for {}", type.id(), bodyId, exception);
        }
    }

    private <T> void markPersistentDirty(BodyId bodyId, BodyAttachmentType<T> type) {
        if (type.lifetime() == BodyAttachmentLifetime.PERSISTENT) {
            markDirty(bodyId);
        }
    }

    /**
     * The checks run in this order: an unsupported type or a ground-only refusal gives
     * IllegalArgumentException, and an unloaded body gives IllegalStateException.
     */
    private <T> void validateWritable(BodyId bodyId, BodyAttachmentType<T> type) {
        if (!supports(type)) {
            throw new IllegalArgumentException("Sable backend does not support attachment " + type.id());
        }
        if (!canUseBody(bodyId, type)) {
            throw new IllegalArgumentException("Attachment " + type.id() + " cannot be stored on ground body");
        }
        if (!isLoaded(bodyId)) {
            throw new IllegalStateException("Cannot write attachment " + type.id() + " to unloaded body " + bodyId);
        }
    }

    private <T> boolean canUseBody(BodyId bodyId, BodyAttachmentType<T> type) {
        // For example, a ground body with a type whose allowGroundBody is false gives false; any
        // non-ground body gives true.
        return !bodyId.isGround() || type.allowGroundBody();
    }

    private boolean isLoaded(BodyId bodyId) {
        return bodyId.isGround() || bodyLoadedPredicate.test(bodyId);
    }

    private SableBodyAttachmentContainer container(BodyId bodyId) {
        // Creates the container on first use, passing the body id to its constructor;
        // computeIfAbsent makes concurrent callers share one container.
        return containers.computeIfAbsent(bodyId, SableBodyAttachmentContainer::new);
    }
}
