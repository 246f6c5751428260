/*
 * Registers the flap contraption entity type through the shared Registrate, with a Flywheel
 * visual, a vanilla renderer and its own network tracking settings. register has no body: calling
 * it loads the class, and the static initializer performs the registration.
 */
package com.brabefen.synaxis.registry;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.render.ContraptionVisual;
import com.tterrag.registrate.util.entry.EntityEntry;
import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.content.blocks.flap.FlapContraptionEntity;
import com.brabefen.synaxis.content.blocks.flap.FlapContraptionEntityRenderer;

import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.common.Tags;

public final class SynaxisEntities {

    public static final EntityEntry<FlapContraptionEntity> FLAP_CONTRAPTION =
            Synaxis.getRegistrate()
                    .entity("flap_contraption", FlapContraptionEntity::new, MobCategory.MISC)
                    .visual(() -> ContraptionVisual::new)
                    .properties(builder -> {
                        // Create's base contraption settings are applied first, so the tracking
                        // range, update interval and velocity flag set after it take precedence.
                        AbstractContraptionEntity.build(builder);
                        builder.setTrackingRange(5)
                                .setUpdateInterval(3)
                                .setShouldReceiveVelocityUpdates(true);
                    })
                    .renderer(() -> FlapContraptionEntityRenderer::new)
                    .tag(Tags.EntityTypes.TELEPORTING_NOT_SUPPORTED)
                    .register();

    private SynaxisEntities() {
    }

    public static void register() {
    }
}
