// Stand-in for Create's com.simibubi.create.AllItems: a plain replacement written from this program's callers.
package com.simibubi.create;

import com.simibubi.create.content.equipment.wrench.WrenchItem;
import com.tterrag.registrate.util.entry.ItemEntry;

/** The Create items a player needs for this program's blocks, declared through Create's registrate. */
public final class AllItems {
    public static final ItemEntry<WrenchItem> WRENCH = Create.REGISTRATE.item("wrench", WrenchItem::new).register();

    private AllItems() {
    }

    public static void register() {
    }
}
