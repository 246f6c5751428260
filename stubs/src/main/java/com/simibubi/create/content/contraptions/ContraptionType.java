// Stand-in for Create's com.simibubi.create.content.contraptions.ContraptionType: a plain replacement written from this program's callers.
package com.simibubi.create.content.contraptions;

import java.util.function.Supplier;

import com.simibubi.create.content.contraptions.bearing.BearingContraption;

/** The kinds of contraption, by the id a contraption is written to NBT with and made again from. */
public enum ContraptionType {
    BEARING("bearing", BearingContraption::new);

    public final String id;
    private final Supplier<? extends Contraption> factory;

    ContraptionType(String id, Supplier<? extends Contraption> factory) {
        this.id = id;
        this.factory = factory;
    }

    /** A new, empty contraption of the type with the id; null for an unknown id. */
    public static Contraption fromType(String id) {
        for (ContraptionType type : values()) {
            if (type.id.equals(id)) {
                return type.factory.get();
            }
        }
        return null;
    }
}
