// Stand-in for NeoForge's net.neoforged.neoforge.registries.NeoForgeRegistries: a plain replacement written from this program's callers.
package net.neoforged.neoforge.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.attachment.AttachmentType;

/**
 * The registries NeoForge adds to the game.
 */
public final class NeoForgeRegistries {
    public static final Registry<AttachmentType<?>> ATTACHMENT_TYPES = make(Keys.ATTACHMENT_TYPES);

    private NeoForgeRegistries() {
    }

    /**
     * The registry is made at class load and handed straight to GameRegistries, whereas NeoForge
     * builds its registries with RegistryBuilder and adds them during NewRegistryEvent.
     */
    private static <T> Registry<T> make(ResourceKey<Registry<T>> key) {
        Registry<T> registry = new MappedRegistry<>(key);
        GameRegistries.add(registry);
        return registry;
    }

    public static final class Keys {
        public static final ResourceKey<Registry<AttachmentType<?>>> ATTACHMENT_TYPES = key("attachment_types");

        private Keys() {
        }

        private static <T> ResourceKey<Registry<T>> key(String name) {
            return ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("neoforge", name));
        }
    }
}
