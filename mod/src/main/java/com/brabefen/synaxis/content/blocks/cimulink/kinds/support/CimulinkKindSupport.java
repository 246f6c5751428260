/*
 * Builds CimulinkEndpointBlockKind instances from plain values and small callbacks, so a block
 * kind can be declared with one call instead of its own class. The stateless and shorter
 * configurable overloads fill in defaults and delegate down to one of two full configurable
 * overloads. The defaults are EndpointRuntimeBinding.NONE, an empty config, do-nothing state,
 * command and UI definers, and a do-nothing server tick. Those two full overloads return anonymous
 * kinds that forward each query to the stored values and callbacks, and they differ only in
 * whether the binding is one fixed value or is computed per block entity. The class also provides
 * a lenient string codec for enums and a helper for textures in the minecraft namespace.
 */
package com.brabefen.synaxis.content.blocks.cimulink.kinds.support;

import com.mojang.serialization.Codec;
import com.brabefen.synaxis.content.blocks.cimulink.CimulinkEndpointBlockEntity;
import com.brabefen.synaxis.content.blocks.cimulink.CimulinkEndpointBlockKind;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentTypeId;
import com.brabefen.synaxis.foundation.cimulink.core.component.EmptyComponentConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.ExecutionDomain;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointRuntimeBinding;
import com.brabefen.synaxis.foundation.command.CommandRegistry;
import com.brabefen.synaxis.foundation.state.StateSchema;
import com.brabefen.synaxis.foundation.ui.UiSchema;

import java.util.Locale;

import net.minecraft.resources.ResourceLocation;

public final class CimulinkKindSupport {
    /**
     * Shared binding that permits the PHYSICS_SUBSTEP_CONTROL execution domain, meant to be passed
     * as the fixed binding argument of the overloads below.
     */
    public static final EndpointRuntimeBinding PHYSICS_CONTROL_BINDING =
        EndpointRuntimeBinding.allowing(ExecutionDomain.PHYSICS_SUBSTEP_CONTROL);

    /**
     * Only static members, so instantiation is blocked.
     */
    private CimulinkKindSupport() {
    }

    public static CimulinkEndpointBlockKind stateless(
        String id,
        String displayName,
        ResourceLocation texture,
        ComponentTypeId componentType
    ) {
        // Passing the typed NONE constant selects the fixed-binding overload; a bare null literal
        // there would be ambiguous with the BindingFactory overloads and would not compile.
        return stateless(id, displayName, texture, componentType, EndpointRuntimeBinding.NONE);
    }

    public static CimulinkEndpointBlockKind stateless(
        String id,
        String displayName,
        ResourceLocation texture,
        ComponentTypeId componentType,
        EndpointRuntimeBinding binding
    ) {
        // Every stateless kind returns EmptyComponentConfig.INSTANCE whatever the entity, and
        // contributes no state, commands or UI. This call goes through the fixed-binding overload,
        // which then adds the no-op server tick.
        return configurable(
            id,
            displayName,
            texture,
            componentType,
            binding,
            entity -> EmptyComponentConfig.INSTANCE,
            (entity, builder) -> {
            },
            (entity, commands) -> {
            },
            (entity, ui) -> {
            }
        );
    }

    public static CimulinkEndpointBlockKind configurable(
        String id,
        String displayName,
        ResourceLocation texture,
        ComponentTypeId componentType,
        ConfigFactory configFactory,
        StateDefiner stateDefiner,
        CommandDefiner commandDefiner,
        UiDefiner uiDefiner
    ) {
        // No runtime binding and no server tick. NONE is an EndpointRuntimeBinding rather than a
        // lambda, so this resolves to the fixed-binding ten-argument overload.
        return configurable(
            id,
            displayName,
            texture,
            componentType,
            EndpointRuntimeBinding.NONE,
            configFactory,
            stateDefiner,
            commandDefiner,
            uiDefiner,
            entity -> {
            }
        );
    }

