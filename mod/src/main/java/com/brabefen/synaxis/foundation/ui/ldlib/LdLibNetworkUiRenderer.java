/*
 * Builds the LDLib ModularUI for a networked block entity. Bus, luacuit and plant-proxy endpoints
 * and constraint anchors each get their own renderer. Every other block entity gets a generic
 * tabbed screen built from its UiSchema: a root holding a header and a background, and a content
 * area holding one element per schema page plus an optional redstone page. Each created element is
 * stored under a string id in an insertion-ordered registry. That registry, the subscription bag
 * and the finished ModularUI are then handed to the schema's behaviors.
 */
package com.brabefen.synaxis.foundation.ui.ldlib;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.style.StylesheetManager;
import com.brabefen.synaxis.content.blocks.cimulink.CimulinkEndpointBlockEntity;
import com.brabefen.synaxis.content.blocks.cimulink.kinds.builtin.PlantProxyKinds;
import com.brabefen.synaxis.content.blocks.cimulink.kinds.bus.BusKinds;
import com.brabefen.synaxis.content.blocks.cimulink.kinds.luacuit.LuacuitKinds;
import com.brabefen.synaxis.content.blocks.cimulink.ui.BusEndpointUiRenderer;
import com.brabefen.synaxis.content.blocks.cimulink.ui.LuacuitEndpointUiRenderer;
import com.brabefen.synaxis.content.blocks.cimulink.ui.PlantProxyEndpointUiRenderer;
import com.brabefen.synaxis.content.blocks.constraintanchor.ConstraintAnchorBlockEntity;
import com.brabefen.synaxis.content.blocks.constraintanchor.ui.ConstraintAnchorUiRenderer;
import com.brabefen.synaxis.foundation.blockentity.NetworkBlockEntityAccess;
import com.brabefen.synaxis.foundation.ui.SynaxisUiText;
import com.brabefen.synaxis.foundation.ui.UiGroup;
import com.brabefen.synaxis.foundation.ui.UiPage;
import com.brabefen.synaxis.foundation.ui.UiSchema;

import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.world.entity.player.Player;

public final class LdLibNetworkUiRenderer {
    private LdLibNetworkUiRenderer() {
    }

