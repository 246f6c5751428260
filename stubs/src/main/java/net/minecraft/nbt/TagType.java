// Stand-in for Minecraft's net.minecraft.nbt.TagType: a plain replacement written from this program's callers.
package net.minecraft.nbt;

/** The kind of a tag, by id, with its names. */
public record TagType(byte id, String getName, String getPrettyName) {
    private static final String[] NAMES = {"END", "BYTE", "SHORT", "INT", "LONG", "FLOAT", "DOUBLE", "BYTE[]", "STRING",
            "LIST", "COMPOUND", "INT[]", "LONG[]"};
    private static final String[] PRETTY = {"TAG_End", "TAG_Byte", "TAG_Short", "TAG_Int", "TAG_Long", "TAG_Float",
            "TAG_Double", "TAG_Byte_Array", "TAG_String", "TAG_List", "TAG_Compound", "TAG_Int_Array", "TAG_Long_Array"};

    public static TagType of(byte id) {
        if (id < 0 || id >= NAMES.length) {
            return new TagType(id, "INVALID[" + id + "]", "UNKNOWN_" + id);
        }
        return new TagType(id, NAMES[id], PRETTY[id]);
    }
}
