/*
 * Runs an add-node library that stays open while the user creates several nodes in a row. hide is
 * overridden to do nothing unless the explicitClose flag is set, and only closeExplicitly (wired
 * to the header's close button) sets it. showPersistent resets the placement counter. Each node
 * picked after that is created through a graph command at a position offset diagonally from the
 * previous one.
 */
package com.brabefen.synaxis.content.blocks.circuit.ldgraph.ui;

import com.lowdragmc.lowdraglib2.gui.texture.Icons;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.GraphView;
import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.command.NodeCommands;
import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.itemlibrary.ItemLibrary;
import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.itemlibrary.ItemLibraryItem;
import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.itemlibrary.NodeModelLibraryItem;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraphText;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector2f;

public class CircuitPersistentNodeLibrary extends ItemLibrary {
    /**
     * Stays null until showPersistent is called; onNodeDecided creates nothing while it is null.
     */
    @Nullable
    private Vector2f addPosition;
    /**
     * Counts the nodes placed since the last showPersistent and drives the diagonal offset.
     */
    private int createdNodes;
    private boolean explicitClose;

    public CircuitPersistentNodeLibrary(GraphView graphView) {
        super(graphView);
        setId("circuit_persistent_add_node_library");
        setDisplay(false);
        this.tailLabel.setText(CircuitLdGraphText.ld("library.hint.double_click_add_persistent"));

        var close = new Button();
        close.noText();
        close.addPreIcon(Icons.CLOSE);
        close.style(style -> style.tooltips(Component.translatable("common.action.close")));
        close.layout(layout -> {
            layout.width(10);
            layout.height(10);
        });
        close.setOnClick(event -> closeExplicitly());
        this.headBar.addChild(close);
        // Stops interaction events on the panel here instead of passing them on.
        this.stopInteractionEventsPropagation();
    }

    public void showPersistent(float mouseX, float mouseY, Vector2f graphPosition) {
        // The position is copied, so later changes to the caller's vector do not affect it.
        this.addPosition = new Vector2f(graphPosition);
        this.createdNodes = 0;
        super.show(mouseX, mouseY, ignored -> {
        });
        this.title.setText(Component.translatable("graph.commands.add_node"));
    }

    /**
     * The flag is reset in finally, so an exception thrown by hide cannot leave later hide calls
     * closing the panel.
     */
    public void closeExplicitly() {
        this.explicitClose = true;
        try {
            super.hide();
        } finally {
            this.explicitClose = false;
        }
    }

    @Override
    public void hide() {
        if (this.explicitClose) {
            super.hide();
        }
    }

    /**
     * Only node items create anything, and only after showPersistent has run. Each one increments
     * the counter so the next node lands 20 units further along both axes.
     */
    protected void onNodeDecided(ItemLibraryItem itemLibraryItem) {
        if (itemLibraryItem instanceof NodeModelLibraryItem nodeItem && this.addPosition != null) {
            var position = nextNodePosition();
            this.graphView.dispatchCommand(new NodeCommands.CreateNodeCommand().onGraph(nodeItem, position, null));
            this.createdNodes++;
        }
    }

    /**
     * Anchors to the library's right edge, with the width taken as at least 150. For example, a
     * width of 120 is raised to 150, which gives the local point (168, 16). That point is mapped
     * to world space and then into the graph's content space. The third node then adds (40, 40).
     */
    private Vector2f nextNodePosition() {
        float width = Math.max(getSizeWidth(), 150);
        var worldPosition = this.localToWorld(new Vector2f(width + 18, 16));
        var graphPosition = this.graphView.getContentViewContainer().worldToLocal(worldPosition);
        graphPosition.add(this.createdNodes * 20, this.createdNodes * 20);
        return graphPosition;
    }
}
