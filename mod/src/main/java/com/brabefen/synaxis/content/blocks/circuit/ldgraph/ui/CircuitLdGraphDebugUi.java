/*
 * Builds a client-side debug screen where a circuit node graph can be edited, exported as a
 * circuit blueprint and checked with the circuit compiler. render stacks a top bar, a status label
 * and a graph view in a column, then loads a sample graph so the view starts with content. Every
 * top-bar handler captures the same GraphView and Label. The load buttons replace the graph, while
 * export and check read back whatever graph the view holds, convert it with the blueprint adapter
 * and report the outcome in the status label. Runtime failures during conversion or compilation
 * are logged and written to the status label instead of escaping the click handler.
 */
package com.brabefen.synaxis.content.blocks.circuit.ldgraph.ui;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.SDFRectTexture;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.data.Vertical;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.style.StylesheetManager;
import com.lowdragmc.lowdraglib2.math.Size;
import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.GraphView;
import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraph;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraphBlueprintAdapter;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraphDebugSamples;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraphText;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.CircuitCompiler;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.CircuitDebugFormatter;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.CompiledCircuit;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentRegistry;
import com.brabefen.synaxis.foundation.cimulink.game.circuit.CircuitBlueprint;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes;

import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/**
 * Static-only factory for the screen; the private constructor below prevents instantiation.
 */
public final class CircuitLdGraphDebugUi {

    /**
     * Base spacing unit, scaled where used: root padding is 4 * 1.5 = 6 and the top-bar gap is 4 *
     * 0.75 = 3.
     */
    private static final float GAP = 4.0f;
    private static final float TOP_BAR_HEIGHT = 18.0f;
    /**
     * Also used as the height of every top-bar button, so buttons and the status line share one
     * row height.
     */
    private static final float STATUS_BAR_HEIGHT = 14.0f;
    private static final float BUTTON_WIDTH = 54.0f;

    private CircuitLdGraphDebugUi() {
    }

    /**
     * Returns a new ModularUI bound to the given player; each call creates fresh elements and
     * loads the sample graph again.
     */
    public static ModularUI render(Player player) {
        GraphView graphView = new CircuitGraphView();
        // flex(1) lets the graph view take all height left after the fixed-height top bar and
        // status label.
        graphView.layout(layout -> {
            layout.widthPercent(100);
            layout.flex(1);
        });
        // The label must exist before loadGraph, because loadGraph writes its confirmation message
        // into it.
        Label status = statusLabel();
        loadGraph(graphView, CircuitLdGraphDebugSamples.phaseTwoSample(), status, CircuitLdGraphText.ld("debug.status.phase_two_sample_loaded"));

        UIElement root = new UIElement().setId("circuit_ldgraph_debug_root").layout(layout -> {
            layout.paddingAll(GAP * 1.5f);
            layout.flexDirection(FlexDirection.COLUMN);
            layout.alignItems(AlignItems.STRETCH);
            layout.gapAll(GAP);
        }).style(style -> {
            style.backgroundTexture(panelBackground());
            style.overflowVisible(true);
        });

        // Child order is the vertical order in the column: bar on top, status line next, graph
        // view filling the rest.
        root.addChildren(topBar(graphView, status), status, graphView);

        // The size lambda takes 92% of the screen width and 88% of its height, with minimums of
        // 360 and 240. For example, a 1000x500 screen gives 920x440, while a 300x200 screen gives
        // 360x240 because both scaled values fall below the minimums.
        return ModularUI.of(
                UI.of(
                        root,
                        List.of(StylesheetManager.INSTANCE.getStylesheetSafe(StylesheetManager.MC)),
                        screen -> Size.of(Math.max(360, Math.round(screen.getWidth() * 0.92f)), Math.max(240, Math.round(screen.getHeight() * 0.88f)))
                ),
                player
        );
    }

