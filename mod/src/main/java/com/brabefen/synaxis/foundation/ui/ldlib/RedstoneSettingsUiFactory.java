/*
 * Builds the redstone settings page of a block's LDLib screen and holds the editable draft behind
 * it. page creates a RedstoneUiState, which copies every redstone slot of the block into a
 * detached tree of DraftSlot, DraftChannel and DraftInput objects. Each control reads and writes
 * that tree through suppliers that resolve the selected slot again on every call, so one set of
 * eight channel rows serves whichever slot is chosen. Controls register refresh callbacks with the
 * state, and refreshVisibility replays them after a slot change, an add or remove, or a draft
 * arriving from the server session. Nothing reaches the block until the confirm button serializes
 * the draft and sends it as the apply-settings command.
 */
package com.brabefen.synaxis.foundation.ui.ldlib;

import com.lowdragmc.lowdraglib2.gui.slot.ItemHandlerSlot;
import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.SDFRectTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.data.Vertical;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ItemSlot;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Toggle;
import com.lowdragmc.lowdraglib2.gui.ui.elements.inventory.InventorySlots;
import com.brabefen.synaxis.foundation.blockentity.NetworkBlockEntityAccess;
import com.brabefen.synaxis.foundation.network.SynaxisPackets;
import com.brabefen.synaxis.foundation.redstone.RedstoneChannelConfig;
import com.brabefen.synaxis.foundation.redstone.RedstoneControlProxy;
import com.brabefen.synaxis.foundation.redstone.RedstoneGroupPolicy;
import com.brabefen.synaxis.foundation.redstone.RedstoneInputConfig;
import com.brabefen.synaxis.foundation.redstone.RedstoneSideMask;
import com.brabefen.synaxis.foundation.redstone.RedstoneSlot;
import com.brabefen.synaxis.foundation.ui.SynaxisUiText;

import dev.vfyjxf.taffy.style.AlignContent;
import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.ItemStackHandler;

public final class RedstoneSettingsUiFactory {
    public static final String PAGE_ID = "page_redstone";

    /**
     * Layout sizes in GUI units. ACTION_WIDTH also serves as the shared 13-unit height of buttons,
     * selectors and frequency slots, which matches the height inputRow gives each line.
     */
    private static final float TOP_HEIGHT = 14;
    private static final float CHANNEL_ROW_HEIGHT = 28;
    private static final float LIST_HEIGHT = 84;
    private static final float INVENTORY_HEIGHT = 70;
    private static final float SLOT_SELECTOR_WIDTH = 77;
    private static final float POLICY_WIDTH = 78;
    private static final float CONFIRM_WIDTH = 16;
    private static final float SMALL_LABEL_WIDTH = 19;
    private static final float SIDE_WIDTH = 52.5f;
    private static final float NUMBER_WIDTH = 38;
    private static final float ACTION_WIDTH = 13;
    private static final float ENABLED_BUTTON_WIDTH = 13;
    /**
     * Right margin after each enabled toggle, added to the row gap of 2, so the min field sits 4
     * units from the toggle.
     */
    private static final float ENABLED_TO_MIN_EXTRA_GAP = 2;

    private RedstoneSettingsUiFactory() {
    }

    /**
     * The state must exist before any control is built, because every control reads its first
     * value from it. syncDraft and the first refreshVisibility run only after all rows, negate
     * toggles and refresh callbacks are registered, so that first refresh reaches every control.
     * With no slots the page shows only a message, since RedstoneUiState needs a first slot to
     * select.
     */
    public static UIElement page(
            UiSubscriptionBag subscriptions,
            NetworkBlockEntityAccess blockEntity,
            Player player,
            Map<String, UIElement> registry
    ) {
        var page = LdLibPresetFactory.page(PAGE_ID, registry);
        var slots = blockEntity.redstone().slots();
        if (slots.isEmpty()) {
            page.addChild(emptyLabel(SynaxisUiText.text("redstone.empty.no_slots")));
            return page;
        }

        // The player's registry access is kept for every serialize and deserialize round trip the
        // draft performs.
        var state = new RedstoneUiState(slots, player.registryAccess());
        var top = topBar(blockEntity, player, state);
        var panelStack = channelList(blockEntity, player, slots, state);
        var inventory = playerInventory();

        syncDraft(subscriptions, blockEntity, player, state);
        state.refreshVisibility();

        page.addChildren(top, panelStack, inventory);
        return page;
    }

    private static UIElement topBar(
            NetworkBlockEntityAccess blockEntity,
            Player player,
            RedstoneUiState state
    ) {
        // Top bar holds, left to right, the slot selector, the policy selector, the add button and
        // the confirm button. None of them shrink, so the row keeps its fixed widths.
        var top = new UIElement().layout(layout -> {
            layout.widthPercent(100);
            layout.height(TOP_HEIGHT);
            layout.flexDirection(FlexDirection.ROW);
            layout.alignItems(AlignItems.CENTER);
            layout.gapAll(3);
        });

        var slotSelector = slotSelector(state);
        var policy = policySelector(blockEntity, player, state);
        // Registering the policy selector lets refreshVisibility move it to the newly selected
        // slot's policy; until this call the state skips that step.
        state.setPolicySelector(policy);

        var add = smallTextButton("+", SynaxisUiText.text("redstone.action.add_channel"));
        add.layout(layout -> {
            layout.width(ACTION_WIDTH);
            layout.height(ACTION_WIDTH);
            layout.paddingAll(0);
            layout.flexShrink(0);
        });
        // Activates the first inactive channel of the selected slot, then refreshes so its row
        // appears. When every channel is already active, nothing changes.
        add.setOnClick(event -> {
            state.addChannel();
            state.refreshVisibility();
        });
        var confirm = smallTextButton(SynaxisUiText.text("common.action.ok"), SynaxisUiText.text("redstone.action.apply_settings"));
        confirm.layout(layout -> {
            layout.width(CONFIRM_WIDTH);
            layout.height(ACTION_WIDTH);
            layout.paddingAll(0);
            layout.flexShrink(0);
        });
        // Confirm is the only path here that sends the draft to the block; every other control
        // edits the local copy only.
        confirm.setOnClick(event -> state.submit(blockEntity, player));

        top.addChildren(slotSelector, policy, add, confirm);
        return top;
    }

