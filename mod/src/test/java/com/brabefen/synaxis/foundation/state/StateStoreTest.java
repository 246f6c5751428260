/*
 * Tests StateStore through one owner whose schema mixes persistent, runtime, synced, throttled,
 * validated and read-only fields. The tests cover three paths: saving to NBT and loading back,
 * change listeners together with throttled draining of dirty fields, and server-encoded deltas
 * applied on a client. Each field is bound to getter and setter ports on the owner, or to a getter
 * alone, so the store itself holds no copy of a bound value.
 */
package com.brabefen.synaxis.foundation.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.synaxis.foundation.blockentity.StubNetworkBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

class StateStoreTest {
    /**
     * Each key pairs an id with a default; the defaults of SPEED, SCRIPT, RUNNING and LIMIT match
     * the owner's initial atomics.
     */
    private static final StateKey<Double> SPEED = StateKey.doubleKey(rl("speed"), 1.0);
    /**
     * The script uses the chunked string codec with a 200 000-byte cap, so the 88 000-byte script
     * in the first test is split into chunks.
     */
    private static final StateKey<String> SCRIPT = StateKey.codec(rl("script"), SynaxisCodecs.chunkedUtf8String(200_000), "");
    private static final StateKey<Boolean> RUNNING = StateKey.bool(rl("running"), false);
    private static final StateKey<Integer> READINGS = StateKey.integer(rl("readings"), 0);
    private static final StateKey<Double> LIMIT = StateKey.doubleKey(rl("limit"), 0.0);

    private static ResourceLocation rl(String path) {
        return ResourceLocation.fromNamespaceAndPath("synaxis", path);
    }

    /** One block entity's state, wired as a NetworkBlockEntitySupport would define it. */
    private static final class Owner extends StubNetworkBlockEntity {
        final AtomicReference<Double> speed = new AtomicReference<>(1.0);
        final AtomicReference<String> script = new AtomicReference<>("");
        final AtomicReference<Boolean> running = new AtomicReference<>(false);
        /**
         * A plain int with no setter, because READINGS is bound read-only below; it starts at 7,
         * unlike the key's default of 0.
         */
        int readings = 7;
        final AtomicReference<Double> limit = new AtomicReference<>(0.0);
        /**
         * The store is built with this owner before the constructor defines the schema, so define
         * must run before any get or set.
         */
        final StateStore store = new StateStore(this);

        Owner(boolean clientSide) {
            super(clientSide);
            // The order of the field calls fixes the schema's field order, which the delta test
            // relies on: index 0 is SPEED and index 3 is READINGS.
            store.define(StateSchema.builder()
                    .field(SPEED).persistent().sync(SyncTarget.UI).throttle(5).bind(speed::get, speed::set)
                    .field(SCRIPT).persistent().bind(script::get, script::set)
                    .field(RUNNING).runtime().bind(running::get, running::set)
                    .field(READINGS).persistent().sync(SyncTarget.RENDER).readOnly(() -> readings)
                    .field(LIMIT).persistent().validate(v -> v >= 0.0).bind(limit::get, limit::set)
                    .build());
        }
    }

    @Test
    void persistentFieldsRoundTripThroughNbtAndOthersAreLeftAlone() {
        Owner saved = new Owner(false);
        String longScript = "print('x')\n".repeat(8_000); // 88 000 bytes: stored in chunks
        saved.store.set(SPEED, 2.5);
        saved.store.set(SCRIPT, longScript);
        saved.store.set(RUNNING, true);
        saved.readings = 42;
        CompoundTag tag = new CompoundTag();
        // Writes only the persistent fields; RUNNING is runtime and is left out.
        saved.store.writePersistent(tag, RegistryAccess.EMPTY);

        Owner loaded = new Owner(false);
        // A fresh owner is used so that each asserted value has to come from the tag and not from
        // shared state.
        loaded.store.readPersistent(tag, RegistryAccess.EMPTY);
        assertEquals(2.5, loaded.store.get(SPEED));
        assertEquals(longScript, loaded.store.get(SCRIPT));
        assertEquals(false, loaded.store.get(RUNNING), "runtime fields are not saved");
        // READINGS is persistent but has no setter, so loading skips it and the owner's 7
        // survives.
        assertEquals(7, loaded.store.get(READINGS), "a read-only field is skipped, not thrown on");

        CompoundTag onlySpeed = new CompoundTag();
        // The filter limits the write to SPEED, so the fields compound under the root tag holds
        // exactly one entry.
        saved.store.writePersistent(onlySpeed, RegistryAccess.EMPTY, key -> key.equals(SPEED));
        assertEquals(1, onlySpeed.getCompound(StateStore.ROOT_TAG).getCompound("fields").size());
        // A key that was never defined is rejected rather than answered with its default.
        assertThrows(IllegalArgumentException.class, () -> saved.store.get(StateKey.doubleKey(rl("unknown"), 0.0)));
    }

    @Test
    void listenersFireOnlyOnChangeAndDirtyFieldsDrainByThrottle() throws Exception {
        Owner owner = new Owner(false);
        List<Double> seen = new ArrayList<>();
        // listen delivers the current value at once, which is the first 1.0; setting the same 1.0
        // again fires nothing.
        AutoCloseable handle = owner.store.listen(SPEED, seen::add);
        owner.store.set(SPEED, 1.0);
        owner.store.set(SPEED, 3.0);
        handle.close();
        // The handle is closed by now, so 4.0 is not recorded.
        owner.store.set(SPEED, 4.0);
        assertEquals(List.of(1.0, 3.0), seen, "the initial value, then only the real change");

        // SPEED was changed above, so it drains at tick 100; READINGS is never marked dirty here
        // and so does not appear.
        assertEquals(List.of(SPEED), owner.store.drainDirtyFields(100).stream().map(StateField::key).toList());
        owner.store.markDirty(SPEED);
        // The last drain was at tick 100 and the throttle is 5, so tick 104 is too soon and tick
        // 105 releases the field.
        assertTrue(owner.store.drainDirtyFields(104).isEmpty(), "throttled for 5 ticks");
        assertEquals(1, owner.store.drainDirtyFields(105).size());
    }

    @Test
    void syncedDeltasSetWritableFieldsAndOnlyReplicateReadOnlyOnesOnTheClient() {
        Owner server = new Owner(false);
        server.store.set(SPEED, 6.0);
        server.readings = 99;
        var fields = server.store.schema().fields();
        // Encodes SPEED (index 0) and READINGS (index 1 of the schema's read-only pair, index 3
        // overall) from the server's current values.
        var deltas = server.store.encodeFields(List.of(fields.get(0), fields.get(3)), RegistryAccess.EMPTY);

        Owner client = new Owner(true);
        List<Integer> renders = new ArrayList<>();
        // Passing false skips the initial delivery, so the list later holds only the replicated
        // 99.
        client.store.listen(READINGS, renders::add, false);
        client.store.applyEncodedFields(deltas, RegistryAccess.EMPTY);
        assertEquals(6.0, client.speed.get(), "a writable field is set through its port");
        assertEquals(99, client.store.get(READINGS), "a read-only field is served from the replica");
        // The client's own int is untouched because a read-only field has no setter; the store
        // answers from its replica instead.
        assertEquals(7, client.readings);
        assertEquals(List.of(99), renders);
    }

}
