/*
 * Checks the redstone control proxy of a stub block entity with two slots: a numeric thrust slot
 * with suggested range 0 to 10 and a chosen group policy, and a boolean brake slot. Each test adds
 * channels that listen on sides through a curve, feeds signal strengths with acceptDirect and
 * reads the values the slots deliver to their recording lists. The tests cover summing versus
 * taking the latest channel, negation, channel removal, client-side proxies and a persistent round
 * trip.
 */
package com.brabefen.synaxis.foundation.redstone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.synaxis.foundation.blockentity.StubNetworkBlockEntity;
import com.brabefen.synaxis.foundation.state.StateKey;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

/** Redstone slots as a block entity's proxy drives them: curves, negation and group policies. */
class RedstoneControlProxyTest {
    /**
     * Every value a slot delivers is appended in order, so each list is the full history of
     * deliveries.
     */
    private final List<Double> thrust = new ArrayList<>();
    private final List<Boolean> brake = new ArrayList<>();

    /**
     * Thrust is slot 0 and brake slot 1, the order the tests index them by; the client flag sets
     * the stub's side.
     */
    private RedstoneControlProxy proxy(boolean clientSide, RedstoneGroupPolicy policy) {
        RedstoneControlProxy proxy = new RedstoneControlProxy(new StubNetworkBlockEntity(clientSide));
        RedstoneControlProxy.Builder builder = RedstoneControlProxy.builder();
        builder.doubleSlot("thrust", StateKey.doubleKey(ResourceLocation.fromNamespaceAndPath("synaxis", "thrust"), 0.0), thrust::add)
                .suggestedRange(0.0, 10.0).policy(policy);
        builder.booleanSlot("brake", StateKey.bool(ResourceLocation.fromNamespaceAndPath("synaxis", "brake"), false), brake::add);
        proxy.define(builder.build());
        return proxy;
    }

    /**
     * Adds a channel to the slot and enables its side input with the given side mask and curve.
     */
    private static RedstoneInputConfig sideChannel(RedstoneSlot slot, RedstoneSideMask mask, RedstoneCurve curve) {
        RedstoneInputConfig side = slot.addChannel().side();
        side.setSideMask(mask);
        side.setEnabled(true);
        side.setCurve(curve);
        return side;
    }

    @Test
    void sumAddsEveryEnabledChannelWhileExclusiveTakesTheLatest() {
        RedstoneControlProxy sum = proxy(false, RedstoneGroupPolicy.SUM);
        RedstoneSlot slot = sum.slots().get(0);
        sideChannel(slot, RedstoneSideMask.NORTH, RedstoneCurve.LINEAR);
        sideChannel(slot, RedstoneSideMask.ALL, RedstoneCurve.POWER_1_5);
        sum.acceptDirect(6, Direction.NORTH); // 10 * 0.4 + 10 * 0.4^1.5
        sum.acceptDirect(15, Direction.SOUTH); // only the ALL channel hears south: 4 + 10
        // The second delivery sums the north channel's kept value 4 with the ALL channel's 10 from
        // strength 15, so a channel keeps its last input while another side changes.
        assertEquals(List.of(4.0 + 10.0 * Math.pow(0.4, 1.5), 14.0), thrust);

        thrust.clear();
        RedstoneControlProxy exclusive = proxy(false, RedstoneGroupPolicy.EXCLUSIVE);
        RedstoneSlot single = exclusive.slots().get(0);
        sideChannel(single, RedstoneSideMask.EAST, RedstoneCurve.LINEAR);
        // A maximum of -10 maps full strength to -10.
        sideChannel(single, RedstoneSideMask.WEST, RedstoneCurve.EXP).setMax(-10.0); // maps downward
        exclusive.acceptDirect(15, Direction.EAST);
        exclusive.acceptDirect(15, Direction.WEST);
        single.removeChannel(0);
        exclusive.acceptDirect(15, Direction.EAST); // a removed channel hears nothing
        // East then west each deliver their own full value; after channel 0 is removed the east
        // signal delivers nothing, so only two values are recorded.
        assertEquals(List.of(10.0, -10.0), thrust);

        RedstoneControlProxy client = proxy(true, RedstoneGroupPolicy.SUM);
        sideChannel(client.slots().get(0), RedstoneSideMask.ALL, RedstoneCurve.LINEAR);
        thrust.clear();
        client.acceptDirect(15, Direction.UP);
        assertTrue(thrust.isEmpty(), "clients do not apply redstone");
    }

    @Test
    void negateFlipsBooleanSlotsOnlyAndSettingsSurviveAPersistentRoundTrip() {
        RedstoneControlProxy proxy = proxy(false, RedstoneGroupPolicy.SUM);
        RedstoneSlot brakeSlot = proxy.slots().get(1);
        sideChannel(brakeSlot, RedstoneSideMask.UP, RedstoneCurve.LINEAR);
        brakeSlot.channel(0).setNegate(true);
        RedstoneSlot thrustSlot = proxy.slots().get(0);
        sideChannel(thrustSlot, RedstoneSideMask.DOWN, RedstoneCurve.LINEAR);
        sideChannel(thrustSlot, RedstoneSideMask.UP, RedstoneCurve.EXP);
        // Removing channel 0 leaves its position empty, so the UP channel is still addressed as
        // channel 1.
        thrustSlot.removeChannel(0);
        thrustSlot.channel(1).setNegate(true);
        // Strength 0 from above: the negated brake reads full and delivers true, while the negated
        // thrust channel still maps 0 to 0.
        proxy.acceptDirect(0, Direction.UP);
        assertEquals(List.of(true), brake, "signal 0 negated reads as 1 -> true");
        assertEquals(List.of(0.0), thrust, "numeric slots ignore negate");

        CompoundTag saved = new CompoundTag();
        proxy.writePersistent(saved, RegistryAccess.EMPTY);
        brake.clear();
        thrust.clear();
        // Built with EXCLUSIVE so that reading back SUM shows the saved policy replaced the
        // builder's.
        RedstoneControlProxy restored = proxy(false, RedstoneGroupPolicy.EXCLUSIVE);
        restored.readPersistent(saved, RegistryAccess.EMPTY);
        RedstoneSlot restoredThrust = restored.slots().get(0);
        assertEquals(RedstoneGroupPolicy.SUM, restoredThrust.policy());
        assertFalse(restoredThrust.channel(0).active(), "channel positions are kept");
        assertEquals(RedstoneCurve.EXP, restoredThrust.channel(1).side().curve());
        // After the round trip, strength 15 from above gives false on the negated brake and 10
        // through the EXP curve on thrust.
        restored.acceptDirect(15, Direction.UP);
        assertEquals(List.of(false), brake);
        assertEquals(List.of(10.0), thrust);
    }
}