    public static CimulinkEndpointBlockKind configurable(
        String id,
        String displayName,
        ResourceLocation texture,
        ComponentTypeId componentType,
        BindingFactory bindingFactory,
        ConfigFactory configFactory,
        StateDefiner stateDefiner,
        CommandDefiner commandDefiner,
        UiDefiner uiDefiner
    ) {
        // Same as the eight-callback form, but the binding is produced per entity and the server
        // tick is a no-op.
        return configurable(
            id,
            displayName,
            texture,
            componentType,
            bindingFactory,
            configFactory,
            stateDefiner,
            commandDefiner,
            uiDefiner,
            entity -> {
            }
        );
    }

    public static CimulinkEndpointBlockKind configurable(
        String id,
        String displayName,
        ResourceLocation texture,
        ComponentTypeId componentType,
        EndpointRuntimeBinding binding,
        ConfigFactory configFactory,
        StateDefiner stateDefiner,
        CommandDefiner commandDefiner,
        UiDefiner uiDefiner
    ) {
        // Adds the no-op server tick so every shorter overload ends in one of the two full
        // builders.
        return configurable(
            id,
            displayName,
            texture,
            componentType,
            binding,
            configFactory,
            stateDefiner,
            commandDefiner,
            uiDefiner,
            entity -> {
            }
        );
    }

    public static CimulinkEndpointBlockKind configurable(
        String id,
        String displayName,
        ResourceLocation texture,
        ComponentTypeId componentType,
        BindingFactory bindingFactory,
        ConfigFactory configFactory,
        StateDefiner stateDefiner,
        CommandDefiner commandDefiner,
        UiDefiner uiDefiner,
        ServerTickHandler serverTickHandler
    ) {
        // The returned kind captures the arguments; identity values come back unchanged, and each
        // entity-dependent query calls its callback anew on every invocation.
        return new CimulinkEndpointBlockKind() {
            @Override
            public String id() {
                return id;
            }

            @Override
            public String displayName() {
                return displayName;
            }

            @Override
            public ResourceLocation texture() {
                return texture;
            }

            @Override
            public ComponentTypeId componentType() {
                return componentType;
            }

            @Override
            public EndpointRuntimeBinding binding(CimulinkEndpointBlockEntity entity) {
                // A null factory is allowed and yields NONE. A non-null factory is asked again on
                // each call, so the binding can follow the entity's current state.
                return bindingFactory == null ? EndpointRuntimeBinding.NONE : bindingFactory.create(entity);
            }

            @Override
            public ComponentConfig config(CimulinkEndpointBlockEntity entity) {
                // The config, definer and tick callbacks are invoked without null checks, so they
                // must be non-null when those methods are called.
                return configFactory.create(entity);
            }

            @Override
            public void defineState(CimulinkEndpointBlockEntity entity, StateSchema.Builder builder) {
                stateDefiner.define(entity, builder);
            }

            @Override
            public void defineCommands(CimulinkEndpointBlockEntity entity, CommandRegistry commands) {
                commandDefiner.define(entity, commands);
            }

            @Override
            public void defineUi(CimulinkEndpointBlockEntity entity, UiSchema.Builder ui) {
                uiDefiner.define(entity, ui);
            }

            @Override
            public void serverTick(CimulinkEndpointBlockEntity entity) {
                serverTickHandler.tick(entity);
            }
        };
    }

