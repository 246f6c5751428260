/*
 * Holds the editable state of a circuit editor: mutable lists of canvas components and links, the
 * viewport, the selection, the config popup and its anchor, a connection being drawn, move and
 * resize previews, and a committed blueprint used as the baseline. Edits change the lists in place
 * and end in markEdited or refresh, which runs the registered refreshers. blueprint() rebuilds a
 * CircuitBlueprint from the lists on every call, and dirty() compares that rebuild with the
 * committed one. load() clears the lists, selection and previews and refills them from a
 * blueprint. Applying is a two-step exchange: beginApply takes a snapshot, then acceptApply
 * commits it or rejectApply drops the pending flag. The node-named GraphCanvasModel methods
 * forward to the component-named methods, so the canvas and the editor panels share one state.
 */
package com.brabefen.synaxis.content.blocks.circuit;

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
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/**
 * Links refer to components only by id string. Any step that renames or removes a component must
 * therefore update or drop the links, activeLink, previews and selection fields that carry that
 * id.
 */
final class CircuitEditorState implements GraphCanvasModel<CanvasComponent, CanvasLink, EndpointRef> {
    /**
     * Listeners added through addRefresh and run in insertion order by refresh.
     */
    private final List<Runnable> refreshers = new ArrayList<>();
    private final List<CanvasComponent> components = new ArrayList<>();
    private final List<CanvasLink> links = new ArrayList<>();
    private final GraphCanvasViewport viewport = new GraphCanvasViewport(
            CircuitEditorMetrics.contentWidth(),
            CircuitEditorMetrics.contentHeight()
    );
    /**
     * Baseline for dirty(). It is set by load when commit is true and by acceptApply, and revert
     * reloads from it.
     */
    private CircuitBlueprint committed = CircuitBlueprint.empty();
    private String name = "Circuit";
    private double realValue = 1.0;
    /**
     * Base status text; statusComponent may replace it or add a marker to it.
     */
    private Component status = SynaxisUiText.text("circuit.status.loaded_local_draft");
    /**
     * select stores whatever id it receives without a check, so this can name a missing component;
     * component() then returns empty for it.
     */
    private String selectedComponentId;
    private String selectedLinkKey;
    private String configComponentId;
    private float configAnchorX = 8;
    private float configAnchorY = 8;
    /**
     * Endpoint where a connection in progress starts, or null when no wire is being drawn.
     */
    private EndpointRef activeLink;
    private GraphCanvasMovePreview movePreview;
    private GraphCanvasResizePreview resizePreview;
    private boolean applyPending;
    /**
     * Snapshot taken by beginApply, so that acceptApply commits the draft as it was sent rather
     * than as it is now.
     */
    private CircuitBlueprint pendingApply;
    /**
     * Next numeric suffix for uniqueId. It is raised past the suffixes of loaded node ids and
     * renamed ids so that new ids avoid them.
     */
    private int sequence = 1;

    CircuitEditorState(CircuitBlueprint initial) {
        // Loads with commit set to true, so the initial blueprint becomes the baseline and dirty()
        // is false until the first edit.
        load(initial, true, SynaxisUiText.text("circuit.status.loaded_local_draft"));
    }

