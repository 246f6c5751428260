/*
 * Full-size graph canvas for the legacy circuit editor that turns right-click menus into calls on
 * CircuitEditorState. The GraphCanvasElement base receives the same state object. Each of the
 * three context-menu hooks overridden here builds a TreeBuilder menu whose leaves call state
 * methods with the clicked node id, the link key or a world position. The menu then goes to
 * openMenu, which attaches it to the UI root at the click point.
 */
package com.brabefen.synaxis.content.blocks.circuit.legacy;

import com.lowdragmc.lowdraglib2.gui.texture.Icons;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Menu;
import com.lowdragmc.lowdraglib2.gui.util.TreeBuilder;
import com.brabefen.synaxis.foundation.cimulink.view.graphcanvas.GraphCanvasElement;
import com.brabefen.synaxis.foundation.ui.SynaxisUiText;

import dev.vfyjxf.taffy.style.TaffyPosition;

final class CircuitEditorCanvas extends GraphCanvasElement<CanvasComponent, CanvasLink, EndpointRef> {
    private final CircuitEditorState state;

    CircuitEditorCanvas(CircuitEditorState state, float viewportWidth, float viewportHeight) {
        super(state, "circuit_editor_canvas", viewportWidth, viewportHeight);
        this.state = state;
        // Absolute position at the parent's origin with 100% width and height makes the canvas
        // cover its parent's area.
        layout(layout -> {
            layout.positionType(TaffyPosition.ABSOLUTE);
            layout.left(0);
            layout.top(0);
            layout.widthPercent(100);
            layout.heightPercent(100);
            layout.flexGrow(1);
            layout.flexShrink(1);
        });
    }

    @Override
    protected void openNodeContextMenu(CanvasComponent node, float localX, float localY) {
        // Right-clicking a node outside the selection selects it first, so the menu below reflects
        // the clicked node rather than an older selection. Right-clicking inside a multi-selection
        // keeps that selection.
        if (!state.isNodeSelected(node.nodeId())) {
            state.select(node.nodeId());
        }
        TreeBuilder.Menu builder = TreeBuilder.Menu.start();
        // With more than one node selected, copy and remove act on the whole selection; otherwise
        // they target only the clicked node. Clear links and settings always apply to the clicked
        // node.
        if (state.hasMultipleSelectedNodes()) {
            builder.leaf(Icons.FILE, SynaxisUiText.text("circuit.action.copy_selected"), state::copySelectedComponents)
                    .leaf(Icons.DELETE, SynaxisUiText.text("circuit.action.remove_selected"), state::removeSelectedComponent);
        } else {
            builder.leaf(Icons.FILE, SynaxisUiText.text("common.action.copy"), () -> state.copyComponent(node.nodeId()))
                    .leaf(Icons.DELETE, SynaxisUiText.text("common.action.remove"), () -> state.removeComponent(node.nodeId()));
        }
        builder.leaf(Icons.REMOVE, SynaxisUiText.text("circuit.action.clear_links"), () -> state.clearComponentLinks(node.nodeId()))
                .leaf(Icons.SETTINGS, SynaxisUiText.text("common.page.settings"), () -> state.openConfig(node.nodeId(), localX, localY));
        openMenu(getPositionX() + localX, getPositionY() + localY, builder);
    }

    @Override
    protected void openLinkContextMenu(CanvasLink link, int segmentIndex, float localX, float localY) {
        // The link is selected before the menu opens, and every action then looks it up by
        // linkKey.
        state.selectLink(link.linkKey());
        TreeBuilder.Menu builder = TreeBuilder.Menu.start()
                .leaf(Icons.DELETE, SynaxisUiText.text("circuit.action.delete_link"), () -> state.deleteLink(link.linkKey()))
                .leaf(Icons.REPLAY, SynaxisUiText.text("circuit.action.normalize_link"), () -> state.normalizeLink(link.linkKey()))
                .leaf(Icons.REPLAY, SynaxisUiText.text("circuit.action.reset_in"), () -> state.resetLinkIn(link.linkKey()))
                .leaf(Icons.REPLAY, SynaxisUiText.text("circuit.action.reset_out"), () -> state.resetLinkOut(link.linkKey()));
        openMenu(getPositionX() + localX, getPositionY() + localY, builder);
    }

    @Override
    protected void openCanvasContextMenu(float localX, float localY, double worldX, double worldY) {
        // With an empty clipboard no menu appears and any pending interaction is cleared instead.
        // Otherwise the only action is paste at the clicked world position.
        if (!state.hasClipboard()) {
            state.clearInteraction();
            return;
        }
        TreeBuilder.Menu builder = TreeBuilder.Menu.start()
                .leaf(Icons.ADD, SynaxisUiText.text("common.action.paste"), () -> state.pasteClipboardAt(worldX, worldY));
        openMenu(getPositionX() + localX, getPositionY() + localY, builder);
    }

    /**
     * Despite their names, worldX and worldY here are the click's UI position (the element
     * position plus the local offset), not canvas world coordinates.
     */
    private void openMenu(float worldX, float worldY, TreeBuilder.Menu builder) {
        ModularUI mui = getModularUI();
        // No menu is shown when the element is not attached to a ModularUI or when the builder has
        // no leaves.
        if (mui == null || builder == null || builder.isEmpty()) {
            return;
        }
        Menu<?, ?> menu = new Menu<>(builder.build(), TreeBuilder.Menu::uiProvider)
                .setHoverTextureProvider(TreeBuilder.Menu::hoverTextureProvider)
                .setOnNodeClicked(TreeBuilder.Menu::handle);
        menu.layout(layout -> {
            // The menu becomes a child of the root element, so its offset is made relative to the
            // root's content origin.
            layout.left(worldX - mui.ui.rootElement.getContentX());
            layout.top(worldY - mui.ui.rootElement.getContentY());
        });
        mui.ui.rootElement.addChild(menu);
    }
}
