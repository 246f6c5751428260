package org.pribevo.pr.Content.Compact.Create.ContraptionFix;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.EntityInLevelCallback;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Wraps a contraption's level callback. On a client, a contraption that is destroyed is not taken
 * out of the level at once: it is marked for removal, keeps rendering until
 * ContraptionEntityRendererMixin moves it to DO_REMOVE, and is taken out on the next client tick.
 * Unloads and the server pass straight through.
 */
public class ContraptionInClientLevel implements EntityInLevelCallback {
    /** Client removals waiting for the renderer; only touched on the client thread. */
    private static final List<ContraptionInClientLevel> PENDING = new ArrayList<>();

    private final EntityInLevelCallback delegate;
    private final AbstractContraptionEntity entity;
    private Entity.RemovalReason pendingReason;

    public ContraptionInClientLevel(EntityInLevelCallback delegate, AbstractContraptionEntity entity) {
        this.delegate = delegate;
        this.entity = entity;
    }

    @Override
    public void onMove() {
        delegate.onMove();
    }

    @Override
    public void onRemove(Entity.RemovalReason reason) {
        if (entity.level().isClientSide() && reason.shouldDestroy()) {
            ((IRemovable) entity).c6c$setMarkedForRemoval(ClientContraptionStatus.MARKED_FOR_REMOVAL);
            pendingReason = reason;
            PENDING.add(this);
            return;
        }
        delegate.onRemove(reason);
    }

    /**
     * Hands the deferred removal on for every contraption the renderer has released.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        PENDING.removeIf(wrapper -> {
            if (wrapper.entity.level() != Minecraft.getInstance().level) return true;
            if (((IRemovable) wrapper.entity).c6c$getMarkedForRemoval() != ClientContraptionStatus.DO_REMOVE) return false;
            wrapper.delegate.onRemove(wrapper.pendingReason);
            return true;
        });
    }
}