    /**
     * Rebuilds the blueprint from scratch each call. Public ports become PortDefs, not nodes, but
     * their positions and sizes go under prefixed layout ids. For example, a public input "a" and
     * a node "a" get the separate layout keys "public_input_a" and "a".
     */
    CircuitBlueprint blueprint() {
        List<PortDef> publicInputs = new ArrayList<>();
        List<PortDef> publicOutputs = new ArrayList<>();
        List<NodeDef> nodes = new ArrayList<>();
        Map<NodeId, GraphLayout.Position> positions = new LinkedHashMap<>();
        Map<NodeId, GraphLayout.Size> sizes = new LinkedHashMap<>();

        // Filled only for links that still have waypoints after normalization, so links with no
        // waypoints get no entry.
        Map<String, List<GraphLayout.Position>> linkWaypoints = new LinkedHashMap<>();
        for (CanvasComponent component : components) {
            switch (component.kind) {
                case PUBLIC_INPUT -> {
                    publicInputs.add(PortDef.input(component.id, component.publicInputType()));
                    positions.put(layoutId(component), new GraphLayout.Position(component.col, component.row));
                    sizes.put(layoutId(component), new GraphLayout.Size(component.colSpan, component.rowSpan));
                }
                case PUBLIC_OUTPUT -> {
                    publicOutputs.add(PortDef.output(component.id, component.publicOutputType()));
                    positions.put(layoutId(component), new GraphLayout.Position(component.col, component.row));
                    sizes.put(layoutId(component), new GraphLayout.Size(component.colSpan, component.rowSpan));
                }
                case REAL_CONSTANT, COMPONENT -> {
                    NodeId nodeId = new NodeId(component.id);
                    nodes.add(new NodeDef(nodeId, component.type, component.config()));
                    positions.put(nodeId, new GraphLayout.Position(component.col, component.row));
                    sizes.put(nodeId, new GraphLayout.Size(component.colSpan, component.rowSpan));
                }
            }
        }
        // toLinkDef returns null when either endpoint's component is gone, and the filter drops
        // those links from the definition.
        List<LinkDef> linkDefs = links.stream()
                .map(this::toLinkDef)
                .filter(Objects::nonNull)
                .toList();
        // Waypoints are normalized against the current port positions before they are stored, so
        // the saved routes match where the ports are now.
        links.stream()
                .map(link -> link.withWaypoints(normalizedWaypoints(link)))
                .filter(link -> !link.waypoints().isEmpty())
                .forEach(link -> linkWaypoints.put(CircuitLinkRoutes.key(link), link.waypoints()));

        return new CircuitBlueprint(
                1,
                name,
                new CircuitDefinition(publicInputs, publicOutputs, nodes, linkDefs),
                new GraphLayout(positions, sizes, linkWaypoints)
        );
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
        return selectedComponentId;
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
        return selectedComponentId;
    }

    @Override
    public String selectedLinkKey() {
        return selectedLinkKey;
    }

    @Override
    public Optional<CanvasComponent> node(String nodeId) {
        return component(nodeId);
    }

    /**
     * A pending apply hides every other status. Otherwise " *" is appended to a copy when the
     * draft differs from the baseline, leaving the stored status unchanged.
     */
    Component statusComponent() {
        if (applyPending) {
            return SynaxisUiText.text("circuit.status.applying_draft");
        }
        return dirty() ? status.copy().append(Component.literal(" *")) : status;
    }

    boolean dirty() {
        // Rebuilds the whole blueprint on each call and relies on CircuitBlueprint equality, so
        // the cost grows with the number of components and links.
        return !Objects.equals(blueprint(), committed);
    }

    boolean applyPending() {
        return applyPending;
    }

    Optional<CanvasComponent> component(String id) {
        // Linear search that returns the first match. A null id yields empty because
        // component.id.equals(null) is false.
        return components.stream().filter(component -> component.id.equals(id)).findFirst();
    }

    void loadLocalBlueprint(CircuitBlueprint blueprint, String sourceName) {
        // Loads with commit set to false, so the baseline stays as it was and a loaded file that
        // differs from it shows as dirty.
        load(blueprint, false, SynaxisUiText.text("circuit.status.editing", normalizeName(sourceName)));
    }

    /**
     * Wraps the nested blueprint's definition in a single component through
     * CircuitComponentConfig. Its layout is not carried into the component.
     */
    void importNestedBlueprint(CircuitBlueprint nested) {
        CircuitBlueprint safe = nested == null ? CircuitBlueprint.empty() : nested;
        // The viewport centre is divided by 48 and rounded to pick the grid cell. For example,
        // centerX 250 gives 250 / 48 ≈ 5.21, so column 5.
        int col = (int) Math.round(viewport.centerX() / 48.0);
        int row = (int) Math.round(viewport.centerY() / 48.0);
        // A blank blueprint name falls back to a translated generic label. Otherwise the name is
        // shown as a literal.
        Component label = safe.name().isBlank()
                ? SynaxisUiText.text("circuit.component.nested_circuit")
                : Component.literal(safe.name());
        CanvasComponent component = CanvasComponent.component(
                uniqueId(ComponentKind.COMPONENT.prefix()),
                CircuitComponentType.DEFAULT_ID,
                new CircuitComponentConfig(safe.definition()),
                label,
                col,
                row
        );
        // If nearestOpen returns nothing, the component keeps the requested centre cell.
        CircuitEditorPlacement.nearestOpen(components, component, col, row).ifPresent(open -> {
            component.col = open.col();
            component.row = open.row();
        });
        components.add(component);
        selectedComponentId = component.id;
        // The new component is selected, and the config popup, link selection and any wire in
        // progress are cleared.
        configComponentId = null;
        selectedLinkKey = null;
        activeLink = null;
        normalizeLinkWaypoints();
        markEdited();
        // Overrides the "edited locally" status that markEdited just set, and refreshes again so
        // listeners see the import message.
        status = SynaxisUiText.text("circuit.status.imported_nested_blueprint", label);
        refresh();
    }

