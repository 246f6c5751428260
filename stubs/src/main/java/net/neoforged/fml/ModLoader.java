// Stand-in for FML's mod loading: a plain replacement written from this program's callers.
package net.neoforged.fml;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.Bootstrap;
import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLDedicatedServerSetupEvent;
import net.neoforged.fml.event.lifecycle.ModLifecycleEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DataPackRegistryEvent;
import net.neoforged.neoforge.registries.GameRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Loads mods the way the game host would, for the side in FMLEnvironment.dist:
 * <ol>
 * <li>{@link #constructMods}: makes a container and a bus per mod id, builds each @Mod class meant
 * for this side with the arguments its constructor asks for (IEventBus, ModContainer, Dist), and
 * registers the @EventBusSubscriber classes found beside it;</li>
 * <li>{@link #runRegistration}: posts a RegisterEvent per registry, then
 * RegisterPayloadHandlersEvent and DataPackRegistryEvent.NewRegistry;</li>
 * <li>{@link #runSetup}: posts FMLCommonSetupEvent and the side's setup event, running the work
 * each queued.</li>
 * </ol>
 * {@link #load} does all three. {@link #postModBusEvent} posts any other mod-bus event.
 * Everything happens once per process: a class already built is not built again, and
 * registration and setup run only the first time (mod state is static, as in the game).
 */
public final class ModLoader {
    private static final Map<String, ModContainer> CONTAINERS = new LinkedHashMap<>();
    private static final Set<Class<?>> CONSTRUCTED = new HashSet<>();
    private static boolean registrationDone;
    private static boolean setupDone;
    private static volatile List<KeyMapping> keyMappings = List.of();
    private static volatile List<Object> clientReloadListeners = List.of();

    private ModLoader() {
    }

    /** Builds the mods, registers their entries and runs setup. */
    public static List<ModContainer> load(Class<?>... modClasses) {
        List<ModContainer> containers = constructMods(modClasses);
        runRegistration();
        runSetup();
        return containers;
    }

    /** Builds each @Mod class meant for this side; classes of one mod id share a container. */
    public static synchronized List<ModContainer> constructMods(Class<?>... modClasses) {
        Bootstrap.bootStrap(); // the game's own entries are registered before any mod
        List<ModContainer> built = new ArrayList<>();
        for (Class<?> modClass : modClasses) {
            Mod mod = modClass.getAnnotation(Mod.class);
            if (mod == null) {
                throw new IllegalArgumentException(modClass.getName() + " has no @Mod annotation");
            }
            ModContainer container = CONTAINERS.computeIfAbsent(mod.value(),
                    id -> new ModContainer(id, BusBuilder.builder().build()));
            ModList.get().add(container);
            if (!built.contains(container)) {
                built.add(container);
            }
        }
        List<Class<?>> fresh = new ArrayList<>();
        for (Class<?> modClass : modClasses) {
            if (CONSTRUCTED.add(modClass)) {
                fresh.add(modClass);
            }
        }
        for (Class<?> modClass : fresh) {
            Mod mod = modClass.getAnnotation(Mod.class);
            if (Arrays.asList(mod.dist()).contains(FMLEnvironment.dist)) {
                construct(modClass, CONTAINERS.get(mod.value()));
            }
        }
        for (Class<?> modClass : fresh) {
            registerSubscribers(modClass, CONTAINERS.get(modClass.getAnnotation(Mod.class).value()));
        }
        return built;
    }

    /**
     * Posts a RegisterEvent for every known registry (blocks, then items, then the rest), then
     * RegisterPayloadHandlersEvent and DataPackRegistryEvent.NewRegistry.
     */
    public static synchronized void runRegistration() {
        if (registrationDone) {
            return;
        }
        registrationDone = true;
        for (ResourceKey<? extends Registry<?>> key : GameRegistries.keys()) {
            postModBusEvent(new RegisterEvent(key, GameRegistries.find(key)));
        }
        postModBusEvent(new RegisterPayloadHandlersEvent());
        postModBusEvent(new DataPackRegistryEvent.NewRegistry());
    }

    /**
     * Posts FMLCommonSetupEvent, then FMLClientSetupEvent or FMLDedicatedServerSetupEvent, running
     * each one's queued work. On a client it then posts RegisterKeyMappingsEvent and
     * RegisterClientReloadListenersEvent, whose results {@link #keyMappings()} and
     * {@link #clientReloadListeners()} hand out, and EntityRenderersEvent.RegisterRenderers, and
     * loads the client's resources, which makes the registered renderers.
     */
    public static synchronized void runSetup() {
        if (setupDone) {
            return;
        }
        setupDone = true;
        postLifecycle(new FMLCommonSetupEvent());
        postLifecycle(FMLEnvironment.dist == Dist.CLIENT ? new FMLClientSetupEvent() : new FMLDedicatedServerSetupEvent());
        if (FMLEnvironment.dist == Dist.CLIENT) {
            keyMappings = postModBusEvent(new RegisterKeyMappingsEvent()).getKeyMappings();
            clientReloadListeners = postModBusEvent(new RegisterClientReloadListenersEvent()).getListeners();
            postModBusEvent(new EntityRenderersEvent.RegisterRenderers());
            // The client's first resource load, which follows mod loading: its renderers are made.
            Minecraft.getInstance().reloadResourcePacks();
        }
    }

    /** The key mappings the mods registered at client setup. */
    public static List<KeyMapping> keyMappings() {
        return keyMappings;
    }

    /** The client reload listeners the mods registered at client setup. */
    public static List<Object> clientReloadListeners() {
        return clientReloadListeners;
    }

    /** Posts BuildCreativeModeTabContentsEvent for the tab on every mod's bus and returns it with the stacks the mods added. */
    public static BuildCreativeModeTabContentsEvent buildCreativeTabContents(CreativeModeTab tab, ResourceKey<CreativeModeTab> tabKey) {
        return postModBusEvent(new BuildCreativeModeTabContentsEvent(tab, tabKey));
    }

    /** Posts the event on every mod's bus, in the order the mods were built, and returns it. */
    public static <T extends Event> T postModBusEvent(T event) {
        for (ModContainer container : containers()) {
            container.getEventBus().post(event);
        }
        return event;
    }

    public static synchronized List<ModContainer> containers() {
        return List.copyOf(CONTAINERS.values());
    }

    private static void postLifecycle(ModLifecycleEvent event) {
        postModBusEvent(event);
        event.runQueuedWork();
    }

    private static void construct(Class<?> modClass, ModContainer container) {
        Constructor<?> constructor = pickConstructor(modClass);
        Class<?>[] types = constructor.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            if (types[i] == IEventBus.class) {
                args[i] = container.getEventBus();
            } else if (types[i] == ModContainer.class) {
                args[i] = container;
            } else if (types[i] == Dist.class) {
                args[i] = FMLEnvironment.dist;
            }
        }
        try {
            constructor.setAccessible(true);
            constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Mod " + container.getModId() + " failed to construct " + modClass.getName(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct " + modClass.getName(), e);
        }
    }

    private static Constructor<?> pickConstructor(Class<?> modClass) {
        Constructor<?>[] constructors = modClass.getDeclaredConstructors();
        for (Constructor<?> constructor : constructors) {
            boolean ok = Arrays.stream(constructor.getParameterTypes())
                    .allMatch(t -> t == IEventBus.class || t == ModContainer.class || t == Dist.class);
            if (ok) {
                return constructor;
            }
        }
        throw new IllegalStateException(modClass.getName() + " has no constructor taking only IEventBus, ModContainer and Dist");
    }

    /**
     * Registers every @EventBusSubscriber class for this side found in the mod class's package and
     * below, on NeoForge.EVENT_BUS (GAME) or on the owning mod's bus (MOD).
     */
    private static void registerSubscribers(Class<?> modClass, ModContainer container) {
        String prefix = modClass.getPackageName();
        for (String className : classNamesUnder(modClass, prefix)) {
            if (!annotatedAsSubscriber(modClass.getClassLoader(), className)) {
                continue;
            }
            Class<?> candidate;
            try {
                candidate = Class.forName(className, false, modClass.getClassLoader());
            } catch (Throwable t) {
                continue;
            }
            EventBusSubscriber subscriber;
            try {
                subscriber = candidate.getAnnotation(EventBusSubscriber.class);
            } catch (Throwable t) {
                continue;
            }
            if (subscriber == null || !Arrays.asList(subscriber.value()).contains(FMLEnvironment.dist)) {
                continue;
            }
            String owner = subscriber.modid().isEmpty() ? container.getModId() : subscriber.modid();
            if (!owner.equals(container.getModId())) {
                continue;
            }
            if (subscriber.bus() == EventBusSubscriber.Bus.MOD) {
                container.getEventBus().register(candidate);
            } else {
                NeoForge.EVENT_BUS.register(candidate);
            }
        }
    }

    /** Whether the class file carries @EventBusSubscriber: read from its bytes, as FML's scan, so no other class loads. */
    private static boolean annotatedAsSubscriber(ClassLoader loader, String className) {
        try (InputStream in = loader.getResourceAsStream(className.replace('.', '/') + ".class")) {
            if (in == null) {
                return false;
            }
            String subscriber = Type.getDescriptor(EventBusSubscriber.class);
            boolean[] found = {false};
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    found[0] |= subscriber.equals(descriptor);
                    return null;
                }
            }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            return found[0];
        } catch (IOException e) {
            return false;
        }
    }

    private static List<String> classNamesUnder(Class<?> anchor, String packagePrefix) {
        List<String> names = new ArrayList<>();
        CodeSource source = anchor.getProtectionDomain().getCodeSource();
        if (source == null) {
            return names;
        }
        Path root;
        try {
            root = Path.of(source.getLocation().toURI());
        } catch (URISyntaxException | IllegalArgumentException e) {
            return names;
        }
        String pathPrefix = packagePrefix.replace('.', '/');
        if (Files.isDirectory(root)) {
            Path dir = root.resolve(pathPrefix);
            if (!Files.isDirectory(dir)) {
                return names;
            }
            try (Stream<Path> files = Files.walk(dir)) {
                files.filter(p -> p.toString().endsWith(".class"))
                        .map(p -> root.relativize(p).toString().replace('\\', '/'))
                        .forEach(rel -> names.add(toClassName(rel)));
            } catch (IOException e) {
                throw new IllegalStateException("Cannot scan " + dir, e);
            }
        } else if (Files.isRegularFile(root)) {
            try (JarFile jar = new JarFile(root.toFile())) {
                jar.stream()
                        .map(entry -> entry.getName())
                        .filter(name -> name.startsWith(pathPrefix + "/") && name.endsWith(".class"))
                        .forEach(name -> names.add(toClassName(name)));
            } catch (IOException e) {
                throw new IllegalStateException("Cannot scan " + root, e);
            }
        }
        names.sort(null);
        return names;
    }

    private static String toClassName(String relativePath) {
        return relativePath.substring(0, relativePath.length() - ".class".length()).replace('/', '.');
    }
}
