/*
 * A process-wide static entry point to the physics layer. Every accessor starts as an EMPTY
 * implementation and is replaced once by register(). That method builds the Sable backend around
 * the shared runtime, wires a track-redirect bus to it, and publishes the backend's sub-services.
 * The bodyAt, bodyOrGroundAt, body and liveBodies helpers forward to the current body lookup.
 * wakeUp and readSelf go through the runtime, which only receives the backend at the end of
 * register().
 */
package com.brabefen.synaxis.foundation.physics;

import com.brabefen.synaxis.foundation.physics.assembly.AssemblyAccess;
import com.brabefen.synaxis.foundation.physics.attachment.BodyAttachmentAccess;
import com.brabefen.synaxis.foundation.physics.chunk.BodyChunkAccess;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintAccess;
import com.brabefen.synaxis.foundation.physics.constraint.graph.ConstraintGraphAccess;
import com.brabefen.synaxis.foundation.physics.constraint.topology.ConstraintTopologyEvents;
import com.brabefen.synaxis.foundation.physics.constraint.topology.ConstraintTopologyView;
import com.brabefen.synaxis.foundation.physics.editor.PhysicsEditorAccess;
import com.brabefen.synaxis.foundation.physics.event.PhysicsBodyLifecycleEvents;
import com.brabefen.synaxis.foundation.physics.event.PhysicsSubstepEvents;
import com.brabefen.synaxis.foundation.physics.nocontact.NoContactAccess;
import com.brabefen.synaxis.foundation.physics.redirect.PhysicsTrackRedirects;
import com.brabefen.synaxis.foundation.physics.sable.SablePhysicsBackend;
import com.brabefen.synaxis.foundation.physics.tracking.BodyTrackingAccess;

