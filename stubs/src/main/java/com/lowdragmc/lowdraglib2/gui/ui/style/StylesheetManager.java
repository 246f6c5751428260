// Stand-in for LDLib2: com.lowdragmc.lowdraglib2.gui.ui.style.StylesheetManager, a plain placeholder written from this program's callers.
package com.lowdragmc.lowdraglib2.gui.ui.style;

public class StylesheetManager {
}
