// Stand-in for Mojang DataFixerUpper: com.mojang.serialization.codecs.RecordCodecBuilder, a plain placeholder written from this program's callers.
package com.mojang.serialization.codecs;

public class RecordCodecBuilder {
}
