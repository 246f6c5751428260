/*
 * Customizes the node-graph view by collapsing its header, emptying and hiding its panel layer,
 * keeping the default item library suppressed, and cutting the context menu down to framing and
 * deletion. Loading a non-null graph arms a one-step countdown, and screenTick fits the viewport
 * to the content once the content reports a positive width and height. The item library is
 * suppressed in the constructor and after every non-null load. It is also checked on both sides of
 * each superclass tick. Subclasses can react to loads through afterGraphLoaded and can style
 * labels with compactText.
 */
package com.brabefen.synaxis.foundation.ui.ldgraph;

import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.data.Vertical;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.util.TreeBuilder;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.graph.Graph;
import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.GraphView;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.GraphElementModel;

import dev.vfyjxf.taffy.style.TaffyPosition;

import org.jetbrains.annotations.Nullable;

/**
 * Graph view with LDGraph's header, panels and default item library hidden.
 *
 * <p>The viewport is fitted to the content once a loaded graph has a non-empty
 * content size.</p>
 */
public class SynaxisGraphView extends GraphView {
    /**
     * Countdown of ticks whose content is non-empty before the viewport is fitted. Zero means no
     * fit is pending, and loadGraph sets it to 1.
     */
    private int pendingViewportResetTicks;

    public SynaxisGraphView() {
        suppressDefaultItemLibrary();
    }

    protected void initHeaders() {
        header.setVisible(false);
        header.setDisplay(false);
        // Zero size on top of hiding, so the header takes up no layout space.
        header.layout(layout -> {
            layout.width(0);
            layout.height(0);
        });
    }

    protected void initPanels() {
        // Children are removed as well as hidden, so no panel content stays attached to the layer.
        getPanelLayer().clearAllChildren();
        getPanelLayer().setVisible(false);
        getPanelLayer().setDisplay(false);
    }

    @Override
    public GraphView loadGraph(@Nullable Graph graph) {
        GraphView result = super.loadGraph(graph);
        // The hook runs for null graphs too, after the superclass has finished loading.
        afterGraphLoaded(graph);

        if (graph != null) {
            // Applied again after each non-null load, so the library stays suppressed whatever
            // state the superclass load left it in.
            suppressDefaultItemLibrary();
            pendingViewportResetTicks = 1;
        }
        return result;
    }

    protected void afterGraphLoaded(@Nullable Graph graph) {
    }

    @Override
    public void screenTick() {
        // Checked both before and after the superclass tick, so a library that tick displays is
        // hidden again within the same tick.
        hideDefaultItemLibraryIfDisplayed();
        super.screenTick();
        hideDefaultItemLibraryIfDisplayed();

        // The countdown advances only on ticks where the content has size. After a load, a tick
        // with 0x0 content leaves it at 1, and the next tick with 200x100 content drops it to 0
        // and fits.
        if (pendingViewportResetTicks > 0
                && graphView.getContentWidth() > 0
                && graphView.getContentHeight() > 0) {
            pendingViewportResetTicks--;
            if (pendingViewportResetTicks == 0)
                resetViewportTransform();
        }
    }

    /**
     * The mouse position is ignored. With nothing selected the menu is empty, and Delete appears
     * only when at least one selected element is a deletable GraphElementModel.
     */
    protected TreeBuilder.Menu createMenu(float mouseX, float mouseY) {
        TreeBuilder.Menu menuBuilder = TreeBuilder.Menu.start();

        if (!getSelected().isEmpty()) {
            menuBuilder.leaf("Frame Selection", this::fitGraphChildren);
            if (getSelected().stream()
                    .filter(GraphElementModel.class::isInstance)
                    .map(GraphElementModel.class::cast)
                    .anyMatch(GraphElementModel::isDeletable)) {
                menuBuilder.leaf("Delete", this::deleteSelectedElements);
            }
        }

        return menuBuilder;
    }

    protected void hideDefaultItemLibraryIfDisplayed() {
        if (itemLibrary.isDisplayed()) {
            itemLibrary.hide();
        }
        suppressDefaultItemLibrary();
    }

    /**
     * Hides the default item library, disables hit testing on it and moves it
     * far off-screen with zero size.
     */
    protected void suppressDefaultItemLibrary() {
        itemLibrary.setVisible(false);
        itemLibrary.setDisplay(false);
        itemLibrary.setAllowHitTest(false);
        itemLibrary.layout(layout -> {
            layout.positionType(TaffyPosition.ABSOLUTE);
            layout.left(-100_000f);
            layout.top(-100_000f);
            layout.width(0);
            layout.height(0);
        });
    }

    private void resetViewportTransform() {
        // Frames the rectangle from the origin to the current content width and height.
        graphView.fit(0, 0, graphView.getContentWidth(), graphView.getContentHeight(), 1.f);
    }

    /**
     * Sets a fixed size-8 font with no shadow and no adaptive sizing, hover-roll wrapping and
     * vertical centering. Overflow is not visible, so text outside the label's bounds is not
     * drawn.
     */
    protected static void compactText(Label label) {
        label.textStyle(style -> style
                .adaptiveWidth(false)
                .adaptiveHeight(false)
                .textShadow(false)
                .fontSize(8)
                .textWrap(TextWrap.HOVER_ROLL)
                .textAlignVertical(Vertical.CENTER));
        label.style(style -> style.overflowVisible(false));
    }
}
