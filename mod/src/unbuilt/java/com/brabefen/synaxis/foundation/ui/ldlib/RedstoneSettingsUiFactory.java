/*
 * Builds the redstone settings page of a block's UI from LDLib2 elements: a top bar to pick a slot
 * and its group policy, a scrolling list of eight channel rows, and the player inventory. Edits go
 * to a draft copied from the block's redstone slots and kept in RedstoneUiState, not to the slots
 * themselves. The OK button serializes the whole draft to NBT and sends it as the apply-settings
 * command. Each control registers a refresher with the state, and refreshVisibility re-reads the
 * selected slot's draft, so slot switches, channel add/remove and incoming session snapshots
 * repaint every row.
 */
package com.brabefen.synaxis.foundation.ui.ldlib;

import com.lowdragmc.lowdraglib2.gui.slot.ItemHandlerSlot;
import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.SDFRectTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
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
    /**
     * Page id handed to LdLibPresetFactory.page together with the caller's registry map.
     */
    public static final String PAGE_ID = "page_redstone";
    /**
     * Layout sizes in GUI units; a channel row of 28 fits two 13-high input lines with the 1-unit
     * column gap between them (13 + 1 + 13 = 27), and rows past what the 84-high list shows are
     * reached with its vertical scroller.
     */
    private static final float TOP_HEIGHT = 14.0F;
    private static final float CHANNEL_ROW_HEIGHT = 28.0F;
    private static final float LIST_HEIGHT = 84.0F;
    private static final float INVENTORY_HEIGHT = 70.0F;
    private static final float SLOT_SELECTOR_WIDTH = 77.0F;
    private static final float POLICY_WIDTH = 78.0F;
    private static final float CONFIRM_WIDTH = 16.0F;
    private static final float SMALL_LABEL_WIDTH = 19.0F;
    private static final float SIDE_WIDTH = 52.5F;
    private static final float NUMBER_WIDTH = 38.0F;
    private static final float ACTION_WIDTH = 13.0F;
    private static final float ENABLED_BUTTON_WIDTH = 13.0F;
    private static final float ENABLED_TO_MIN_EXTRA_GAP = 2.0F;

    private RedstoneSettingsUiFactory() {
    }

    /**
     * With no redstone slots the page holds only a notice and returns early, because
     * RedstoneUiState and normalizeSlotId read the first slot and need at least one.
     */
    public static UIElement page(UiSubscriptionBag subscriptions, NetworkBlockEntityAccess blockEntity, Player player, Map<String, UIElement> registry) {
        UIElement page = LdLibPresetFactory.page(PAGE_ID, registry);
        List<RedstoneSlot> slots = blockEntity.redstone().slots();
        if (slots.isEmpty()) {
            page.addChild(emptyLabel(SynaxisUiText.text("redstone.empty.no_slots")));
            return page;
        }
        // The state is created before any control, since every control factory reads the draft
        // through it and registers its refresher on it.
        RedstoneUiState state = new RedstoneUiState(slots, player.registryAccess());
        UIElement top = topBar(blockEntity, player, state);
        UIElement panelStack = channelList(blockEntity, player, slots, state);
        InventorySlots inventory = playerInventory();
        // Subscribing after all controls are built means a snapshot handled by acceptSessionDraft
        // finds every refresher already registered.
        syncDraft(subscriptions, blockEntity, player, state);
        // The builders only set values, so one initial pass is needed to hide inactive channel
        // rows and to show negate toggles only for boolean slots.
        state.refreshVisibility();
        page.addChildren(top, panelStack, inventory);
        return page;
    }

    private static UIElement topBar(NetworkBlockEntityAccess blockEntity, Player player, RedstoneUiState state) {
        UIElement top = new UIElement().layout(layout -> {
            layout.widthPercent(100.0F);
            layout.height(TOP_HEIGHT);
            layout.flexDirection(FlexDirection.ROW);
            layout.alignItems(AlignItems.CENTER);
            layout.gapAll(3.0F);
        });
        Selector<String> slotSelector = slotSelector(state);
        Selector<RedstoneGroupPolicy> policy = policySelector(blockEntity, player, state);
        // The state keeps this selector so that refreshVisibility can show the new slot's policy
        // after a slot switch or a received snapshot.
        state.setPolicySelector(policy);
        Button add = smallTextButton("+", SynaxisUiText.text("redstone.action.add_channel"));
        add.layout(layout -> {
            layout.width(ACTION_WIDTH);
            layout.height(13.0F);
            layout.paddingAll(0.0F);
            layout.flexShrink(0.0F);
        });
        // Add activates the first inactive draft channel of the selected slot, and the refresh
        // then displays its row; when no channel is inactive, nothing changes.
        add.setOnClick(event -> {
            state.addChannel();
            state.refreshVisibility();
        });
        Button confirm = smallTextButton(SynaxisUiText.text("common.action.ok"), SynaxisUiText.text("redstone.action.apply_settings"));
        confirm.layout(layout -> {
            layout.width(CONFIRM_WIDTH);
            layout.height(13.0F);
            layout.paddingAll(0.0F);
            layout.flexShrink(0.0F);
        });
        // Confirm serializes and sends the draft; the local draft stays as edited afterwards.
        confirm.setOnClick(event -> state.submit(blockEntity, player));
        top.addChildren(slotSelector, policy, add, confirm);
        return top;
    }

    private static Selector<String> slotSelector(RedstoneUiState state) {
        Selector<String> selector = new Selector();
        selector.setCandidates(state.slotIds());
        // Candidates are slot ids; slotLabel turns each id into the slot's label, or into the id
        // itself when no slot matches.
        selector.setCandidateUIProvider(candidate -> selectorLabel(slotLabel(state.slots(), (String)candidate)));
        selector.style(style -> style.backgroundTexture(SynaxisGuiTextures.selectorBackground()));
        selector.selectorStyle(style -> style.focusOverlay(SynaxisGuiTextures.selectorFocusOverlay()).maxItemCount(8).scrollerViewHeight(96.0F).closeAfterSelect(true));
        selector.layout(layout -> {
            layout.width(SLOT_SELECTOR_WIDTH);
            layout.height(13.0F);
            layout.paddingAll(0.0F);
            layout.flexShrink(0.0F);
        });
        selector.setSelected(state.selectedSlotId(), false);
        // selectSlot maps an unknown or blank id to the first slot and then repaints every control
        // for that slot.
        selector.setOnValueChanged(state::selectSlot);
        return selector;
    }

    private static Selector<RedstoneGroupPolicy> policySelector(NetworkBlockEntityAccess blockEntity, Player player, RedstoneUiState state) {
        Selector<RedstoneGroupPolicy> selector = new Selector();
        selector.setCandidates(Arrays.asList(RedstoneGroupPolicy.values()));
        selector.setCandidateUIProvider(candidate -> selectorLabel(policyLabel((RedstoneGroupPolicy)candidate)));
        selector.style(style -> style.backgroundTexture(SynaxisGuiTextures.selectorBackground()));
        selector.selectorStyle(style -> style.focusOverlay(SynaxisGuiTextures.selectorFocusOverlay()).maxItemCount(4).scrollerViewHeight(56.0F).closeAfterSelect(true));
        selector.layout(layout -> {
            layout.width(POLICY_WIDTH);
            layout.height(13.0F);
            layout.paddingAll(0.0F);
            layout.flexShrink(0.0F);
        });
        // Starts on the policy of the selected draft slot, which DraftSlot keeps non-null by
        // defaulting to EXCLUSIVE.
        selector.setSelected(state.currentDraftSlot().policy(), false);
        selector.setOnValueChanged(value -> {
            // The policy is written to whichever draft slot is selected at the moment of the
            // change, not to the slot that was selected when the selector was built.
            state.currentDraftSlot().setPolicy(value);
            state.refreshVisibility();
        });
        return selector;
    }

    /**
     * Always builds eight rows; each row is bound to a channel index, and its visibility follows
     * that channel's active flag in the selected slot.
     */
    private static UIElement channelList(NetworkBlockEntityAccess blockEntity, Player player, List<RedstoneSlot> slots, RedstoneUiState state) {
        ScrollerView panel = channelListPanel();
        for (int i = 0; i < 8; i++) {
            UIElement row = channelRow(blockEntity, player, i, state);
            state.addRow(i, row);
            panel.addScrollViewChild(row);
        }
        return panel;
    }

    private static ScrollerView channelListPanel() {
        ScrollerView scroll = new ScrollerView();
        scroll.setId("redstone_channels");
        scroll.layout(layout -> {
            layout.widthPercent(100.0F);
            layout.height(LIST_HEIGHT);
        });
        scroll.style(style -> style.backgroundTexture(SynaxisGuiTextures.displayBackground()));
        // The view container has auto height, so the column grows with the rows and the outer
        // 84-unit view scrolls over it.
        scroll.viewContainer(container -> container.layout(layout -> {
            layout.widthPercent(100.0F);
            layout.heightAuto();
            layout.flexDirection(FlexDirection.COLUMN);
            layout.gapAll(2.0F);
        }));
        // Only vertical scrolling is offered; the horizontal scroller is hidden and the vertical
        // one is 4 units wide.
        scroll.horizontalScroller(scroller -> scroller.setDisplay(false));
        scroll.verticalScroller(scroller -> scroller.layout(layout -> {
            layout.width(4.0F);
            layout.heightPercent(100.0F);
        }));
        return scroll;
    }

    /**
     * Each control in the row resolves its value through state.currentChannel(index) at call time,
     * so the same widgets serve whichever slot is selected.
     */
    private static UIElement channelRow(NetworkBlockEntityAccess blockEntity, Player player, int index, RedstoneUiState state) {
        UIElement row = new UIElement().layout(layout -> {
            layout.widthPercent(100.0F);
            layout.height(CHANNEL_ROW_HEIGHT);
            layout.flexDirection(FlexDirection.ROW);
            layout.alignItems(AlignItems.CENTER);
            layout.gapAll(2.0F);
        });
        UIElement body = new UIElement().layout(layout -> {
            layout.flex(1.0F);
            layout.height(CHANNEL_ROW_HEIGHT);
            layout.flexDirection(FlexDirection.COLUMN);
            layout.gapAll(1.0F);
        });
        // The body column stacks the side input line above the wireless input line, and the
        // fixed-width actions column holds the remove button over the negate toggle.
        body.addChildren(sideLine(state, index), wirelessLine(blockEntity, player, state, index));
        UIElement actions = new UIElement().layout(layout -> {
            layout.width(ACTION_WIDTH);
            layout.height(CHANNEL_ROW_HEIGHT);
            layout.flexDirection(FlexDirection.COLUMN);
            layout.gapAll(1.0F);
            layout.flexShrink(0.0F);
        });
        Button remove = smallTextButton("-", SynaxisUiText.text("redstone.action.remove_channel"));
        remove.layout(layout -> {
            layout.width(ACTION_WIDTH);
            layout.height(13.0F);
            layout.paddingAll(0.0F);
        });
        // Remove clears the draft channel of the selected slot; the refresh then re-evaluates the
        // row's display from the channel's active flag.
        remove.setOnClick(event -> {
            state.currentChannel(index).clear();
            state.refreshVisibility();
        });
        actions.addChild(remove);
        Toggle negate = negateToggle(state, index);
        // Negate toggles are collected separately so refreshVisibility can show them only while
        // the selected slot is a boolean slot.
        state.addNegateToggle(negate);
        actions.addChild(negate);
        row.addChildren(body, actions);
        return row;
    }

    /**
     * Side line: label, side-mask selector, enabled toggle, then min and max fields, each reading
     * the channel's side input through a supplier.
     */
    private static UIElement sideLine(RedstoneUiState state, int index) {
        UIElement row = inputRow();
        row.addChildren(
                compactLabel(SynaxisUiText.text("redstone.field.side")),
                sideSelector(state, index, "redstone_draft_" + index + "_side"),
                enabledToggle(state, () -> state.currentChannel(index).side(), "redstone_draft_" + index + "_side_enabled"),
                numberField(state, () -> state.currentChannel(index).side(), "redstone_draft_" + index + "_side_min", true),
                numberField(state, () -> state.currentChannel(index).side(), "redstone_draft_" + index + "_side_max", false)
        );
        return row;
    }

    /**
     * Wireless line: the same layout as the side line, with two frequency slots in place of the
     * side selector.
     */
    private static UIElement wirelessLine(NetworkBlockEntityAccess blockEntity, Player player, RedstoneUiState state, int index) {
        UIElement row = inputRow();
        row.addChildren(
                compactLabel(SynaxisUiText.text("redstone.field.link")),
                frequencySlots(blockEntity, player, state, index),
                enabledToggle(state, () -> state.currentChannel(index).wireless(), "redstone_draft_" + index + "_wireless_enabled"),
                numberField(state, () -> state.currentChannel(index).wireless(), "redstone_draft_" + index + "_wireless_min", true),
                numberField(state, () -> state.currentChannel(index).wireless(), "redstone_draft_" + index + "_wireless_max", false)
        );
        return row;
    }

    private static UIElement inputRow() {
        return new UIElement().layout(layout -> {
            layout.widthPercent(100.0F);
            layout.height(13.0F);
            layout.flexDirection(FlexDirection.ROW);
            layout.alignItems(AlignItems.CENTER);
            layout.gapAll(2.0F);
        });
    }

    /**
     * The supplier is evaluated at every call, so the toggle reads and writes the input of the
     * currently selected slot and channel; red shows off and green shows on.
     */
    private static Toggle enabledToggle(RedstoneUiState state, java.util.function.Supplier<DraftInput> input, String name) {
        Toggle toggle = new Toggle();
        toggle.noText();
        toggle.toggleStyle(style -> style.baseTexture(IGuiTexture.EMPTY).hoverTexture(IGuiTexture.EMPTY)
                .unmarkTexture(SynaxisGuiTextures.SMALL_BUTTON_RED.texture())
                .markTexture(SynaxisGuiTextures.SMALL_BUTTON_GREEN.texture()));
        toggle.layout(layout -> {
            layout.height(13.0F);
            layout.width(ENABLED_BUTTON_WIDTH);
            layout.paddingAll(0.0F);
            layout.marginRight(2.0F);
            layout.flexShrink(0.0F);
        });
        toggle.setOn(input.get().enabled(), false);
        // setEnabled turns a null Boolean into false via Boolean.TRUE.equals.
        toggle.setOnToggleChanged(value -> input.get().setEnabled(value));
        // The refresher re-reads the enabled flag so the toggle follows slot switches and received
        // snapshots.
        state.addControlRefresh(() -> toggle.setOn(input.get().enabled(), false));
        return toggle;
    }

    private static Toggle negateToggle(RedstoneUiState state, int index) {
        Toggle toggle = new Toggle();
        toggle.noText();
        toggle.toggleStyle(style -> style.baseTexture(IGuiTexture.EMPTY).hoverTexture(IGuiTexture.EMPTY)
                .unmarkTexture(SynaxisGuiTextures.SMALL_BUTTON_NO.texture())
                .markTexture(SynaxisGuiTextures.SMALL_BUTTON_SELECTION.texture()));
        toggle.layout(layout -> {
            layout.height(13.0F);
            layout.width(ACTION_WIDTH);
            layout.paddingAll(0.0F);
        });
        toggle.style(style -> style.tooltips(SynaxisUiText.text("redstone.action.negate")));
        // Initial state and later refreshes both read the negate flag of the selected slot's
        // channel at this index.
        toggle.setOn(state.currentChannel(index).negate(), false);
        toggle.setOnToggleChanged(value -> state.currentChannel(index).setNegate(value));
        state.addControlRefresh(() -> toggle.setOn(state.currentChannel(index).negate(), false));
        return toggle;
    }

    private static Selector<RedstoneSideMask> sideSelector(RedstoneUiState state, int index, String name) {
        Selector<RedstoneSideMask> selector = new Selector();
        // Offers every RedstoneSideMask constant; the popup shows up to six entries in a 42-high
        // view.
        selector.setCandidates(Arrays.asList(RedstoneSideMask.values()));
        selector.setCandidateUIProvider(candidate -> selectorLabel(sideMaskLabel((RedstoneSideMask)candidate)));
        selector.style(style -> style.backgroundTexture(SynaxisGuiTextures.selectorBackground()));
        selector.selectorStyle(style -> style.focusOverlay(SynaxisGuiTextures.selectorFocusOverlay()).maxItemCount(6).scrollerViewHeight(42.0F).closeAfterSelect(true));
        selector.layout(layout -> {
            layout.height(13.0F);
            layout.width(SIDE_WIDTH);
            layout.paddingAll(0.0F);
            layout.flexShrink(0.0F);
        });
        selector.setSelected(state.currentChannel(index).side().sideMask(), false);
        // The chosen mask is written to the side input of the channel in the slot selected at that
        // moment.
        selector.setOnValueChanged(value -> state.currentChannel(index).side().setSideMask(value));
        state.addControlRefresh(() ->
                selector.setSelected(state.currentChannel(index).side().sideMask(), false));
        return selector;
    }

    private static TextField numberField(
            RedstoneUiState state,
            java.util.function.Supplier<DraftInput> input,
            String name,
            boolean min
    ) {
        TextField textField = new TextField();
        textField.setId(name);
        // The field accepts any double from -Double.MAX_VALUE to Double.MAX_VALUE; the boolean min
        // picks whether it edits the input's min or max.
        textField.setNumbersOnlyDouble(-Double.MAX_VALUE, Double.MAX_VALUE);
        textField.style(style -> style.backgroundTexture(SynaxisGuiTextures.inputBackground()));
        textField.textFieldStyle(style -> style.textColor(4016486).cursorColor(4016486)
                .focusOverlay(SynaxisGuiTextures.inputFocusOverlay())
                .textShadow(false)
                .fontSize(8.0F));
        textField.layout(layout -> {
            layout.height(10.0F);
            layout.width(NUMBER_WIDTH);
            layout.minWidth(28.0F);
            layout.paddingHorizontal(2.0F);
            layout.paddingVertical(1.0F);
            layout.flexShrink(0.0F);
        });
        // Values are shown with two decimals, for example 7.5 becomes "7.50".
        textField.setText(format(min ? input.get().min() : input.get().max()), false);
        // Each text change is parsed; text that does not parse as a double, such as a lone "-"
        // while typing, keeps the previous value through parse's fallback.
        textField.setTextResponder(value -> {
            if (min) {
                input.get().setMin(parse(value, input.get().min()));
            } else {
                input.get().setMax(parse(value, input.get().max()));
            }
        });
        // Rewrites the text from the draft on every refresh, for example after a slot switch or a
        // received snapshot.
        state.addControlRefresh(() ->
                textField.setText(format(min ? input.get().min() : input.get().max()), false));
        return textField;
    }

    /**
     * Two item slots, indexes 0 and 1, into the wireless frequency items of this channel in the
     * selected slot.
     */
    private static UIElement frequencySlots(NetworkBlockEntityAccess blockEntity, Player player, RedstoneUiState state, int channelIndex) {
        UIElement group = new UIElement().layout(layout -> {
            layout.width(SIDE_WIDTH);
            layout.height(13.0F);
            layout.flexDirection(FlexDirection.ROW);
            layout.alignItems(AlignItems.CENTER);
            layout.justifyContent(AlignContent.START);
            layout.gapAll(2.0F);
            layout.flexShrink(0.0F);
        });
        group.addChildren(
                frequencySlot(blockEntity, player, state, channelIndex, "redstone_draft_" + channelIndex + "_frequency_a", 0),
                frequencySlot(blockEntity, player, state, channelIndex, "redstone_draft_" + channelIndex + "_frequency_b", 1)
        );
        return group;
    }

    private static ItemSlot frequencySlot(NetworkBlockEntityAccess blockEntity, Player player, RedstoneUiState state, int channelIndex, String name, int slotIndex) {
        // A new handler per slot control; it holds the channel index and the state, not a fixed
        // item handler.
        DraftFrequencyHandler frequencyItems = new DraftFrequencyHandler(state, channelIndex);
        // For a ServerPlayer the slot always counts as active; on the client it is active only
        // while the channel in the selected slot is active.
        BooleanSupplier frequencySlotActive = () -> player instanceof ServerPlayer || state.currentChannel(channelIndex).active();
        ItemHandlerSlot handlerSlot = new PhantomFrequencySlot(frequencyItems, slotIndex, frequencySlotActive)
                .setCanPlace(stack -> frequencySlotActive.getAsBoolean())
                .setCanTake(ignored -> frequencySlotActive.getAsBoolean())
                .addChangeListener(state::refreshVisibility);
        ItemSlot itemSlot = new ItemSlot(handlerSlot);
        itemSlot.setId(name);
        itemSlot.layout(layout -> {
            layout.width(13.0F);
            layout.height(13.0F);
            layout.paddingAll(0.0F);
            layout.flexShrink(0.0F);
        });
        itemSlot.style(style -> style.tooltips(slotIndex == 0 ? SynaxisUiText.text("redstone.field.frequency_a") : SynaxisUiText.text("redstone.field.frequency_b")));
        // Quick move is turned off, so these slots do not receive shift-clicked stacks from the
        // inventory.
        itemSlot.slotStyle(style -> style.acceptQuickMove(false));
        return itemSlot;
    }

    /**
     * Player inventory 176 units wide with 16x16 slots; the slot overlay is drawn only on empty
     * slots, and quick move is allowed.
     */
    private static InventorySlots playerInventory() {
        InventorySlots inventory = new InventorySlots();
        inventory.layout(layout -> {
            layout.width(176.0F);
            layout.height(INVENTORY_HEIGHT);
            layout.flexShrink(0.0F);
            layout.marginTop(2.0F);
        });
        inventory.apply(slot -> {
            slot.layout(layout -> {
                layout.width(16.0F);
                layout.height(16.0F);
                layout.paddingAll(0.0F);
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
        Label label = new Label();
        label.setText(text);
        // Preset text styling left-aligned, in a fixed 19-wide box that does not shrink.
        LdLibPresetFactory.applyPresetLabelText(label, Horizontal.LEFT);
        label.layout(layout -> {
            layout.width(SMALL_LABEL_WIDTH);
            layout.height(13.0F);
            layout.flexShrink(0.0F);
        });
        return label;
    }

    /**
     * Selector entry label: fixed size without adaptive width or height, centred, and rolling its
     * text on hover when it is too long to fit.
     */
    private static Label selectorLabel(Component text) {
        Label label = new Label();
        label.setText(text);
        label.textStyle(style -> style.adaptiveWidth(false)
                .adaptiveHeight(false)
                .textWrap(TextWrap.HOVER_ROLL)
                .rollSpeed(1.0F)
                .textColor(4016486)
                .textShadow(false)
                .fontSize(8.0F)
                .textAlignHorizontal(Horizontal.CENTER)
                .textAlignVertical(Vertical.CENTER));
        label.style(style -> style.overflowVisible(false));
        label.layout(layout -> {
            layout.widthPercent(100.0F);
            layout.height(13.0F);
        });
        return label;
    }

    /**
     * Full-width notice label shown when the block has no redstone slots.
     */
    private static Label emptyLabel(Component text) {
        Label label = new Label();
        label.setText(text);
        LdLibPresetFactory.applyPresetLabelText(label, Horizontal.LEFT);
        label.layout(layout -> {
            layout.widthPercent(100.0F);
            layout.height(13.0F);
        });
        return label;
    }

    /**
     * Fixed-size, non-shrinking empty box for padding out rows.
     */
    private static UIElement spacer(float width, float height) {
        return new UIElement().layout(layout -> {
            layout.width(width);
            layout.height(height);
            layout.flexShrink(0.0F);
        });
    }

    private static Button smallTextButton(String text, Component tooltip) {
        // Wraps a plain string in a literal component and delegates to the Component overload.
        return smallTextButton(Component.literal(text), tooltip);
    }

    private static Button smallTextButton(Component text, Component tooltip) {
        Button button = new Button();
        button.setText(text);
        // Rounded rectangle textures with separate fill and border colours for the base, hover and
        // pressed states.
        button.buttonStyle(style -> style
                .baseTexture(buttonTexture(-1643533, -9010273))
                .hoverTexture(buttonTexture(-920069, -7693900))
                .pressedTexture(buttonTexture(-2695447, -10325878)));
        button.textStyle(style -> style.textColor(4016486)
                .textShadow(false)
                .fontSize(8.0F)
                .textAlignHorizontal(Horizontal.CENTER)
                .textAlignVertical(Vertical.CENTER));
        button.style(style -> style.tooltips(tooltip));
        return button;
    }

    private static IGuiTexture buttonTexture(int fill, int border) {
        // Signed-distance rectangle with a 2-unit corner radius and a 1-unit border stroke.
        return SDFRectTexture.of(fill).setBorderColor(border).setRadius(2.0F).setStroke(1.0F);
    }

    /**
     * Blank or null id gives the first slot's label, or "---" when the list is empty; an id
     * matching no slot is shown as literal text.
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

    private static void syncDraft(UiSubscriptionBag subscriptions, NetworkBlockEntityAccess blockEntity, Player player, RedstoneUiState state) {
        // Only the client subscribes to session drafts; on the server the page keeps the draft
        // built from the block's slots.
        if (!player.level().isClientSide()) {
            return;
        }
        // The listener is registered before the snapshot request, so a reply to that request finds
        // it in place; the subscription is kept in the bag passed to page.
        subscriptions.add(blockEntity.uiSessions().listenPending(RedstoneControlProxy.SETTINGS_DRAFT_SESSION, state::acceptSessionDraft));
        SynaxisPackets.requestPendingUiSessionSnapshot(blockEntity.getBlockPos(), RedstoneControlProxy.SETTINGS_DRAFT_SESSION);
    }

    /**
     * Builds "redstone_<sanitized id>_<channelIndex>_<suffix>"; slot id "Main Input", index 2 and
     * suffix "min" give "redstone_main_input_2_min".
     */
    private static String channelName(RedstoneSlot slot, int channelIndex, String suffix) {
        return "redstone_" + sanitize(slot.id()) + "_" + channelIndex + "_" + suffix;
    }

    /**
     * A null mask maps to the "none" key; any other mask appends its lowercased constant name to
     * redstone.option.side.
     */
    private static Component sideMaskLabel(RedstoneSideMask sideMask) {
        String id = sideMask == null ? "none" : sideMask.name().toLowerCase(Locale.ROOT);
        return SynaxisUiText.text("redstone.option.side." + id);
    }

    private static Component policyLabel(RedstoneGroupPolicy policy) {
        // A null policy is labelled as exclusive, the same default DraftSlot uses.
        String id = policy == null ? "exclusive" : policy.name().toLowerCase(Locale.ROOT);
        return SynaxisUiText.text("redstone.option.policy." + id);
    }

    private static String sanitize(String value) {
        // Lowercases and replaces each run of characters outside a-z, 0-9 and underscore with a
        // single underscore, so "Main Input" becomes "main_input".
        return value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]+", "_");
    }

    private static String format(double value) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the player's locale, so
        // Double.parseDouble in parse can read the text back.
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * Returns the fallback instead of throwing when the text is not a valid double.
     */
    private static double parse(String value, double fallback) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    /**
     * A missing key or a stored name that is not a constant of the enum gives the fallback;
     * serialize writes name(), which valueOf reads back exactly.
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
     * Per-page editing state: an unmodifiable copy of the block's slots, the draft built from
     * them, the selected slot id, and the rows, negate toggles and refreshers registered while the
     * controls are built.
     */
    private static final class RedstoneUiState {
        private final List<RedstoneSlot> actualSlots;
        private final HolderLookup.Provider registries;
        private final RedstoneSettingsDraft draft;
        private final List<RedstoneChannelRow> rows = new ArrayList<>();
        private final List<UIElement> negateToggles = new ArrayList<>();
        private final List<Runnable> controlRefreshers = new ArrayList<>();
        /**
         * Kept as an id of one of actualSlots; normalizeSlotId maps other values to the first
         * slot.
         */
        private String selectedSlotId;
        private Selector<RedstoneGroupPolicy> policySelector;

        private RedstoneUiState(List<RedstoneSlot> slots, HolderLookup.Provider registries) {
            // List.copyOf gives an unmodifiable snapshot, so the selector candidates stay fixed
            // for the page's life.
            this.actualSlots = List.copyOf(slots);
            this.registries = registries;
            this.draft = RedstoneSettingsDraft.from(slots, registries);
            // Starts on the first slot; page only constructs the state when the list is non-empty.
            this.selectedSlotId = this.actualSlots.getFirst().id();
        }

        private List<RedstoneSlot> slots() {
            return this.actualSlots;
        }

        private List<String> slotIds() {
            return this.actualSlots.stream().map(RedstoneSlot::id).toList();
        }

        private String selectedSlotId() {
            return this.selectedSlotId;
        }

        private void selectSlot(String id) {
            this.selectedSlotId = this.normalizeSlotId(id);
            this.refreshVisibility();
        }

        private DraftSlot currentDraftSlot() {
            // draft.slot falls back to the first draft slot when the id has no draft entry.
            return this.draft.slot(this.selectedSlotId);
        }

        private DraftChannel currentChannel(int index) {
            return this.currentDraftSlot().channel(index);
        }

        /**
         * Looks the selected id up in the actual slots and returns its booleanSlot flag, or false
         * when no slot matches.
         */
        private boolean currentSlotIsBoolean() {
            return this.actualSlots.stream()
                    .filter(slot -> slot.id().equals(this.selectedSlotId))
                    .findFirst()
                    .map(RedstoneSlot::booleanSlot)
                    .orElse(false);
        }

        private void addChannel() {
            // Activates at most one channel per call, the first inactive one in the selected slot.
            this.currentDraftSlot().addChannel();
        }

        private void setPolicySelector(Selector<RedstoneGroupPolicy> policySelector) {
            this.policySelector = policySelector;
        }

        private void addRow(int index, UIElement row) {
            this.rows.add(new RedstoneChannelRow(index, row));
        }

        private void addNegateToggle(UIElement toggle) {
            this.negateToggles.add(toggle);
        }

        private void addControlRefresh(Runnable refresher) {
            this.controlRefreshers.add(refresher);
        }

        /**
         * Repaints in order: row visibility, negate toggle visibility, every control value, then
         * the policy selector, which is null until topBar registers it.
         */
        private void refreshVisibility() {
            this.rows.forEach(row -> row.refresh(this));
            this.negateToggles.forEach(toggle -> toggle.setDisplay(this.currentSlotIsBoolean()));
            this.controlRefreshers.forEach(Runnable::run);
            if (this.policySelector != null) {
                this.policySelector.setSelected(this.currentDraftSlot().policy(), false);
            }
        }

        private Tag serialize() {
            return this.draft.serialize(this.registries);
        }

        private void deserialize(CompoundTag tag) {
            this.draft.deserialize(tag, this.registries);
        }

        /**
         * Overwrites the draft with the received tag, then repaints so the controls show the new
         * values.
         */
        private void acceptSessionDraft(CompoundTag tag) {
            this.deserialize(tag);
            this.refreshVisibility();
        }

        /**
         * The draft serializes to a CompoundTag, and the instanceof check narrows the type that
         * LdLibCommandBridge.invoke takes for the apply-settings command.
         */
        private void submit(NetworkBlockEntityAccess blockEntity, Player player) {
            Tag tag = this.serialize();
            if (tag instanceof CompoundTag compoundTag) {
                LdLibCommandBridge.invoke(blockEntity, player, RedstoneControlProxy.APPLY_SETTINGS_COMMAND, compoundTag);
            }
        }

        /**
         * Blank, null or unknown ids all resolve to the first slot's id, so selectedSlotId always
         * names an existing slot.
         */
        private String normalizeSlotId(String id) {
            if (id == null || id.isBlank()) {
                return this.actualSlots.getFirst().id();
            }
            return this.actualSlots.stream()
                    .map(RedstoneSlot::id)
                    .filter(id::equals)
                    .findFirst()
                    .orElseGet(() -> this.actualSlots.getFirst().id());
        }
    }

    /**
     * Pairs a channel row element with its channel index, so refresh can show it only while that
     * channel in the selected slot is active.
     */
    private static final class RedstoneChannelRow {
        private final int index;
        private final UIElement row;

        private RedstoneChannelRow(int index, UIElement row) {
            this.index = index;
            this.row = row;
        }

        private void refresh(RedstoneUiState state) {
            this.row.setDisplay(state.currentChannel(this.index).active());
        }
    }

    /**
     * Draft of all slots, serialized as "slot_count" plus one "slot_<i>" compound per slot, each
     * carrying its own id.
     */
    private static final class RedstoneSettingsDraft {
        private static final String SLOT_COUNT_TAG = "slot_count";
        private static final String SLOT_PREFIX = "slot_";
        private final List<DraftSlot> slots;
        /**
         * Lookup by id in insertion order; with duplicate ids the later slot wins lookups while
         * the list keeps both.
         */
        private final Map<String, DraftSlot> slotsById;

        private RedstoneSettingsDraft(List<DraftSlot> slots) {
            this.slots = List.copyOf(slots);
            this.slotsById = new LinkedHashMap<>();
            this.slots.forEach(slot -> this.slotsById.put(slot.id(), slot));
        }

        private static RedstoneSettingsDraft from(List<RedstoneSlot> slots, HolderLookup.Provider registries) {
            return new RedstoneSettingsDraft(slots.stream()
                    .map(slot -> DraftSlot.from(slot, registries))
                    .toList());
        }

        /**
         * An unknown id returns the first draft slot instead of null.
         */
        private DraftSlot slot(String id) {
            DraftSlot slot = this.slotsById.get(id);
            return slot == null ? this.slots.getFirst() : slot;
        }

        private Tag serialize(HolderLookup.Provider registries) {
            CompoundTag tag = new CompoundTag();
            tag.putInt(SLOT_COUNT_TAG, this.slots.size());
            for (int i = 0; i < this.slots.size(); i++) {
                tag.put(SLOT_PREFIX + i, this.slots.get(i).serialize(registries));
            }
            return tag;
        }

        private void deserialize(CompoundTag tag, HolderLookup.Provider registries) {
            // The count is clamped between 0 and the local slot count; a tag claiming 5 slots
            // against 3 local ones reads only slot_0 to slot_2, and a negative count reads none.
            int count = Math.min(this.slots.size(), Math.max(0, tag.getInt(SLOT_COUNT_TAG)));
            for (int i = 0; i < count; i++) {
                // Type 10 is the NBT compound tag id, so an entry of any other type is skipped.
                if (!tag.contains(SLOT_PREFIX + i, 10)) {
                    continue;
                }
                CompoundTag slotTag = tag.getCompound(SLOT_PREFIX + i);
                // Entries are matched to local slots by their stored id, not by position; ids with
                // no local slot are ignored.
                DraftSlot slot = this.slotsById.get(slotTag.getString("id"));
                if (slot != null) {
                    slot.deserialize(slotTag, registries);
                }
            }
        }

        /**
         * Writes each draft slot into the actual slot with the same id; actual slots without a
         * draft stay as they are.
         */
        private void applyTo(List<RedstoneSlot> actualSlots, HolderLookup.Provider registries) {
            actualSlots.forEach(slot -> {
                DraftSlot draftSlot = this.slotsById.get(slot.id());
                if (draftSlot != null) {
                    draftSlot.applyTo(slot, registries);
                }
            });
        }
    }

    /**
     * Draft of one slot: its id, a group policy that is never null, and a fixed list of mutable
     * draft channels.
     */
    private static final class DraftSlot {
        private static final String ID_TAG = "id";
        private static final String POLICY_TAG = "policy";
        private static final String CHANNEL_COUNT_TAG = "channel_count";
        private static final String CHANNEL_PREFIX = "channel_";
        private final String id;
        private final List<DraftChannel> channels;
        private RedstoneGroupPolicy policy;

        private DraftSlot(String id, RedstoneGroupPolicy policy, List<DraftChannel> channels) {
            this.id = id;
            this.policy = policy == null ? RedstoneGroupPolicy.EXCLUSIVE : policy;
            this.channels = List.copyOf(channels);
        }

        /**
         * Each channel is copied with the slot's suggested min and max as constructor arguments
         * before its serialized state is loaded over them.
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
            return this.id;
        }

        private RedstoneGroupPolicy policy() {
            return this.policy;
        }

        private void setPolicy(RedstoneGroupPolicy policy) {
            this.policy = policy == null ? RedstoneGroupPolicy.EXCLUSIVE : policy;
        }

        /**
         * An out-of-range index returns the first channel; index 6 on a slot with four channels
         * yields channel 0.
         */
        private DraftChannel channel(int index) {
            if (index < 0 || index >= this.channels.size()) {
                return this.channels.getFirst();
            }
            return this.channels.get(index);
        }

        private void addChannel() {
            this.channels.stream().filter(channel -> !channel.active()).findFirst().ifPresent(DraftChannel::activate);
        }

        /**
         * Writes "id", the policy's constant name, "channel_count" and one "channel_<i>" compound
         * per channel.
         */
        private CompoundTag serialize(HolderLookup.Provider registries) {
            CompoundTag tag = new CompoundTag();
            tag.putString(ID_TAG, this.id);
            tag.putString(POLICY_TAG, this.policy.name());
            tag.putInt(CHANNEL_COUNT_TAG, this.channels.size());
            for (int i = 0; i < this.channels.size(); i++) {
                tag.put(CHANNEL_PREFIX + i, this.channels.get(i).serialize(registries));
            }
            return tag;
        }

        private void deserialize(CompoundTag tag, HolderLookup.Provider registries) {
            // A missing or unrecognised stored policy keeps the current one.
            this.policy = RedstoneSettingsUiFactory.readEnum(tag, POLICY_TAG, RedstoneGroupPolicy.class, this.policy);
            // Channels are read by position, clamped to the local channel count in the same way as
            // slots.
            int count = Math.min(this.channels.size(), Math.max(0, tag.getInt(CHANNEL_COUNT_TAG)));
            for (int i = 0; i < count; i++) {
                if (tag.contains(CHANNEL_PREFIX + i, 10)) {
                    this.channels.get(i).deserialize(tag.getCompound(CHANNEL_PREFIX + i), registries);
                }
            }
        }

        /**
         * Sets the policy, then writes each draft channel into the slot's channel at the same
         * position.
         */
        private void applyTo(RedstoneSlot slot, HolderLookup.Provider registries) {
            slot.setPolicy(this.policy);
            for (int i = 0; i < this.channels.size(); i++) {
                this.channels.get(i).applyTo(slot.channel(i), registries);
            }
        }
    }

    /**
     * Wraps a private copy of a channel config, with side and wireless wrappers created once over
     * that copy's inputs.
     */
    private static final class DraftChannel {
        private final RedstoneChannelConfig config;
        private final DraftInput side;
        private final DraftInput wireless;

        private DraftChannel(RedstoneChannelConfig config) {
            this.config = config;
            this.side = new DraftInput(config.side());
            this.wireless = new DraftInput(config.wireless());
        }

        private static DraftChannel from(RedstoneChannelConfig channel, double min, double max, HolderLookup.Provider registries) {
            // The copy is made by serializing the source channel and loading the result into a
            // fresh config, so edits to the draft do not reach the block's channel.
            RedstoneChannelConfig copy = new RedstoneChannelConfig(min, max);
            copy.deserialize(channel.serialize(registries), registries);
            return new DraftChannel(copy);
        }

        private boolean active() {
            return this.config.active();
        }

        private void activate() {
            this.config.activate();
        }

        private void clear() {
            this.config.clear();
        }

        private DraftInput side() {
            return this.side;
        }

        private DraftInput wireless() {
            return this.wireless;
        }

        private boolean negate() {
            return this.config.negate();
        }

        private void setNegate(Boolean negate) {
            // A null Boolean counts as false.
            this.config.setNegate(Boolean.TRUE.equals(negate));
        }

        private CompoundTag serialize(HolderLookup.Provider registries) {
            return this.config.serialize(registries);
        }

        private void deserialize(CompoundTag tag, HolderLookup.Provider registries) {
            this.config.deserialize(tag, registries);
        }

        private void applyTo(RedstoneChannelConfig channel, HolderLookup.Provider registries) {
            // The target is cleared first; an inactive draft channel leaves it cleared, while an
            // active one copies its full state through NBT.
            channel.clear();
            if (this.active()) {
                channel.deserialize(this.serialize(registries), registries);
            }
        }
    }

    /**
     * Thin wrapper over one input config of a draft channel, used by the side and wireless lines.
     */
    private static final class DraftInput {
        private final RedstoneInputConfig config;

        private DraftInput(RedstoneInputConfig config) {
            this.config = config;
        }

        private RedstoneSideMask sideMask() {
            return this.config.sideMask();
        }

        private void setSideMask(RedstoneSideMask sideMask) {
            this.config.setSideMask(sideMask);
        }

        private boolean enabled() {
            return this.config.enabled();
        }

        private void setEnabled(Boolean enabled) {
            this.config.setEnabled(Boolean.TRUE.equals(enabled));
        }

        private double min() {
            return this.config.min();
        }

        private void setMin(double min) {
            this.config.setMin(min);
        }

        private double max() {
            return this.config.max();
        }

        private void setMax(double max) {
            this.config.setMax(max);
        }

        /**
         * Handler holding the two frequency items of this input; DraftFrequencyHandler forwards to
         * it.
         */
        private ItemStackHandler frequencyItems() {
            return this.config.frequencyItems();
        }
    }

    // Forwards to the frequency items of whichever slot/channel is currently selected; stores single-item copies.
    private static final class DraftFrequencyHandler extends ItemStackHandler {
        /**
         * Shared page state, read on every call to find the selected slot's channel.
         */
        private final RedstoneUiState state;
        private final int channelIndex;

        private DraftFrequencyHandler(RedstoneUiState state, int channelIndex) {
            // Allocates two stacks of its own, but the overridden accessors all go through
            // delegate() instead.
            super(2);
            this.state = state;
            this.channelIndex = channelIndex;
        }

        @Override
        public int getSlots() {
            return this.delegate().getSlots();
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return this.delegate().getStackInSlot(slot);
        }

        @Override
        public void setStackInSlot(int slot, ItemStack stack) {
            // Stores a one-count copy, never the caller's stack; inserting 16 redstone stores a
            // single redstone.
            ItemStack copy = stack.isEmpty() ? ItemStack.EMPTY : stack.copy();
            if (!copy.isEmpty()) {
                copy.setCount(1);
            }
            this.delegate().setStackInSlot(slot, copy);
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            // Returns the whole stack as the remainder so nothing is taken from the source; a
            // simulated insert changes nothing.
            if (!stack.isEmpty() && !simulate) {
                this.setStackInSlot(slot, stack);
            }
            return stack;
        }

        /**
         * Clears the slot and returns an empty stack, so extraction hands nothing to the caller.
         */
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            if (!simulate) {
                this.delegate().setStackInSlot(slot, ItemStack.EMPTY);
            }
            return ItemStack.EMPTY;
        }

        /**
         * Each frequency slot holds one item.
         */
        public int getSlotLimit(int slot) {
            return 1;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return this.delegate().isItemValid(slot, stack);
        }

        /**
         * Resolved at every call, so the handler follows slot switches without being rebuilt.
         */
        private ItemStackHandler delegate() {
            return this.state.currentChannel(this.channelIndex).wireless().frequencyItems();
        }
    }

    // Phantom slot: placing copies one item without consuming the carried stack, taking just clears it.
    private static final class PhantomFrequencySlot extends ItemHandlerSlot {
        /**
         * Decides whether the slot accepts placement and pickup; frequencySlot passes the
         * channel's active check.
         */
        private final BooleanSupplier active;

        private PhantomFrequencySlot(IItemHandlerModifiable itemHandler, int index, BooleanSupplier active) {
            super(itemHandler, index);
            this.active = active;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // Placement needs the slot to be active and the inherited placement check to pass.
            return this.active.getAsBoolean() && super.mayPlace(stack);
        }

        public boolean mayPickup(Player player) {
            // Pickup needs an active slot holding an item.
            return this.active.getAsBoolean() && !this.getItem().isEmpty();
        }

        public int getMaxStackSize() {
            return 1;
        }

        public int getMaxStackSize(ItemStack stack) {
            return 1;
        }

        @Override
        public void set(ItemStack stack) {
            if (!this.active.getAsBoolean() || stack.isEmpty()) {
                super.set(ItemStack.EMPTY);
                return;
            }
            ItemStack copy = stack.copy();
            copy.setCount(1);
            super.set(copy);
        }

        /**
         * Player placement goes through set, so it stores a one-count copy as well.
         */
        public void setByPlayer(ItemStack stack) {
            this.set(stack);
        }

        public void setByPlayer(ItemStack stack, ItemStack previousStack) {
            this.set(stack);
        }

        /**
         * Inserts via the two-argument overload with the stack's full count.
         */
        public ItemStack safeInsert(ItemStack stack) {
            return this.safeInsert(stack, stack.getCount());
        }

        /**
         * Places a one-count copy when placement is allowed and returns the stack unchanged, so
         * the carried stack is not consumed.
         */
        public ItemStack safeInsert(ItemStack stack, int increment) {
            if (this.mayPlace(stack)) {
                this.set(stack);
            }
            return stack;
        }

        /**
         * Clears an active, filled slot and returns an empty stack, so taking from the slot gives
         * the player nothing.
         */
        public ItemStack remove(int amount) {
            if (!this.active.getAsBoolean() || this.getItem().isEmpty()) {
                return ItemStack.EMPTY;
            }
            super.set(ItemStack.EMPTY);
            return ItemStack.EMPTY;
        }
    }
}
