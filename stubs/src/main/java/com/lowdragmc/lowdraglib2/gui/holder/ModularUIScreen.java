// Stand-in for LDLib2: com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen, a plain placeholder written from this program's callers.
package com.lowdragmc.lowdraglib2.gui.holder;

public class ModularUIScreen {
}
