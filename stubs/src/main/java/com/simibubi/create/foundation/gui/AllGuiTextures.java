// Stand-in for Create: com.simibubi.create.foundation.gui.AllGuiTextures, a plain placeholder written from this program's callers.
package com.simibubi.create.foundation.gui;

public class AllGuiTextures {
}
