// Stand-in for LDLib2: com.lowdragmc.lowdraglib2.gui.ui.utils.UIElementProvider, a plain placeholder written from this program's callers.
package com.lowdragmc.lowdraglib2.gui.ui.utils;

public class UIElementProvider {
}
