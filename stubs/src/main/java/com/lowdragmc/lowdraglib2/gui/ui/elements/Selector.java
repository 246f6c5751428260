// Stand-in for LDLib2: com.lowdragmc.lowdraglib2.gui.ui.elements.Selector, a plain placeholder written from this program's callers.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

public class Selector {
}
