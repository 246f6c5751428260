/*
 * Parses the built neoforge.mods.toml from the test classpath, then opens each mixin config it
 * names. For each config, the class names listed under "mixins" and "client" are compared with the
 * @Mixin-annotated class files found under that config's package directory. The check runs both
 * ways: every listed name must be a built mixin, and every built mixin must be listed.
 */
package com.brabefen.synaxis.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

/**
 * What NeoForge reads to load the two mods: mods.toml names both mods and their mixin configs, and each config
 * lists exactly the built mixins of its package.
 */
class ModResourcesTest {
    /**
     * The JVM type descriptor of the Mixin annotation, which is how ASM reports annotation types.
     */
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";

    @Test
    void modsTomlDeclaresBothModsAndEachMixinConfigListsExactlyTheBuiltMixins() throws Exception {
        // Climbs from the mods.toml file to META-INF and then to the classes root; every later
        // path is resolved from that root.
        Path classes = Path.of(ModResourcesTest.class.getResource("/META-INF/neoforge.mods.toml").toURI()).getParent().getParent();
        Config toml;
        try (InputStream in = Files.newInputStream(classes.resolve("META-INF/neoforge.mods.toml"))) {
            toml = new TomlParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        List<Config> mods = toml.get("mods");
        // The mod ids must be exactly these two, with none missing and no extra ones.
        assertEquals(Set.of("synaxis", "c6c"), mods.stream().map(mod -> (String) mod.get("modId")).collect(Collectors.toSet()));
        List<Config> mixinConfigs = toml.get("mixins");
        assertEquals(2, mixinConfigs.size());
        for (Config entry : mixinConfigs) {
            // The "config" value is a path relative to the classes root.
            JsonObject config = JsonParser.parseString(Files.readString(classes.resolve((String) entry.get("config")))).getAsJsonObject();
            String pkg = config.get("package").getAsString();
            Set<String> listed = new TreeSet<>();
            // Common and client-only mixins are merged into one set, because the built-class scan
            // below does not tell them apart.
            for (String side : List.of("mixins", "client")) {
                config.getAsJsonArray(side).forEach(name -> listed.add(pkg + "." + name.getAsString()));
            }
            for (String name : listed) {
                Path file = classes.resolve(name.replace('.', '/') + ".class");
                // Checking the listed names first gives a message that names the class, before the
                // set comparison below.
                assertTrue(Files.exists(file) && isMixin(file), name + " is listed but is no built mixin");
            }
            Set<String> built = new TreeSet<>();
            // Files.walk is recursive, so mixins in sub-packages count as built.
            try (Stream<Path> files = Files.walk(classes.resolve(pkg.replace('.', '/')))) {
                for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                    if (isMixin(file)) {
                        // Turns a path relative to the root back into a dotted class name so it
                        // can be compared with the listed names.
                        built.add(classes.relativize(file).toString().replace('/', '.').replaceAll("\\.class$", ""));
                    }
                }
            }
            // TreeSet gives both sets a sorted order, so a failure shows readable differences.
            assertEquals(built, listed);
        }
    }

    private static boolean isMixin(Path classFile) throws Exception {
        ClassNode node = new ClassNode();
        // SKIP_CODE leaves out method bodies; only class-level annotations are needed here.
        new ClassReader(Files.readAllBytes(classFile)).accept(node, ClassReader.SKIP_CODE);
        // Both lists are checked because the annotation may be recorded as either invisible or
        // visible, and ASM leaves a list null when the class has no annotations of that kind.
        return Stream.of(node.invisibleAnnotations, node.visibleAnnotations)
                .filter(list -> list != null)
                .flatMap(List::stream)
                .map((AnnotationNode annotation) -> annotation.desc)
                .anyMatch(MIXIN::equals);
    }
}
