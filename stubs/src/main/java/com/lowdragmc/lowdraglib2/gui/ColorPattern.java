// Stand-in for LDLib2: com.lowdragmc.lowdraglib2.gui.ColorPattern, a plain placeholder written from this program's callers.
package com.lowdragmc.lowdraglib2.gui;

public class ColorPattern {
}