    void markFileSaved(String fileName) {
        status = SynaxisUiText.text("circuit.status.saved_blueprint", normalizeName(fileName));
        refresh();
    }

    void markFileError(Component action, String message) {
        // A null or blank message falls back to a generic file error text.
        Component detail = message != null && !message.isBlank()
                ? Component.literal(message)
                : SynaxisUiText.text("circuit.status.error.file_error");
        status = SynaxisUiText.text("circuit.status.file_action_failed", action, detail);
        refresh();
    }

    void markFileMissing(Component action) {
        status = SynaxisUiText.text(
                "circuit.status.file_action_failed",
                action,
                SynaxisUiText.text("circuit.status.error.missing_file")
        );
        refresh();
    }

    Optional<CanvasComponent> configComponent() {
        return component(configComponentId);
    }

    void setName(String nextName) {
        // A blank or null name becomes "Circuit"; any other name is trimmed.
        name = normalizeName(nextName);
        markEdited();
    }

    /**
     * The early exits differ. A missing component or an unchanged id still triggers refresh. A
     * name rejected by requireName, or an id already taken by another component, returns with no
     * refresh and no status change.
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
        // Keeps uniqueId from reissuing the new id's number. For example, renaming to "gain12"
        // makes sequence at least 13.
        sequence = Math.max(sequence, numericSuffix(nextId) + 1);
        markEdited();
    }

    /**
     * NaN and infinite values are ignored. A finite value becomes the default passed to components
     * created by addComponent, and it is also applied to the selected component when that is a
     * real constant.
     */
    void setRealValue(double nextValue) {
        if (!Double.isFinite(nextValue)) {
            return;
        }
        realValue = nextValue;
        component(selectedComponentId)
                .filter(component -> component.kind == ComponentKind.REAL_CONSTANT)
                .ifPresent(component -> applyConfig(component, new RealConstantConfig(nextValue)));
        markEdited();
    }

    void addComponent(PaletteEntry entry) {
        // A null entry falls back to PaletteEntry.fallback(), so a component is always added.
        PaletteEntry safeEntry = entry == null ? PaletteEntry.fallback() : entry;
        int col = (int) Math.round(viewport.centerX() / 48.0);
        int row = (int) Math.round(viewport.centerY() / 48.0);
        CanvasComponent component = CanvasComponent.create(
                uniqueId(safeEntry.kind().prefix()),
                safeEntry,
                col,
                row,
                realValue
        );
        CircuitEditorPlacement.nearestOpen(components, component, col, row).ifPresent(open -> {
            component.col = open.col();
            component.row = open.row();
        });
        components.add(component);
        selectedComponentId = component.id;
        selectedLinkKey = null;
        markEdited();
    }

    /**
     * Does not check that the id exists, and leaves the config popup open. Selecting a real
     * constant copies its value into realValue so the value field shows it.
     */
    void select(String componentId) {
        selectedComponentId = componentId;
        selectedLinkKey = null;
        component(componentId)
                .filter(component -> component.kind == ComponentKind.REAL_CONSTANT)
                .ifPresent(component -> realValue = component.realValue);
        refresh();
    }

    @Override
    public void selectNode(String nodeId) {
        select(nodeId);
    }

    /**
     * An unknown id closes the popup instead. Opening the popup also ends any wire in progress and
     * any preview, so they cannot complete under the popup.
     */
    void openConfig(String componentId, float anchorX, float anchorY) {
        if (component(componentId).isEmpty()) {
            closeConfig();
            return;
        }
        selectedComponentId = componentId;
        selectedLinkKey = null;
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
        // Skips refresh when the popup is already closed.
        if (configComponentId == null) {
            return;
        }
        configComponentId = null;
        refresh();
    }