import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class SynaxisPhysics {
    /**
     * Created eagerly and never replaced, so a reference taken from runtime() before register()
     * stays valid afterward.
     */
    private static final PhysicsRuntime RUNTIME = new PhysicsRuntime();
    /**
     * These static fields are plain, non-volatile references written once in register(). Until
     * then they hold EMPTY objects rather than null.
     */
    private static PhysicsBodyLookup bodyLookup = PhysicsBodyLookup.EMPTY;
    private static PhysicsSpatialQueries spatialQueries = PhysicsSpatialQueries.EMPTY;
    private static AssemblyAccess assembly = AssemblyAccess.EMPTY;
    private static ConstraintAccess constraints = ConstraintAccess.EMPTY;
    private static ConstraintGraphAccess constraintGraph = ConstraintGraphAccess.EMPTY;
    private static NoContactAccess noContacts = NoContactAccess.EMPTY;
    private static ConstraintTopologyView constraintTopology = ConstraintTopologyView.EMPTY;
    private static ConstraintTopologyEvents constraintTopologyEvents = ConstraintTopologyEvents.EMPTY;
    private static PhysicsEditorAccess editor = PhysicsEditorAccess.EMPTY;
    private static PhysicsBodyLifecycleEvents bodyLifecycleEvents = PhysicsBodyLifecycleEvents.EMPTY;
    private static PhysicsSubstepEvents substepEvents = PhysicsSubstepEvents.EMPTY;
    private static PhysicsTrackRedirects trackRedirects = PhysicsTrackRedirects.EMPTY;
    private static BodyAttachmentAccess attachments = BodyAttachmentAccess.EMPTY;
    private static BodyChunkAccess bodyChunks = BodyChunkAccess.EMPTY;
    private static BodyTrackingAccess bodyTracking = BodyTrackingAccess.EMPTY;
    /**
     * Unlike the other fields, this one has no EMPTY default and stays null until register() runs.
     */
    private static PhysicsTrackRedirectBus trackRedirectBus;
    private static boolean registered;

    private SynaxisPhysics() {
    }

    public static void register() {
        // Repeat calls return at once, so the backend and bus are built only once. The flag is set
        // before any wiring, so a call that throws partway through is not retried.
        if (registered) {
            return;
        }
        registered = true;

        SablePhysicsBackend backend = new SablePhysicsBackend(RUNTIME);
        // The bus is given the backend, the runtime and the backend's constraint access at
        // construction, before either of them is registered.
        PhysicsTrackRedirectBus redirects = new PhysicsTrackRedirectBus(backend, RUNTIME, backend.constraints());
        // The backend registers before the bus, and both register before any static field changes,
        // so the accessors keep returning EMPTY objects until both register calls return.
        backend.register();
        redirects.register();
        bodyLookup = backend;
        spatialQueries = backend.spatialQueries();
        assembly = backend.assembly();
        constraints = backend.constraints();
        constraintGraph = backend.constraintGraph();
        noContacts = backend.noContacts();
        constraintTopology = backend.constraintTopology();
        constraintTopologyEvents = backend.constraintTopologyEvents();
        editor = backend.editor();
        bodyLifecycleEvents = backend.bodyLifecycleEvents();
        substepEvents = backend.substepEvents();
        // The same bus object is exposed publicly as PhysicsTrackRedirects and package-privately
        // through trackRedirectBus().
        trackRedirects = redirects;
        attachments = backend.attachments();
        bodyChunks = backend.bodyChunks();
        bodyTracking = backend.bodyTracking();
        trackRedirectBus = redirects;
        // Runtime wiring comes last. wakeUp(BodyId) and readSelf rely on the runtime, which gets
        // the backend as its lookup and the backend's wakeUp as its wake action only here.
        RUNTIME.setBodyLookup(backend);
        RUNTIME.setWakeUpAction(backend::wakeUp);
    }

    public static PhysicsRuntime runtime() {
        return RUNTIME;
    }

    public static PhysicsBodyLookup bodyLookup() {
        return bodyLookup;
    }

    public static AssemblyAccess assembly() {
        return assembly;
    }

    public static PhysicsSpatialQueries spatialQueries() {
        return spatialQueries;
    }

    public static ConstraintAccess constraints() {
        return constraints;
    }

    public static ConstraintGraphAccess constraintGraph() {
        return constraintGraph;
    }

    public static NoContactAccess noContacts() {
        return noContacts;
    }

    public static ConstraintTopologyView constraintTopology() {
        return constraintTopology;
    }

    public static ConstraintTopologyEvents constraintTopologyEvents() {
        return constraintTopologyEvents;
    }

    public static PhysicsEditorAccess editor() {
        return editor;
    }

    public static PhysicsBodyLifecycleEvents bodyLifecycleEvents() {
        return bodyLifecycleEvents;
    }

    public static PhysicsSubstepEvents substepEvents() {
        return substepEvents;
    }

    public static PhysicsTrackRedirects trackRedirects() {
        return trackRedirects;
    }

    public static BodyAttachmentAccess attachments() {
        return attachments;
    }

    public static BodyChunkAccess bodyChunks() {
        return bodyChunks;
    }

    public static BodyTrackingAccess bodyTracking() {
        return bodyTracking;
    }

    /**
     * Each lookup reads the field at call time, so it switches from the EMPTY lookup to the
     * backend once register() has run.
     */
    public static Optional<BodyId> bodyAt(Level level, BlockPos pos) {
        return bodyLookup.bodyAt(level, pos);
    }

    public static Optional<BodyId> bodyAt(Level level, org.joml.Vector3dc pos) {
        return bodyLookup.bodyAt(level, pos);
    }

    public static BodyId bodyOrGroundAt(Level level, BlockPos pos) {
        return bodyLookup.bodyOrGroundAt(level, pos);
    }

    public static BodyId bodyOrGroundAt(Level level, org.joml.Vector3dc pos) {
        return bodyLookup.bodyOrGroundAt(level, pos);
    }

    public static Optional<PhysicsBodyView> body(BodyId bodyId) {
        return bodyLookup.body(bodyId);
    }

    public static Set<BodyId> liveBodies(Level level) {
        return bodyLookup.liveBodies(level);
    }

    /**
     * Goes through the runtime rather than the backend directly, using the wake-up action set in
     * register().
     */
    public static void wakeUp(BodyId bodyId) {
        RUNTIME.wakeUp(bodyId);
    }

    public static PhysicsBodyView readSelf(Level level, BlockPos pos) {
        return RUNTIME.readSelf(level, pos);
    }

    /**
     * Package-private, and returns null if register() has not run.
     */
    static PhysicsTrackRedirectBus trackRedirectBus() {
        return trackRedirectBus;
    }
}
