/*
 * Builds a fixed-width column with a row of three tab buttons above three page panels. Clicking a
 * tab calls select, which shows that tab's page and hides the other two. The constructor builds
 * the metadata, script editor and port inspector pages from the same block entity, player and
 * subscription bag. The port inspector also gets the Luacuit default-input command, its theme and
 * the panel width. The metadata page is selected before the constructor returns.
 */
package com.brabefen.synaxis.content.blocks.cimulink.ui;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.brabefen.synaxis.content.blocks.cimulink.CimulinkEndpointBlockEntity;
import com.brabefen.synaxis.content.blocks.cimulink.kinds.luacuit.LuacuitKinds;
import com.brabefen.synaxis.foundation.ui.SynaxisUiText;
import com.brabefen.synaxis.foundation.ui.ldlib.UiSubscriptionBag;

import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;

import net.minecraft.world.entity.player.Player;

final class LuacuitWorkbenchPanel extends UIElement {
    private static final float PANEL_WIDTH = 236.0f;
    /**
     * Three tabs of 68 plus two 2-unit gaps take 208 of the 236 panel width, which leaves 28 units
     * spare in the tab row.
     */
    private static final float TAB_WIDTH = 68.0f;

    private enum Page {
        META,
        EDITOR,
        PORTS
    }

    private final Button metaTab = LuacuitUiElements.textButton(SynaxisUiText.text("luacuit.tab.script"));
    private final Button editorTab = LuacuitUiElements.textButton(SynaxisUiText.text("luacuit.tab.editor"));
    private final Button portsTab = LuacuitUiElements.textButton(SynaxisUiText.text("luacuit.tab.ports"));
    private final UIElement metaPage;
    private final UIElement editorPage;
    private final UIElement portsPage;

    LuacuitWorkbenchPanel(CimulinkEndpointBlockEntity blockEntity, Player player, UiSubscriptionBag subscriptions) {
        setId("luacuit_workbench_panel");
        layout(layout -> {
            layout.width(PANEL_WIDTH);
            layout.heightPercent(100.0f);
            layout.flexDirection(FlexDirection.COLUMN);
            layout.gapAll(4.0f);
        });

        UIElement tabs = new UIElement().layout(layout -> {
            layout.widthPercent(100.0f);
            layout.height(14.0f);
            layout.flexDirection(FlexDirection.ROW);
            layout.alignItems(AlignItems.CENTER);
            layout.gapAll(2.0f);
        });
        metaTab.layout(layout -> { layout.width(TAB_WIDTH); layout.height(14.0f); });
        editorTab.layout(layout -> { layout.width(TAB_WIDTH); layout.height(14.0f); });
        portsTab.layout(layout -> { layout.width(TAB_WIDTH); layout.height(14.0f); });
        metaTab.setOnClick(event -> select(Page.META));
        editorTab.setOnClick(event -> select(Page.EDITOR));
        portsTab.setOnClick(event -> select(Page.PORTS));
        tabs.addChildren(metaTab, editorTab, portsTab);

        metaPage = new LuacuitMetaPanel(blockEntity, player, subscriptions);
        editorPage = new LuacuitScriptPanel(blockEntity, player, subscriptions);
        portsPage = new CimulinkPortInspectorPanel(
                blockEntity,
                blockEntity.id(),
                player,
                subscriptions,
                LuacuitKinds.SET_LUACUIT_INPUT_DEFAULT,
                CimulinkPortInspectorPanel.Theme.LUACUIT,
                PANEL_WIDTH
        );

        // Tabs are added first so they sit at the top of the column, and the three pages follow
        // them; select leaves only one page displayed.
        addChildren(tabs, metaPage, editorPage, portsPage);
        select(Page.META);
    }

    private void select(Page page) {
        boolean meta = page == Page.META;
        boolean editor = page == Page.EDITOR;
        boolean ports = page == Page.PORTS;
        // Each page has both visibility and display set, so a hidden page is not drawn and, with
        // display off, takes no space in the column layout.
        metaPage.setVisible(meta);
        metaPage.setDisplay(meta);
        editorPage.setVisible(editor);
        editorPage.setDisplay(editor);
        portsPage.setVisible(ports);
        portsPage.setDisplay(ports);
        // Tab activity is the inverse of selection: the shown page's tab is set inactive and the
        // other two are set active.
        metaTab.setActive(page != Page.META);
        editorTab.setActive(page != Page.EDITOR);
        portsTab.setActive(page != Page.PORTS);
    }
}
