// Stand-in for Catnip's net.createmod.catnip.outliner.Outliner: a plain replacement written from this program's callers.
package net.createmod.catnip.outliner;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.createmod.catnip.render.BindableTexture;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Client outlines keyed by a slot object. Showing again under the same slot replaces the shape and
 * resets its time to live; tickOutlines counts lives down and drops expired ones. Nothing is drawn.
 */
public class Outliner {
    private static final Outliner INSTANCE = new Outliner();
    private static final int DEFAULT_TTL = 1;

    private final Map<Object, Entry> outlines = Collections.synchronizedMap(new HashMap<>());

    public static Outliner getInstance() {
        return INSTANCE;
    }

    public OutlineParams showAABB(Object slot, AABB box) {
        return showAABB(slot, box, DEFAULT_TTL);
    }

    public OutlineParams showAABB(Object slot, AABB box, int ttl) {
        return put(slot, new Shape.Box(box), ttl);
    }

    public OutlineParams showLine(Object slot, Vec3 start, Vec3 end) {
        return put(slot, new Shape.Line(start, end), DEFAULT_TTL);
    }

    public void keep(Object slot) {
        Entry entry = outlines.get(slot);
        if (entry != null) {
            entry.ticksLeft = Math.max(entry.ticksLeft, DEFAULT_TTL);
        }
    }

    public void remove(Object slot) {
        outlines.remove(slot);
    }

    public boolean isShown(Object slot) {
        return outlines.containsKey(slot);
    }

    public Shape getShape(Object slot) {
        Entry entry = outlines.get(slot);
        return entry == null ? null : entry.shape;
    }

    public OutlineParams getParams(Object slot) {
        Entry entry = outlines.get(slot);
        return entry == null ? null : entry.params;
    }

    /** One client tick: every outline loses one tick of life; those at zero are dropped. */
    public void tickOutlines() {
        synchronized (outlines) {
            Iterator<Entry> it = outlines.values().iterator();
            while (it.hasNext()) {
                Entry entry = it.next();
                // An entry is dropped on the first tick its count goes below zero, so it vanishes
                // at once with no fade. Catnip's outliner instead keeps an expired outline for
                // several more ticks while it fades out.
                if (--entry.ticksLeft < 0) {
                    it.remove();
                }
            }
        }
    }

    private OutlineParams put(Object slot, Shape shape, int ttl) {
        synchronized (outlines) {
            Entry entry = outlines.get(slot);
            if (entry == null) {
                entry = new Entry(new OutlineParams());
                outlines.put(slot, entry);
            }
            entry.shape = shape;
            entry.ticksLeft = ttl;
            return entry.params;
        }
    }

    private static final class Entry {
        final OutlineParams params;
        Shape shape;
        int ticksLeft;

        Entry(OutlineParams params) {
            this.params = params;
        }
    }

    /** What an outline shows. */
    public sealed interface Shape {
        record Box(AABB box) implements Shape {
        }

        record Line(Vec3 start, Vec3 end) implements Shape {
        }
    }

    /** Look of one outline. */
    public static class OutlineParams {
        private int color = 0xFFFFFF;
        private float lineWidth = 1 / 32f;
        private BindableTexture faceTexture;

        public OutlineParams colored(int color) {
            this.color = color;
            return this;
        }

        public OutlineParams lineWidth(float width) {
            this.lineWidth = width;
            return this;
        }

        public OutlineParams withFaceTexture(BindableTexture texture) {
            this.faceTexture = texture;
            return this;
        }

        public int getColor() {
            return color;
        }

        public float getLineWidth() {
            return lineWidth;
        }

        public BindableTexture getFaceTexture() {
            return faceTexture;
        }
    }
}
