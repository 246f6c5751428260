/*
 * Tracks what the circuit editor has selected: either an ordered set of node ids or a single link
 * key. Every node-selecting method clears the link, and selectLink clears the nodes. Insertion
 * order matters because the first id kept is reported as the primary node, and removals or renames
 * keep the remaining order.
 */
package com.brabefen.synaxis.content.blocks.circuit.legacy;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class EditorSelection {
    private final LinkedHashSet<String> nodeIds = new LinkedHashSet<>();
    private String linkKey;

    String primaryNodeId() {
        return nodeIds.isEmpty() ? null : nodeIds.getFirst();
    }

    /**
     * Returns a Set copy whose iteration order is not guaranteed; use nodeIdList when selection
     * order matters.
     */
    Set<String> nodeIds() {
        return Set.copyOf(nodeIds);
    }

    List<String> nodeIdList() {
        return List.copyOf(nodeIds);
    }

    int nodeCount() {
        return nodeIds.size();
    }

    boolean hasNodes() {
        return !nodeIds.isEmpty();
    }

    boolean hasMultipleNodes() {
        return nodeIds.size() > 1;
    }

    boolean containsNode(String nodeId) {
        return nodeIds.contains(nodeId);
    }

    String linkKey() {
        return linkKey;
    }

    void selectNode(String nodeId) {
        nodeIds.clear();
        // Null or blank ids leave the selection empty rather than being stored.
        if (nodeId != null && !nodeId.isBlank()) {
            nodeIds.add(nodeId);
        }
        linkKey = null;
    }

    void selectNodes(Collection<String> nextNodeIds) {
        nodeIds.clear();
        if (nextNodeIds != null) {
            // Null and blank ids are dropped, and repeated ids collapse to one entry at their
            // first position.
            nextNodeIds.stream()
                    .filter(id -> id != null && !id.isBlank())
                    .forEach(nodeIds::add);
        }
        linkKey = null;
    }

    void selectLink(String nextLinkKey) {
        nodeIds.clear();
        linkKey = nextLinkKey == null || nextLinkKey.isBlank() ? null : nextLinkKey;
    }

    void clearLink() {
        linkKey = null;
    }

    void clear() {
        nodeIds.clear();
        linkKey = null;
    }

    void removeNode(String nodeId) {
        nodeIds.remove(nodeId);
    }

    void renameNode(String previousId, String nextId) {
        if (previousId == null || nextId == null || !nodeIds.contains(previousId)) {
            return;
        }
        // Rebuilding keeps the renamed id at its old position; if nextId is already selected the
        // two merge, e.g. [a, b, c] renaming b to a gives [a, c].
        LinkedHashSet<String> renamed = new LinkedHashSet<>();
        for (String id : nodeIds) {
            renamed.add(Objects.equals(id, previousId) ? nextId : id);
        }
        nodeIds.clear();
        nodeIds.addAll(renamed);
    }
}