    /**
     * Candidates are slot ids, while the dropdown shows each slot's label through slotLabel. At
     * most 8 entries are listed before the 96-unit scroller is needed.
     */
    private static Selector<String> slotSelector(RedstoneUiState state) {
        Selector<String> selector = LdLibPresetFactory.presetSelector();
        selector.setCandidates(state.slotIds());
        selector.setCandidateUIProvider(candidate -> LdLibPresetFactory.selectorDropdownLabel(slotLabel(state.slots(), candidate)));
        selector.style(style -> style.backgroundTexture(SynaxisGuiTextures.selectorBackground()));
        selector.selectorStyle(style -> style
                .focusOverlay(SynaxisGuiTextures.selectorFocusOverlay())
                .maxItemCount(8)
                .scrollerViewHeight(96)
                .closeAfterSelect(true));
        selector.layout(layout -> {
            layout.width(SLOT_SELECTOR_WIDTH);
            layout.height(ACTION_WIDTH);
            layout.paddingAll(0);
            layout.flexShrink(0);
        });
        // Starts on the state's first slot. Changes go through selectSlot, which maps an unknown
        // or blank id back to the first slot and refreshes every control.
        selector.setSelected(state.selectedSlotId(), false);
        selector.setOnValueChanged(state::selectSlot);
        return selector;
    }

    /**
     * Offers every RedstoneGroupPolicy constant. The choice is written to the selected draft slot,
     * where a null value becomes EXCLUSIVE.
     */
    private static Selector<RedstoneGroupPolicy> policySelector(
            NetworkBlockEntityAccess blockEntity,
            Player player,
            RedstoneUiState state
    ) {
        Selector<RedstoneGroupPolicy> selector = LdLibPresetFactory.presetSelector();
        selector.setCandidates(Arrays.asList(RedstoneGroupPolicy.values()));
        selector.setCandidateUIProvider(candidate -> LdLibPresetFactory.selectorDropdownLabel(policyLabel(candidate)));
        selector.style(style -> style.backgroundTexture(SynaxisGuiTextures.selectorBackground()));
        selector.selectorStyle(style -> style
                .focusOverlay(SynaxisGuiTextures.selectorFocusOverlay())
                .maxItemCount(4)
                .scrollerViewHeight(56)
                .closeAfterSelect(true));
        selector.layout(layout -> {
            layout.width(POLICY_WIDTH);
            layout.height(ACTION_WIDTH);
            layout.paddingAll(0);
            layout.flexShrink(0);
        });
        selector.setSelected(state.currentDraftSlot().policy(), false);
        selector.setOnValueChanged(value -> {
            state.currentDraftSlot().setPolicy(value);
            state.refreshVisibility();
        });
        return selector;
    }

    /**
     * Always builds eight rows, whatever the slot's channel count. A row index past the selected
     * slot's channel list resolves to channel 0 through DraftSlot.channel, so that row shows and
     * edits channel 0.
     */
    private static UIElement channelList(
            NetworkBlockEntityAccess blockEntity,
            Player player,
            List<RedstoneSlot> slots,
            RedstoneUiState state
    ) {
        var panel = channelListPanel();
        for (int i = 0; i < 8; i++) {
            var row = channelRow(blockEntity, player, i, state);
            state.addRow(i, row);
            panel.addScrollViewChild(row);
        }
        return panel;
    }

    /**
     * The list is 84 units high with a 2-unit gap between 28-unit rows, so three rows need 88 and
     * the list scrolls once more than two rows are shown. Only the 4-unit vertical scroller is
     * displayed.
     */
    private static ScrollerView channelListPanel() {
        var scroll = new ScrollerView();
        scroll.setId("redstone_channels");
        scroll.layout(layout -> {
            layout.widthPercent(100);
            layout.height(LIST_HEIGHT);
        });
        scroll.style(style -> style.backgroundTexture(SynaxisGuiTextures.displayBackground()));
        scroll.viewContainer(container -> container.layout(layout -> {
            layout.widthPercent(100);
            layout.heightAuto();
            layout.flexDirection(FlexDirection.COLUMN);
            layout.gapAll(2);
        }));
        scroll.horizontalScroller(scroller -> scroller.setDisplay(false));
        scroll.verticalScroller(scroller -> scroller.layout(layout -> {
            layout.width(4);
            layout.heightPercent(100);
        }));
        return scroll;
    }

    private static UIElement channelRow(
            NetworkBlockEntityAccess blockEntity,
            Player player,
            int index,
            RedstoneUiState state
    ) {
        // Each row has a body column with the side line over the wireless line (13 + 1 + 13 = 27
        // of 28 units) and an action column with the remove button over the negate toggle.
        var row = new UIElement().layout(layout -> {
            layout.widthPercent(100);
            layout.height(CHANNEL_ROW_HEIGHT);
            layout.flexDirection(FlexDirection.ROW);
            layout.alignItems(AlignItems.CENTER);
            layout.gapAll(2);
        });
        var body = new UIElement().layout(layout -> {
            layout.flex(1);
            layout.height(CHANNEL_ROW_HEIGHT);
            layout.flexDirection(FlexDirection.COLUMN);
            layout.gapAll(1);
        });
        body.addChildren(
                sideLine(state, index),
                wirelessLine(blockEntity, player, state, index)
        );

        var actions = new UIElement().layout(layout -> {
            layout.width(ACTION_WIDTH);
            layout.height(CHANNEL_ROW_HEIGHT);
            layout.flexDirection(FlexDirection.COLUMN);
            layout.gapAll(1);
            layout.flexShrink(0);
        });
        var remove = smallTextButton("-", SynaxisUiText.text("redstone.action.remove_channel"));
        remove.layout(layout -> {
            layout.width(ACTION_WIDTH);
            layout.height(ACTION_WIDTH);
            layout.paddingAll(0);
        });
        // Clears the channel at this index in the currently selected slot. The refresh then
        // recomputes the row's display from that channel's active flag.
        remove.setOnClick(event -> {
            state.currentChannel(index).clear();
            state.refreshVisibility();
        });
        actions.addChild(remove);

        // The negate toggle is also kept in a separate list, so refreshVisibility can show it only
        // when the selected slot is a boolean slot.
        var negate = negateToggle(state, index);
        state.addNegateToggle(negate);
        actions.addChild(negate);

        row.addChildren(body, actions);
        return row;
    }

