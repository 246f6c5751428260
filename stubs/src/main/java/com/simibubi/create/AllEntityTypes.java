// Stand-in for Create's com.simibubi.create.AllEntityTypes: a plain replacement written from this program's callers.
package com.simibubi.create;

import com.simibubi.create.content.contraptions.actors.seat.SeatEntity;
import com.tterrag.registrate.util.entry.EntityEntry;

import net.minecraft.world.entity.MobCategory;

/** The Create entity types this program names, declared through Create's registrate. */
public final class AllEntityTypes {
    public static final EntityEntry<SeatEntity> SEAT = Create.REGISTRATE
            .entity("seat", SeatEntity::new, MobCategory.MISC)
            .properties(builder -> builder.sized(0.25f, 0.35f))
            .register();

    private AllEntityTypes() {
    }

    public static void register() {
    }
}
