package com.brabefen.synaxis.foundation.cimulink.core.component.builtin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

import org.junit.jupiter.api.Test;

class PidControllerConfigCodecTest {
    @Test
    void configWrittenToNbtAndReadBackIsEqual() {
        PidControllerConfig config = new PidControllerConfig(
                2.5, 0.25, 0.125,
                -3.0, 4.0,
                -0.5, 0.75,
                0.01,
                PidDerivativeMode.ERROR,
                PidAntiWindupMode.CONDITIONAL,
                0.2, 1.5, 0.5);

        Tag tag = PidControllerConfig.CODEC.encodeStart(NbtOps.INSTANCE, config).getOrThrow();
        assertInstanceOf(CompoundTag.class, tag);

        PidControllerConfig decoded = PidControllerConfig.CODEC.parse(NbtOps.INSTANCE, tag).getOrThrow();
        assertEquals(config, decoded);
    }

    @Test
    void missingFieldsReadAsTheDefaults() {
        PidControllerConfig decoded = PidControllerConfig.CODEC.parse(NbtOps.INSTANCE, new CompoundTag()).getOrThrow();
        assertEquals(PidControllerConfig.DEFAULT, decoded);
    }
}