    /**
     * Side line: label, side-mask selector, enabled toggle, then the min and max fields. The
     * suppliers look up the current slot's channel again on each call, so the same controls follow
     * slot switches.
     */
    private static UIElement sideLine(RedstoneUiState state, int index) {
        var row = inputRow();
        row.addChildren(
                compactLabel(SynaxisUiText.text("redstone.field.side"), SynaxisUiText.text("redstone.tooltip.side_input")),
                sideSelector(state, index, "redstone_draft_" + index + "_side"),
                enabledToggle(state, () -> state.currentChannel(index).side(), "redstone_draft_" + index + "_side_enabled", SynaxisUiText.text("redstone.tooltip.side_enabled")),
                numberField(state, () -> state.currentChannel(index).side(), "redstone_draft_" + index + "_side_min", true, SynaxisUiText.text("redstone.tooltip.side_min")),
                numberField(state, () -> state.currentChannel(index).side(), "redstone_draft_" + index + "_side_max", false, SynaxisUiText.text("redstone.tooltip.side_max"))
        );
        return row;
    }

    private static UIElement wirelessLine(
            NetworkBlockEntityAccess blockEntity,
            Player player,
            RedstoneUiState state,
            int index
    ) {
        // Same layout as the side line, except that two frequency slots take the place of the side
        // selector and every control targets the channel's wireless input.
        var row = inputRow();
        row.addChildren(
                compactLabel(SynaxisUiText.text("redstone.field.link"), SynaxisUiText.text("redstone.tooltip.wireless_input")),
                frequencySlots(blockEntity, player, state, index),
                enabledToggle(state, () -> state.currentChannel(index).wireless(), "redstone_draft_" + index + "_wireless_enabled", SynaxisUiText.text("redstone.tooltip.wireless_enabled")),
                numberField(state, () -> state.currentChannel(index).wireless(), "redstone_draft_" + index + "_wireless_min", true, SynaxisUiText.text("redstone.tooltip.wireless_min")),
                numberField(state, () -> state.currentChannel(index).wireless(), "redstone_draft_" + index + "_wireless_max", false, SynaxisUiText.text("redstone.tooltip.wireless_max"))
        );
        return row;
    }

    private static UIElement inputRow() {
        return new UIElement().layout(layout -> {
            layout.widthPercent(100);
            layout.height(13);
            layout.flexDirection(FlexDirection.ROW);
            layout.alignItems(AlignItems.CENTER);
            layout.gapAll(2);
        });
    }

    /**
     * Red texture when off, green when on; the base and hover textures are empty, so only the mark
     * state is drawn.
     */
    private static Toggle enabledToggle(
            RedstoneUiState state,
            Supplier<DraftInput> input,
            String name,
            Component tooltip
    ) {
        var toggle = new Toggle();
        toggle.noText();
        toggle.toggleStyle(style -> style
                .baseTexture(IGuiTexture.EMPTY)
                .hoverTexture(IGuiTexture.EMPTY)
                .unmarkTexture(SynaxisGuiTextures.SMALL_BUTTON_RED.texture())
                .markTexture(SynaxisGuiTextures.SMALL_BUTTON_GREEN.texture()));
        toggle.layout(layout -> {
            layout.height(ENABLED_BUTTON_WIDTH);
            layout.width(ENABLED_BUTTON_WIDTH);
            layout.paddingAll(0);
            layout.marginRight(ENABLED_TO_MIN_EXTRA_GAP);
            layout.flexShrink(0);
        });
        toggle.style(style -> style.tooltips(tooltip));
        toggle.setOn(input.get().enabled(), false);
        // The value goes to DraftInput.setEnabled, which treats null as false.
        toggle.setOnToggleChanged(value -> input.get().setEnabled(value));
        // The refresh callback reads the flag from the draft again, so the toggle follows slot
        // switches and session drafts rather than keeping its last clicked state.
        state.addControlRefresh(() -> toggle.setOn(input.get().enabled(), false));
        return toggle;
    }

    /**
     * Shares the action column's 13-unit size. Edits go to the selected slot's channel at this
     * index, and refreshVisibility hides the toggle for slots that are not boolean.
     */
    private static Toggle negateToggle(RedstoneUiState state, int index) {
        var toggle = new Toggle();
        toggle.noText();
        toggle.toggleStyle(style -> style
                .baseTexture(IGuiTexture.EMPTY)
                .hoverTexture(IGuiTexture.EMPTY)
                .unmarkTexture(SynaxisGuiTextures.SMALL_BUTTON_NO.texture())
                .markTexture(SynaxisGuiTextures.SMALL_BUTTON_SELECTION.texture()));
        toggle.layout(layout -> {
            layout.height(ACTION_WIDTH);
            layout.width(ACTION_WIDTH);
            layout.paddingAll(0);
        });
        toggle.style(style -> style.tooltips(SynaxisUiText.text("redstone.action.negate")));
        toggle.setOn(state.currentChannel(index).negate(), false);
        toggle.setOnToggleChanged(value -> state.currentChannel(index).setNegate(value));
        state.addControlRefresh(() -> toggle.setOn(state.currentChannel(index).negate(), false));
        return toggle;
    }

    /**
     * Lists every RedstoneSideMask constant and writes the choice to the side input of the
     * selected slot's channel. Its refresh callback moves the selector to the draft's mask after a
     * slot change.
     */
    private static Selector<RedstoneSideMask> sideSelector(RedstoneUiState state, int index, String name) {
        Selector<RedstoneSideMask> selector = LdLibPresetFactory.presetSelector();
        selector.setCandidates(Arrays.asList(RedstoneSideMask.values()));
        selector.setCandidateUIProvider(candidate -> LdLibPresetFactory.selectorDropdownLabel(sideMaskLabel(candidate)));
        selector.style(style -> style.backgroundTexture(SynaxisGuiTextures.selectorBackground()));
        selector.selectorStyle(style -> style
                .focusOverlay(SynaxisGuiTextures.selectorFocusOverlay())
                .maxItemCount(6)
                .scrollerViewHeight(42)
                .closeAfterSelect(true));
        selector.layout(layout -> {
            layout.height(ACTION_WIDTH);
            layout.width(SIDE_WIDTH);
            layout.paddingAll(0);
            layout.flexShrink(0);
        });
        selector.setSelected(state.currentChannel(index).side().sideMask(), false);
        selector.setOnValueChanged(value -> state.currentChannel(index).side().setSideMask(value));
        state.addControlRefresh(() -> selector.setSelected(state.currentChannel(index).side().sideMask(), false));
        return selector;
    }

