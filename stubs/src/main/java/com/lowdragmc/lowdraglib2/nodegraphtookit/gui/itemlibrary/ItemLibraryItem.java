// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.nodegraphtookit.gui.itemlibrary.ItemLibraryItem: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.nodegraphtookit.gui.itemlibrary;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;

import net.minecraft.network.chat.Component;

/** An entry of the item library: icon, shown name and the name searched by. */
public class ItemLibraryItem {
    private IGuiTexture icon = IGuiTexture.EMPTY;
    private Component displayName = Component.empty();
    private String searchableName = "";

    public ItemLibraryItem setIcon(IGuiTexture icon) {
        this.icon = icon == null ? IGuiTexture.EMPTY : icon;
        return this;
    }

    public ItemLibraryItem setDisplayName(Component displayName) {
        this.displayName = displayName;
        return this;
    }

    public ItemLibraryItem setSearchableName(String searchableName) {
        this.searchableName = searchableName == null ? "" : searchableName;
        return this;
    }

    public IGuiTexture getIcon() {
        return icon;
    }

    public Component getDisplayName() {
        return displayName;
    }

    public String getSearchableName() {
        return searchableName;
    }
}
