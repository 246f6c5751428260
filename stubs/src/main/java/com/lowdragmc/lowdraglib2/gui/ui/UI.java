// Stand-in for LDLib2: com.lowdragmc.lowdraglib2.gui.ui.UI, a plain placeholder written from this program's callers.
package com.lowdragmc.lowdraglib2.gui.ui;

public class UI {
}
