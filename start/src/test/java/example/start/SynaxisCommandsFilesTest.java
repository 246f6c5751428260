/*
 * Boots the game and checks three kinds of Synaxis files on disk: the world's synaxis-server.toml
 * under serverconfig, circuit blueprints under the game folder's synaxis/cimulink/blueprints, and
 * the control chair bindings JSON under the config folder. Each test changes a file directly, then
 * reboots, reloads or saves through the mod's API and compares the two sides. The blueprint test
 * empties its folder first, because the names a save picks depend on which files already exist.
 */
package example.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.synaxis.foundation.cimulink.core.circuit.CircuitDefinition;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.LinkDef;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.NodeDef;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.NodeId;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.PortRef;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.RealConstantComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.RealConstantConfig;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.cimulink.game.circuit.CircuitBlueprint;
import com.brabefen.synaxis.foundation.cimulink.game.circuit.io.CircuitBlueprintFiles;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitExecutionMode;
import com.brabefen.synaxis.foundation.config.SynaxisServerConfig;
import com.brabefen.synaxis.foundation.input.ControlChairAxis;
import com.brabefen.synaxis.foundation.input.ControlChairBindingsProfile;
import com.brabefen.synaxis.foundation.input.ControlChairBindingsStore;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;

/** Synaxis config, blueprint and bindings files, in a started game. */
class SynaxisCommandsFilesTest {
    @Test
    void serverConfigIsWrittenWithItsDefaultsAndReadFromTheWorldsServerconfig() throws IOException {
        Start.Game game = Start.boot();
        // A fresh boot must leave every permission switch off; the four are ORed so one assertion
        // fails if any is on.
        assertFalse(SynaxisServerConfig.allowScriptSync() || SynaxisServerConfig.allowTrustedLight()
                || SynaxisServerConfig.allowTrustedUnwatched() || SynaxisServerConfig.allowSyncInPhysicsSubstep());
        assertEquals(LuacuitExecutionMode.ASYNC_WAIT, SynaxisServerConfig.defaultExecutionMode());
        // The four limits are boxed as longs (the per-tick count is cast) so they compare as one
        // list against the defaults.
        assertEquals(List.of(24_000L, 8_000L, 1_000L, 64L), List.of(SynaxisServerConfig.maxAsyncWaitGameTickMicros(),
                SynaxisServerConfig.maxAsyncWaitPhysicsMicros(), SynaxisServerConfig.maxSyncGameTickMicros(),
                (long) SynaxisServerConfig.maxSyncLuacuitsPerTick()));

        // The file sits in the world's own serverconfig folder, so each world keeps its own copy.
        Path file = game.server.getWorldPath(new LevelResource("serverconfig")).resolve("synaxis-server.toml");
        assertTrue(Files.readString(file).contains("allow_script_sync = false"), "written with its defaults");
        // Only some keys are written, so the reboot shows that missing keys fall back to defaults.
        // The value 0 for max_sync_game_tick_micros is a deliberately out-of-range entry.
        Files.writeString(file, "[cimulink.luacuit]\nallow_script_sync = true\ndefault_execution_mode = \"async_non_blocking\"\n"
                + "max_sync_game_tick_micros = 0\nmax_sync_luacuits_per_tick = 5\n");
        // The edited file only takes effect on the next boot, so the values below are read after
        // it.
        Start.boot();
        assertTrue(SynaxisServerConfig.allowScriptSync());
        assertEquals(LuacuitExecutionMode.ASYNC_NON_BLOCKING, SynaxisServerConfig.defaultExecutionMode());
        assertEquals(5, SynaxisServerConfig.maxSyncLuacuitsPerTick());
        assertEquals(1_000L, SynaxisServerConfig.maxSyncGameTickMicros(), "0 is below the minimum of 1: the default stays");
    }

