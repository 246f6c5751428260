// Stand-in for Minecraft's net.minecraft.nbt.EndTag: a plain replacement written from this program's callers.
package net.minecraft.nbt;

import java.io.DataOutput;

public final class EndTag implements Tag {
    public static final EndTag INSTANCE = new EndTag();

    private EndTag() {
    }

    @Override
    public byte getId() {
        return TAG_END;
    }

    @Override
    public EndTag copy() {
        return this;
    }

    @Override
    public void write(DataOutput output) {
    }

    @Override
    public String toString() {
        return "END";
    }
}