    /**
     * The field accepts any double and shows its bound with two decimals, so 15 appears as
     * "15.00". The min flag decides whether it edits the input's lower or upper bound.
     */
    private static TextField numberField(
            RedstoneUiState state,
            Supplier<DraftInput> input,
            String name,
            boolean min,
            Component tooltip
    ) {
        var textField = new TextField();
        textField.setId(name);
        textField.setNumbersOnlyDouble(-Double.MAX_VALUE, Double.MAX_VALUE);
        textField.style(style -> style.backgroundTexture(SynaxisGuiTextures.inputBackground()));
        textField.textFieldStyle(style -> style
                .textColor(0x3D4966)
                .cursorColor(0x3D4966)
                .focusOverlay(SynaxisGuiTextures.inputFocusOverlay())
                .textShadow(false)
                .fontSize(8));
        textField.style(style -> style.tooltips(tooltip));
        textField.layout(layout -> {
            layout.height(10);
            layout.width(NUMBER_WIDTH);
            layout.minWidth(28);
            layout.paddingHorizontal(2);
            layout.paddingVertical(1);
            layout.flexShrink(0);
        });
        textField.setText(format(min ? input.get().min() : input.get().max()), false);
        // Every text change is written at once. Text that Double.parseDouble rejects, such as a
        // lone "-" while typing, leaves the bound unchanged, because parse falls back to the
        // current value.
        textField.setTextResponder(value -> {
            if (min) {
                input.get().setMin(parse(value, input.get().min()));
            } else {
                input.get().setMax(parse(value, input.get().max()));
            }
        });
        state.addControlRefresh(() -> textField.setText(format(min ? input.get().min() : input.get().max()), false));
        return textField;
    }

    private static UIElement frequencySlots(
            NetworkBlockEntityAccess blockEntity,
            Player player,
            RedstoneUiState state,
            int channelIndex
    ) {
        // Two frequency slots (indices 0 and 1) sit side by side within the same width as the side
        // selector, so the two input lines stay aligned.
        var group = new UIElement().layout(layout -> {
            layout.width(SIDE_WIDTH);
            layout.height(ACTION_WIDTH);
            layout.flexDirection(FlexDirection.ROW);
            layout.alignItems(AlignItems.CENTER);
            layout.justifyContent(AlignContent.START);
            layout.gapAll(2);
            layout.flexShrink(0);
        });
        group.addChildren(
                frequencySlot(blockEntity, player, state, channelIndex, "redstone_draft_" + channelIndex + "_frequency_a", 0),
                frequencySlot(blockEntity, player, state, channelIndex, "redstone_draft_" + channelIndex + "_frequency_b", 1)
        );
        return group;
    }

    private static ItemSlot frequencySlot(
            NetworkBlockEntityAccess blockEntity,
            Player player,
            RedstoneUiState state,
            int channelIndex,
            String name,
            int slotIndex
    ) {
        // Each slot has its own DraftFrequencyHandler, and both point at the same channel's
        // wireless frequency items.
        var frequencyItems = new DraftFrequencyHandler(state, channelIndex);
        // On the server the slot is always open. On the client it is open only while the selected
        // slot's channel at this index is active, so hidden rows take no items.
        BooleanSupplier frequencySlotActive = () -> player instanceof ServerPlayer || state.currentChannel(channelIndex).active();
        var handlerSlot = new PhantomFrequencySlot(frequencyItems, slotIndex, frequencySlotActive)
                .setCanPlace(stack -> frequencySlotActive.getAsBoolean())
                .setCanTake(ignored -> frequencySlotActive.getAsBoolean())
                .addChangeListener(state::refreshVisibility);
        var itemSlot = new ItemSlot(handlerSlot);
        itemSlot.setId(name);
        itemSlot.layout(layout -> {
            layout.width(ACTION_WIDTH);
            layout.height(ACTION_WIDTH);
            layout.paddingAll(0);
            layout.flexShrink(0);
        });
        itemSlot.style(style -> style.tooltips(SynaxisUiText.text(
                slotIndex == 0 ? "redstone.field.frequency_a" : "redstone.field.frequency_b"
        )));
        // Shift-clicking does not move stacks into this slot; the player inventory slots below
        // accept quick moves instead.
        itemSlot.slotStyle(style -> style.acceptQuickMove(false));
        return itemSlot;
    }

    private static InventorySlots playerInventory() {
        var inventory = new InventorySlots();
        inventory.layout(layout -> {
            // 176 units wide with 16-unit slots. The empty-slot overlay is drawn only while a slot
            // holds nothing.
            layout.width(176);
            layout.height(INVENTORY_HEIGHT);
            layout.flexShrink(0);
            layout.marginTop(2);
        });
        inventory.apply(slot -> {
            slot.layout(layout -> {
                layout.width(16);
                layout.height(16);
                layout.paddingAll(0);
            });
            slot.slotStyle(style -> style
                    .slotOverlay(ItemSlot.ITEM_SLOT_TEXTURE.copy())
                    .showSlotOverlayOnlyEmpty(true)
                    .acceptQuickMove(true)
                    .isPlayerSlot(true));
        });
        return inventory;
    }

    private static Label compactLabel(Component text) {
        return compactLabel(text, null);
    }

