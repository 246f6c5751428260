package example.start.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.neoforged.fml.loading.LoadingModList;

import org.objectweb.asm.ClassReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * A Java agent that applies the mods' mixins as NeoForge's loader does. Before the start's main runs, it boots
 * Mixin with {@link AgentMixinService} (client side), adds each config that META-INF/neoforge.mods.toml names
 * under [[mixins]], and hands every class the application class loader defines to Mixin's transformer. It then
 * has Mixin load every target (Mixin's audit) and logs, a line per config, which listed mixins were applied.
 */
public final class MixinAgent {
    private static final Logger LOGGER = LoggerFactory.getLogger("mixin");
    private static final int CONSTANT_CLASS = 7;

    /** Each config's mixins, as listed under "mixins" and (the start runs as a client) "client", by config name. */
    private static final Map<String, List<String>> LISTED = new LinkedHashMap<>();
    private static final Set<String> GENERATED = ConcurrentHashMap.newKeySet();

    private static IMixinTransformer transformer;
    private static Method defineClass;

    private MixinAgent() {
    }

    public static void premain(String args, Instrumentation inst) throws Exception {
        System.setProperty("mixin.bootstrapService", AgentMixinService.Bootstrap.class.getName());
        System.setProperty("mixin.service", AgentMixinService.class.getName());
        MixinBootstrap.init();
        for (String config : modsTomlConfigs()) {
            Mixins.addConfiguration(config);
            LISTED.put(config, listed(config));
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, Phase.INIT);
        gotoPhase.invoke(null, Phase.DEFAULT);
        transformer = AgentMixinService.createTransformer();

        // The classes Mixin generates (a mixin's inner classes) go into the loader of their target.
        inst.redefineModule(Object.class.getModule(), Set.of(), Map.of(),
                Map.of("java.lang", Set.of(MixinAgent.class.getModule())), Set.of(), Map.of());
        defineClass = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class);
        defineClass.setAccessible(true);
        inst.addTransformer(new Transformer());

        MixinEnvironment environment = MixinEnvironment.getCurrentEnvironment();
        // Selects the configs, as the first class load would, then loads every target of them.
        transformer.couldTransformClass(environment, MixinAgent.class.getName());
        transformer.audit(environment);
        report().forEach(LOGGER::info);
    }

    /**
     * The mixin configs that each mod file's META-INF/neoforge.mods.toml names under [[mixins]]; the mods it
     * names under [[mods]] join the loading mod list, as the loader's discovery finds them before mixins apply.
     */
    private static List<String> modsTomlConfigs() throws IOException {
        List<String> configs = new ArrayList<>();
        for (URL url : Collections.list(AgentMixinService.loader().getResources("META-INF/neoforge.mods.toml"))) {
            try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                Config toml = new TomlParser().parse(in);
                toml.<List<Config>>getOrElse("mods", List.of()).forEach(mod -> LoadingModList.get().add(mod.get("modId")));
                toml.<List<Config>>getOrElse("mixins", List.of()).forEach(entry -> configs.add(entry.get("config")));
            }
        }
        return configs;
    }

    private static List<String> listed(String config) throws IOException {
        try (InputStream in = AgentMixinService.loader().getResourceAsStream(config)) {
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            List<String> mixins = new ArrayList<>();
            for (String side : List.of("mixins", "client")) {
                JsonArray names = json.getAsJsonArray(side);
                if (names != null) {
                    names.forEach(name -> mixins.add(name.getAsString()));
                }
            }
            return mixins;
        }
    }

    /** Whether Mixin applied the config's mixin (named as the config lists it) to a class. */
    private static boolean applied(String config, String mixin) {
        String name = config + ":" + mixin;
        return AgentMixinService.APPLIED.values().stream().flatMap(Set::stream)
                .anyMatch(applied -> applied.equals(name) || applied.startsWith(name + " "));
    }

    /** A line per config: how many of its listed mixins were applied, and which were not. */
    public static List<String> report() {
        List<String> lines = new ArrayList<>();
        LISTED.forEach((config, mixins) -> {
            List<String> missing = mixins.stream().filter(mixin -> !applied(config, mixin)).toList();
            lines.add(config + ": " + (mixins.size() - missing.size()) + " of " + mixins.size() + " mixins applied"
                    + (missing.isEmpty() ? "" : "; not applied: " + String.join(", ", missing)));
        });
        return lines;
    }

    /** Defines each class Mixin generated for a transformed class and that the class names, once. */
    private static void defineGenerated(ClassLoader loader, byte[] bytes) throws ReflectiveOperationException {
        ClassReader reader = new ClassReader(bytes);
        char[] buffer = new char[reader.getMaxStringLength()];
        for (int item = 1; item < reader.getItemCount(); item++) {
            int offset = reader.getItem(item);
            if (offset <= 0 || reader.readByte(offset - 1) != CONSTANT_CLASS) {
                continue;
            }
            String name = reader.readUTF8(offset, buffer).replace('/', '.');
            if (transformer.getExtensions().getSyntheticClassRegistry().findSyntheticClass(name) != null
                    && GENERATED.add(name)) {
                byte[] generated = transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), name);
                defineClass.invoke(loader, name, generated, 0, generated.length);
            }
        }
    }

    /** Hands each class the application class loader defines to Mixin's transformer. */
    private static final class Transformer implements ClassFileTransformer {
        private static final List<String> SKIPPED = List.of("java/", "javax/", "jdk/", "sun/", "com/sun/",
                "org/spongepowered/", "org/objectweb/asm/", "com/google/", "org/slf4j/", "example/start/mixin/");

        @Override
        public byte[] transform(ClassLoader loader, String internalName, Class<?> redefined, ProtectionDomain domain,
                byte[] bytes) {
            if (loader != AgentMixinService.loader() || redefined != null || internalName == null
                    || SKIPPED.stream().anyMatch(internalName::startsWith)) {
                return null;
            }
            String name = internalName.replace('/', '.');
            AgentMixinService.LOADED.add(name);
            try {
                byte[] transformed = transformer.transformClassBytes(name, name, bytes);
                if (transformed == bytes) {
                    return null;
                }
                defineGenerated(loader, transformed);
                return transformed;
            } catch (Throwable t) {
                // The class loads as it is, without any of its mixins.
                AgentMixinService.APPLIED.remove(name);
                LOGGER.error("Mixin could not transform {}", name, t);
                return null;
            }
        }
    }
}
