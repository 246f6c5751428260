// Stand-in for NeoForge's net.neoforged.neoforge.registries.DataPackRegistryEvent: a plain replacement written from this program's callers.
package net.neoforged.neoforge.registries;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Events about registries whose entries are loaded from data packs. */
public abstract class DataPackRegistryEvent extends Event implements IModBusEvent {
    protected DataPackRegistryEvent() {
    }

    /**
     * Posted on each mod's bus once at startup; listeners name new data-pack registries, each with
     * the codec its entries are read with (and, if given, the codec they are synced with).
     */
    public static final class NewRegistry extends DataPackRegistryEvent {
        /** One registry named by a listener; networkCodec is null when it is not synced. */
        public record Data<T>(ResourceKey<Registry<T>> key, Codec<T> codec, Codec<T> networkCodec) {
        }

        private final List<Data<?>> registries = new ArrayList<>();

        public NewRegistry() {
        }

        public <T> void dataPackRegistry(ResourceKey<Registry<T>> registryKey, Codec<T> codec) {
            dataPackRegistry(registryKey, codec, null);
        }

        public <T> void dataPackRegistry(ResourceKey<Registry<T>> registryKey, Codec<T> codec, Codec<T> networkCodec) {
            registries.add(new Data<>(registryKey, codec, networkCodec));
        }

        public List<Data<?>> getRegistries() {
            return List.copyOf(registries);
        }
    }
}