    /**
     * Fixed 19-unit label, left-aligned and not shrinking. A tooltip is attached only when one is
     * given.
     */
    private static Label compactLabel(Component text, Component tooltip) {
        var label = new Label();
        label.setText(text);
        LdLibPresetFactory.applyPresetLabelText(label, Horizontal.LEFT);
        label.layout(layout -> {
            layout.width(SMALL_LABEL_WIDTH);
            layout.height(13);
            layout.flexShrink(0);
        });
        if (tooltip != null) {
            label.style(style -> style.tooltips(tooltip));
        }
        return label;
    }

    private static Label emptyLabel(Component text) {
        var label = new Label();
        label.setText(text);
        LdLibPresetFactory.applyPresetLabelText(label, Horizontal.LEFT);
        label.layout(layout -> {
            layout.widthPercent(100);
            layout.height(13);
        });
        return label;
    }

    private static UIElement spacer(float width, float height) {
        return new UIElement().layout(layout -> {
            layout.width(width);
            layout.height(height);
            layout.flexShrink(0);
        });
    }

    private static Button smallTextButton(String text, Component tooltip) {
        return smallTextButton(Component.literal(text), tooltip);
    }

    /**
     * The base, hover and pressed textures differ only in fill and border shade. Text is 8-point,
     * centred and drawn without shadow.
     */
    private static Button smallTextButton(Component text, Component tooltip) {
        var button = new Button();
        button.setText(text);
        button.buttonStyle(style -> style
                .baseTexture(buttonTexture(0xFFE6EBF3, 0xFF76839F))
                .hoverTexture(buttonTexture(0xFFF1F5FB, 0xFF8A99B4))
                .pressedTexture(buttonTexture(0xFFD6DEE9, 0xFF62708A)));
        button.textStyle(style -> style
                .textColor(0x3D4966)
                .textShadow(false)
                .fontSize(8)
                .textAlignHorizontal(Horizontal.CENTER)
                .textAlignVertical(Vertical.CENTER));
        button.style(style -> style.tooltips(tooltip));
        return button;
    }

    /**
     * Colours are ARGB with full alpha (the 0xFF prefix). The result is an SDF rectangle with
     * corner radius 2 and a 1-unit stroke.
     */
    private static IGuiTexture buttonTexture(int fill, int border) {
        return SDFRectTexture.of(fill).setBorderColor(border).setRadius(2).setStroke(1);
    }

    /**
     * A null or blank id gives the first slot's label, or "---" when there are no slots. A known
     * id gives that slot's label, and an unknown id is shown as its own literal text.
     */
    private static Component slotLabel(List<RedstoneSlot> slots, String id) {
        if (id == null || id.isBlank()) {
            return slots.isEmpty() ? Component.literal("---") : slots.getFirst().label();
        }
        return slots.stream()
                .filter(slot -> slot.id().equals(id))
                .findFirst()
                .map(RedstoneSlot::label)
                .orElseGet(() -> Component.literal(id));
    }

    private static void syncDraft(
            UiSubscriptionBag subscriptions,
            NetworkBlockEntityAccess blockEntity,
            Player player,
            RedstoneUiState state
    ) {
        // Draft syncing runs only on the client, since the server side of the menu has no pending
        // session to listen to.
        if (!player.level().isClientSide()) {
            return;
        }
        // The listener is added before the snapshot request, so the snapshot that answers it finds
        // the listener in place. It is kept in the page's subscription bag.
        subscriptions.add(blockEntity.uiSessions().listenPending(
                RedstoneControlProxy.SETTINGS_DRAFT_SESSION,
                state::acceptSessionDraft
        ));
        SynaxisPackets.requestPendingUiSessionSnapshot(
                blockEntity.getBlockPos(),
                RedstoneControlProxy.SETTINGS_DRAFT_SESSION
        );
    }

    private static String channelName(RedstoneSlot slot, int channelIndex, String suffix) {
        // Builds a lowercase control name from the slot id, channel index and suffix. For example,
        // id "Main Input", channel 2 and suffix "min" give "redstone_main_input_2_min".
        return "redstone_" + sanitize(slot.id()) + "_" + channelIndex + "_" + suffix;
    }

    private static Component sideMaskLabel(RedstoneSideMask sideMask) {
        // Null maps to the "none" key. Any other constant maps to its name in lowercase, so a
        // constant named ALL would give "redstone.option.side.all". Locale.ROOT keeps the key
        // independent of the player's locale.
        String id = sideMask == null ? "none" : sideMask.name().toLowerCase(Locale.ROOT);
        return SynaxisUiText.text("redstone.option.side." + id);
    }

    private static Component policyLabel(RedstoneGroupPolicy policy) {
        // Null maps to "exclusive", matching the default that DraftSlot applies to a null policy.
        String id = policy == null ? "exclusive" : policy.name().toLowerCase(Locale.ROOT);
        return SynaxisUiText.text("redstone.option.policy." + id);
    }

