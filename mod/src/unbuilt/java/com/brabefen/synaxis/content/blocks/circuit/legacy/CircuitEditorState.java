/*
 * Holds the editable draft behind the circuit graph canvas. The draft is a list of canvas
 * components, a list of links between their endpoints, and the selection, clipboard, move and
 * resize previews and any half-drawn link. load fills the lists from a CircuitBlueprint, and
 * blueprint() rebuilds one from them; dirty() compares that rebuilt blueprint with the committed
 * baseline. Each editing action ends in markEdited or refresh, and both run every registered
 * refresher so views can redraw. Applying takes two steps: beginApply snapshots the draft, then
 * acceptApply makes the snapshot the baseline, or rejectApply only reports the failure.
 */
package com.brabefen.synaxis.content.blocks.circuit.legacy;

import com.brabefen.synaxis.content.blocks.circuit.CircuitBlockEntity;
import com.brabefen.synaxis.foundation.cimulink.core.CimulinkNames;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.CircuitDefinition;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.LinkDef;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.NodeDef;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.NodeId;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.PortRef;
import com.brabefen.synaxis.foundation.cimulink.core.component.CircuitComponentConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.CircuitComponentType;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentType;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.RealConstantConfig;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.cimulink.game.circuit.CircuitBlueprint;
import com.brabefen.synaxis.foundation.cimulink.game.circuit.GraphLayout;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes;
import com.brabefen.synaxis.foundation.cimulink.view.graphcanvas.GraphCanvasGridRect;
import com.brabefen.synaxis.foundation.cimulink.view.graphcanvas.GraphCanvasModel;
import com.brabefen.synaxis.foundation.cimulink.view.graphcanvas.GraphCanvasMovePreview;
import com.brabefen.synaxis.foundation.cimulink.view.graphcanvas.GraphCanvasPortPosition;
import com.brabefen.synaxis.foundation.cimulink.view.graphcanvas.GraphCanvasResizePreview;
import com.brabefen.synaxis.foundation.cimulink.view.graphcanvas.GraphCanvasViewport;
import com.brabefen.synaxis.foundation.ui.SynaxisUiText;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/**
 * Implements the canvas model so the generic graph canvas can read nodes, links and previews and
 * send clicks and drags back here. Most interface methods are thin wrappers that delegate to the
 * package-private editor methods of the same meaning.
 */