    /**
     * Builds the title and action-button row; each handler closes over graphView and status, so
     * every action targets this screen's view and label.
     */
    private static UIElement topBar(GraphView graphView, Label status) {
        UIElement bar = new UIElement().setId("circuit_ldgraph_debug_top_bar").layout(layout -> {
            layout.widthPercent(100);
            layout.height(TOP_BAR_HEIGHT);
            layout.flexDirection(FlexDirection.ROW);
            layout.alignItems(AlignItems.CENTER);
            layout.gapAll(GAP * 0.75f);
            layout.paddingHorizontal(2);
        }).style(style -> style.backgroundTexture(displayBackground()));

        Label title = new Label();
        title.setText(CircuitLdGraphText.ld("debug.title"));
        // flex(1) lets the title absorb the spare row width, which pushes the fixed-width buttons
        // to the right end.
        title.layout(layout -> {
            layout.heightPercent(100);
            layout.flex(1);
        });
        title.textStyle(style -> style
                .textColor(-1511688)
                .textShadow(false)
                .fontSize(8)
                .textAlignHorizontal(Horizontal.LEFT)
                .textAlignVertical(Vertical.CENTER));

        Button sample = textButton(CircuitLdGraphText.ld("debug.button.sample"));
        // Calls the sample factory again on each click and replaces whatever graph the view holds,
        // edits included.
        sample.setOnClick(event -> loadGraph(graphView, CircuitLdGraphDebugSamples.phaseTwoSample(), status, CircuitLdGraphText.ld("debug.status.phase_two_sample_loaded")));

        Button empty = textButton(CircuitLdGraphText.ld("debug.button.empty"));
        // The empty graph is produced by running an empty blueprint through the same adapter used
        // for export, so it has the same shape as a converted blueprint.
        empty.setOnClick(event -> loadGraph(graphView, CircuitLdGraphBlueprintAdapter.fromBlueprint(CircuitBlueprint.empty()), status, CircuitLdGraphText.ld("debug.status.empty_blueprint_loaded")));

        Button export = textButton(CircuitLdGraphText.ld("debug.button.export"));
        export.setOnClick(event -> exportBlueprint(graphView, status));

        Button validate = textButton(CircuitLdGraphText.ld("debug.button.check"));
        validate.setOnClick(event -> validateBlueprint(graphView, status));

        Button close = textButton(CircuitLdGraphText.ld("debug.button.close"));
        // Setting the screen to null closes the current screen.
        close.setOnClick(event -> Minecraft.getInstance().setScreen(null));

        bar.addChildren(title, sample, empty, export, validate, close);
        return bar;
    }

    private static Label statusLabel() {
        Label status = new Label();
        status.layout(layout -> {
            layout.widthPercent(100);
            layout.height(STATUS_BAR_HEIGHT);
        });
        status.textStyle(style -> style
                .textColor(-3549979)
                .textShadow(false)
                .fontSize(8)
                .textAlignHorizontal(Horizontal.LEFT)
                .textAlignVertical(Vertical.CENTER));
        return status;
    }

    /**
     * The graph is loaded before the message is set, so if loading throws, the status keeps its
     * previous text.
     */
    private static void loadGraph(GraphView graphView, CircuitLdGraph graph, Label status, Component message) {
        graphView.loadGraph(graph);
        status.setText(message);
    }

    /**
     * Converts the view's current graph, logs the blueprint's tag form and shows input, output,
     * node and link counts. The catch also covers the IllegalStateException from currentGraph when
     * no circuit graph is loaded.
     */
    private static void exportBlueprint(GraphView graphView, Label status) {
        try {
            CircuitBlueprint blueprint = CircuitLdGraphBlueprintAdapter.toBlueprint(currentGraph(graphView));
            Synaxis.LOGGER.info("LDGraph exported blueprint: {}", blueprint.toTag());
            status.setText(summary("debug.status.exported_summary", blueprint));
        } catch (RuntimeException exception) {
            Synaxis.LOGGER.warn("LDGraph blueprint export failed", exception);
            status.setText(CircuitLdGraphText.ld("debug.status.export_failed", exception.getMessage()));
        }
    }