    @Test
    void circuitBlueprintFilesRoundTripUnderTheGameDir() throws Exception {
        Start.boot();
        NodeId k = new NodeId("k");
        CircuitBlueprint blueprint = CircuitBlueprint.empty().withName("Lift").withDefinition(new CircuitDefinition(List.of(),
                List.of(PortDef.output("out", SignalType.REAL)), List.of(new NodeDef(k, RealConstantComponent.ID, new RealConstantConfig(2.5d))),
                List.of(new LinkDef(PortRef.of(k, "out"), PortRef.publicOutput("out")))));
        // The game folder is kept between runs, so this path may already hold blueprints.
        Path root = FMLPaths.GAMEDIR.get().resolve("synaxis/cimulink/blueprints");
        clear(root);
        CircuitBlueprintFiles files = CircuitBlueprintFiles.local();

        // Padding, capitals, the space and the '!' are turned into the name my_circuit.snbt, and
        // the given .snbt suffix is not doubled.
        CircuitBlueprintFiles.Entry saved = files.save(" My Circuit!.snbt ", blueprint);
        assertEquals("my_circuit.snbt", saved.fileName());
        assertTrue(Files.isRegularFile(root.resolve("my_circuit.snbt")));
        assertEquals(blueprint, files.load(saved).orElseThrow());
        // With true, the name my_circuit.snbt is already taken, so the save picks
        // my_circuit_2.snbt.
        assertEquals("my_circuit_2.snbt", files.save("my circuit", blueprint, true).fileName());
        // The "../" is dropped, so the file lands inside the blueprints folder as escape.snbt.
        assertEquals("escape.snbt", files.save("../escape", blueprint).fileName());
        assertTrue(Files.isRegularFile(root.resolve("escape.snbt")));
        // An entry with no file loads as an empty Optional rather than throwing.
        assertTrue(files.load(new CircuitBlueprintFiles.Entry("absent")).isEmpty());

        // A file of the older naming is listed under its stem, read, and saved again under the current name.
        Files.writeString(root.resolve("old.circuit.snbt"), CircuitBlueprintFiles.snbt(blueprint.withName("Old")));
        // The old file is listed by its stem "old", not by its full file name.
        CircuitBlueprintFiles.Entry legacy = files.list().stream().filter(e -> e.label().equals("old")).findFirst().orElseThrow();
        assertEquals("Old", files.load(legacy).orElseThrow().name());
        // Saving through the old entry writes it under the current naming, old.snbt.
        assertEquals("old.snbt", files.save(legacy, blueprint).fileName());
    }


    @Test
    void controlChairBindingsAreSavedToAndLoadedFromTheirJsonFile() throws IOException {
        Start.boot();
        // The config folder path is needed because the bindings store's file is checked directly.
        Path file = FMLPaths.CONFIGDIR.get().resolve("synaxis/control_chair_bindings.json");
        assertTrue(Files.isRegularFile(file), "SynaxisClient's load writes the defaults when the file is missing");
        ControlChairBindingsProfile profile = ControlChairBindingsProfile.defaults();
        profile.setAxisSensitivity(ControlChairAxis.YAW, 2.5d);
        // Replacing the profile writes it out right away, as the file is read back on the next
        // line.
        ControlChairBindingsStore.replace(profile);
        // The YAW axis is stored under the JSON key "lx".
        assertEquals(2.5d, JsonParser.parseString(Files.readString(file)).getAsJsonObject()
                .getAsJsonObject("axes").getAsJsonObject("lx").get("sensitivity").getAsDouble());

        // A file holding only one axis, with a sensitivity above the allowed range.
        Files.writeString(file, "{\"axes\": {\"lx\": {\"sensitivity\": 9.0}}}");
        ControlChairBindingsStore.reloadFromDisk();
        // The 9.0 comes back as MAX_SENSITIVITY, so the loaded value is capped.
        assertEquals(ControlChairBindingsProfile.MAX_SENSITIVITY, ControlChairBindingsStore.current().axisSensitivity(ControlChairAxis.YAW));
        assertEquals(ControlChairBindingsProfile.defaults().axisBindings(ControlChairAxis.PITCH),
                ControlChairBindingsStore.current().axisBindings(ControlChairAxis.PITCH), "axes left out keep their defaults");

        // Unparseable JSON is used to check the fallback.
        Files.writeString(file, "{ not json");
        ControlChairBindingsStore.reloadFromDisk();
        String defaults = ControlChairBindingsProfile.defaults().toJson().toString();
        // Both the in-memory profile and the file are compared as JSON text against fresh
        // defaults.
        assertEquals(defaults, ControlChairBindingsStore.current().toJson().toString());
        assertEquals(defaults, JsonParser.parseString(Files.readString(file)).toString(), "a broken file is rewritten with the defaults");
    }

    /** Blueprints of an earlier run (the game folder stays under target/test-run) would change the names chosen. */
    private static void clear(Path dir) throws IOException {
        // A missing folder is skipped. Only the folder's direct entries are deleted, and the
        // folder itself stays.
        if (Files.isDirectory(dir)) {
            try (Stream<Path> files = Files.list(dir)) {
                for (Path file : files.toList()) {
                    Files.delete(file);
                }
            }
        }
    }
}
