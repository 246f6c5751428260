/*
 * Snaps a hit point on one face of a unit block to the nearest point of a 3×3 grid on that face
 * (corners, edge midpoints and centre), and can also list the whole grid. Both public methods
 * first build a FacePlane for the face. A FacePlane turns a world point into two in-face
 * coordinates u and v, measured from the block's minimum corner, and turns a (u, v) pair back into
 * a world point on the face. Snap indices are vIndex * 3 + uIndex, so they run 0 to 8 row by row
 * with v as the row, and grid lists them in that same order.
 */
package com.brabefen.synaxis.compat.sableblueprint.weld;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public final class WeldFaceSnapper {

    /**
     * The three allowed positions along each in-face axis, in block units; index 1 is the middle
     * of the face.
     */
    private static final double[] SNAP_COORDS = {0.0, 0.5, 1.0};

    private WeldFaceSnapper() {
    }

    public static FaceSnap snap(
            BlockPos blockPos,
            Direction face,
            Vec3 hitLocation
    ) {
        Objects.requireNonNull(blockPos, "blockPos");
        Objects.requireNonNull(face, "face");
        Objects.requireNonNull(hitLocation, "hitLocation");

        FacePlane plane = plane(blockPos, face);
        // Clamping puts hits that lie slightly off the face, such as u = 1.0000001 from rounding,
        // on the nearest edge; the record stores these clamped values as u and v.
        double u = clamp01(plane.u(hitLocation));
        double v = clamp01(plane.v(hitLocation));
        int uIndex = nearestIndex(u);
        int vIndex = nearestIndex(v);
        double snappedU = SNAP_COORDS[uIndex];
        double snappedV = SNAP_COORDS[vIndex];

        // Example: u 0.8 and v 0.2 give uIndex 2 and vIndex 0, so the index is 2 and the point
        // lies at face coordinates (1.0, 0.0); the normal is the face's unit step vector.
        return new FaceSnap(
                blockPos,
                face,
                vIndex * 3 + uIndex,
                plane.point(snappedU, snappedV),
                new Vec3(face.getStepX(), face.getStepY(), face.getStepZ()),
                u,
                v,
                snappedU,
                snappedV
        );
    }

    /**
     * Each of the nine entries has its raw u and v equal to its snapped values, and List.copyOf
     * makes the returned list unmodifiable.
     */
    public static List<FaceSnap> grid(BlockPos blockPos, Direction face) {
        Objects.requireNonNull(blockPos, "blockPos");
        Objects.requireNonNull(face, "face");

        FacePlane plane = plane(blockPos, face);
        ArrayList<FaceSnap> points = new ArrayList<>(9);
        for (int vIndex = 0; vIndex < SNAP_COORDS.length; vIndex++) {
            for (int uIndex = 0; uIndex < SNAP_COORDS.length; uIndex++) {
                double u = SNAP_COORDS[uIndex];
                double v = SNAP_COORDS[vIndex];
                points.add(new FaceSnap(
                        blockPos,
                        face,
                        vIndex * 3 + uIndex,
                        plane.point(u, v),
                        new Vec3(face.getStepX(), face.getStepY(), face.getStepZ()),
                        u,
                        v,
                        u,
                        v
                ));
            }
        }
        return List.copyOf(points);
    }

    /**
     * Because the comparison is strict, ties go to the lower index: 0.25 is equally far from 0.0
     * and 0.5 and snaps to index 0, and 0.75 snaps to index 1.
     */
    private static int nearestIndex(double value) {
        int best = 0;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < SNAP_COORDS.length; i++) {
            double distance = Math.abs(value - SNAP_COORDS[i]);
            if (distance < bestDistance) {
                best = i;
                bestDistance = distance;
            }
        }
        return best;
    }

    private static double clamp01(double value) {
        if (value < 0.0) {
            return 0.0;
        }
        if (value > 1.0) {
            return 1.0;
        }
        return value;
    }

    /**
     * DOWN and UP use x and z as u and v, NORTH and SOUTH use x and y, and WEST and EAST use z and
     * y. The fixed coordinate is the block minimum for DOWN, NORTH and WEST, and the minimum + 1
     * for UP, SOUTH and EAST. The switch covers all six Direction constants.
     */
    private static FacePlane plane(BlockPos blockPos, Direction face) {
        double minX = blockPos.getX();
        double minY = blockPos.getY();
        double minZ = blockPos.getZ();

        return switch (face) {
            case DOWN -> new FacePlane(hit -> hit.x - minX, hit -> hit.z - minZ, (u, v) -> new Vec3(minX + u, minY, minZ + v));
            case UP -> new FacePlane(hit -> hit.x - minX, hit -> hit.z - minZ, (u, v) -> new Vec3(minX + u, minY + 1.0, minZ + v));
            case NORTH -> new FacePlane(hit -> hit.x - minX, hit -> hit.y - minY, (u, v) -> new Vec3(minX + u, minY + v, minZ));
            case SOUTH -> new FacePlane(hit -> hit.x - minX, hit -> hit.y - minY, (u, v) -> new Vec3(minX + u, minY + v, minZ + 1.0));
            case WEST -> new FacePlane(hit -> hit.z - minZ, hit -> hit.y - minY, (u, v) -> new Vec3(minX, minY + v, minZ + u));
            case EAST -> new FacePlane(hit -> hit.z - minZ, hit -> hit.y - minY, (u, v) -> new Vec3(minX + 1.0, minY + v, minZ + u));
        };
    }

    public record FaceSnap(
            BlockPos blockPos,
            Direction face,
            int index,
            Vec3 point,
            Vec3 normal,
            double u,
            double v,
            double snappedU,
            double snappedV
    ) {
    }

    /**
     * Holds the two projections from a world point to face coordinates together with their
     * inverse, so that snap and grid share one face mapping.
     */
    private record FacePlane(Coordinate u, Coordinate v, PointFactory pointFactory) {
        double u(Vec3 hit) {
            return u.coordinate(hit);
        }

        double v(Vec3 hit) {
            return v.coordinate(hit);
        }

        Vec3 point(double u, double v) {
            return pointFactory.point(u, v);
        }
    }

    @FunctionalInterface
    private interface Coordinate {
        double coordinate(Vec3 point);
    }

    @FunctionalInterface
    private interface PointFactory {
        Vec3 point(double u, double v);
    }
}
