// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.gui.ui.data;

public enum TextWrap {
    NONE, WRAP, ROLL, HOVER_ROLL, HIDE
}
