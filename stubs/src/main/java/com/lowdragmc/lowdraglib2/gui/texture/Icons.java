// Stand-in for LDLib2: com.lowdragmc.lowdraglib2.gui.texture.Icons, a plain placeholder written from this program's callers.
package com.lowdragmc.lowdraglib2.gui.texture;

public class Icons {
}
