/*
 * Carries physics-body attachments through blueprint save and paste. On save, each frame whose
 * source sub-level has a blueprint ref is read through every registered mapper, and the results
 * are gathered into a manifest that is merged into the event's data tag. On paste, the manifest is
 * read back and each body ref is mapped to the UUID of the sub-level that was placed. Each
 * attachment that has a registered mapper is then decoded and set on that body. Values for bodies
 * that are not loaded yet go into a shared per-dimension queue, which only the hook installed by
 * registerLifecycleHooks drains when the body is ADDED.
 */
package com.brabefen.synaxis.compat.sableblueprint.attachment;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.compat.sableblueprint.SableBlueprintRefs;
import com.brabefen.synaxis.compat.sableblueprint.SynaxisBlueprintSubLevelRef;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.synaxis.foundation.physics.attachment.BodyAttachmentType;
import com.brabefen.synaxis.foundation.physics.event.PhysicsBodyLifecycleReason;

import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintPlaceSession;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintSaveSession;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintEvent;
import dev.rew1nd.sableschematicapi.api.blueprint.SubLevelSaveFrame;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public final class BodyAttachmentBlueprintEvent implements SableBlueprintEvent {
    /**
     * Key under which the drain listener is registered with the body lifecycle events.
     */
    private static final ResourceLocation LIFECYCLE_LISTENER_ID =
            Synaxis.id("sable_blueprint/body_attachment_pending_restore");
    /**
     * Shared between applyOrDefer, which adds entries, and drainPendingRestores, which consumes
     * them. Queues are created lazily per dimension and are only emptied here, never removed.
     */
    private static final ConcurrentMap<ResourceKey<Level>, Queue<PendingAttachmentRestore<?>>> PENDING_RESTORES =
            new ConcurrentHashMap<>();
    /**
     * Read and written only inside the synchronized registerLifecycleHooks, so the listener is
     * registered at most once.
     */
    private static boolean lifecycleHookRegistered;

    /**
     * Idempotent: later calls return at once. Without at least one call, deferred restores are
     * queued but never applied.
     */
    public static synchronized void registerLifecycleHooks() {
        if (lifecycleHookRegistered) {
            return;
        }
        lifecycleHookRegistered = true;
        SynaxisPhysics.bodyLifecycleEvents().register(LIFECYCLE_LISTENER_ID, context -> {
            // Only ADDED events trigger a drain; any other reason leaves the queue as it is.
            if (context.reason() == PhysicsBodyLifecycleReason.ADDED) {
                drainPendingRestores(context.level(), context.bodyId());
            }
        });
    }

    @Override
    public ResourceLocation id() {
        return BodyAttachmentBlueprintManifest.EVENT_ID;
    }

    /**
     * Writes nothing when capture finds no attachments, so blueprints without them carry no extra
     * keys.
     */
    @Override
    public void onSaveAfterBlocks(BlueprintSaveSession session, CompoundTag data) {
        // Merges the manifest's keys into the existing data tag instead of replacing it, so other
        // keys already in data survive.
        capture(session).ifPresent(manifest -> copyInto(data, manifest.toTag()));
    }

    @Override
    public void onPlaceAfterBlockEntities(BlueprintPlaceSession session, CompoundTag data) {
        // fromTag yields empty for a wrong version or an empty manifest, and in that case the
        // paste does nothing.
        BodyAttachmentBlueprintManifest.fromTag(data).ifPresent(manifest -> restore(session, manifest));
    }

    /**
     * Builds one BodyEntry per frame. Frames without a sub-level ref are skipped, bodies with no
     * captured attachments are dropped, and a manifest with no bodies becomes an empty Optional.
     */
    private static Optional<BodyAttachmentBlueprintManifest> capture(BlueprintSaveSession session) {
        ServerLevel level = session.level();
        List<BodyAttachmentBlueprintManifest.BodyEntry> bodies = new ArrayList<>();
        for (SubLevelSaveFrame frame : session.frames()) {
            Optional<SynaxisBlueprintSubLevelRef> sourceRef = session.subLevelRef(frame.sourceUuid())
                    .map(SableBlueprintRefs::fromApi);
            if (sourceRef.isEmpty()) {
                continue;
            }
            // Pairs the save level's dimension with the frame's source UUID, which gives the key
            // the attachment store is queried with.
            BodyId sourceBody = new BodyId(level.dimension(), frame.sourceUuid());
            BodyAttachmentCopyContext context = new BodyAttachmentCopyContext(
                    session,
                    sourceBody,
                    sourceRef.get(),
                    frame
            );
            List<BodyAttachmentBlueprintManifest.AttachmentEntry> attachments = new ArrayList<>();
            // Mappers are visited in registration order, because all() copies a LinkedHashMap.
            for (BodyAttachmentBlueprintMappers.Entry<?> entry : BodyAttachmentBlueprintMappers.all()) {
                captureAttachment(context, entry).ifPresent(attachments::add);
            }
            if (!attachments.isEmpty()) {
                bodies.add(new BodyAttachmentBlueprintManifest.BodyEntry(sourceRef.get(), attachments));
            }
        }

        BodyAttachmentBlueprintManifest manifest = new BodyAttachmentBlueprintManifest(bodies);
        return manifest.isEmpty() ? Optional.empty() : Optional.of(manifest);
    }

    /**
     * Returns empty when the body lacks this attachment, when the mapper declines, or when the
     * mapper throws. The exception is logged, so one failing mapper does not stop the others.
     */
    private static <T> Optional<BodyAttachmentBlueprintManifest.AttachmentEntry> captureAttachment(
            BodyAttachmentCopyContext context,
            BodyAttachmentBlueprintMappers.Entry<T> entry
    ) {
        BodyAttachmentType<T> type = entry.type();
        Optional<T> value = SynaxisPhysics.attachments().get(context.sourceBody(), type);
        if (value.isEmpty()) {
            return Optional.empty();
        }
        try {
            // The entry stores the type's current schema version, and paste later hands that
            // version back to the mapper for decoding.
            return entry.mapper().save(context, value.get())
                    .map(data -> new BodyAttachmentBlueprintManifest.AttachmentEntry(
                            type.id(),
                            type.schemaVersion(),
                            data
                    ));
        } catch (RuntimeException exception) {
            Synaxis.LOGGER.warn(
                    "Failed to save body attachment {} for blueprint body {}",
                    type.id(),
                    context.sourceBody(),
                    exception
            );
            return Optional.empty();
        }
    }

    /**
     * Bodies whose ref maps to no placed sub-level are skipped, and so are attachments whose id
     * has no registered mapper.
     */
    private static void restore(BlueprintPlaceSession session, BodyAttachmentBlueprintManifest manifest) {
        ServerLevel level = session.level();
        for (BodyAttachmentBlueprintManifest.BodyEntry body : manifest.bodies()) {
            UUID targetUuid = mappedPlacedSubLevel(session, body.bodyRef()).orElse(null);
            if (targetUuid == null) {
                continue;
            }
            // The target body lives in the placing level's dimension, which is the key the pending
            // queue is grouped by.
            BodyId targetBody = new BodyId(level.dimension(), targetUuid);
            BodyAttachmentPasteContext context = new BodyAttachmentPasteContext(
                    session,
                    targetBody,
                    body.bodyRef()
            );
            for (BodyAttachmentBlueprintManifest.AttachmentEntry attachment : body.attachments()) {
                BodyAttachmentBlueprintMappers.get(attachment.id())
                        .ifPresent(entry -> restoreAttachment(context, entry, attachment));
            }
        }
    }

    /**
     * A decode failure is logged and dropped. An empty decode result applies nothing.
     */
    private static <T> void restoreAttachment(
            BodyAttachmentPasteContext context,
            BodyAttachmentBlueprintMappers.Entry<T> entry,
            BodyAttachmentBlueprintManifest.AttachmentEntry attachment
    ) {
        BodyAttachmentType<T> type = entry.type();
        try {
            Optional<T> value = entry.mapper().paste(context, attachment.data(), attachment.version());
            value.ifPresent(attachmentValue -> applyOrDefer(
                    context.level(),
                    context.targetBody(),
                    type,
                    attachmentValue
            ));
        } catch (RuntimeException exception) {
            Synaxis.LOGGER.warn(
                    "Failed to restore body attachment {} for blueprint body {}",
                    type.id(),
                    context.targetBody(),
                    exception
            );
        }
    }

    /**
     * Sets the value now if the body is loaded; otherwise it queues the value until the body's
     * ADDED event.
     */
    private static <T> void applyOrDefer(
            ServerLevel level,
            BodyId targetBody,
            BodyAttachmentType<T> type,
            T value
    ) {
        // Bodies not yet loaded get their attachment once the ADDED lifecycle event fires.
        if (!SynaxisPhysics.bodyLookup().isBodyLoaded(level, targetBody)) {
            // Queues the already-decoded value, so the later apply does not decode it a second
            // time.
            PENDING_RESTORES
                    .computeIfAbsent(level.dimension(), ignored -> new ConcurrentLinkedQueue<>())
                    .add(new PendingAttachmentRestore<>(targetBody, type, value));
            return;
        }
        // A failing set is logged instead of propagated, so the remaining attachments of the paste
        // still run.
        try {
            SynaxisPhysics.attachments().set(targetBody, type, value);
        } catch (RuntimeException exception) {
            Synaxis.LOGGER.warn(
                    "Failed to apply body attachment {} to blueprint body {}",
                    type.id(),
                    targetBody,
                    exception
            );
        }
    }

    /**
     * Applies, in queue order, every queued entry for bodyId in the level's dimension, and leaves
     * entries for other bodies in the queue.
     */
    private static void drainPendingRestores(ServerLevel level, BodyId bodyId) {
        Queue<PendingAttachmentRestore<?>> queue = PENDING_RESTORES.get(level.dimension());
        if (queue == null || queue.isEmpty()) {
            return;
        }

        // Visit each queued entry once; entries for other bodies are re-queued.
        int budget = queue.size();
        for (int i = 0; i < budget; i++) {
            PendingAttachmentRestore<?> pending = queue.poll();
            // Stops early if the queue runs out before the budget does.
            if (pending == null) {
                return;
            }
            if (!pending.bodyId().equals(bodyId)) {
                queue.add(pending);
                continue;
            }
            pending.apply();
        }
    }

    /**
     * Prefers the sub-level already placed under the ref's sub-level id, then falls back to the
     * session's mapping of the API ref. It is empty when both lookups give null.
     */
    private static Optional<UUID> mappedPlacedSubLevel(BlueprintPlaceSession session, SynaxisBlueprintSubLevelRef ref) {
        ServerSubLevel placedSubLevel = session.placedSubLevel(ref.subLevelId());
        if (placedSubLevel != null) {
            return Optional.of(placedSubLevel.getUniqueId());
        }
        return Optional.ofNullable(session.mapSubLevel(SableBlueprintRefs.toApi(ref)));
    }

    /**
     * Copies each value so that later changes to the source tag cannot reach the target. Null
     * values are skipped.
     */
    private static void copyInto(CompoundTag target, CompoundTag source) {
        for (String key : source.getAllKeys()) {
            Tag value = source.get(key);
            if (value != null) {
                target.put(key, value.copy());
            }
        }
    }

    /**
     * A deferred set, kept until the target body is added. apply logs failures rather than
     * throwing, so the drain loop keeps going.
     */
    private record PendingAttachmentRestore<T>(
            BodyId bodyId,
            BodyAttachmentType<T> type,
            T value
    ) {
        private void apply() {
            try {
                SynaxisPhysics.attachments().set(bodyId, type, value);
            } catch (RuntimeException exception) {
                Synaxis.LOGGER.warn(
                        "Failed to apply pending body attachment {} to blueprint body {}",
                        type.id(),
                        bodyId,
                        exception
                );
            }
        }
    }
}
