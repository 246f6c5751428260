// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.nodegraphtookit.gui.WireElement: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.nodegraphtookit.gui;

import com.lowdragmc.lowdraglib2.nodegraphtookit.model.wire.WireModel;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector2f;

/** The element of a wire, with the corner-rounding helper wire elements use. */
public class WireElement extends GraphElement<WireModel> {
    public WireElement(WireModel model) {
        super(model);
    }

    /**
     * The polyline with each inner corner replaced by a curve: the corner is cut radius before and
     * after it (at most half of each side) and bridged by a quadratic curve of segments steps.
     */
    protected static List<Vector2f> roundCorners(List<Vector2f> points, float radius, int segments) {
        if (points.size() < 3 || radius <= 0 || segments <= 0) {
            return List.copyOf(points);
        }
        var result = new ArrayList<Vector2f>();
        result.add(new Vector2f(points.get(0)));
        for (int i = 1; i < points.size() - 1; i++) {
            Vector2f previous = points.get(i - 1);
            Vector2f corner = points.get(i);
            Vector2f next = points.get(i + 1);
            float before = Math.min(radius, previous.distance(corner) / 2);
            float after = Math.min(radius, next.distance(corner) / 2);
            Vector2f start = towards(corner, previous, before);
            Vector2f end = towards(corner, next, after);
            for (int s = 0; s <= segments; s++) {
                float t = (float) s / segments;
                float u = 1 - t;
                result.add(new Vector2f(
                        u * u * start.x + 2 * u * t * corner.x + t * t * end.x,
                        u * u * start.y + 2 * u * t * corner.y + t * t * end.y));
            }
        }
        result.add(new Vector2f(points.get(points.size() - 1)));
        return result;
    }

    private static Vector2f towards(Vector2f from, Vector2f to, float distance) {
        float length = from.distance(to);
        if (length == 0) {
            return new Vector2f(from);
        }
        return new Vector2f(from).lerp(to, distance / length);
    }
}
