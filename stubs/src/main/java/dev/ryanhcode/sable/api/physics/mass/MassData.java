// Stand-in for Sable's dev.ryanhcode.sable.api.physics.mass.MassData: a plain replacement written from this program's callers.
package dev.ryanhcode.sable.api.physics.mass;

import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Mass properties of a body in its model space. {@link #recompute} derives them from the body's
 * cells, each a unit cube of {@link #DEFAULT_CELL_MASS}; the setters override them.
 */
public class MassData {
    public static final double DEFAULT_CELL_MASS = 1.0;

    private double mass;
    private final Vector3d centerOfMass = new Vector3d();
    private final Matrix3d inertiaTensor = new Matrix3d().zero();

    public double getMass() {
        return mass;
    }

    public Vector3dc getCenterOfMass() {
        return centerOfMass;
    }

    /** The inertia tensor about the center of mass. */
    public Matrix3dc getInertiaTensor() {
        return inertiaTensor;
    }

    public void setMass(double mass) {
        this.mass = mass;
    }

    public void setCenterOfMass(Vector3dc centerOfMass) {
        this.centerOfMass.set(centerOfMass);
    }

    public void setInertiaTensor(Matrix3dc inertiaTensor) {
        this.inertiaTensor.set(inertiaTensor);
    }

    /**
     * Mass, center of mass and inertia of unit cubes whose minimum corners are given as
     * {x, y, z} triples.
     */
    public MassData recompute(Iterable<int[]> cells) {
        double total = 0.0;
        Vector3d sum = new Vector3d();
        for (int[] c : cells) {
            total += DEFAULT_CELL_MASS;
            sum.add((c[0] + 0.5) * DEFAULT_CELL_MASS, (c[1] + 0.5) * DEFAULT_CELL_MASS, (c[2] + 0.5) * DEFAULT_CELL_MASS);
        }
        mass = total;
        inertiaTensor.zero();
        if (total <= 0.0) {
            centerOfMass.zero();
            return this;
        }
        centerOfMass.set(sum).div(total);
        // A unit cube about its own center has I = m/6 on each diagonal entry; each cube is moved
        // to the center of mass by the parallel axis rule.
        double xx = 0, yy = 0, zz = 0, xy = 0, xz = 0, yz = 0;
        for (int[] c : cells) {
            double m = DEFAULT_CELL_MASS;
            double dx = c[0] + 0.5 - centerOfMass.x;
            double dy = c[1] + 0.5 - centerOfMass.y;
            double dz = c[2] + 0.5 - centerOfMass.z;
            xx += m / 6.0 + m * (dy * dy + dz * dz);
            yy += m / 6.0 + m * (dx * dx + dz * dz);
            zz += m / 6.0 + m * (dx * dx + dy * dy);
            xy -= m * dx * dy;
            xz -= m * dx * dz;
            yz -= m * dy * dz;
        }
        inertiaTensor.set(xx, xy, xz, xy, yy, yz, xz, yz, zz);
        return this;
    }
}
