// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.gui.ui.elements.ItemSlot: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.slot.ItemHandlerSlot;
import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

import java.util.function.Consumer;

/** An element showing one item slot; it keeps the slot and its slot style. */
public class ItemSlot extends UIElement {
    public static final IGuiTexture ITEM_SLOT_TEXTURE = IGuiTexture.named("item_slot");

    /** Slot settings, kept as values. */
    public static class SlotStyle {
        private int quickMovePriority;
        private boolean acceptQuickMove = true;
        private boolean isPlayerSlot;
        private IGuiTexture slotOverlay = IGuiTexture.EMPTY;
        private boolean showSlotOverlayOnlyEmpty;

        public SlotStyle quickMovePriority(int priority) { this.quickMovePriority = priority; return this; }
        public SlotStyle acceptQuickMove(boolean accept) { this.acceptQuickMove = accept; return this; }
        public SlotStyle isPlayerSlot(boolean playerSlot) { this.isPlayerSlot = playerSlot; return this; }
        public SlotStyle slotOverlay(IGuiTexture overlay) { this.slotOverlay = overlay; return this; }
        public SlotStyle showSlotOverlayOnlyEmpty(boolean onlyEmpty) { this.showSlotOverlayOnlyEmpty = onlyEmpty; return this; }

        public int quickMovePriority() { return quickMovePriority; }
        public boolean acceptQuickMove() { return acceptQuickMove; }
        public boolean isPlayerSlot() { return isPlayerSlot; }
        public IGuiTexture slotOverlay() { return slotOverlay; }
        public boolean showSlotOverlayOnlyEmpty() { return showSlotOverlayOnlyEmpty; }
    }

    private ItemHandlerSlot slot;
    private final SlotStyle slotStyle = new SlotStyle();

    public ItemSlot() {
    }

    public ItemSlot(ItemHandlerSlot slot) {
        this.slot = slot;
    }

    public ItemSlot bind(ItemHandlerSlot slot) {
        this.slot = slot;
        return this;
    }

    public ItemHandlerSlot getSlot() {
        return slot;
    }

    public ItemSlot slotStyle(Consumer<SlotStyle> setter) {
        setter.accept(slotStyle);
        return this;
    }

    public SlotStyle getSlotStyle() {
        return slotStyle;
    }

    // ---- fluent setters returning this element type ----

    @Override
    public ItemSlot setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public ItemSlot addClass(String name) {
        super.addClass(name);
        return this;
    }

    @Override
    public ItemSlot removeClass(String name) {
        super.removeClass(name);
        return this;
    }

    @Override
    public ItemSlot layout(java.util.function.Consumer<com.lowdragmc.lowdraglib2.gui.ui.style.Layout> setter) {
        super.layout(setter);
        return this;
    }

    @Override
    public ItemSlot style(java.util.function.Consumer<com.lowdragmc.lowdraglib2.gui.ui.style.BasicStyle> setter) {
        super.style(setter);
        return this;
    }

    @Override
    public ItemSlot setActive(boolean active) {
        super.setActive(active);
        return this;
    }

    @Override
    public ItemSlot setVisible(boolean visible) {
        super.setVisible(visible);
        return this;
    }

    @Override
    public ItemSlot setDisplay(boolean display) {
        super.setDisplay(display);
        return this;
    }

    @Override
    public ItemSlot addChild(com.lowdragmc.lowdraglib2.gui.ui.UIElement child) {
        super.addChild(child);
        return this;
    }

    @Override
    public ItemSlot addChildren(com.lowdragmc.lowdraglib2.gui.ui.UIElement... elements) {
        super.addChildren(elements);
        return this;
    }
}
