/*
 * Computes where an endpoint's port anchors sit inside its block, in block-local coordinates where
 * the cube spans 0 to 1 on each axis. column builds a frame from the facing (depth normal, right
 * and up axes) and shifts the block center toward the face opposite the facing. It then spreads
 * ports over columns of four along the right axis and over rows along the up axis. Inputs negate
 * the column offset, so inputs and outputs mirror each other across the up axis.
 */
package com.brabefen.synaxis.foundation.cimulink.view;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public final class CimulinkEndpointAnchorLayout {
    private static final double PLATE_THICKNESS = 3.0D / 16.0D;
    /**
     * This is 0.5 - 3/32 = 0.40625, so anchors sit at mid-thickness of a 3/16-thick plate lying on
     * the face opposite the facing.
     */
    private static final double FACE_CENTER_OFFSET = 0.5D - PLATE_THICKNESS / 2.0D;
    private static final int MAX_PORTS_PER_COLUMN = 4;

    private CimulinkEndpointAnchorLayout() {
    }

    public static List<CimulinkViewSnapshot.PortAnchorView> inputs(Direction facing, int count) {
        return column(facing, true, count);
    }

    public static List<CimulinkViewSnapshot.PortAnchorView> outputs(Direction facing, int count) {
        return column(facing, false, count);
    }

    private static List<CimulinkViewSnapshot.PortAnchorView> column(Direction facing, boolean input, int count) {
        var anchors = new ArrayList<CimulinkViewSnapshot.PortAnchorView>(Math.max(count, 0));
        if (count <= 0) {
            return anchors;
        }
        Vec3 center = new Vec3(0.5D, 0.5D, 0.5D);
        Vec3 normal = shapeDepthDirection(facing);
        Vec3 right = right(facing);
        Vec3 up = up(facing);
        for (int i = 0; i < count; i++) {
            double columnOffset = input ? -deltaX(i, count) : deltaX(i, count);
            double rowOffset = deltaY(i, count);
            Vec3 anchor = center
                .add(normal.scale(FACE_CENTER_OFFSET))
                .add(right.scale(columnOffset))
                .add(up.scale(rowOffset));
            anchors.add(new CimulinkViewSnapshot.PortAnchorView(anchor.x, anchor.y, anchor.z));
        }
        return anchors;
    }

    /**
     * Columns are index / 4 and step inward from 0.35 by 0.5 / (total / 4 + 1). With total 5, dx
     * is 0.25, so indexes 0 to 3 get 0.35 and index 4 gets 0.10. With total 4 the divisor is also
     * 2.
     */
    private static double deltaX(int index, int total) {
        int column = index / MAX_PORTS_PER_COLUMN;
        int columnCount = total / MAX_PORTS_PER_COLUMN + 1;
        double dx = 0.5D / columnCount;
        return 0.35D - column * dx;
    }

    // Rows are centered vertically; a trailing partial column spreads its ports over its own row count.
    private static double deltaY(int index, int total) {
        // For total 6, remainder is 2: indexes 0 to 3 use four rows with dy 0.25 (0.375 down to
        // -0.375), and indexes 4 and 5 use two rows with dy 0.5 (0.25 and -0.25).
        int remainder = total % MAX_PORTS_PER_COLUMN;
        int rowCount = index < total - remainder ? MAX_PORTS_PER_COLUMN : remainder;
        if (rowCount <= 0) {
            rowCount = MAX_PORTS_PER_COLUMN;
        }
        int row = index % MAX_PORTS_PER_COLUMN;
        double dy = 1.0D / rowCount;
        return (rowCount - 1) * dy / 2.0D - row * dy;
    }

    /**
     * Reference is UP for horizontal facings and NORTH for vertical ones, where UP would be
     * parallel; for NORTH facing, (0,1,0) x (0,0,-1) = (-1,0,0), so right is west and up comes out
     * as world up.
     */
    private static Vec3 right(Direction facing) {
        Vec3 reference = facing.getAxis() == Direction.Axis.Y
            ? directionVector(Direction.NORTH)
            : directionVector(Direction.UP);
        return reference.cross(directionVector(facing));
    }

    private static Vec3 up(Direction facing) {
        return directionVector(facing).cross(right(facing));
    }

    private static Vec3 shapeDepthDirection(Direction facing) {
        return directionVector(facing.getOpposite());
    }

    private static Vec3 directionVector(Direction direction) {
        return new Vec3(direction.getStepX(), direction.getStepY(), direction.getStepZ());
    }
}
