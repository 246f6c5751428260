/*
 * Turns a port on a Cimulink endpoint into a world-space position and facing direction for
 * rendering at a given partial tick. The lookup overloads, by endpoint id plus port name or by a
 * visible port, both end in the endpoint-and-port overload. That overload picks a physics render
 * view for the endpoint and maps the block-local anchor and facing through it. A null argument, a
 * missing endpoint or port, or no loaded client level gives an empty Optional rather than an
 * exception.
 */
package com.brabefen.synaxis.foundation.cimulink.view.client;

import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.cimulink.view.CimulinkViewSnapshot;
import com.brabefen.synaxis.foundation.physics.render.PhysicsRenderView;
import com.brabefen.synaxis.foundation.physics.render.SynaxisClientPhysics;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public final class CimulinkRenderAnchorResolver {
    private CimulinkRenderAnchorResolver() {
    }

    public static Optional<ResolvedPortAnchor> resolve(
            CimulinkViewSnapshot snapshot,
            EndpointId endpointId,
            String portName,
            float partialTicks
    ) {
        if (snapshot == null || endpointId == null || portName == null) {
            return Optional.empty();
        }
        // Port names must match exactly across all of the endpoint's ports; if two ports share a
        // name, the first one in allPorts is used.
        return snapshot.endpoint(endpointId).flatMap(endpoint -> endpoint.allPorts().stream()
                .filter(port -> port.name().equals(portName))
                .findFirst()
                .flatMap(port -> resolve(snapshot, endpoint, port, partialTicks)));
    }

    public static Optional<ResolvedPortAnchor> resolve(
            CimulinkViewSnapshot snapshot,
            ClientCimulinkViewStore.VisiblePort visiblePort,
            float partialTicks
    ) {
        if (snapshot == null || visiblePort == null) {
            return Optional.empty();
        }
        return resolve(snapshot, visiblePort.endpoint(), visiblePort.port(), partialTicks);
    }

    public static Optional<ResolvedPortAnchor> resolve(
            CimulinkViewSnapshot snapshot,
            CimulinkViewSnapshot.EndpointSummary endpoint,
            CimulinkViewSnapshot.PortSummary port,
            float partialTicks
    ) {
        if (snapshot == null || endpoint == null || port == null) {
            return Optional.empty();
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null) {
            return Optional.empty();
        }

        // Tries the render view of the endpoint's physics body first, then a view looked up by the
        // block position, and otherwise falls back to readSelfRender at that position.
        PhysicsRenderView renderView = endpoint.bodyId()
                .flatMap(bodyId -> SynaxisClientPhysics.readRender(bodyId, partialTicks))
                .or(() -> SynaxisClientPhysics.readRender(minecraft.level, endpoint.pos(), partialTicks))
                .orElseGet(() -> SynaxisClientPhysics.readSelfRender(minecraft.level, endpoint.pos(), partialTicks));

        // The port anchor is an offset from the block corner: pos (10, 64, -3) with anchor (0.5,
        // 0.5, 1.0) gives (10.5, 64.5, -2.0) before it is transformed.
        Vector3d localAnchor = new Vector3d(
                endpoint.pos().getX() + port.anchor().x(),
                endpoint.pos().getY() + port.anchor().y(),
                endpoint.pos().getZ() + port.anchor().z()
        );
        Vector3d localNormal = new Vector3d(
                endpoint.facing().getStepX(),
                endpoint.facing().getStepY(),
                endpoint.facing().getStepZ()
        );
        Vector3d worldAnchor = renderView.modelToWorldPosition(localAnchor, new Vector3d());
        Vector3d worldNormal = renderView.localToWorldDirection(localNormal, new Vector3d());
        // A direction that shrinks to almost nothing under the transform can't be normalized
        // usefully, so the untransformed facing is used instead.
        if (worldNormal.lengthSquared() < 1.0e-12) {
            worldNormal.set(localNormal);
        }
        return Optional.of(new ResolvedPortAnchor(
                endpoint,
                port,
                new Vec3(worldAnchor.x, worldAnchor.y, worldAnchor.z),
                new Vec3(worldNormal.x, worldNormal.y, worldNormal.z).normalize()
        ));
    }

    public record ResolvedPortAnchor(
            CimulinkViewSnapshot.EndpointSummary endpoint,
            CimulinkViewSnapshot.PortSummary port,
            Vec3 worldPos,
            Vec3 worldNormal
    ) {
    }
}