    /**
     * After the config is applied, the grid rect is recomputed from the component. If canPlace
     * rejects that rect, the component moves to the rect nearestOpen offers, if any. Links whose
     * endpoints no longer exist or whose port types no longer match are then removed, and a
     * selected link or active wire that lost its endpoint is cleared.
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
     * Only public inputs and outputs accept a type change; any other kind just refreshes. Link
     * counts are taken before and after dropInvalidLinks, so the status can report how many links
     * the change removed.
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
            // Sets its own status instead of calling markEdited. The " *" marker still appears
            // through dirty().
            status = removedLinks > 0
                    ? SynaxisUiText.text(
                    "circuit.status.changed_port_type_removed_links",
                    removedLinks
            )
                    : SynaxisUiText.text("circuit.status.changed_port_type");
            refresh();
        });
    }

    void removeSelectedComponent() {
        if (selectedComponentId == null) {
            return;
        }
        removeComponent(selectedComponentId);
    }

    /**
     * If no component matched, the method only clears a selection that named the id. On removal,
     * every link touching the component is dropped and selection moves to the first remaining
     * component, or to null when none remain.
     */
    void removeComponent(String componentId) {
        if (componentId == null) {
            return;
        }
        String removedId = componentId;
        boolean removed = components.removeIf(component -> component.id.equals(removedId));
        if (!removed) {
            if (Objects.equals(selectedComponentId, removedId)) {
                selectedComponentId = null;
            }
            refresh();
            return;
        }
        links.removeIf(link -> link.from().componentId().equals(removedId)
                || link.to().componentId().equals(removedId));
        if (activeLink != null && activeLink.componentId().equals(removedId)) {
            activeLink = null;
        }
        if (removedId.equals(configComponentId)) {
            configComponentId = null;
        }
        selectedLinkKey = null;
        movePreview = null;
        resizePreview = null;
        selectedComponentId = components.isEmpty() ? null : components.getFirst().id;
        markEdited();
    }