    public static CimulinkEndpointBlockKind configurable(
        String id,
        String displayName,
        ResourceLocation texture,
        ComponentTypeId componentType,
        EndpointRuntimeBinding binding,
        ConfigFactory configFactory,
        StateDefiner stateDefiner,
        CommandDefiner commandDefiner,
        UiDefiner uiDefiner,
        ServerTickHandler serverTickHandler
    ) {
        // Same shape as the factory-based kind, except that one binding value is captured and
        // returned for every entity.
        return new CimulinkEndpointBlockKind() {
            @Override
            public String id() {
                return id;
            }

            @Override
            public String displayName() {
                return displayName;
            }

            @Override
            public ResourceLocation texture() {
                return texture;
            }

            @Override
            public ComponentTypeId componentType() {
                return componentType;
            }

            @Override
            public EndpointRuntimeBinding binding(CimulinkEndpointBlockEntity entity) {
                // A null fixed binding is normalized to NONE here rather than at construction, so
                // callers never receive null.
                return binding == null ? EndpointRuntimeBinding.NONE : binding;
            }

            @Override
            public ComponentConfig config(CimulinkEndpointBlockEntity entity) {
                return configFactory.create(entity);
            }

            @Override
            public void defineState(CimulinkEndpointBlockEntity entity, StateSchema.Builder builder) {
                stateDefiner.define(entity, builder);
            }

            @Override
            public void defineCommands(CimulinkEndpointBlockEntity entity, CommandRegistry commands) {
                commandDefiner.define(entity, commands);
            }

            @Override
            public void defineUi(CimulinkEndpointBlockEntity entity, UiSchema.Builder ui) {
                uiDefiner.define(entity, ui);
            }

            @Override
            public void serverTick(CimulinkEndpointBlockEntity entity) {
                serverTickHandler.tick(entity);
            }
        };
    }

    /**
     * Strings are read leniently through parseEnum and written as the lower-case constant name.
     * For example, " high-gain " decodes to HIGH_GAIN and encodes back as "high_gain", and any
     * unknown name decodes to the fallback. A null value encodes as the fallback, so the fallback
     * must be non-null for that case.
     */
    public static <E extends Enum<E>> Codec<E> enumCodec(Class<E> enumClass, E fallback) {
        return Codec.STRING.xmap(
            encoded -> parseEnum(enumClass, encoded, fallback),
            value -> normalizeEnumName(value == null ? fallback : value)
        );
    }

    private static <E extends Enum<E>> E parseEnum(Class<E> enumClass, String encoded, E fallback) {
        // Null or whitespace-only input goes straight to the fallback, without reaching
        // Enum.valueOf.
        if (encoded == null || encoded.isBlank()) {
            return fallback;
        }
        // Trimming and turning hyphens and spaces into underscores lets "high gain", "high-gain"
        // and "HIGH_GAIN" all match the same constant name.
        String normalized = encoded.trim()
            .replace('-', '_')
            .replace(' ', '_')
            .toUpperCase(java.util.Locale.ROOT);
        try {
            // Enum.valueOf throws IllegalArgumentException when no constant has this exact name.
            // Catching it makes decoding always succeed, falling back instead of reporting an
            // error.
            return Enum.valueOf(enumClass, normalized);
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }

    private static String normalizeEnumName(Enum<?> value) {
        // Locale.ROOT keeps the lower-casing independent of the default locale, so encoded names
        // match across machines.
        return value.name().toLowerCase(java.util.Locale.ROOT);
    }

    public static ResourceLocation minecraftTexture(String path) {
        // Prepends the minecraft namespace, e.g. "block/stone" becomes minecraft:block/stone.
        // parse throws when the combined string is not a valid resource location.
        return ResourceLocation.parse("minecraft:" + path);
    }

    @FunctionalInterface
    public interface ConfigFactory {
        ComponentConfig create(CimulinkEndpointBlockEntity entity);
    }

    @FunctionalInterface
    public interface BindingFactory {
        EndpointRuntimeBinding create(CimulinkEndpointBlockEntity entity);
    }

    @FunctionalInterface
    public interface StateDefiner {
        void define(CimulinkEndpointBlockEntity entity, StateSchema.Builder builder);
    }

    @FunctionalInterface
    public interface CommandDefiner {
        void define(CimulinkEndpointBlockEntity entity, CommandRegistry commands);
    }

    @FunctionalInterface
    public interface UiDefiner {
        void define(CimulinkEndpointBlockEntity entity, UiSchema.Builder ui);
    }

    @FunctionalInterface
    public interface ServerTickHandler {
        void tick(CimulinkEndpointBlockEntity entity);
    }
}
