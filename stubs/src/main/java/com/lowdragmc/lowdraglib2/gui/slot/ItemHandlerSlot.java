// Stand-in for LDLib2: com.lowdragmc.lowdraglib2.gui.slot.ItemHandlerSlot, a plain placeholder written from this program's callers.
package com.lowdragmc.lowdraglib2.gui.slot;

public class ItemHandlerSlot {
}
