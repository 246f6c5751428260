// Stand-in for Registrate: com.tterrag.registrate.util.entry.BlockEntityEntry, a plain placeholder written from this program's callers.
package com.tterrag.registrate.util.entry;

public class BlockEntityEntry {
}
