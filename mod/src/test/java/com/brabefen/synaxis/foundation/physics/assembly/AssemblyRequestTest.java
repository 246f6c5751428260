package com.brabefen.synaxis.foundation.physics.assembly;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

class AssemblyRequestTest {

    @Test
    void requestRetainsTheBoxOfItsBlocksAndRefusesAnEmptySet() {
        BlockPos a = new BlockPos(4, 70, -2);
        BlockPos b = new BlockPos(-1, 72, 5);

        AssemblyRequest request = AssemblyRequest.of(a, List.of(a, b, a));

        assertEquals(List.of(a, b), List.copyOf(request.blocks()));
        assertEquals(new BlockVolume(new BlockPos(-1, 70, -2), new BlockPos(4, 72, 5)), request.retainedVolume());
        assertThrows(IllegalArgumentException.class, () -> AssemblyRequest.of(a, List.of()));
    }
}
