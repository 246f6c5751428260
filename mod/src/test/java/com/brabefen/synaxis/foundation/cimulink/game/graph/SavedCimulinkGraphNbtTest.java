/*
 * Checks that a graph of endpoint and link records, written to NBT and read back into a fresh
 * graph, keeps only live records and marks them for re-resolution. It builds three endpoints in
 * different states and connects three links. It then disconnects one link, tombstones one
 * endpoint, writes, reads, and compares the reloaded records. It also checks the reloaded graph's
 * body index and its per-endpoint link lookup.
 */
package com.brabefen.synaxis.foundation.cimulink.game.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointAddress;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointPortRef;
import com.brabefen.synaxis.foundation.physics.BodyId;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class SavedCimulinkGraphNbtTest {
    @Test
    void savedGraphReloadsLiveRecordsAsUnresolvedAndDropsTombstones() {
        // The sensor's address carries both a body and a structure id. The lamp reuses it without
        // the structure, so sensor and lamp sit on the same body.
        BodyId body = new BodyId(Level.OVERWORLD, UUID.randomUUID());
        EndpointAddress onBody = EndpointAddress.of(Level.OVERWORLD, new BlockPos(1, 64, -3))
                .withBody(Optional.of(body))
                .withStructure(Optional.of(UUID.randomUUID()));
        // The schema has an input with a default, a bundle output and a pose output, so port types
        // beyond plain scalars are written to NBT.
        ComponentSchema schema = ComponentSchema.of(
                List.of(PortDef.input("gain", SignalType.REAL, new SignalValue.Real(2.5))),
                List.of(PortDef.output("state", SignalType.bundle(Map.of("on", SignalType.BOOLEAN, "at", SignalType.VEC3))),
                        PortDef.output("pose", SignalType.POSE)));
        EndpointRecord sensor = new EndpointRecord(EndpointId.random(), onBody, EndpointRecordState.RESOLVED, Optional.of(schema), Optional.empty());
        EndpointRecord motor = new EndpointRecord(EndpointId.random(), EndpointAddress.of(Level.OVERWORLD, new BlockPos(0, 0, 0)),
                EndpointRecordState.UNLOADED, Optional.empty(), Optional.of(UUID.randomUUID()));
        EndpointRecord lamp = new EndpointRecord(EndpointId.random(), onBody.withStructure(Optional.empty()),
                EndpointRecordState.RESOLVED, Optional.empty(), Optional.empty());

        SavedCimulinkGraph graph = new SavedCimulinkGraph();
        // The graph starts from the three endpoints and no links.
        graph.replaceAll(List.of(sensor, motor, lamp), List.of());
        LinkRecord kept = graph.connect(EndpointPortRef.of(sensor.id(), "state"), EndpointPortRef.of(motor.id(), "in"));
        graph.connect(EndpointPortRef.of(sensor.id(), "pose"), EndpointPortRef.of(lamp.id(), "in"));
        // This link is made and then disconnected, so it must not reappear after reload.
        LinkRecord cut = graph.connect(EndpointPortRef.of(motor.id(), "out"), EndpointPortRef.of(sensor.id(), "gain"));
        graph.disconnect(cut.id());
        // Tombstoning the lamp also tombstones the link into it.
        assertEquals(List.of(lamp.id()), graph.tombstoneEndpoints(List.of(lamp.id())));

        CompoundTag tag = new CompoundTag();
        // The third argument of writeGraph is null here.
        CimulinkGraphNbt.writeGraph(tag, graph, null);
        SavedCimulinkGraph loaded = new SavedCimulinkGraph();
        loaded.replaceAll(CimulinkGraphNbt.readEndpoints(tag), CimulinkGraphNbt.readLinks(tag));

        // The resolved sensor comes back as sensor.unloaded(). The already-unloaded motor comes
        // back unchanged, and the tombstoned lamp is absent.
        assertEquals(List.of(sensor.unloaded(), motor), List.copyOf(loaded.endpointRecords()));
        // Only the sensor-to-motor link survives, rebuilt as pending with its id and ends kept.
        // The pose link went with the lamp, and the cut link was disconnected.
        assertEquals(List.of(LinkRecord.pending(kept.id(), kept.from(), kept.to())), List.copyOf(loaded.linkRecords()));
        // After reload only the sensor is indexed under the body, because the lamp that shared it
        // was tombstoned.
        assertEquals(List.of(sensor.id()), loaded.endpointIdsOnBody(body));
        // The lookup from the motor finds only the kept link, since the cut link that also touched
        // the motor is gone.
        assertEquals(List.of(kept.id()), loaded.linkRecordsTouching(motor.id()).stream().map(LinkRecord::id).toList());
    }
}
