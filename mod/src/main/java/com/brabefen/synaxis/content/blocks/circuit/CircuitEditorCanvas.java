/*
 * Provides the circuit editor's graph canvas, which fills its parent and turns context-menu
 * requests on components and links into popup menus. Each menu first selects the clicked item in
 * the shared CircuitEditorState. It then builds TreeBuilder leaves whose actions call back into
 * that same state, so every edit goes through the state rather than the canvas. Both menus open
 * through openMenu, which converts the canvas-local click point into an offset inside the root
 * element and adds the menu there as a child.
 */
package com.brabefen.synaxis.content.blocks.circuit;

import com.lowdragmc.lowdraglib2.gui.texture.Icons;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Menu;
import com.lowdragmc.lowdraglib2.gui.util.TreeBuilder;
import com.brabefen.synaxis.foundation.cimulink.view.graphcanvas.GraphCanvasElement;
import com.brabefen.synaxis.foundation.ui.SynaxisUiText;

import dev.vfyjxf.taffy.style.TaffyPosition;

final class CircuitEditorCanvas extends GraphCanvasElement<CanvasComponent, CanvasLink, EndpointRef> {

    /**
     * Same object handed to super; kept here with its concrete type so menu actions can reach the
     * editor's editing methods.
     */
    private final CircuitEditorState state;

    CircuitEditorCanvas(CircuitEditorState state, float viewportWidth, float viewportHeight) {
        super(state, "circuit_editor_canvas", viewportWidth, viewportHeight);
        this.state = state;

        // Absolute placement at the top-left with 100% width and height makes the canvas cover its
        // parent, while grow and shrink of 1 let it stretch or shrink inside a flex parent.
        layout(layout -> {
            layout.positionType(TaffyPosition.ABSOLUTE);
            layout.left(0);
            layout.top(0);
            layout.widthPercent(100);
            layout.heightPercent(100);
            layout.flexGrow(1.0f);
            layout.flexShrink(1.0f);
        });
    }

    @Override
    protected void openNodeContextMenu(CanvasComponent node, float localX, float localY) {
        // Selecting first makes the selection match the node that the menu's actions will act on.
        state.select(node.nodeId());
        TreeBuilder.Menu builder = TreeBuilder.Menu.start()
                .leaf(Icons.DELETE, SynaxisUiText.text("common.action.remove"), () -> state.removeComponent(node.nodeId()))
                .leaf(Icons.REMOVE, SynaxisUiText.text("circuit.action.clear_links"), () -> state.clearComponentLinks(node.nodeId()))
                .leaf(Icons.SETTINGS, SynaxisUiText.text("common.page.settings"), () -> state.openConfig(node.nodeId(), localX, localY));
        // localX/localY are relative to the canvas, so adding the canvas position gives the
        // absolute point openMenu expects.
        openMenu(getPositionX() + localX, getPositionY() + localY, builder);
    }

    @Override
    protected void openLinkContextMenu(CanvasLink link, int segmentIndex, float localX, float localY) {
        // segmentIndex is not used; every action targets the whole link through its key.
        state.selectLink(link.linkKey());
        TreeBuilder.Menu builder = TreeBuilder.Menu.start()
                .leaf(Icons.DELETE, SynaxisUiText.text("circuit.action.delete_link"), () -> state.deleteLink(link.linkKey()))
                .leaf(Icons.REPLAY, SynaxisUiText.text("circuit.action.normalize_link"), () -> state.normalizeLink(link.linkKey()))
                .leaf(Icons.REPLAY, SynaxisUiText.text("circuit.action.reset_in"), () -> state.resetLinkIn(link.linkKey()))
                .leaf(Icons.REPLAY, SynaxisUiText.text("circuit.action.reset_out"), () -> state.resetLinkOut(link.linkKey()));
        openMenu(getPositionX() + localX, getPositionY() + localY, builder);
    }

    private void openMenu(float worldX, float worldY, TreeBuilder.Menu builder) {
        ModularUI mui = getModularUI();
        // Without a ModularUI there is no root element to hold the menu, and a null or empty
        // builder would produce no entries.
        if (mui == null || builder == null || builder.isEmpty()) {
            return;
        }
        Menu<?, ?> menu = new Menu<>(builder.build(), TreeBuilder.Menu::uiProvider)
                .setHoverTextureProvider(TreeBuilder.Menu::hoverTextureProvider)
                .setOnNodeClicked(TreeBuilder.Menu::handle);
        // Subtracting the root's content origin turns the absolute point into an offset inside the
        // root; a click at x 300 with root content at 40 gives left 260.
        menu.layout(layout -> {
            layout.left(worldX - mui.ui.rootElement.getContentX());
            layout.top(worldY - mui.ui.rootElement.getContentY());
        });
        mui.ui.rootElement.addChild(menu);
    }
}