    /**
     * Drops every link into or out of the component. Only an actual removal counts as an edit;
     * otherwise the method just refreshes.
     */
    void clearComponentLinks(String componentId) {
        if (componentId == null) {
            return;
        }
        boolean removed = links.removeIf(link -> link.from().componentId().equals(componentId)
                || link.to().componentId().equals(componentId));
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

    /**
     * Records the candidate cell and whether canPlace accepts it; the component itself does not
     * move until finishMoveComponent.
     */
    void previewMoveComponent(String componentId, int col, int row) {
        component(componentId).ifPresent(component -> {
            GraphCanvasGridRect candidate = CircuitComponentGeometry.gridRect(
                    component,
                    col,
                    row,
                    component.colSpan,
                    component.rowSpan
            );
            movePreview = new GraphCanvasMovePreview(
                    componentId,
                    col,
                    row,
                    CircuitEditorPlacement.canPlace(components, componentId, candidate)
            );
            refresh();
        });
    }

    @Override
    public void previewMoveNode(String nodeId, int col, int row) {
        previewMoveComponent(nodeId, col, row);
    }

    /**
     * The preview is cleared before the move. The target is the rect nearestOpen offers around the
     * previewed cell, or the component's current rect when it offers none, in which case the
     * component stays where it is.
     */
    void finishMoveComponent() {
        if (movePreview == null) {
            return;
        }
        GraphCanvasMovePreview preview = movePreview;
        movePreview = null;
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

    @Override
    public void finishMoveNode() {
        finishMoveComponent();
    }

    /**
     * Records the candidate rect and its validity; nothing is resized until finishResizeComponent.
     */
    void previewResizeComponent(String componentId, GraphCanvasGridRect candidate) {
        component(componentId).ifPresent(component -> {
            resizePreview = new GraphCanvasResizePreview(
                    componentId,
                    candidate,
                    CircuitEditorPlacement.canPlace(components, componentId, candidate)
            );
            refresh();
        });
    }

    @Override
    public void previewResizeNode(String nodeId, GraphCanvasGridRect candidate) {
        previewResizeComponent(nodeId, candidate);
    }

    void finishResizeComponent() {
        if (resizePreview == null) {
            return;
        }
        GraphCanvasResizePreview preview = resizePreview;
        resizePreview = null;
        component(preview.nodeId()).ifPresent(component -> {
            // Only a preview marked valid is applied. Spans are clamped to at least 1, so a rect
            // with 0 columns gives colSpan 1.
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

    /**
     * Cancels both previews without touching the components.
     */
    void clearPreview() {
        movePreview = null;
        resizePreview = null;
        refresh();
    }

    /**
     * With no wire in progress, clicking an input that already has a link detaches that link and
     * starts a new wire from its source; any other port starts a wire. With a wire in progress,
     * clicking the same port cancels it. A valid output-to-input pair with matching types is
     * connected, replacing any existing link into that input, so each input keeps at most one
     * incoming link. Two outputs, two inputs or mismatched types leave the wire active.
     */
    @Override
    public void clickPort(EndpointRef ref) {
        selectedLinkKey = null;
        if (activeLink == null) {
            if (!ref.output()) {
                CanvasLink existingInput = links.stream()
                        .filter(link -> link.to().equals(ref))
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
        // Calls markEdited rather than refresh. After a rewire, a link has already been removed
        // from the list, so the draft has changed.
        if (activeLink.equals(ref)) {
            activeLink = null;
            markEdited();
            return;
        }
        CanvasLink link = normalizedLink(activeLink, ref).orElse(null);
        if (link != null && compatible(link.from(), link.to())) {
            // For example, with the wire starting at A.out and a click on B.in, which is fed by
            // C.out, the C.out to B.in link is removed and A.out to B.in is added.
            links.removeIf(existingLink -> existingLink.to().equals(link.to()));
            if (links.stream().noneMatch(existingLink -> existingLink.sameEndpoints(link))) {
                links.add(link);
            }
            activeLink = null;
            markEdited();
        }
    }

    @Override
    public void selectLink(String linkKey) {
        // An unknown key leaves no link selected, but the component selection, popup, wire and
        // previews are still cleared.
        selectedLinkKey = links.stream()
                .map(CanvasLink::linkKey)
                .filter(key -> Objects.equals(key, linkKey))
                .findFirst()
                .orElse(null);
        selectedComponentId = null;
        configComponentId = null;
        activeLink = null;
        movePreview = null;
        resizePreview = null;
        refresh();
    }

    @Override
    public void deleteSelectedLink() {
        if (selectedLinkKey == null) {
            return;
        }
        deleteLink(selectedLinkKey);
    }

    /**
     * Also ends any wire in progress. Only an actual removal counts as an edit.
     */
    void deleteLink(String linkKey) {
        if (linkKey == null) {
            return;
        }
        selectedLinkKey = null;
        boolean removed = links.removeIf(link -> Objects.equals(link.linkKey(), linkKey));
        activeLink = null;
        if (removed) {
            markEdited();
        } else {
            refresh();
        }
    }

    /**
     * Selects the link with this key and removes its waypoints. A link that already has no
     * waypoints, or a key that matches nothing, only triggers refresh.
     */
    void normalizeLink(String linkKey) {
        if (linkKey == null) {
            return;
        }
        for (int i = 0; i < links.size(); i++) {
            CanvasLink link = links.get(i);
            if (!Objects.equals(link.linkKey(), linkKey)) {
                continue;
            }
            selectedComponentId = null;
            selectedLinkKey = link.linkKey();
            configComponentId = null;
            activeLink = null;
            movePreview = null;
            resizePreview = null;
            if (link.waypoints().isEmpty()) {
                refresh();
                return;
            }
            links.set(i, link.withWaypoints(List.of()));
            markEdited();
            return;
        }
        refresh();
    }

    /**
     * The link is removed and the wire restarts from its output side, so the next click picks a
     * new input.
     */
    void resetLinkIn(String linkKey) {
        resetLinkEndpoint(linkKey, true);
    }

    /**
     * The link is removed and the wire restarts from its input side, so the next click picks a new
     * source.
     */
    void resetLinkOut(String linkKey) {
        resetLinkEndpoint(linkKey, false);
    }

    /**
     * Links are matched by endpoints rather than key. The given waypoints are normalized against
     * the current port positions before they are stored. If no link matches, nothing changes and
     * no refresh happens.
     */
    @Override
    public void setLinkWaypoints(CanvasLink link, List<GraphLayout.Position> waypoints) {
        for (int i = 0; i < links.size(); i++) {
            CanvasLink existing = links.get(i);
            if (existing.sameEndpoints(link)) {
                links.set(i, existing.withWaypoints(normalizedWaypoints(existing.withWaypoints(waypoints))));
                markEdited();
                return;
            }
        }
    }

    /**
     * Takes the first link with the key for its endpoints, then removes every link with that key.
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
        selectedComponentId = null;
        selectedLinkKey = null;
        configComponentId = null;
        activeLink = inputSide ? link.from() : link.to();
        movePreview = null;
        resizePreview = null;
        status = SynaxisUiText.text("circuit.status.rewiring");
        refresh();
    }

    /**
     * Previews on the renamed component are dropped rather than renamed. Each link touching the
     * old id is replaced with renamed endpoints, and a selected link keeps its selection under the
     * renamed link's key.
     */
    private void renameReferences(String previousId, String nextId) {
        if (Objects.equals(selectedComponentId, previousId)) {
            selectedComponentId = nextId;
        }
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

        String nextSelectedLinkKey = selectedLinkKey;
        for (int i = 0; i < links.size(); i++) {
            CanvasLink existing = links.get(i);
            CanvasLink renamed = new CanvasLink(
                    renameEndpoint(existing.from(), previousId, nextId),
                    renameEndpoint(existing.to(), previousId, nextId),
                    existing.waypoints()
            );
            if (!renamed.sameEndpoints(existing)) {
                if (Objects.equals(selectedLinkKey, existing.linkKey())) {
                    nextSelectedLinkKey = renamed.linkKey();
                }
                links.set(i, renamed);
            }
        }
        selectedLinkKey = nextSelectedLinkKey;
        normalizeLinkWaypoints();
    }

    /**
     * Endpoints of other components, and null, are returned unchanged.
     */
    private static EndpointRef renameEndpoint(EndpointRef ref, String previousId, String nextId) {
        if (ref != null && Objects.equals(ref.componentId(), previousId)) {
            return new EndpointRef(nextId, ref.port(), ref.output());
        }
        return ref;
    }

    /**
     * Resets every transient field, but leaves the components and links as they are.
     */
    @Override
    public void clearInteraction() {
        activeLink = null;
        selectedComponentId = null;
        selectedLinkKey = null;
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
     * Commits on load, so the server's draft becomes the new baseline.
     */
    void loadSnapshot(CompoundTag tag) {
        load(CircuitBlockEntity.blueprintFromEditorPayload(tag), true, SynaxisUiText.text("circuit.status.loaded_server_draft"));
    }

    /**
     * Takes the snapshot before setting the flag; statusComponent shows the applying text until
     * acceptApply or rejectApply.
     */
    void beginApply() {
        pendingApply = blueprint();
        applyPending = true;
        refresh();
    }

    /**
     * If beginApply was never called, pendingApply is null and the current draft is committed
     * instead.
     */
    void acceptApply() {
        // Commits the draft as it stood at beginApply; later edits stay uncommitted.
        committed = pendingApply != null ? pendingApply : blueprint();
        pendingApply = null;
        applyPending = false;
        status = SynaxisUiText.text("circuit.status.applied");
        refresh();
    }

    /**
     * Clears only the pending flag and leaves the baseline unchanged. A null or blank message
     * falls back to a generic rejection text.
     */
    void rejectApply(String message) {
        applyPending = false;
        Component detail = message != null && !message.isBlank()
                ? Component.literal(message)
                : SynaxisUiText.text("circuit.status.error.rejected");
        status = SynaxisUiText.text("circuit.status.apply_failed", detail);
        refresh();
    }

    void revert() {
        // Does not recommit, because the baseline is already the blueprint being loaded.
        load(committed, false, SynaxisUiText.text("circuit.status.reverted"));
    }

    void addRefresh(Runnable refresher) {
        refreshers.add(refresher);
    }

    @Override
    public void refresh() {
        // Runs over a copy, so a refresher that calls addRefresh while running does not cause a
        // ConcurrentModificationException.
        List.copyOf(refreshers).forEach(Runnable::run);
    }

    /**
     * Components load before links because fromPortRef looks up loaded components to work out port
     * direction. When commit is true, the baseline is the editor's own rebuild rather than the
     * input blueprint, so dirty() is false right after loading even when links were dropped or
     * waypoints normalized.
     */
    private void load(CircuitBlueprint blueprint, boolean commit, Component nextStatus) {
        CircuitBlueprint safeBlueprint = blueprint == null ? CircuitBlueprint.empty() : blueprint;
        name = normalizeName(safeBlueprint.name());
        components.clear();
        links.clear();
        // Reset here so that loadComponents can raise it from the loaded node ids.
        sequence = 1;
        loadComponents(safeBlueprint);
        loadLinks(safeBlueprint);
        // Takes the first real constant's value, or keeps the previous realValue when the
        // blueprint has none.
        realValue = components.stream()
                .filter(component -> component.kind == ComponentKind.REAL_CONSTANT)
                .map(component -> component.realValue)
                .findFirst()
                .orElse(realValue);
        selectedComponentId = components.isEmpty() ? null : components.getFirst().id;
        selectedLinkKey = null;
        activeLink = null;
        configComponentId = null;
        movePreview = null;
        resizePreview = null;
        applyPending = false;
        status = nextStatus == null ? Component.empty() : nextStatus;
        if (commit) {
            committed = blueprint();
        }
        refresh();
    }

    private void loadComponents(CircuitBlueprint blueprint) {
        // One cursor is shared by public inputs, public outputs and nodes, so components without a
        // stored position fill the same run of cells in that order.
        int[] cursor = new int[]{1, 1};
        blueprint.definition().publicInputs().forEach(port ->
                addWithSize(blueprint, CanvasComponent.publicInput(port.name(), port.type(), position(blueprint, layoutId(ComponentKind.PUBLIC_INPUT, port.name()), cursor)))
        );
        blueprint.definition().publicOutputs().forEach(port ->
                addWithSize(blueprint, CanvasComponent.publicOutput(port.name(), port.type(), position(blueprint, layoutId(ComponentKind.PUBLIC_OUTPUT, port.name()), cursor)))
        );
        blueprint.definition().nodes().forEach(node -> {
            GraphLayout.Position position = position(blueprint, node.id(), cursor);
            CanvasComponent component = CanvasComponent.fromNode(node, (int) position.x(), (int) position.y());
            addWithSize(blueprint, component);
            // Only nodes raise sequence; the ids of public ports do not.
            sequence = Math.max(sequence, numericSuffix(component.id) + 1);
        });
    }

    private void addWithSize(CircuitBlueprint blueprint, CanvasComponent component) {
        // Sizes are looked up under the layout id, so public ports use their prefixed keys. Stored
        // spans below 1 become 1, and a missing size leaves the component's own spans.
        GraphLayout.Size size = blueprint.layout().nodeSizes().get(layoutId(component));
        if (size != null) {
            component.colSpan = Math.max(1, size.columns());
            component.rowSpan = Math.max(1, size.rows());
        }
        components.add(component);
    }

    /**
     * Links whose ports resolve to the same direction are dropped by normalizedLink. Stored
     * waypoints are looked up by route key and normalized against the port positions just loaded.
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

    private GraphLayout.Position position(CircuitBlueprint blueprint, NodeId id, int[] cursor) {
        GraphLayout.Position existing = blueprint.layout().nodePositions().get(id);
        if (existing != null) {
            return existing;
        }
        // Nodes without a stored position are placed row by row on the grid.
        int col = cursor[0];
        int row = cursor[1];
        cursor[0] += 1;
        if (cursor[0] >= 17) {
            cursor[0] = 1;
            cursor[1] = Math.min(13, cursor[1] + 1);
        }
        return new GraphLayout.Position(col, row);
    }

    /**
     * A public input is shown as a component with one output named "out", and a public output as
     * one with one input named "in". For node ports, isOutput decides the direction.
     */
    private Optional<EndpointRef> fromPortRef(PortRef ref) {
        if (ref.isPublicInput()) {
            return Optional.of(new EndpointRef(ref.port(), "out", true));
        }
        if (ref.isPublicOutput()) {
            return Optional.of(new EndpointRef(ref.port(), "in", false));
        }
        return Optional.of(new EndpointRef(ref.node().value(), ref.port(), isOutput(ref.node().value(), ref.port())));
    }

    /**
     * Returns false when the component is missing or has no output with that name, so unknown
     * ports are treated as inputs.
     */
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

    /**
     * For public ports the endpoint's port name is ignored, and the reference uses only the
     * component id.
     */
    private PortRef toPortRef(CanvasComponent component, EndpointRef ref) {
        return switch (component.kind) {
            case PUBLIC_INPUT -> PortRef.publicInput(component.id);
            case PUBLIC_OUTPUT -> PortRef.publicOutput(component.id);
            case REAL_CONSTANT, COMPONENT -> PortRef.of(new NodeId(component.id), ref.port());
        };
    }

    /**
     * Orders the pair so the output comes first, whichever was clicked first. Two outputs or two
     * inputs give empty.
     */
    private Optional<CanvasLink> normalizedLink(EndpointRef a, EndpointRef b) {
        if (a.output() == b.output()) {
            return Optional.empty();
        }
        return a.output()
                ? Optional.of(new CanvasLink(a, b))
                : Optional.of(new CanvasLink(b, a));
    }

    /**
     * Both ports must exist on their components with the stated direction, and their signal types
     * must be equal.
     */
    private boolean compatible(EndpointRef from, EndpointRef to) {
        CanvasPort output = port(from).orElse(null);
        CanvasPort input = port(to).orElse(null);
        return output != null && input != null && output.type().equals(input.type());
    }

    /**
     * A component with no type, or with a type the registry does not know, keeps its config
     * unchanged without notice. A real constant's new value is copied into realValue.
     */
    private void applyConfig(CanvasComponent component, ComponentConfig nextConfig) {
        if (component.type == null) {
            return;
        }
        ComponentType type = CimulinkWorldRuntimes.componentRegistry().get(component.type).orElse(null);
        if (type == null) {
            return;
        }
        component.updateConfig(type, nextConfig);
        if (component.kind == ComponentKind.REAL_CONSTANT) {
            realValue = component.realValue;
        }
    }

    /**
     * Removes links whose component or port is gone, or whose port types no longer match.
     */
    private void dropInvalidLinks() {
        links.removeIf(link -> !validEndpoint(link.from())
                || !validEndpoint(link.to())
                || !compatible(link.from(), link.to()));
    }

    private void clearSelectedLinkIfMissing() {
        if (selectedLinkKey == null) {
            return;
        }
        if (links.stream().noneMatch(link -> Objects.equals(link.linkKey(), selectedLinkKey))) {
            selectedLinkKey = null;
        }
    }

    private boolean validEndpoint(EndpointRef ref) {
        return component(ref.componentId()).map(component -> component.hasEndpoint(ref)).orElse(false);
    }

    private Optional<CanvasPort> port(EndpointRef ref) {
        return component(ref.componentId()).flatMap(component ->
                (ref.output() ? component.outputs : component.inputs).stream()
                        .filter(port -> port.name().equals(ref.port()))
                        .findFirst()
        );
    }

    /**
     * Recomputes the waypoints of every link against the current port positions. It is called
     * after moves, resizes, renames and link changes so that stored routes follow the ports.
     */
    private void normalizeLinkWaypoints() {
        for (int i = 0; i < links.size(); i++) {
            CanvasLink link = links.get(i);
            links.set(i, link.withWaypoints(normalizedWaypoints(link)));
        }
    }

    private List<GraphLayout.Position> normalizedWaypoints(CanvasLink link) {
        // A missing component gives null here, and null is passed on to
        // CircuitLinkRoutes.normalizeWaypoints.
        GraphCanvasPortPosition from = portPosition(link.from()).orElse(null);
        GraphCanvasPortPosition to = portPosition(link.to()).orElse(null);
        return CircuitLinkRoutes.normalizeWaypoints(from, to, link.waypoints());
    }

    private Optional<GraphCanvasPortPosition> portPosition(EndpointRef ref) {
        return component(ref.componentId()).flatMap(component -> CircuitComponentGeometry.portPosition(component, ref));
    }

    /**
     * Sets the base status; the " *" marker comes separately from dirty() in statusComponent.
     */
    private void markEdited() {
        status = SynaxisUiText.text("circuit.status.edited_locally");
        refresh();
    }

    /**
     * sequence advances on every try, including ids that were skipped. For example, with prefix p
     * and sequence 3, if "p3" is taken, "p4" is returned and sequence becomes 5.
     */
    private String uniqueId(String prefix) {
        String candidate;
        do {
            candidate = prefix + sequence++;
        } while (component(candidate).isPresent());
        return candidate;
    }

    private static NodeId layoutId(CanvasComponent component) {
        return layoutId(component.kind, component.id);
    }

    /**
     * Public ports get prefixed layout keys so they cannot collide with node ids in the position
     * and size maps.
     */
    private static NodeId layoutId(ComponentKind kind, String id) {
        return switch (kind) {
            case PUBLIC_INPUT -> new NodeId("public_input_" + id);
            case PUBLIC_OUTPUT -> new NodeId("public_output_" + id);
            case REAL_CONSTANT, COMPONENT -> new NodeId(id);
        };
    }

    /**
     * Returns the number formed by the trailing digits, or 0 when there are none. For example,
     * "gain12" gives 12 and "gain" gives 0. A digit run too large for an int makes parseInt throw,
     * which also gives 0.
     */
    private static int numericSuffix(String id) {
        int index = id.length();
        while (index > 0 && Character.isDigit(id.charAt(index - 1))) {
            index -= 1;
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
