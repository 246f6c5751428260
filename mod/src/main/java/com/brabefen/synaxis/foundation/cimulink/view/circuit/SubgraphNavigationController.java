/*
 * Tracks which nested circuit layer a viewer is looking at and turns that position into a
 * breadcrumb trail. openRoot turns navigation on at the root layer. While it is on, enter, goTo
 * and goBack move the path; while it is off, they do nothing, so openRoot has to come first.
 * goWorld turns navigation off and resets both the path and the root title. breadcrumbs reads the
 * shared flag, path and title to build a world entry, followed by one entry per layer when
 * navigation is on.
 */
package com.brabefen.synaxis.foundation.cimulink.view.circuit;

import com.brabefen.synaxis.foundation.cimulink.core.circuit.NodeId;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public final class SubgraphNavigationController {
    private static final Component DEFAULT_ROOT_TITLE = Component.literal("Circuit");

    private boolean active;
    private CircuitLayerPath path = CircuitLayerPath.root();
    private Component rootTitle = DEFAULT_ROOT_TITLE;

    public boolean active() {
        return active;
    }

    public CircuitLayerPath path() {
        return path;
    }

    public void openRoot(Component title) {
        active = true;
        path = CircuitLayerPath.root();
        setRootTitle(title);
    }

    public void setRootTitle(Component title) {
        // A null or blank title keeps the previous one, so openRoot without a usable title shows
        // whatever was set before, which is the default after goWorld.
        if (title != null && !title.getString().isBlank()) {
            rootTitle = title;
        }
    }

    public void enter(NodeId nodeId) {
        if (!active || nodeId == null) {
            return;
        }
        path = path.child(nodeId);
    }

    public void goTo(CircuitLayerPath nextPath) {
        if (!active || nextPath == null) {
            return;
        }
        path = nextPath;
    }

    public boolean goBack() {
        if (!active) {
            return false;
        }
        // At the root there is no parent, so the path stays unchanged and false is returned.
        return path.parent()
                .map(parent -> {
                    path = parent;
                    return true;
                })
                .orElse(false);
    }

    public void goWorld() {
        active = false;
        path = CircuitLayerPath.root();
        rootTitle = DEFAULT_ROOT_TITLE;
    }

    public List<BreadcrumbEntry> breadcrumbs(Component worldTitle) {
        Component safeWorld = worldTitle == null ? Component.literal("World") : worldTitle;
        List<BreadcrumbEntry> entries = new ArrayList<>();
        entries.add(BreadcrumbEntry.world(safeWorld, !active));
        if (!active) {
            return List.copyOf(entries);
        }
        // Example: a path with segments a then b yields World, root title, a, b, and only b is
        // marked current. Each crumb carries its prefix path, which is rebuilt step by step in
        // cursor.
        entries.add(BreadcrumbEntry.layer(rootTitle, CircuitLayerPath.root(), path.isRoot()));
        CircuitLayerPath cursor = CircuitLayerPath.root();
        for (NodeId segment : path.segments()) {
            cursor = cursor.child(segment);
            entries.add(BreadcrumbEntry.layer(Component.literal(segment.value()), cursor, cursor.equals(path)));
        }
        return List.copyOf(entries);
    }

    public record BreadcrumbEntry(Component label, CircuitLayerPath path, boolean world, boolean current) {
        private static BreadcrumbEntry world(Component label, boolean current) {
            return new BreadcrumbEntry(label, CircuitLayerPath.root(), true, current);
        }

        private static BreadcrumbEntry layer(Component label, CircuitLayerPath path, boolean current) {
            return new BreadcrumbEntry(label, path, false, current);
        }
    }
}
