// Stand-in for LDLib2: com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext, a plain placeholder written from this program's callers.
package com.lowdragmc.lowdraglib2.gui.ui.rendering;

public class GUIContext {
}
