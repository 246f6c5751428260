/*
 * Static entry point for the physics layer. Until register() runs, the service accessors return
 * EMPTY implementations and trackRedirectBus() returns null. register() builds one
 * SablePhysicsBackend around the shared PhysicsRuntime and wires a PhysicsTrackRedirectBus to it.
 * It registers both, points every static service field at the backend's services, and then gives
 * the runtime the backend's lookup and wake-up action. The convenience methods forward either to
 * the installed body lookup or to the runtime.
 */
package com.brabefen.synaxis.foundation.physics;

import com.brabefen.synaxis.foundation.physics.assembly.AssemblyAccess;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintAccess;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintGraphAccess;
import com.brabefen.synaxis.foundation.physics.constraint.topology.ConstraintTopologyEvents;
import com.brabefen.synaxis.foundation.physics.constraint.topology.ConstraintTopologyView;
import com.brabefen.synaxis.foundation.physics.event.PhysicsSubstepEvents;
import com.brabefen.synaxis.foundation.physics.redirect.PhysicsTrackRedirects;
import com.brabefen.synaxis.foundation.physics.sable.SablePhysicsBackend;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.joml.Vector3dc;

public final class SynaxisPhysics {
    /**
     * Created when the class loads and shared by all callers. It exists before register(), but its
     * body lookup and wake-up action are set only by register().
     */
    private static final PhysicsRuntime RUNTIME = new PhysicsRuntime();
    private static PhysicsBodyLookup bodyLookup = PhysicsBodyLookup.EMPTY;
    private static PhysicsSpatialQueries spatialQueries = PhysicsSpatialQueries.EMPTY;
    private static AssemblyAccess assembly = AssemblyAccess.EMPTY;
    private static ConstraintAccess constraints = ConstraintAccess.EMPTY;
    private static ConstraintGraphAccess constraintGraph = ConstraintGraphAccess.EMPTY;
    private static ConstraintTopologyView constraintTopology = ConstraintTopologyView.EMPTY;
    private static ConstraintTopologyEvents constraintTopologyEvents = ConstraintTopologyEvents.EMPTY;
    private static PhysicsSubstepEvents substepEvents = PhysicsSubstepEvents.EMPTY;
    private static PhysicsTrackRedirects trackRedirects = PhysicsTrackRedirects.EMPTY;
    /**
     * Null until register(); unlike the other service fields it has no EMPTY fallback.
     */
    private static PhysicsTrackRedirectBus trackRedirectBus;
    /**
     * Makes register() do its wiring at most once; later calls return immediately.
     */
    private static boolean registered;

    private SynaxisPhysics() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        // The flag is set before any wiring, so a later call returns immediately even if
        // construction or registration below throws.
        registered = true;
        SablePhysicsBackend backend = new SablePhysicsBackend(RUNTIME);
        // The bus is built from the backend, the runtime and the backend's constraint access
        // before either one is registered.
        PhysicsTrackRedirectBus redirects = new PhysicsTrackRedirectBus(backend, RUNTIME, backend.constraints());
        // The backend registers before the redirect bus, and the static fields are assigned only
        // after both registrations return.
        backend.register();
        redirects.register();
        // The backend object itself serves as the body lookup.
        bodyLookup = backend;
        spatialQueries = backend.spatialQueries();
        assembly = backend.assembly();
        constraints = backend.constraints();
        constraintGraph = backend.constraintGraph();
        constraintTopology = backend.constraintTopology();
        constraintTopologyEvents = backend.constraintTopologyEvents();
        substepEvents = backend.substepEvents();
        // The same bus instance is exposed both as the public PhysicsTrackRedirects and as the
        // package-private bus.
        trackRedirects = redirects;
        trackRedirectBus = redirects;
        // Connects the runtime last. wakeUp() below reaches the backend's wakeUp only through this
        // action.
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

    public static ConstraintTopologyView constraintTopology() {
        return constraintTopology;
    }

    public static ConstraintTopologyEvents constraintTopologyEvents() {
        return constraintTopologyEvents;
    }

    public static PhysicsSubstepEvents substepEvents() {
        return substepEvents;
    }

    public static PhysicsTrackRedirects trackRedirects() {
        return trackRedirects;
    }

    /**
     * The bodyAt and bodyOrGroundAt overloads forward to the lookup installed at call time, which
     * is PhysicsBodyLookup.EMPTY before register().
     */
    public static Optional<BodyId> bodyAt(Level level, BlockPos pos) {
        return bodyLookup.bodyAt(level, pos);
    }

    public static Optional<BodyId> bodyAt(Level level, Vector3dc pos) {
        return bodyLookup.bodyAt(level, pos);
    }

    public static BodyId bodyOrGroundAt(Level level, BlockPos pos) {
        return bodyLookup.bodyOrGroundAt(level, pos);
    }

    public static BodyId bodyOrGroundAt(Level level, Vector3dc pos) {
        return bodyLookup.bodyOrGroundAt(level, pos);
    }

    public static Optional<PhysicsBodyView> body(BodyId bodyId) {
        return bodyLookup.body(bodyId);
    }

    /**
     * Routed through the runtime rather than the lookup, so it uses the wake-up action set in
     * register().
     */
    public static void wakeUp(BodyId bodyId) {
        RUNTIME.wakeUp(bodyId);
    }

    /**
     * Also routed through the runtime, not through bodyLookup.
     */
    public static PhysicsBodyView readSelf(Level level, BlockPos pos) {
        return RUNTIME.readSelf(level, pos);
    }

    /**
     * Package-private; returns null before register().
     */
    static PhysicsTrackRedirectBus trackRedirectBus() {
        return trackRedirectBus;
    }
}
