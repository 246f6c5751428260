// Stand-in for Create's com.simibubi.create.Create: a plain replacement written from this program's callers.
package com.simibubi.create;

import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;
import com.simibubi.create.foundation.data.CreateRegistrate;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

/**
 * Create's entry class and shared state: its registrate and the wireless redstone networks. Built
 * by the loader, it hooks the registrate to Create's mod bus so Create's entries get registered.
 */
@Mod(Create.ID)
public final class Create {
    public static final String ID = "create";
    public static final String NAME = "Create";

    public static final CreateRegistrate REGISTRATE = CreateRegistrate.create(ID);
    public static final RedstoneLinkNetworkHandler REDSTONE_LINK_NETWORK_HANDLER = new RedstoneLinkNetworkHandler();

    public Create(IEventBus modEventBus) {
        REGISTRATE.registerEventListeners(modEventBus);
        AllBlocks.register();
        AllItems.register();
        AllBlockEntityTypes.register();
        AllEntityTypes.register();
    }

    public static CreateRegistrate registrate() {
        return REGISTRATE;
    }

    public static ResourceLocation asResource(String path) {
        return ResourceLocation.fromNamespaceAndPath(ID, path);
    }
}
