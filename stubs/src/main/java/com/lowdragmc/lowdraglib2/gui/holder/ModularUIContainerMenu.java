// Stand-in for LDLib2: com.lowdragmc.lowdraglib2.gui.holder.ModularUIContainerMenu, a plain placeholder written from this program's callers.
package com.lowdragmc.lowdraglib2.gui.holder;

public class ModularUIContainerMenu {
}
