// Stand-in for LDLib2: com.lowdragmc.lowdraglib2.gui.util.DrawerHelper, a plain placeholder written from this program's callers.
package com.lowdragmc.lowdraglib2.gui.util;

public class DrawerHelper {
}
