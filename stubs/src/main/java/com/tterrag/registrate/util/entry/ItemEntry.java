// Stand-in for Registrate: com.tterrag.registrate.util.entry.ItemEntry, a plain placeholder written from this program's callers.
package com.tterrag.registrate.util.entry;

public class ItemEntry {
}