public final class CircuitEditorState
        implements GraphCanvasModel<CanvasComponent, CanvasLink, EndpointRef> {

    /**
     * Callbacks run by refresh. They are registered through addRefresh and never removed here.
     */
    private final List<Runnable> refreshers = new ArrayList<>();
    /**
     * Order matters. load adds public inputs, then public outputs, then nodes. component(id)
     * returns the first match, and blueprint() emits definitions in this order.
     */
    private final List<CanvasComponent> components = new ArrayList<>();
    /**
     * Every link built by normalizedLink runs from an output endpoint to an input endpoint.
     * clickPort replaces any link already feeding the same input.
     */
    private final List<CanvasLink> links = new ArrayList<>();
    /**
     * The viewport centre, divided by 48 units per grid cell, decides where new and imported
     * components first try to go.
     */
    private final GraphCanvasViewport viewport = new GraphCanvasViewport(
            CircuitEditorMetrics.contentWidth(),
            CircuitEditorMetrics.contentHeight());

    /**
     * Baseline that dirty() compares against. It is replaced by a committed load and by
     * acceptApply, and revert reloads it.
     */
    private CircuitBlueprint committed = CircuitBlueprint.empty();
    private String name = "Circuit";
    /**
     * Default value for newly added real constants. select, openConfig, applyConfig and load copy
     * a real constant's value into it.
     */
    private double realValue = 1.0;
    private Component status = SynaxisUiText.text("circuit.status.loaded_local_draft");
    private final EditorSelection selection = new EditorSelection();
    private CircuitClipboard clipboard = CircuitClipboard.empty();
    /**
     * Id of the component whose config view is open, or null when none is open. The two anchors
     * below record where it was opened.
     */
    private String configComponentId;
    private float configAnchorX = 8f;
    private float configAnchorY = 8f;
    /**
     * Endpoint chosen by the first click of a link gesture, or by picking up or resetting a link.
     * It is null when no link is being drawn.
     */
    private EndpointRef activeLink;
    private GraphCanvasMovePreview movePreview;
    private GraphCanvasResizePreview resizePreview;
    /**
     * applyPending is true between beginApply and acceptApply or rejectApply. pendingApply is the
     * draft captured at beginApply.
     */
    private boolean applyPending;
    private CircuitBlueprint pendingApply;
    /**
     * Next numeric suffix for generated ids. Loading, renaming and copying keep it above any
     * trailing number already in use, so uniqueId usually succeeds on its first try.
     */
    private int sequence = 1;

    /**
     * The load commits, so the initial draft becomes the baseline and does not start out dirty.
     */
    CircuitEditorState(CircuitBlueprint initial) {
        load(initial, true, SynaxisUiText.text("circuit.status.loaded_local_draft"));
    }

    /**
     * Rebuilds a blueprint from the canvas lists. Public ports become PortDefs whose layout
     * entries use prefixed layout ids, so input "a" is stored under "public_input_a" and cannot
     * collide with a node named "a". Real constants and other components become NodeDefs keyed by
     * their own id.
     */
    CircuitBlueprint blueprint() {
        var inputs = new ArrayList<PortDef>();
        var outputs = new ArrayList<PortDef>();
        var nodes = new ArrayList<NodeDef>();
        var positions = new LinkedHashMap<NodeId, GraphLayout.Position>();
        var sizes = new LinkedHashMap<NodeId, GraphLayout.Size>();
        var summaries = new LinkedHashMap<NodeId, String>();
        var linkWaypoints = new LinkedHashMap<String, List<GraphLayout.Position>>();

        for (CanvasComponent component : components) {
            switch (component.kind) {
                case PUBLIC_INPUT -> {
                    inputs.add(PortDef.input(component.id, component.publicInputType()));
                    positions.put(layoutId(component), new GraphLayout.Position(component.col, component.row));
                    sizes.put(layoutId(component), new GraphLayout.Size(component.colSpan, component.rowSpan));
                }
                case PUBLIC_OUTPUT -> {
                    outputs.add(PortDef.output(component.id, component.publicOutputType()));
                    positions.put(layoutId(component), new GraphLayout.Position(component.col, component.row));
                    sizes.put(layoutId(component), new GraphLayout.Size(component.colSpan, component.rowSpan));
                }
                case REAL_CONSTANT, COMPONENT -> {
                    NodeId id = new NodeId(component.id);
                    nodes.add(new NodeDef(id, component.type, component.config()));
                    positions.put(id, new GraphLayout.Position(component.col, component.row));
                    sizes.put(id, new GraphLayout.Size(component.colSpan, component.rowSpan));
                }
            }
            // Only non-blank summary overrides are written, so the layout map holds no entries for
            // components without one.
            if (!component.summaryOverride().isBlank()) {
                summaries.put(layoutId(component), component.summaryOverride());
            }
        }

        // toLinkDef returns null when an endpoint's component no longer exists, and the filter
        // drops those links.
        List<LinkDef> linkDefs = links.stream()
                .map(this::toLinkDef)
                .filter(Objects::nonNull)
                .toList();
        // Waypoints are renormalized against current port positions on copies of the links; the
        // stored links are not changed. Links left with no waypoints are not written, so the
        // layout map holds only routed links.
        links.stream()
                .map(link -> link.withWaypoints(normalizedWaypoints(link)))
                .filter(link -> !link.waypoints().isEmpty())
                .forEach(link -> linkWaypoints.put(CircuitLinkRoutes.key(link), link.waypoints()));
        return new CircuitBlueprint(
                1,
                name,
                new CircuitDefinition(inputs, outputs, nodes, linkDefs),
                new GraphLayout(positions, sizes, linkWaypoints, summaries));
    }

    String name() {
        return name;
    }

    double realValue() {
        return realValue;
    }

    @Override
    public GraphCanvasViewport viewport() {
        return viewport;
    }

    String selectedComponentId() {
        return selection.primaryNodeId();
    }

    String configComponentId() {
        return configComponentId;
    }

    float configAnchorX() {
        return configAnchorX;
    }

    float configAnchorY() {
        return configAnchorY;
    }

    @Override
    public EndpointRef activeLink() {
        return activeLink;
    }

    List<CanvasComponent> components() {
        return components;
    }

    @Override
    public List<CanvasComponent> nodes() {
        return components;
    }

    @Override
    public List<CanvasLink> links() {
        return links;
    }

    @Override
    public GraphCanvasMovePreview movePreview() {
        return movePreview;
    }

    @Override
    public GraphCanvasResizePreview resizePreview() {
        return resizePreview;
    }

    @Override
    public String selectedNodeId() {
        return selection.primaryNodeId();
    }

    @Override
    public Set<String> selectedNodeIds() {
        return selection.nodeIds();
    }

    @Override
    public String selectedLinkKey() {
        return selection.linkKey();
    }

    @Override
    public Optional<CanvasComponent> node(String id) {
        return component(id);
    }

    /**
     * While an apply is in flight, the applying text hides any other status. Otherwise " *" is
     * appended to a copy when the draft differs from the baseline, so the stored status is never
     * changed.
     */
    Component statusComponent() {
        if (applyPending) {
            return SynaxisUiText.text("circuit.status.applying_draft");
        }
        return dirty() ? status.copy().append(Component.literal(" *")) : status;
    }

    /**
     * Rebuilds the full blueprint on every call and relies on CircuitBlueprint equality, so the
     * cost grows with the size of the draft.
     */
    boolean dirty() {
        return !Objects.equals(blueprint(), committed);
    }

    boolean applyPending() {
        return applyPending;
    }

    /**
     * Linear search that returns the first match. A null id gives an empty result because
     * equals(null) is false.
     */
    Optional<CanvasComponent> component(String id) {
        return components.stream()
                .filter(component -> component.id.equals(id))
                .findFirst();
    }

    boolean isNodeSelected(String componentId) {
        return selection.containsNode(componentId);
    }

    boolean hasMultipleSelectedNodes() {
        return selection.hasMultipleNodes();
    }

    int selectedNodeCount() {
        return selection.nodeCount();
    }

    boolean hasClipboard() {
        return !clipboard.isEmpty();
    }

    void loadLocalBlueprint(CircuitBlueprint blueprint, String sourceName) {
        // Does not commit, so a locally loaded file shows as dirty against the baseline until it
        // is applied.
        load(blueprint, false, SynaxisUiText.text("circuit.status.editing", normalizeName(sourceName)));
    }

    /**
     * Wraps a whole blueprint as one circuit component whose config carries the nested definition
     * and layout. A null blueprint is replaced by an empty one, and a blank name falls back to a
     * generic label.
     */
    void importNestedBlueprint(CircuitBlueprint nested) {
        CircuitBlueprint safe = nested == null ? CircuitBlueprint.empty() : nested;
        // Viewport centre converted to grid cells at 48 units per cell. For example, a centre of
        // (500, 250) gives col 10 (500/48 ≈ 10.4) and row 5 (250/48 ≈ 5.2).
        int col = (int) Math.round(viewport.centerX() / 48.0);
        int row = (int) Math.round(viewport.centerY() / 48.0);
        Component label = safe.name().isBlank()
                ? SynaxisUiText.text("circuit.component.nested_circuit")
                : Component.literal(safe.name());
        CanvasComponent component = CanvasComponent.component(
                uniqueId(ComponentKind.COMPONENT.prefix()),
                CircuitComponentType.DEFAULT_ID,
                new CircuitComponentConfig(safe.definition(), safe.layout()),
                label,
                col,
                row);
        // When no open spot is found, the component keeps the centre cell as it is.
        CircuitEditorPlacement.nearestOpen(components, component, col, row).ifPresent(open -> {
            component.col = open.col();
            component.row = open.row();
        });
        components.add(component);
        selection.selectNode(component.id);
        configComponentId = null;
        activeLink = null;
        normalizeLinkWaypoints();
        // markEdited sets the generic status and refreshes. The specific status below replaces it
        // and needs its own refresh.
        markEdited();
        status = SynaxisUiText.text("circuit.status.imported_nested_blueprint", label);
        refresh();
    }

    void markFileSaved(String fileName) {
        status = SynaxisUiText.text("circuit.status.saved_blueprint", normalizeName(fileName));
        refresh();
    }

    void markFileError(Component action, String message) {
        // A null or blank message falls back to the generic file error text.
        Component detail = message == null || message.isBlank()
                ? SynaxisUiText.text("circuit.status.error.file_error")
                : Component.literal(message);
        status = SynaxisUiText.text("circuit.status.file_action_failed", action, detail);
        refresh();
    }

    void markFileMissing(Component action) {
        status = SynaxisUiText.text(
                "circuit.status.file_action_failed",
                action,
                SynaxisUiText.text("circuit.status.error.missing_file"));
        refresh();
    }

    Optional<CanvasComponent> configComponent() {
        return component(configComponentId);
    }

    /**
     * A null or blank name becomes "Circuit", and any other name is trimmed.
     */
    void setName(String nextName) {
        name = normalizeName(nextName);
        markEdited();
    }

    /**
     * Renames a component and rewrites every reference to it. An unknown component or an unchanged
     * id only refreshes. An invalid name or an id already in use returns without changing anything
     * or refreshing.
     */
    void renameComponent(String componentId, String nextName) {
        CanvasComponent component = component(componentId).orElse(null);
        if (component == null) {
            refresh();
            return;
        }
        String nextId;
        try {
            nextId = CimulinkNames.requireName(nextName, "component");
        } catch (IllegalArgumentException ignored) {
            return;
        }
        String previousId = component.id;
        if (Objects.equals(previousId, nextId)) {
            refresh();
            return;
        }
        if (component(nextId).isPresent()) {
            return;
        }
        component.id = nextId;
        renameReferences(previousId, nextId);
        // Keeps generated ids ahead of the new name. Renaming to "gate7" raises sequence to at
        // least 8.
        sequence = Math.max(sequence, numericSuffix(nextId) + 1);
        markEdited();
    }

    void updateComponentSummary(String componentId, String summary) {
        CanvasComponent component = component(componentId).orElse(null);
        if (component == null) {
            refresh();
            return;
        }
        // Compared after normalization, so an edit that normalizes to the current override only
        // refreshes and does not mark the draft edited.
        String normalized = CanvasComponent.normalizeSummary(summary);
        if (Objects.equals(component.summaryOverride(), normalized)) {
            refresh();
            return;
        }
        component.updateSummaryOverride(normalized);
        markEdited();
    }

    /**
     * NaN and infinite values are ignored. The value always becomes the default for new constants,
     * and it is also written as a new RealConstantConfig into the primary selected component when
     * that is a real constant. The draft is marked edited in both cases.
     */
    void setRealValue(double nextValue) {
        if (!Double.isFinite(nextValue)) {
            return;
        }
        realValue = nextValue;
        component(selection.primaryNodeId())
                .filter(component -> component.kind == ComponentKind.REAL_CONSTANT)
                .ifPresent(component -> applyConfig(component, new RealConstantConfig(nextValue)));
        markEdited();
    }

    void addComponent(PaletteEntry entry) {
        // A null entry is replaced by the fallback palette entry. The id is the kind's prefix
        // followed by the next sequence number, and realValue seeds the new component's value.
        PaletteEntry safeEntry = entry == null ? PaletteEntry.fallback() : entry;
        int col = (int) Math.round(viewport.centerX() / 48.0);
        int row = (int) Math.round(viewport.centerY() / 48.0);
        CanvasComponent component = CanvasComponent.create(uniqueId(safeEntry.kind().prefix()), safeEntry, col, row, realValue);
        // Same centre-then-nearest-open placement as importNestedBlueprint. If no spot is free,
        // the component stays at the centre cell.
        CircuitEditorPlacement.nearestOpen(components, component, col, row).ifPresent(open -> {
            component.col = open.col();
            component.row = open.row();
        });
        components.add(component);
        selection.selectNode(component.id);
        markEdited();
    }

    /**
     * Copies a selected real constant's value into realValue, so setRealValue and new constants
     * continue from it.
     */
    void select(String componentId) {
        selection.selectNode(componentId);
        component(componentId)
                .filter(component -> component.kind == ComponentKind.REAL_CONSTANT)
                .ifPresent(component -> realValue = component.realValue);
        refresh();
    }

    /**
     * Selecting a set of nodes also closes the config view and cancels any half-drawn link and
     * both previews.
     */
    @Override
    public void selectNodes(List<String> componentIds) {
        selection.selectNodes(componentIds);
        configComponentId = null;
        activeLink = null;
        movePreview = null;
        resizePreview = null;
        refresh();
    }

    @Override
    public void selectNode(String nodeId) {
        select(nodeId);
    }

    /**
     * An unknown id closes the config view instead. Otherwise the component is selected, the
     * anchor is recorded, pending gestures are cancelled and realValue is synced from a real
     * constant.
     */
    void openConfig(String componentId, float anchorX, float anchorY) {
        if (component(componentId).isEmpty()) {
            closeConfig();
            return;
        }
        selection.selectNode(componentId);
        configComponentId = componentId;
        configAnchorX = anchorX;
        configAnchorY = anchorY;
        activeLink = null;
        movePreview = null;
        resizePreview = null;
        component(componentId)
                .filter(component -> component.kind == ComponentKind.REAL_CONSTANT)
                .ifPresent(component -> realValue = component.realValue);
        refresh();
    }

    @Override
    public void openNodeConfig(String nodeId, float anchorX, float anchorY) {
        openConfig(nodeId, anchorX, anchorY);
    }

    void closeConfig() {
        // Returns early when the view is already closed, which avoids a needless refresh.
        if (configComponentId == null) return;
        configComponentId = null;
        refresh();
    }

    /**
     * A new config can change a component's size and ports. If its rectangle now overlaps another
     * component, it moves to the nearest open cell. Links whose ports vanished or whose types no
     * longer match are dropped, along with a stale link selection and an active endpoint that no
     * longer exists. Remaining waypoints are then renormalized.
     */
    void updateComponentConfig(String componentId, ComponentConfig nextConfig) {
        component(componentId).ifPresent(component -> {
            applyConfig(component, nextConfig);
            GraphCanvasGridRect current = CircuitComponentGeometry.gridRect(component);
            if (!CircuitEditorPlacement.canPlace(components, component.id, current)) {
                CircuitEditorPlacement.nearestOpen(components, component, component.col, component.row).ifPresent(open -> {
                    component.col = open.col();
                    component.row = open.row();
                });
            }
            dropInvalidLinks();
            clearSelectedLinkIfMissing();
            if (activeLink != null && !validEndpoint(activeLink)) {
                activeLink = null;
            }
            normalizeLinkWaypoints();
            markEdited();
        });
    }

    /**
     * Only public inputs and outputs accept a port type; other kinds just refresh. The status
     * reports how many links the type change made invalid. For example, three links whose far ends
     * expect the old type are dropped, and the status reports 3.
     */
    void updatePublicPortType(String componentId, SignalType nextType) {
        component(componentId).ifPresent(component -> {
            if (component.kind != ComponentKind.PUBLIC_INPUT && component.kind != ComponentKind.PUBLIC_OUTPUT) {
                refresh();
                return;
            }
            component.updatePublicPortType(nextType);
            int before = links.size();
            dropInvalidLinks();
            int removedLinks = before - links.size();
            clearSelectedLinkIfMissing();
            if (activeLink != null && !validEndpoint(activeLink)) {
                activeLink = null;
            }
            normalizeLinkWaypoints();
            // The status is set directly instead of through markEdited; statusComponent still
            // appends " *" because the blueprint has changed.
            status = removedLinks > 0
                    ? SynaxisUiText.text("circuit.status.changed_port_type_removed_links", removedLinks)
                    : SynaxisUiText.text("circuit.status.changed_port_type");
            refresh();
        });
    }

    void removeSelectedComponent() {
        if (!selection.hasNodes()) {
            return;
        }
        // Delegates to bulk removal, which clears the whole selection afterwards.
        removeComponents(selection.nodeIdList());
    }

    void removeComponent(String componentId) {
        // Removes one component together with every link touching it, and resets the config view
        // and active endpoint if they point at it.
        if (componentId == null) return;
        String removedId = componentId;
        boolean removed = components.removeIf(component -> component.id.equals(removedId));
        // An id that matches no component is still removed from the selection, so a stale
        // selection entry does not survive.
        if (!removed) {
            selection.removeNode(removedId);
            refresh();
            return;
        }
        links.removeIf(link ->
                link.from().componentId().equals(removedId) || link.to().componentId().equals(removedId));
        if (activeLink != null && activeLink.componentId().equals(removedId)) {
            activeLink = null;
        }
        if (removedId.equals(configComponentId)) {
            configComponentId = null;
        }
        selection.removeNode(removedId);
        // The link selection is cleared whatever was removed, because the selected link may have
        // touched the removed component.
        selection.clearLink();
        movePreview = null;
        resizePreview = null;
        markEdited();
    }

    /**
     * Bulk version of removeComponent that clears the whole selection instead of dropping ids one
     * by one.
     */
    void removeComponents(List<String> componentIds) {
        if (componentIds == null || componentIds.isEmpty()) {
            return;
        }
        // Snapshots the ids before selection.clear runs, since the caller may pass the selection's
        // own list. List.copyOf rejects null elements with a NullPointerException.
        List<String> removedIds = List.copyOf(componentIds);
        boolean removed = components.removeIf(component -> removedIds.contains(component.id));
        if (!removed) {
            refresh();
            return;
        }
        links.removeIf(link ->
                removedIds.contains(link.from().componentId()) || removedIds.contains(link.to().componentId()));
        if (activeLink != null && removedIds.contains(activeLink.componentId())) {
            activeLink = null;
        }
        if (configComponentId != null && removedIds.contains(configComponentId)) {
            configComponentId = null;
        }
        selection.clear();
        movePreview = null;
        resizePreview = null;
        markEdited();
    }

    /**
     * Removes every link touching the component. The draft is marked edited only when at least one
     * link was actually removed.
     */
    void clearComponentLinks(String componentId) {
        if (componentId == null) return;
        boolean removed = links.removeIf(link ->
                link.from().componentId().equals(componentId) || link.to().componentId().equals(componentId));
        if (activeLink != null && activeLink.componentId().equals(componentId)) {
            activeLink = null;
        }
        clearSelectedLinkIfMissing();
        normalizeLinkWaypoints();
        if (removed) {
            markEdited();
        } else {
            refresh();
        }
    }

    void copyComponent(String componentId) {
        if (componentId == null) {
            refresh();
            return;
        }
        copyComponents(List.of(componentId));
    }

    void copySelectedComponents() {
        copyComponents(selection.nodeIdList());
    }

    /**
     * World coordinates are converted to grid cells at 48 units per cell. For example, (100, 200)
     * gives col 2 and row 4.
     */
    void pasteClipboardAt(double worldX, double worldY) {
        if (clipboard.isEmpty()) {
            refresh();
            return;
        }
        int col = (int) Math.round(worldX / 48.0);
        int row = (int) Math.round(worldY / 48.0);
        pasteClipboardAt(col, row);
    }

    /**
     * Replaces the clipboard whatever the result, so copying an empty set leaves an empty
     * clipboard and the copy_empty status.
     */
    private void copyComponents(List<String> componentIds) {
        clipboard = CircuitClipboard.copy(components, links, componentIds);
        status = clipboard.isEmpty()
                ? SynaxisUiText.text("circuit.status.copy_empty")
                : SynaxisUiText.text("circuit.status.copied_components", clipboard.componentCount());
        refresh();
    }

    /**
     * Finds the nearest spot where every clipboard rectangle fits relative to the requested cell;
     * if there is none, it reports no space and changes nothing. Each source id is mapped to a
     * fresh id before any component is materialized, so the pasted links can be rewritten through
     * the same map.
     */
    private void pasteClipboardAt(int col, int row) {
        GraphCanvasGridRect target = CircuitEditorPlacement
                .nearestOpenGroup(components, clipboard.relativeRects(), col, row)
                .orElse(null);
        if (target == null) {
            status = SynaxisUiText.text("circuit.status.paste_failed_no_space");
            refresh();
            return;
        }
        var idMap = new LinkedHashMap<String, String>();
        // Holds ids handed out during this paste. They are not in components yet, so without this
        // set two sources could receive the same copy id.
        var reservedIds = new LinkedHashSet<String>();
        // For example, "and3" becomes "and3_copy", or "and3_copy2", "and3_copy3" and so on while
        // those ids are taken.
        clipboard.sourceIds().forEach(sourceId -> idMap.put(sourceId, uniqueCopyId(sourceId, reservedIds)));
        List<CanvasComponent> pastedComponents = clipboard.materializeComponents(idMap, target.col(), target.row());
        List<CanvasLink> pastedLinks = clipboard.materializeLinks(idMap, target.col(), target.row());
        components.addAll(pastedComponents);
        links.addAll(pastedLinks);
        selection.selectNodes(pastedComponents.stream().map(component -> component.id).toList());
        configComponentId = null;
        activeLink = null;
        movePreview = null;
        resizePreview = null;
        normalizeLinkWaypoints();
        status = SynaxisUiText.text("circuit.status.pasted_components", pastedComponents.size());
        refresh();
    }

    /**
     * Dragging a node that belongs to a multi-selection previews the whole selection. Otherwise
     * only that node is previewed.
     */
    void previewMoveComponent(String componentId, int col, int row) {
        component(componentId).ifPresent(component -> {
            if (selection.hasMultipleNodes() && selection.containsNode(componentId)) {
                previewMoveSelection(component, col, row);
                return;
            }
            previewMoveSingleComponent(component, col, row);
        });
    }

    private void previewMoveSingleComponent(CanvasComponent component, int col, int row) {
        // The candidate keeps the component's spans at the new cell. canPlace is told the
        // component's own id so that its current footprint does not count as a collision.
        GraphCanvasGridRect candidate = CircuitComponentGeometry.gridRect(component, col, row, component.colSpan, component.rowSpan);
        movePreview = new GraphCanvasMovePreview(
                component.id,
                col,
                row,
                CircuitEditorPlacement.canPlace(components, component.id, candidate));
        refresh();
    }

    /**
     * If fewer than two selected ids still resolve to components, this falls back to a single-node
     * preview. Otherwise rectangles are taken relative to the anchor, and the preview stores the
     * absolute target rectangle for each id.
     */
    private void previewMoveSelection(CanvasComponent anchor, int col, int row) {
        List<CanvasComponent> moving = components.stream()
                .filter(component -> selection.containsNode(component.id))
                .toList();
        if (moving.size() < 2) {
            previewMoveSingleComponent(anchor, col, row);
            return;
        }
        List<String> movingIds = moving.stream().map(component -> component.id).toList();
        // For example, with the anchor at (4,2) and another component at (6,5), the relative rect
        // is (2,3). Dragging the anchor to (10,1) puts that component's target at (12,4).
        List<GraphCanvasGridRect> relativeRects = relativeRects(moving, anchor.col, anchor.row);
        Map<String, GraphCanvasGridRect> targetRects = targetRects(moving, relativeRects, col, row);
        movePreview = new GraphCanvasMovePreview(
                anchor.id,
                col,
                row,
                CircuitEditorPlacement.canPlaceGroup(components, movingIds, relativeRects, col, row),
                targetRects);
        refresh();
    }

    @Override
    public void previewMoveNode(String nodeId, int col, int row) {
        previewMoveComponent(nodeId, col, row);
    }

    /**
     * The preview is cleared before it is applied, so a second call does nothing. A single node
     * goes to the nearest open cell from the previewed cell, or stays where it is if none is
     * found.
     */
    void finishMoveComponent() {
        if (movePreview == null) {
            return;
        }
        GraphCanvasMovePreview preview = movePreview;
        movePreview = null;
        if (preview.groupMove()) {
            finishMoveSelection(preview);
            return;
        }
        component(preview.nodeId()).ifPresent(component -> {
            GraphCanvasGridRect target = CircuitEditorPlacement
                    .nearestOpen(components, component, preview.col(), preview.row())
                    .orElse(CircuitComponentGeometry.gridRect(component));
            component.col = target.col();
            component.row = target.row();
            normalizeLinkWaypoints();
            markEdited();
        });
    }

    /**
     * Recovers the offsets relative to the anchor from the preview's absolute rectangles. A valid
     * preview uses the previewed cell directly; an invalid one searches for the nearest spot where
     * the whole group fits. If no spot is found, nothing moves.
     */
    private void finishMoveSelection(GraphCanvasMovePreview preview) {
        CanvasComponent anchor = component(preview.nodeId()).orElse(null);
        if (anchor == null) {
            refresh();
            return;
        }
        Map<String, GraphCanvasGridRect> relativeRectsById = relativeRectsById(preview);
        List<String> movingIds = new ArrayList<>(relativeRectsById.keySet());
        GraphCanvasGridRect target = preview.valid()
                ? new GraphCanvasGridRect(preview.col(), preview.row(), 1, 1)
                : CircuitEditorPlacement
                        .nearestOpenGroup(components, movingIds, new ArrayList<>(relativeRectsById.values()), preview.col(), preview.row())
                        .orElse(null);
        if (target == null) {
            refresh();
            return;
        }
        // The deltas are computed before the loop below updates anchor.col and anchor.row, which
        // would otherwise make them zero.
        int deltaCol = target.col() - anchor.col;
        int deltaRow = target.row() - anchor.row;
        relativeRectsById.forEach((componentId, relativeRect) ->
                component(componentId).ifPresent(component -> {
                    component.col = target.col() + relativeRect.col();
                    component.row = target.row() + relativeRect.row();
                }));
        // Grid deltas are converted to world units at 48 per cell. A move of (2,-1) cells shifts
        // internal waypoints by (+96,-48).
        shiftInternalLinkWaypoints(movingIds, deltaCol * 48.0, deltaRow * 48.0);
        normalizeLinkWaypoints();
        markEdited();
    }

    /**
     * The output keeps the order of moving, so targetRects can pair rectangles with components by
     * index.
     */
    private List<GraphCanvasGridRect> relativeRects(List<CanvasComponent> moving, int anchorCol, int anchorRow) {
        return moving.stream()
                .map(component -> {
                    GraphCanvasGridRect rect = CircuitComponentGeometry.gridRect(component);
                    return new GraphCanvasGridRect(
                            rect.col() - anchorCol,
                            rect.row() - anchorRow,
                            rect.columns(),
                            rect.rows());
                })
                .toList();
    }

    private Map<String, GraphCanvasGridRect> targetRects(
            List<CanvasComponent> moving,
            List<GraphCanvasGridRect> relativeRects,
            int anchorCol,
            int anchorRow) {
        Map<String, GraphCanvasGridRect> targets = new LinkedHashMap<>();
        for (int i = 0; i < moving.size(); i++) {
            GraphCanvasGridRect relative = relativeRects.get(i);
            targets.put(moving.get(i).id, new GraphCanvasGridRect(
                    anchorCol + relative.col(),
                    anchorRow + relative.row(),
                    relative.columns(),
                    relative.rows()));
        }
        return targets;
    }

    /**
     * Inverse of targetRects: subtracting the previewed anchor cell turns each absolute target
     * back into an offset from the anchor.
     */
    private Map<String, GraphCanvasGridRect> relativeRectsById(GraphCanvasMovePreview preview) {
        Map<String, GraphCanvasGridRect> relative = new LinkedHashMap<>();
        preview.rects().forEach((componentId, rect) -> relative.put(componentId, new GraphCanvasGridRect(
                rect.col() - preview.col(),
                rect.row() - preview.row(),
                rect.columns(),
                rect.rows())));
        return relative;
    }

    /**
     * Shifts only links whose two ends are both in the moving group, so their routes travel with
     * the group. Links with one end outside keep their points and are renormalized afterwards.
     */
    private void shiftInternalLinkWaypoints(List<String> movingIds, double deltaX, double deltaY) {
        if (movingIds.isEmpty() || (deltaX == 0 && deltaY == 0)) {
            return;
        }
        Set<String> moving = Set.copyOf(movingIds);
        for (int i = 0; i < links.size(); i++) {
            CanvasLink link = links.get(i);
            if (!moving.contains(link.from().componentId()) || !moving.contains(link.to().componentId())) {
                continue;
            }
            if (link.waypoints().isEmpty()) {
                continue;
            }
            links.set(i, link.withWaypoints(link.waypoints().stream()
                    .map(position -> new GraphLayout.Position(position.x() + deltaX, position.y() + deltaY))
                    .toList()));
        }
    }

    @Override
    public void finishMoveNode() {
        finishMoveComponent();
    }

    /**
     * An unknown id creates no preview. Validity is checked against the other components, ignoring
     * the resized one.
     */
    void previewResizeComponent(String componentId, GraphCanvasGridRect candidate) {
        component(componentId).ifPresent(component -> {
            resizePreview = new GraphCanvasResizePreview(
                    componentId,
                    candidate,
                    CircuitEditorPlacement.canPlace(components, componentId, candidate));
            refresh();
        });
    }

    @Override
    public void previewResizeNode(String nodeId, GraphCanvasGridRect candidate) {
        previewResizeComponent(nodeId, candidate);
    }

    /**
     * Only a valid preview is applied, and spans are clamped to at least one cell. An invalid
     * preview is discarded with a refresh.
     */
    void finishResizeComponent() {
        if (resizePreview == null) {
            return;
        }
        GraphCanvasResizePreview preview = resizePreview;
        resizePreview = null;
        component(preview.nodeId()).ifPresent(component -> {
            if (preview.valid()) {
                component.col = preview.rect().col();
                component.row = preview.rect().row();
                component.colSpan = Math.max(1, preview.rect().columns());
                component.rowSpan = Math.max(1, preview.rect().rows());
                normalizeLinkWaypoints();
                markEdited();
            } else {
                refresh();
            }
        });
    }

    @Override
    public void finishResizeNode() {
        finishResizeComponent();
    }

    void clearPreview() {
        movePreview = null;
        resizePreview = null;
        refresh();
    }

    /**
     * First click: if the port is an input that already has a link, that link is picked up. It is
     * removed, and its source becomes the active endpoint so the next click reattaches it. Any
     * other port simply becomes active.
     */
    @Override
    public void clickPort(EndpointRef ref) {
        selection.clearLink();
        if (activeLink == null) {
            if (!ref.output()) {
                CanvasLink existingInput = links.stream()
                        .filter(candidate -> candidate.to().equals(ref))
                        .findFirst()
                        .orElse(null);
                if (existingInput != null) {
                    links.remove(existingInput);
                    activeLink = existingInput.from();
                    status = SynaxisUiText.text("circuit.status.rewiring");
                    refresh();
                    return;
                }
            }
            activeLink = ref;
            status = SynaxisUiText.text("circuit.status.connecting");
            refresh();
            return;
        }
        // Clicking the active port again cancels the gesture. The draft is marked edited because a
        // picked-up link may already have been removed.
        if (activeLink.equals(ref)) {
            activeLink = null;
            markEdited();
            return;
        }
        // The order of the two clicks does not matter. Clicking an input and then an output still
        // yields output→input. Pairs in the same direction or with mismatched types are ignored,
        // and the active endpoint stays set.
        CanvasLink link = normalizedLink(activeLink, ref).orElse(null);
        if (link == null || !compatible(link.from(), link.to())) {
            return;
        }
        // A new link replaces any link already feeding the same input.
        links.removeIf(existingLink -> existingLink.to().equals(link.to()));
        if (links.stream().noneMatch(existingLink -> existingLink.sameEndpoints(link))) {
            links.add(link);
        }
        activeLink = null;
        markEdited();
    }

    @Override
    public void selectLink(String linkKey) {
        // Only a key that belongs to an existing link is passed to the selection; any other key
        // passes null.
        String selected = links.stream()
                .map(CanvasLink::linkKey)
                .filter(key -> Objects.equals(key, linkKey))
                .findFirst()
                .orElse(null);
        selection.selectLink(selected);
        configComponentId = null;
        activeLink = null;
        movePreview = null;
        resizePreview = null;
        refresh();
    }

    @Override
    public void deleteSelectedLink() {
        if (selection.linkKey() == null) {
            return;
        }
        deleteLink(selection.linkKey());
    }

    /**
     * Any deletion attempt also clears the link selection and the active endpoint, even when the
     * key matched no link.
     */
    void deleteLink(String linkKey) {
        if (linkKey == null) {
            return;
        }
        selection.clearLink();
        boolean removed = links.removeIf(link -> Objects.equals(link.linkKey(), linkKey));
        activeLink = null;
        if (removed) {
            markEdited();
        } else {
            refresh();
        }
    }

    /**
     * Selects the link with this key and removes its waypoints, leaving the automatic route. A
     * link that already has no waypoints is only selected and refreshed.
     */
    void normalizeLink(String linkKey) {
        if (linkKey == null) {
            return;
        }
        for (int i = 0; i < links.size(); i++) {
            CanvasLink existing = links.get(i);
            if (!Objects.equals(existing.linkKey(), linkKey)) {
                continue;
            }
            selection.selectLink(existing.linkKey());
            configComponentId = null;
            activeLink = null;
            movePreview = null;
            resizePreview = null;
            if (existing.waypoints().isEmpty()) {
                refresh();
                return;
            }
            links.set(i, existing.withWaypoints(List.of()));
            markEdited();
            return;
        }
        refresh();
    }

    /**
     * Detaches the link and keeps its output end active, so the user can drop the input end on
     * another port. resetLinkOut does the reverse.
     */
    void resetLinkIn(String linkKey) {
        resetLinkEndpoint(linkKey, true);
    }

    void resetLinkOut(String linkKey) {
        resetLinkEndpoint(linkKey, false);
    }

    /**
     * The link is matched by its endpoints, not by identity. The given points are normalized
     * against the current port positions, and an unmatched link changes nothing and does not
     * refresh.
     */
    @Override
    public void setLinkWaypoints(CanvasLink link, List<GraphLayout.Position> waypoints) {
        for (int i = 0; i < links.size(); i++) {
            CanvasLink existing = links.get(i);
            if (!existing.sameEndpoints(link)) {
                continue;
            }
            links.set(i, existing.withWaypoints(normalizedWaypoints(existing.withWaypoints(waypoints))));
            markEdited();
            return;
        }
    }

    /**
     * inputSide true keeps the source endpoint active, and false keeps the target endpoint. Every
     * link with this key is removed.
     */
    private void resetLinkEndpoint(String linkKey, boolean inputSide) {
        CanvasLink link = links.stream()
                .filter(candidate -> Objects.equals(candidate.linkKey(), linkKey))
                .findFirst()
                .orElse(null);
        if (link == null) {
            refresh();
            return;
        }
        links.removeIf(candidate -> Objects.equals(candidate.linkKey(), linkKey));
        selection.clear();
        configComponentId = null;
        activeLink = inputSide ? link.from() : link.to();
        movePreview = null;
        resizePreview = null;
        status = SynaxisUiText.text("circuit.status.rewiring");
        refresh();
    }

    /**
     * Rewrites every place that holds the old id: the selection, the config view and the active
     * endpoint. Previews for the renamed node are dropped rather than translated.
     */
    private void renameReferences(String previousId, String nextId) {
        selection.renameNode(previousId, nextId);
        if (Objects.equals(configComponentId, previousId)) {
            configComponentId = nextId;
        }
        if (activeLink != null && Objects.equals(activeLink.componentId(), previousId)) {
            activeLink = renameEndpoint(activeLink, previousId, nextId);
        }
        if (movePreview != null && Objects.equals(movePreview.nodeId(), previousId)) {
            movePreview = null;
        }
        if (resizePreview != null && Objects.equals(resizePreview.nodeId(), previousId)) {
            resizePreview = null;
        }
        // Link keys change along with their endpoints, so the selected key is followed to the
        // renamed link and then selected again.
        String nextSelectedLinkKey = selection.linkKey();
        for (int i = 0; i < links.size(); i++) {
            CanvasLink existing = links.get(i);
            CanvasLink renamed = new CanvasLink(
                    renameEndpoint(existing.from(), previousId, nextId),
                    renameEndpoint(existing.to(), previousId, nextId),
                    existing.waypoints());
            if (!renamed.sameEndpoints(existing)) {
                if (Objects.equals(selection.linkKey(), existing.linkKey())) {
                    nextSelectedLinkKey = renamed.linkKey();
                }
                links.set(i, renamed);
            }
        }
        if (nextSelectedLinkKey != null) {
            selection.selectLink(nextSelectedLinkKey);
        }
        normalizeLinkWaypoints();
    }

    /**
     * Only the component id changes; the port name and direction are kept.
     */
    private static EndpointRef renameEndpoint(EndpointRef ref, String previousId, String nextId) {
        if (ref == null || !Objects.equals(ref.componentId(), previousId)) {
            return ref;
        }
        return new EndpointRef(nextId, ref.port(), ref.output());
    }

    @Override
    public void clearInteraction() {
        activeLink = null;
        selection.clear();
        configComponentId = null;
        movePreview = null;
        resizePreview = null;
        refresh();
    }

    void zoomAtCenter(double factor) {
        viewport.zoomAtCenter(factor);
        refresh();
    }

    /**
     * A server snapshot is committed, so it becomes the new baseline.
     */
    void loadSnapshot(CompoundTag tag) {
        load(CircuitBlockEntity.blueprintFromEditorPayload(tag), true,
                SynaxisUiText.text("circuit.status.loaded_server_draft"));
    }

    /**
     * Captures the draft being sent, so edits made while the apply is in flight are not treated as
     * applied.
     */
    void beginApply() {
        pendingApply = blueprint();
        applyPending = true;
        refresh();
    }

    /**
     * The draft as it was at beginApply becomes the new baseline; later edits stay uncommitted.
     */
    void acceptApply() {
        // Falls back to the current draft when no snapshot was taken.
        committed = pendingApply != null ? pendingApply : blueprint();
        pendingApply = null;
        applyPending = false;
        status = SynaxisUiText.text("circuit.status.applied");
        refresh();
    }

    /**
     * Leaves committed untouched, so the draft stays dirty after a rejection.
     */
    void rejectApply(String message) {
        applyPending = false;
        Component detail = message == null || message.isBlank()
                ? SynaxisUiText.text("circuit.status.error.rejected")
                : Component.literal(message);
        status = SynaxisUiText.text("circuit.status.apply_failed", detail);
        refresh();
    }

    /**
     * Reloads the baseline without committing, since committed already equals it.
     */
    void revert() {
        load(committed, false, SynaxisUiText.text("circuit.status.reverted"));
    }

    void addRefresh(Runnable refresher) {
        refreshers.add(refresher);
    }

    @Override
    public void refresh() {
        // Runs over a copy, so a refresher may register another refresher without a
        // ConcurrentModificationException.
        List.copyOf(refreshers).forEach(Runnable::run);
    }

    /**
     * Replaces the whole draft. A null blueprint is treated as empty. sequence is reset before
     * loading so that node ids can raise it again, and all gesture state is cleared.
     */
    private void load(CircuitBlueprint blueprint, boolean commit, Component nextStatus) {
        CircuitBlueprint safeBlueprint = blueprint == null ? CircuitBlueprint.empty() : blueprint;
        name = normalizeName(safeBlueprint.name());
        components.clear();
        links.clear();
        sequence = 1;
        loadComponents(safeBlueprint);
        loadLinks(safeBlueprint);
        // Takes the first real constant in list order. With none, the previous realValue is kept.
        realValue = components.stream()
                .filter(component -> component.kind == ComponentKind.REAL_CONSTANT)
                .map(component -> component.realValue)
                .findFirst()
                .orElse(realValue);
        if (components.isEmpty()) {
            selection.clear();
        } else {
            // The first component in list order becomes the selection, which is a public input
            // when the blueprint has one.
            selection.selectNode(components.getFirst().id);
        }
        activeLink = null;
        configComponentId = null;
        movePreview = null;
        resizePreview = null;
        applyPending = false;
        status = nextStatus == null ? Component.empty() : nextStatus;
        if (commit) {
            // The baseline is rebuilt from the loaded lists rather than copied from the argument.
            // Defaulted positions and normalized waypoints then match what blueprint() produces,
            // and the draft does not look dirty.
            committed = blueprint();
        }
        refresh();
    }

    private void loadComponents(CircuitBlueprint blueprint) {
        // One cursor is shared by inputs, outputs and nodes, so components without a stored
        // position fill the grid in that order. Only node ids raise sequence.
        int[] cursor = {1, 1};
        blueprint.definition().publicInputs().forEach(port ->
                addWithSize(blueprint, CanvasComponent.publicInput(
                        port.name(),
                        port.type(),
                        position(blueprint, layoutId(ComponentKind.PUBLIC_INPUT, port.name()), cursor))));
        blueprint.definition().publicOutputs().forEach(port ->
                addWithSize(blueprint, CanvasComponent.publicOutput(
                        port.name(),
                        port.type(),
                        position(blueprint, layoutId(ComponentKind.PUBLIC_OUTPUT, port.name()), cursor))));
        blueprint.definition().nodes().forEach(node -> {
            GraphLayout.Position position = position(blueprint, node.id(), cursor);
            // Stored positions are doubles and are truncated to whole cells here. For example, 3.7
            // becomes 3.
            CanvasComponent component = CanvasComponent.fromNode(node, (int) position.x(), (int) position.y());
            addWithSize(blueprint, component);
            sequence = Math.max(sequence, numericSuffix(component.id) + 1);
        });
    }

    private void addWithSize(CircuitBlueprint blueprint, CanvasComponent component) {
        // A stored size is clamped to at least one cell. Components with no stored size keep the
        // spans they were created with.
        GraphLayout.Size size = blueprint.layout().nodeSizes().get(layoutId(component));
        if (size != null) {
            component.colSpan = Math.max(1, size.columns());
            component.rowSpan = Math.max(1, size.rows());
        }
        component.updateSummaryOverride(blueprint.layout().nodeSummaries().get(layoutId(component)));
        components.add(component);
    }

    /**
     * Must run after loadComponents, because isOutput looks up component ports to decide each
     * endpoint's direction. Links whose endpoints end up in the same direction are skipped, and
     * the stored waypoints are normalized as they are read.
     */
    private void loadLinks(CircuitBlueprint blueprint) {
        blueprint.definition().links().forEach(link -> {
            EndpointRef from = fromPortRef(link.from()).orElse(null);
            EndpointRef to = fromPortRef(link.to()).orElse(null);
            if (from == null || to == null) {
                return;
            }
            normalizedLink(from, to).ifPresent(canvasLink -> {
                List<GraphLayout.Position> waypoints = blueprint.layout()
                        .linkWaypoints()
                        .getOrDefault(CircuitLinkRoutes.key(canvasLink), List.of());
                links.add(canvasLink.withWaypoints(normalizedWaypoints(canvasLink.withWaypoints(waypoints))));
            });
        });
    }

    /**
     * The cursor walks columns 1 to 16, then wraps to the next row, and the row is capped at 13.
     * The 16th unpositioned item goes to (16,1), the 17th to (1,2), and items after row 13 fills
     * keep reusing row 13.
     */
    private GraphLayout.Position position(CircuitBlueprint blueprint, NodeId id, int[] cursor) {
        GraphLayout.Position existing = blueprint.layout().nodePositions().get(id);
        if (existing != null) {
            return existing;
        }
        // Nodes without a stored position are laid out row by row from the cursor.
        int col = cursor[0];
        int row = cursor[1];
        cursor[0]++;
        if (cursor[0] >= 17) {
            cursor[0] = 1;
            cursor[1] = Math.min(13, cursor[1] + 1);
        }
        return new GraphLayout.Position(col, row);
    }

    private Optional<EndpointRef> fromPortRef(PortRef ref) {
        // A public input is represented by its "out" port, which is an output. A public output is
        // represented by its "in" port, which is an input.
        if (ref.isPublicInput()) {
            return Optional.of(new EndpointRef(ref.port(), "out", true));
        }
        if (ref.isPublicOutput()) {
            return Optional.of(new EndpointRef(ref.port(), "in", false));
        }
        // A node port counts as an output only if the component has an output with that name.
        // Unknown ports, or ports on unknown components, are treated as inputs.
        return Optional.of(new EndpointRef(ref.node().value(), ref.port(), isOutput(ref.node().value(), ref.port())));
    }

    private boolean isOutput(String componentId, String port) {
        return component(componentId)
                .map(component -> component.outputs.stream().anyMatch(output -> output.name().equals(port)))
                .orElse(false);
    }

    private LinkDef toLinkDef(CanvasLink link) {
        CanvasComponent from = component(link.from().componentId()).orElse(null);
        CanvasComponent to = component(link.to().componentId()).orElse(null);
        if (from == null || to == null) {
            return null;
        }
        return new LinkDef(toPortRef(from, link.from()), toPortRef(to, link.to()));
    }

    private PortRef toPortRef(CanvasComponent component, EndpointRef ref) {
        return switch (component.kind) {
            case PUBLIC_INPUT -> PortRef.publicInput(component.id);
            case PUBLIC_OUTPUT -> PortRef.publicOutput(component.id);
            // Public ports are referenced by component id alone, so the endpoint's port name is
            // dropped for them.
            case REAL_CONSTANT, COMPONENT -> PortRef.of(new NodeId(component.id), ref.port());
        };
    }

    private Optional<CanvasLink> normalizedLink(EndpointRef a, EndpointRef b) {
        // Two outputs or two inputs cannot form a link. Otherwise the output side always becomes
        // the source.
        if (a.output() == b.output()) {
            return Optional.empty();
        }
        return a.output() ? Optional.of(new CanvasLink(a, b)) : Optional.of(new CanvasLink(b, a));
    }

    private boolean compatible(EndpointRef from, EndpointRef to) {
        CanvasPort output = port(from).orElse(null);
        CanvasPort input = port(to).orElse(null);
        // Needs both ports to exist and to have equal types; there is no conversion between signal
        // types.
        return output != null && input != null && output.type().equals(input.type());
    }

    private void applyConfig(CanvasComponent component, ComponentConfig nextConfig) {
        if (component.type == null) {
            return;
        }
        // Components with no type, or a type missing from the registry, ignore the new config.
        ComponentType type = CimulinkWorldRuntimes.componentRegistry().get(component.type).orElse(null);
        if (type == null) {
            return;
        }
        component.updateConfig(type, nextConfig);
        if (component.kind == ComponentKind.REAL_CONSTANT) {
            realValue = component.realValue;
        }
    }

    private void dropInvalidLinks() {
        // A link is removed if either endpoint no longer resolves to a port, or if the two ports'
        // types differ.
        links.removeIf(link -> !validEndpoint(link.from())
                || !validEndpoint(link.to())
                || !compatible(link.from(), link.to()));
    }

    private void clearSelectedLinkIfMissing() {
        String selectedLinkKey = selection.linkKey();
        if (selectedLinkKey != null
                && links.stream().noneMatch(link -> Objects.equals(link.linkKey(), selectedLinkKey))) {
            selection.clearLink();
        }
    }

    private boolean validEndpoint(EndpointRef ref) {
        // Holds only when the component exists and reports that it has this endpoint.
        return component(ref.componentId())
                .map(component -> component.hasEndpoint(ref))
                .orElse(false);
    }

    private Optional<CanvasPort> port(EndpointRef ref) {
        // Searches the component's outputs or inputs, depending on the endpoint's direction.
        return component(ref.componentId())
                .flatMap(component -> (ref.output() ? component.outputs : component.inputs).stream()
                        .filter(port -> port.name().equals(ref.port()))
                        .findFirst());
    }

    /**
     * Recomputes every link's waypoints against the current port positions, for example after
     * components move or change size.
     */
    private void normalizeLinkWaypoints() {
        for (int i = 0; i < links.size(); i++) {
            CanvasLink link = links.get(i);
            links.set(i, link.withWaypoints(normalizedWaypoints(link)));
        }
    }

    private List<GraphLayout.Position> normalizedWaypoints(CanvasLink link) {
        // A missing endpoint passes a null position to the route normalizer.
        GraphCanvasPortPosition from = portPosition(link.from()).orElse(null);
        GraphCanvasPortPosition to = portPosition(link.to()).orElse(null);
        return CircuitLinkRoutes.normalizeWaypoints(from, to, link.waypoints());
    }

    private Optional<GraphCanvasPortPosition> portPosition(EndpointRef ref) {
        return component(ref.componentId())
                .flatMap(component -> CircuitComponentGeometry.portPosition(component, ref));
    }

    private void markEdited() {
        // Sets the generic edited status and refreshes.
        status = SynaxisUiText.text("circuit.status.edited_locally");
        refresh();
    }

    /**
     * Tries prefix plus sequence, incrementing each time. With prefix p and sequence 3, it tries
     * p3, then p4 if p3 is taken, and so on. sequence always ends one past the id returned.
     */
    private String uniqueId(String prefix) {
        String candidate;
        do {
            candidate = prefix + (sequence++);
        } while (component(candidate).isPresent());
        return candidate;
    }

    private String uniqueCopyId(String sourceId, LinkedHashSet<String> reservedIds) {
        // A null or blank source falls back to the base "node_copy".
        String base = sourceId == null || sourceId.isBlank() ? "node_copy" : sourceId + "_copy";
        String candidate = base;
        int suffix = 2;
        while (component(candidate).isPresent() || reservedIds.contains(candidate)) {
            candidate = base + suffix++;
        }
        reservedIds.add(candidate);
        // Ids handed out here also raise sequence. For example, "add3_copy2" makes it at least 3.
        sequence = Math.max(sequence, numericSuffix(candidate) + 1);
        return candidate;
    }

    private static NodeId layoutId(CanvasComponent component) {
        return layoutId(component.kind, component.id);
    }

    /**
     * Prefixes keep public port layout ids apart from node ids. Node ids are used unchanged.
     */
    private static NodeId layoutId(ComponentKind kind, String id) {
        return switch (kind) {
            case PUBLIC_INPUT -> new NodeId("public_input_" + id);
            case PUBLIC_OUTPUT -> new NodeId("public_output_" + id);
            case REAL_CONSTANT, COMPONENT -> new NodeId(id);
        };
    }

    /**
     * Returns the trailing run of digits as a number: "gate12" gives 12, "gate" gives 0, and a run
     * too long for an int fails to parse and also gives 0.
     */
    private static int numericSuffix(String id) {
        int index = id.length();
        while (index > 0 && Character.isDigit(id.charAt(index - 1))) {
            index--;
        }
        if (index == id.length()) {
            return 0;
        }
        try {
            return Integer.parseInt(id.substring(index));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    private static String normalizeName(String value) {
        return value == null || value.isBlank() ? "Circuit" : value.trim();
    }
}
