// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.gui.ui.elements.inventory.InventorySlots: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.gui.ui.elements.inventory;

import com.lowdragmc.lowdraglib2.gui.slot.ContainerItemHandler;
import com.lowdragmc.lowdraglib2.gui.slot.ItemHandlerSlot;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ItemSlot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.world.entity.player.Player;

/**
 * The player's inventory as a grid: three rows of nine plus the hotbar, 36 item slots. The slots
 * are bound to the inventory of the UI's player once the element is in a UI that has one.
 */
public class InventorySlots extends UIElement {
    public static final int SLOT_COUNT = 36;

    private final List<ItemSlot> slots = new ArrayList<>();

    public InventorySlots() {
        var mainRows = new UIElement().addClass("__inventory_main__");
        var hotbar = new UIElement().addClass("__inventory_hotbar__");
        for (int i = 0; i < SLOT_COUNT; i++) {
            var slot = new ItemSlot();
            slots.add(slot);
            (i < 27 ? mainRows : hotbar).addChild(slot);
        }
        addChildren(mainRows, hotbar);
    }

    /** Binds the slots to the player's inventory: main rows to slots 9..35, the hotbar to 0..8. */
    public InventorySlots bindPlayer(Player player) {
        var handler = new ContainerItemHandler(player.getInventory(), 0, SLOT_COUNT);
        for (int i = 0; i < SLOT_COUNT; i++) {
            int inventoryIndex = i < 27 ? i + 9 : i - 27;
            slots.get(i).bind(new ItemHandlerSlot(handler, inventoryIndex));
        }
        return this;
    }

    @Override
    protected void onAdded() {
        var ui = getModularUI();
        if (ui != null && ui.player != null) {
            bindPlayer(ui.player);
        }
    }

    public List<ItemSlot> getSlots() {
        return Collections.unmodifiableList(slots);
    }

    /** Runs the setter on every slot. */
    public InventorySlots apply(Consumer<ItemSlot> setter) {
        slots.forEach(setter);
        return this;
    }

    // ---- fluent setters returning this element type ----

    @Override
    public InventorySlots setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public InventorySlots addClass(String name) {
        super.addClass(name);
        return this;
    }

    @Override
    public InventorySlots removeClass(String name) {
        super.removeClass(name);
        return this;
    }

    @Override
    public InventorySlots layout(java.util.function.Consumer<com.lowdragmc.lowdraglib2.gui.ui.style.Layout> setter) {
        super.layout(setter);
        return this;
    }

    @Override
    public InventorySlots style(java.util.function.Consumer<com.lowdragmc.lowdraglib2.gui.ui.style.BasicStyle> setter) {
        super.style(setter);
        return this;
    }

    @Override
    public InventorySlots setActive(boolean active) {
        super.setActive(active);
        return this;
    }

    @Override
    public InventorySlots setVisible(boolean visible) {
        super.setVisible(visible);
        return this;
    }

    @Override
    public InventorySlots setDisplay(boolean display) {
        super.setDisplay(display);
        return this;
    }

    @Override
    public InventorySlots addChild(com.lowdragmc.lowdraglib2.gui.ui.UIElement child) {
        super.addChild(child);
        return this;
    }

    @Override
    public InventorySlots addChildren(com.lowdragmc.lowdraglib2.gui.ui.UIElement... elements) {
        super.addChildren(elements);
        return this;
    }
}
