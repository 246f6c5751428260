/*
 * Tests the chunked UTF-8 string codec. Strings up to 30 KiB encode as a single string tag. Longer
 * strings become a compound holding a list of chunks and the total byte length, and parsing checks
 * the chunks against that length and against a format marker. A byte limit is enforced both when
 * encoding and when parsing.
 */
package com.brabefen.synaxis.foundation.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.serialization.Codec;

import java.nio.charset.StandardCharsets;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

import org.junit.jupiter.api.Test;

class SynaxisCodecsTest {
    private static final Codec<String> CODEC = SynaxisCodecs.chunkedUtf8String(200_000);

    private static int utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8).length;
    }

    @Test
    void shortStringsStayInlineAndLongOnesSplitInto30KiBChunks() {
        // Exactly 30 × 1024 = 30 720 bytes still fits inline.
        assertInstanceOf(StringTag.class, CODEC.encodeStart(NbtOps.INSTANCE, "a".repeat(30 * 1024)).getOrThrow());

        String ascii = "b".repeat(70_000);
        CompoundTag chunked = (CompoundTag) CODEC.encodeStart(NbtOps.INSTANCE, ascii).getOrThrow();
        ListTag chunks = chunked.getList("chunks", Tag.TAG_STRING);
        // 70 000 bytes split as 30 720 + 30 720 + 8 560.
        assertEquals(3, chunks.size());
        assertEquals(30_720, chunks.getString(0).length());
        assertEquals(8_560, chunks.getString(2).length());
        assertEquals(70_000, chunked.getInt("byte_length"));
        assertEquals(ascii, CODEC.parse(NbtOps.INSTANCE, chunked).getOrThrow());

        // 4-byte code points never straddle a chunk, so every chunk is whole UTF-8 within the limit.
        String emoji = "x" + "\uD83D\uDE00".repeat(20_000);
        CompoundTag wide = (CompoundTag) CODEC.encodeStart(NbtOps.INSTANCE, emoji).getOrThrow();
        for (Tag chunk : wide.getList("chunks", Tag.TAG_STRING)) {
            String text = chunk.getAsString();
            assertTrue(utf8(text) <= 30_720);
            assertTrue(!Character.isHighSurrogate(text.charAt(text.length() - 1)), "a surrogate pair was split");
        }
        assertEquals(emoji, CODEC.parse(NbtOps.INSTANCE, wide).getOrThrow());
    }

    @Test
    void limitsAndTamperedChunksAreRejected() {
        Codec<String> small = SynaxisCodecs.chunkedUtf8String(4);
        // A limit of 4 bytes: é takes 2 bytes in UTF-8, so 3 of them make 6 bytes and are
        // rejected.
        assertTrue(small.encodeStart(NbtOps.INSTANCE, "\u00e9\u00e9\u00e9").isError(), "3 chars but 6 bytes");
        // Parsing enforces the limit too: "hello" is 5 bytes.
        assertTrue(small.parse(NbtOps.INSTANCE, StringTag.valueOf("hello")).isError());
        // Null encodes as an empty string tag.
        assertEquals("", small.encodeStart(NbtOps.INSTANCE, null).map(Tag::getAsString).getOrThrow());
        assertThrows(IllegalArgumentException.class, () -> SynaxisCodecs.chunkedUtf8String(0));

        // 40 000 bytes become chunks of 30 720 and 9 280; removing the second leaves 30 720, which
        // no longer matches the stored byte length.
        CompoundTag tampered = (CompoundTag) CODEC.encodeStart(NbtOps.INSTANCE, "c".repeat(40_000)).getOrThrow();
        tampered.getList("chunks", Tag.TAG_STRING).remove(1);
        assertTrue(CODEC.parse(NbtOps.INSTANCE, tampered).isError(), "a lost chunk fails the byte length");
        CompoundTag foreign = tampered.copy();
        // Changing the format marker makes parsing fail even though the rest of the compound is
        // unchanged.
        foreign.putString("format", "other");
        assertTrue(CODEC.parse(NbtOps.INSTANCE, foreign).isError());
        // A tag that is neither a string nor a compound is rejected.
        assertTrue(CODEC.parse(NbtOps.INSTANCE, new ListTag()).isError());
    }
}