    private static String sanitize(String value) {
        // Lowercases, then turns each run of characters outside a-z, 0-9 and underscore into one
        // underscore, so "Main Input-1" becomes "main_input_1" and "a--b" becomes "a_b".
        return value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]+", "_");
    }

    private static String format(double value) {
        // Locale.ROOT always gives a dot decimal separator, so the text can be read back by
        // Double.parseDouble: 2.5 becomes "2.50".
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private static double parse(String value, double fallback) {
        try {
            // Double.parseDouble ignores surrounding whitespace and also accepts forms like "1e3".
            return Double.parseDouble(value);
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    /**
     * Returns the fallback when the key is absent or when its string does not exactly match a
     * constant name. The match is case-sensitive, as written by DraftSlot.serialize.
     */
    private static <E extends Enum<E>> E readEnum(CompoundTag tag, String key, Class<E> type, E fallback) {
        if (!tag.contains(key)) {
            return fallback;
        }
        try {
            return Enum.valueOf(type, tag.getString(key));
        } catch (IllegalArgumentException exception) {
            return fallback;
        }
    }

    /**
     * Per-page state: the detached draft, the selected slot id, and the registered rows, negate
     * toggles and refresh callbacks that refreshVisibility drives.
     */
    private static final class RedstoneUiState {
        /**
         * Copy of the block's live slots. Here it is only read, for ids, labels and the boolean
         * flag; edits go to the draft.
         */
        private final List<RedstoneSlot> actualSlots;
        private final HolderLookup.Provider registries;
        private final RedstoneSettingsDraft draft;
        private final List<RedstoneChannelRow> rows = new ArrayList<>();
        private final List<UIElement> negateToggles = new ArrayList<>();
        private final List<Runnable> controlRefreshers = new ArrayList<>();
        /**
         * Once set through normalizeSlotId, this always names a slot in actualSlots; it starts at
         * the first one.
         */
        private String selectedSlotId;
        /**
         * Stays null until topBar registers the selector, and refreshVisibility checks for that.
         */
        private Selector<RedstoneGroupPolicy> policySelector;

        /**
         * Needs at least one slot, because getFirst throws on an empty list; page checks for that
         * before building the state.
         */
        private RedstoneUiState(List<RedstoneSlot> slots, HolderLookup.Provider registries) {
            this.actualSlots = List.copyOf(slots);
            this.registries = registries;
            this.draft = RedstoneSettingsDraft.from(slots, registries);
            this.selectedSlotId = actualSlots.getFirst().id();
        }

        private List<RedstoneSlot> slots() {
            return actualSlots;
        }

        private List<String> slotIds() {
            return actualSlots.stream().map(RedstoneSlot::id).toList();
        }

        private String selectedSlotId() {
            return selectedSlotId;
        }

        private void selectSlot(String id) {
            // After normalizing, the whole page is refreshed, because every control resolves the
            // selected slot again on its next read.
            this.selectedSlotId = normalizeSlotId(id);
            refreshVisibility();
        }

        private DraftSlot currentDraftSlot() {
            // An id missing from the draft falls back to the draft's first slot, so this never
            // returns null.
            return draft.slot(selectedSlotId);
        }

        private DraftChannel currentChannel(int index) {
            return currentDraftSlot().channel(index);
        }

        private boolean currentSlotIsBoolean() {
            // Returns false when the selected id matches no slot.
            return actualSlots.stream()
                    .filter(slot -> slot.id().equals(selectedSlotId))
                    .findFirst()
                    .map(RedstoneSlot::booleanSlot)
                    .orElse(false);
        }

        private void addChannel() {
            currentDraftSlot().addChannel();
        }

        private void setPolicySelector(Selector<RedstoneGroupPolicy> policySelector) {
            this.policySelector = policySelector;
        }

        private void addRow(int index, UIElement row) {
            rows.add(new RedstoneChannelRow(index, row));
        }

        private void addNegateToggle(UIElement toggle) {
            negateToggles.add(toggle);
        }

        private void addControlRefresh(Runnable refresher) {
            controlRefreshers.add(refresher);
        }

        /**
         * Shows or hides rows, then shows or hides negate toggles, then reloads every control from
         * the draft, and last moves the policy selector to the selected slot's policy without
         * firing its change handler.
         */
        private void refreshVisibility() {
            rows.forEach(row -> row.refresh(this));
            negateToggles.forEach(toggle -> toggle.setDisplay(currentSlotIsBoolean()));
            controlRefreshers.forEach(Runnable::run);
            if (policySelector != null) {
                policySelector.setSelected(currentDraftSlot().policy(), false);
            }
        }

        private Tag serialize() {
            return draft.serialize(registries);
        }

        private void deserialize(CompoundTag tag) {
            draft.deserialize(tag, registries);
        }

        /**
         * Overwrites the local draft with the server's pending session draft, then refreshes so
         * every control shows the received values.
         */
        private void acceptSessionDraft(CompoundTag tag) {
            deserialize(tag);
            refreshVisibility();
        }

        private void submit(NetworkBlockEntityAccess blockEntity, Player player) {
            // The draft's serialize builds a CompoundTag; the pattern check narrows the declared
            // Tag type before the command is sent.
            var tag = serialize();
            if (tag instanceof CompoundTag compoundTag) {
                LdLibCommandBridge.invoke(blockEntity, player, RedstoneControlProxy.APPLY_SETTINGS_COMMAND, compoundTag);
            }
        }

        private String normalizeSlotId(String id) {
            // A blank, null or unknown id maps to the first slot's id, so selection can never
            // point at a missing slot.
            if (id == null || id.isBlank()) {
                return actualSlots.getFirst().id();
            }
            return actualSlots.stream()
                    .map(RedstoneSlot::id)
                    .filter(id::equals)
                    .findFirst()
                    .orElseGet(() -> actualSlots.getFirst().id());
        }
    }

    /**
     * Pairs a channel row with its index. refresh shows the row only while the selected slot's
     * channel at that index is active.
     */
    private static final class RedstoneChannelRow {
        private final int index;
        private final UIElement row;

        private RedstoneChannelRow(int index, UIElement row) {
            this.index = index;
            this.row = row;
        }

        private void refresh(RedstoneUiState state) {
            row.setDisplay(state.currentChannel(index).active());
        }
    }

    /**
     * Tag layout: "slot_count" followed by "slot_0" to "slot_{n-1}", where each entry carries its
     * own slot id.
     */
    private static final class RedstoneSettingsDraft {
        private static final String SLOT_COUNT_TAG = "slot_count";
        private static final String SLOT_PREFIX = "slot_";

        private final List<DraftSlot> slots;
        private final Map<String, DraftSlot> slotsById;

        private RedstoneSettingsDraft(List<DraftSlot> slots) {
            this.slots = List.copyOf(slots);
            this.slotsById = new LinkedHashMap<>();
            // Lookup map kept in list order. If two slots share an id, the later one replaces the
            // earlier in the map, so id lookup reaches the last one.
            this.slots.forEach(slot -> slotsById.put(slot.id(), slot));
        }

        private static RedstoneSettingsDraft from(List<RedstoneSlot> slots, HolderLookup.Provider registries) {
            return new RedstoneSettingsDraft(slots.stream()
                    .map(slot -> DraftSlot.from(slot, registries))
                    .toList());
        }

        private DraftSlot slot(String id) {
            var slot = slotsById.get(id);
            // An unknown id gives the first draft slot rather than null.
            return slot == null ? slots.getFirst() : slot;
        }

        private Tag serialize(HolderLookup.Provider registries) {
            var tag = new CompoundTag();
            tag.putInt(SLOT_COUNT_TAG, slots.size());
            for (int i = 0; i < slots.size(); i++) {
                tag.put(SLOT_PREFIX + i, slots.get(i).serialize(registries));
            }
            return tag;
        }

        private void deserialize(CompoundTag tag, HolderLookup.Provider registries) {
            // The count is clamped between 0 and the local slot count. If the tag says 5 and the
            // draft has 3 slots, slot_0 to slot_2 are read; a missing count reads as 0, so nothing
            // is read.
            int count = Math.min(slots.size(), Math.max(0, tag.getInt(SLOT_COUNT_TAG)));
            for (int i = 0; i < count; i++) {
                if (tag.contains(SLOT_PREFIX + i, Tag.TAG_COMPOUND)) {
                    var slotTag = tag.getCompound(SLOT_PREFIX + i);
                    // Entries are matched by their stored id, not by position, so an entry whose
                    // id is not in this draft is skipped.
                    var slot = slotsById.get(slotTag.getString(DraftSlot.ID_TAG));
                    if (slot != null) {
                        slot.deserialize(slotTag, registries);
                    }
                }
            }
        }

        /**
         * Copies each draft slot onto the live slot with the same id. Live slots with no draft
         * entry are left as they are.
         */
        private void applyTo(List<RedstoneSlot> actualSlots, HolderLookup.Provider registries) {
            actualSlots.forEach(slot -> {
                var draftSlot = slotsById.get(slot.id());
                if (draftSlot != null) {
                    draftSlot.applyTo(slot, registries);
                }
            });
        }
    }

    /**
     * Draft copy of one slot. The tag holds the id, the policy name, "channel_count" and one
     * "channel_i" compound per channel.
     */
    private static final class DraftSlot {
        private static final String ID_TAG = "id";
        private static final String POLICY_TAG = "policy";
        private static final String CHANNEL_COUNT_TAG = "channel_count";
        private static final String CHANNEL_PREFIX = "channel_";

        private final String id;
        private final List<DraftChannel> channels;
        private RedstoneGroupPolicy policy;

        /**
         * The channel list has a fixed size; only the channels' own state changes. A null policy
         * becomes EXCLUSIVE.
         */
        private DraftSlot(String id, RedstoneGroupPolicy policy, List<DraftChannel> channels) {
            this.id = id;
            this.policy = policy == null ? RedstoneGroupPolicy.EXCLUSIVE : policy;
            this.channels = List.copyOf(channels);
        }

        /**
         * Each live channel is copied into a fresh config that starts with the slot's suggested
         * min and max.
         */
        private static DraftSlot from(RedstoneSlot slot, HolderLookup.Provider registries) {
            return new DraftSlot(
                    slot.id(),
                    slot.policy(),
                    slot.channels().stream()
                            .map(channel -> DraftChannel.from(channel, slot.suggestedMin(), slot.suggestedMax(), registries))
                            .toList()
            );
        }

        private String id() {
            return id;
        }

        private RedstoneGroupPolicy policy() {
            return policy;
        }

        private void setPolicy(RedstoneGroupPolicy policy) {
            this.policy = policy == null ? RedstoneGroupPolicy.EXCLUSIVE : policy;
        }

        private DraftChannel channel(int index) {
            // Any index outside the list gives the first channel. With 4 channels, index 6 returns
            // channel 0. This needs at least one channel.
            if (index < 0 || index >= channels.size()) {
                return channels.getFirst();
            }
            return channels.get(index);
        }

        private void addChannel() {
            // Activates only the first inactive channel, in list order; when all are active,
            // nothing happens.
            channels.stream()
                    .filter(channel -> !channel.active())
                    .findFirst()
                    .ifPresent(DraftChannel::activate);
        }

        private CompoundTag serialize(HolderLookup.Provider registries) {
            var tag = new CompoundTag();
            tag.putString(ID_TAG, id);
            tag.putString(POLICY_TAG, policy.name());
            tag.putInt(CHANNEL_COUNT_TAG, channels.size());
            for (int i = 0; i < channels.size(); i++) {
                tag.put(CHANNEL_PREFIX + i, channels.get(i).serialize(registries));
            }
            return tag;
        }

        private void deserialize(CompoundTag tag, HolderLookup.Provider registries) {
            // A missing or unrecognized policy name keeps the current policy.
            policy = readEnum(tag, POLICY_TAG, RedstoneGroupPolicy.class, policy);
            // Channels are matched by position, and the count is clamped to the local list the
            // same way as for slots.
            int count = Math.min(channels.size(), Math.max(0, tag.getInt(CHANNEL_COUNT_TAG)));
            for (int i = 0; i < count; i++) {
                if (tag.contains(CHANNEL_PREFIX + i, Tag.TAG_COMPOUND)) {
                    channels.get(i).deserialize(tag.getCompound(CHANNEL_PREFIX + i), registries);
                }
            }
        }

        /**
         * Writes the policy, then applies draft channel i to the live slot's channel i for every
         * draft channel.
         */
        private void applyTo(RedstoneSlot slot, HolderLookup.Provider registries) {
            slot.setPolicy(policy);
            for (int i = 0; i < channels.size(); i++) {
                channels.get(i).applyTo(slot.channel(i), registries);
            }
        }
    }

    private static final class DraftChannel {
        private final RedstoneChannelConfig config;
        private final DraftInput side;
        private final DraftInput wireless;

        /**
         * The side and wireless views wrap the input configs that this config returns at
         * construction, so edits through them change the detached copy.
         */
        private DraftChannel(RedstoneChannelConfig config) {
            this.config = config;
            this.side = new DraftInput(config.side());
            this.wireless = new DraftInput(config.wireless());
        }

        private static DraftChannel from(
                RedstoneChannelConfig channel,
                double min,
                double max,
                HolderLookup.Provider registries
        ) {
            // Serializing the live channel into a new config makes a detached copy, so draft edits
            // leave the live config untouched until apply.
            var copy = new RedstoneChannelConfig(min, max);
            copy.deserialize(channel.serialize(registries), registries);
            return new DraftChannel(copy);
        }

        private boolean active() {
            return config.active();
        }

        private void activate() {
            config.activate();
        }

        private void clear() {
            config.clear();
        }

        private DraftInput side() {
            return side;
        }

        private DraftInput wireless() {
            return wireless;
        }

        private boolean negate() {
            return config.negate();
        }

        private void setNegate(Boolean negate) {
            // Null is treated as false.
            config.setNegate(Boolean.TRUE.equals(negate));
        }

        private CompoundTag serialize(HolderLookup.Provider registries) {
            return config.serialize(registries);
        }

        private void deserialize(CompoundTag tag, HolderLookup.Provider registries) {
            config.deserialize(tag, registries);
        }

        private void applyTo(RedstoneChannelConfig channel, HolderLookup.Provider registries) {
            // The target is always cleared first. It receives the draft's full serialized state
            // only when the draft channel is active, so an inactive draft channel leaves the
            // target cleared.
            channel.clear();
            if (active()) {
                channel.deserialize(serialize(registries), registries);
            }
        }
    }

    private static final class DraftInput {
        /**
         * Input config inside a draft channel copy; every setter here edits only that copy.
         */
        private final RedstoneInputConfig config;

        private DraftInput(RedstoneInputConfig config) {
            this.config = config;
        }

        private RedstoneSideMask sideMask() {
            return config.sideMask();
        }

        private void setSideMask(RedstoneSideMask sideMask) {
            config.setSideMask(sideMask);
        }

        private boolean enabled() {
            return config.enabled();
        }

        private void setEnabled(Boolean enabled) {
            config.setEnabled(Boolean.TRUE.equals(enabled));
        }

        private double min() {
            return config.min();
        }

        private void setMin(double min) {
            config.setMin(min);
        }

        private double max() {
            return config.max();
        }

        private void setMax(double max) {
            config.setMax(max);
        }

        private ItemStackHandler frequencyItems() {
            return config.frequencyItems();
        }
    }

    // Phantom handler backed by the selected slot's draft channel: inserted stacks are copied as a single item and never consumed.
    private static final class DraftFrequencyHandler extends ItemStackHandler {
        /**
         * The overridden slot count, reads, writes and validity checks all go to delegate(), not
         * to the two slots this handler allocates itself.
         */
        private final RedstoneUiState state;
        private final int channelIndex;

        private DraftFrequencyHandler(RedstoneUiState state, int channelIndex) {
            super(2);
            this.state = state;
            this.channelIndex = channelIndex;
        }

        @Override
        public int getSlots() {
            return delegate().getSlots();
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return delegate().getStackInSlot(slot);
        }

        @Override
        public void setStackInSlot(int slot, ItemStack stack) {
            // The stored copy always has a count of 1 and the caller's stack is not changed: a
            // stack of 16 is stored as a single item.
            var copy = stack.isEmpty() ? ItemStack.EMPTY : stack.copy();
            if (!copy.isEmpty()) {
                copy.setCount(1);
            }
            delegate().setStackInSlot(slot, copy);
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            // A real insert records a one-item copy. The full stack is returned as the remainder,
            // so the source keeps every item, and a simulated insert changes nothing.
            if (!stack.isEmpty() && !simulate) {
                setStackInSlot(slot, stack);
            }
            return stack;
        }

        /**
         * A real extract clears the slot. Nothing is ever handed out, so no item leaves the
         * phantom slot.
         */
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            if (!simulate) {
                delegate().setStackInSlot(slot, ItemStack.EMPTY);
            }
            return ItemStack.EMPTY;
        }

        /**
         * Limits each slot to one item.
         */
        public int getSlotLimit(int slot) {
            return 1;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return delegate().isItemValid(slot, stack);
        }

        /**
         * Resolved on every call from the selected slot, so after a slot switch the same handler
         * works on the new slot's channel.
         */
        private ItemStackHandler delegate() {
            return state.currentChannel(channelIndex).wireless().frequencyItems();
        }
    }

    /**
     * Menu slot over the phantom handler. It holds single-item copies, and every placement, pickup
     * and removal first checks the active supplier.
     */
    private static final class PhantomFrequencySlot extends ItemHandlerSlot {
        private final BooleanSupplier active;

        private PhantomFrequencySlot(IItemHandlerModifiable itemHandler, int index, BooleanSupplier active) {
            super(itemHandler, index);
            this.active = active;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // Needs the row to be active as well as the parent's placement check to pass.
            return active.getAsBoolean() && super.mayPlace(stack);
        }

        public boolean mayPickup(Player player) {
            // Pickup needs an active row and an item in the slot. remove still returns nothing, so
            // a pickup only clears the slot.
            return active.getAsBoolean() && !getItem().isEmpty();
        }

        /**
         * Both overloads cap the slot at one item, whatever the stack.
         */
        public int getMaxStackSize() {
            return 1;
        }

        public int getMaxStackSize(ItemStack stack) {
            return 1;
        }

        @Override
        public void set(ItemStack stack) {
            // An inactive slot or an empty stack clears the slot. Otherwise a one-item copy is
            // stored, so placing 64 items leaves the slot with 1 and the carried 64 untouched.
            if (!active.getAsBoolean() || stack.isEmpty()) {
                super.set(ItemStack.EMPTY);
                return;
            }
            var copy = stack.copy();
            copy.setCount(1);
            super.set(copy);
        }

        /**
         * Player placement goes through set, so it gets the same copy-one and active rules.
         */
        public void setByPlayer(ItemStack stack) {
            set(stack);
        }

        public void setByPlayer(ItemStack stack, ItemStack previousStack) {
            set(stack);
        }

        /**
         * Stores a copy when placement is allowed and returns the stack unchanged, so the carried
         * stack is never reduced.
         */
        public ItemStack safeInsert(ItemStack stack) {
            return safeInsert(stack, stack.getCount());
        }

        public ItemStack safeInsert(ItemStack stack, int increment) {
            if (mayPlace(stack)) {
                set(stack);
            }
            return stack;
        }

        /**
         * Clears the slot when active and filled. It always returns an empty stack, so nothing
         * ends up on the cursor.
         */
        public ItemStack remove(int amount) {
            if (!active.getAsBoolean() || getItem().isEmpty()) {
                return ItemStack.EMPTY;
            }
            super.set(ItemStack.EMPTY);
            return ItemStack.EMPTY;
        }
    }
}