    public static ModularUI render(NetworkBlockEntityAccess blockEntity, Player player) {
        // The checks run in order and the first match wins. An endpoint of any other kind falls
        // through to the generic layout below.
        if (blockEntity instanceof CimulinkEndpointBlockEntity endpoint && endpoint.kind() == BusKinds.BUS) {
            return BusEndpointUiRenderer.render(endpoint, player);
        }
        if (blockEntity instanceof CimulinkEndpointBlockEntity endpoint && endpoint.kind() == LuacuitKinds.LUACUIT) {
            return LuacuitEndpointUiRenderer.render(endpoint, player);
        }
        if (blockEntity instanceof CimulinkEndpointBlockEntity endpoint && endpoint.kind() == PlantProxyKinds.PLANT_PROXY) {
            return PlantProxyEndpointUiRenderer.render(endpoint, player);
        }
        if (blockEntity instanceof ConstraintAnchorBlockEntity anchor) {
            return ConstraintAnchorUiRenderer.render(anchor, player);
        }

        // LinkedHashMap keeps the elements in the order they were created, under ids such as
        // "synaxis_root" or "page_main_group_io".
        Map<String, UIElement> registry = new LinkedHashMap<>();
        UIElement root = LdLibPresetFactory.root();
        // The bag is attached to the root before any rows are built, so every binding made by the
        // row and redstone factories goes into this one bag.
        UiSubscriptionBag subscriptions = UiSubscriptionBag.attachTo(root);
        UIElement header = LdLibPresetFactory.tabHeader();
        UIElement background = LdLibPresetFactory.background();
        UIElement content = LdLibPresetFactory.contentArea();
        registry.put("synaxis_root", root);
        registry.put("synaxis_header", header);
        registry.put("synaxis_background", background);
        registry.put("synaxis_content", content);
        root.addChildren(header, background);
        background.addChild(content);

        UiSchema schema = blockEntity.uiSchema();
        boolean hasRedstoneSettings = !blockEntity.redstone().isEmpty();
        // Redstone settings alone are enough to build pages. The placeholder label appears only
        // when both the schema and the redstone settings are empty.
        if (schema.isEmpty() && !hasRedstoneSettings) {
            content.addChild(emptyLabel());
        } else {
            List<UIElement> pages = new ArrayList<>();
            List<Button> tabs = new ArrayList<>();
            for (UiPage page : schema.pages()) {
                UIElement pageElement = LdLibPresetFactory.page(pageId(page), registry);
                for (UiGroup group : page.groups()) {
                    UIElement groupElement = LdLibPresetFactory.group(groupId(page, group), group.label(), registry);
                    group.elements().forEach(element -> groupElement.addChild(
                        LdLibPresetFactory.row(subscriptions, blockEntity, player, element, registry)
                    ));
                    pageElement.addChild(groupElement);
                }
                pages.add(pageElement);
                // Pages are added in schema order, so pages index i is schema page i, and the
                // redstone page, when present, is always last.
                content.addChild(pageElement);
            }

            if (hasRedstoneSettings) {
                UIElement redstonePage = RedstoneSettingsUiFactory.page(subscriptions, blockEntity, player, registry);
                pages.add(redstonePage);
                content.addChild(redstonePage);
            }

            // Tab buttons are made only for two or more pages. For example, one schema page plus
            // redstone gives 2 pages and 2 tabs, while a single page gets no tabs.
            if (pages.size() > 1) {
                // This loops over schema pages, not over the pages list, so the redstone page is
                // left for its own tab below. Each tab's position in tabs therefore matches its
                // page's position in pages.
                for (int i = 0; i < schema.pages().size(); i++) {
                    UiPage page = schema.pages().get(i);
                    int pageIndex = i;
                    Button tab = LdLibPresetFactory.tabButton(tabId(page), page.label(), i, registry);
                    tab.addEventListener("mouseDown", event -> {
                        // Only mouse button 0 switches the page.
                        if (event.button == 0) {
                            selectPage(pages, tabs, pageIndex);
                        }
                    });
                    tabs.add(tab);
                    header.addChild(tab);
                }
                if (hasRedstoneSettings) {
                    // The redstone page was added last, so its index is the final one. With 3
                    // schema pages, pages.size() is 4 and the index is 3.
                    int pageIndex = pages.size() - 1;
                    Button tab = LdLibPresetFactory.tabButton(
                        "page_redstone_tab",
                        SynaxisUiText.text("redstone.page.redstone"),
                        pageIndex,
                        registry
                    );
                    tab.addEventListener("mouseDown", event -> {
                        if (event.button == 0) {
                            selectPage(pages, tabs, pageIndex);
                        }
                    });
                    tabs.add(tab);
                    header.addChild(tab);
                }
            }
            // Shows page 0 and hides every other page. When tabs is empty, only the display flags
            // change.
            selectPage(pages, tabs, 0);
        }

        ModularUI modularUI = ModularUI.of(
            UI.of(root, List.of(StylesheetManager.INSTANCE.getStylesheetSafe(StylesheetManager.MC))),
            player
        );
        LdLibUiContext context = new LdLibUiContext(blockEntity, modularUI, root, subscriptions, registry);
        // Behaviors are attached after the ModularUI exists, so through the context they can reach
        // it, the root, the bag and any element by its registry id.
        schema.behaviors().forEach(behavior -> behavior.attach(context));
        return modularUI;
    }

    /**
     * This relies on tabs and pages sharing indexes. Exactly one page has display turned on, and
     * only the matching tab is styled as selected.
     */
    private static void selectPage(List<UIElement> pages, List<Button> tabs, int selectedIndex) {
        for (int i = 0; i < pages.size(); i++) {
            pages.get(i).setDisplay(i == selectedIndex);
        }
        for (int i = 0; i < tabs.size(); i++) {
            LdLibPresetFactory.styleTabButton(tabs.get(i), i == selectedIndex);
        }
    }

    private static Label emptyLabel() {
        var label = new Label();
        label.setText(SynaxisUiText.text("common.empty.no_settings"));
        LdLibPresetFactory.applyPresetLabelText(label, Horizontal.LEFT);
        label.layout(layout -> {
            layout.widthPercent(100);
            // The fixed 14 height keeps the placeholder one line tall while it fills the full
            // width.
            layout.height(14);
            layout.flexDirection(FlexDirection.ROW);
        });
        return label;
    }

    private static String pageId(UiPage page) {
        return "page_" + sanitize(page.name());
    }

    private static String groupId(UiPage page, UiGroup group) {
        return pageId(page) + "_group_" + sanitize(group.name());
    }

    private static String tabId(UiPage page) {
        return pageId(page) + "_tab";
    }

    /**
     * Lowercases the name and replaces each run of characters outside a-z, 0-9 and underscore with
     * a single underscore. For example, "Main Page!" becomes "main_page_". Different names can
     * give the same id: "A B" and "a-b" both become "a_b".
     */
    private static String sanitize(String value) {
        return value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]+", "_");
    }
}