    /**
     * Runs the same conversion as export, then compiles the blueprint definition against the world
     * runtime's component registry.
     */
    private static void validateBlueprint(GraphView graphView, Label status) {
        try {
            CircuitBlueprint blueprint = CircuitLdGraphBlueprintAdapter.toBlueprint(currentGraph(graphView));
            CompiledCircuit compiled = new CircuitCompiler(validationRegistry()).compile(blueprint.definition());
            // On errors, the full diagnostics go to the log and only their count goes to the
            // status line, which is a single 14-pixel row.
            if (compiled.hasErrors()) {
                Synaxis.LOGGER.warn("LDGraph validation failed:\n{}", CircuitDebugFormatter.diagnostics(compiled));
                status.setText(CircuitLdGraphText.ld("debug.status.check_failed_diagnostics", compiled.diagnostics().size()));
                return;
            }

            Synaxis.LOGGER.info("LDGraph validation OK:\n{}", CircuitDebugFormatter.describe(compiled));
            status.setText(summary("debug.status.check_ok_summary", blueprint));
        } catch (RuntimeException exception) {
            Synaxis.LOGGER.warn("LDGraph blueprint validation failed", exception);
            status.setText(CircuitLdGraphText.ld("debug.status.check_failed", exception.getMessage()));
        }
    }

    /**
     * Fails with IllegalStateException when the view holds no graph or a graph of another type;
     * both callers catch it and report it.
     */
    private static CircuitLdGraph currentGraph(GraphView graphView) {
        if (graphView.getGraph() instanceof CircuitLdGraph graph) {
            return graph;
        }
        throw new IllegalStateException("No circuit LDGraph is loaded");
    }

    private static ComponentRegistry validationRegistry() {
        return CimulinkWorldRuntimes.componentRegistry();
    }

    /**
     * Argument order (public inputs, public outputs, nodes, links) must match the placeholders of
     * the translation key passed in.
     */
    private static Component summary(String key, CircuitBlueprint blueprint) {
        return CircuitLdGraphText.ld(key,
                blueprint.definition().publicInputs().size(),
                blueprint.definition().publicOutputs().size(),
                blueprint.definition().nodes().size(),
                blueprint.definition().links().size());
    }

    /**
     * Every top-bar button gets a fixed 54x14 size and separate base, hover and pressed textures
     * that share one rounded shape.
     */
    private static Button textButton(Component text) {
        Button button = new Button();
        button.setText(text);
        button.layout(layout -> {
            layout.width(BUTTON_WIDTH);
            layout.height(STATUS_BAR_HEIGHT);
        });
        button.buttonStyle(style -> style
                .baseTexture(buttonTexture(-14077377, -9338726))
                .hoverTexture(buttonTexture(-13352362, -6574644))
                .pressedTexture(buttonTexture(-14801359, -10786432)));
        button.textStyle(style -> style
                .textColor(-1511688)
                .textShadow(false)
                .fontSize(8)
                .textAlignHorizontal(Horizontal.CENTER)
                .textAlignVertical(Vertical.CENTER));
        return button;
    }

    private static IGuiTexture panelBackground() {
        return SDFRectTexture.of(-15394270).setBorderColor(-10260342).setRadius(2).setStroke(1);
    }

    private static IGuiTexture displayBackground() {
        return SDFRectTexture.of(-14669772).setBorderColor(-10918275).setRadius(2).setStroke(1);
    }

    /**
     * Same rounded-rectangle recipe as the panel and display backgrounds (radius 2, stroke 1),
     * with only the fill and border colours varied.
     */
    private static IGuiTexture buttonTexture(int fill, int border) {
        return SDFRectTexture.of(fill).setBorderColor(border).setRadius(2).setStroke(1);
    }
}
