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
import com.brabefen.synaxis.foundation.controllerwire.ControllerWireNetworkManager;
import com.brabefen.synaxis.foundation.input.ControlChairAxis;
import com.brabefen.synaxis.foundation.input.ControlChairBindingsProfile;
import com.brabefen.synaxis.foundation.input.ControlChairBindingsStore;
import com.brabefen.synaxis.registry.SynaxisItems;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.LogicalSide;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.Test;

/** Synaxis config, blueprint and bindings files, and the controller wire cable with its payloads, in a started game. */
class SynaxisCommandsFilesTest {
    static {
        useOwnGameDir();
    }

    /** A fresh game folder for this run, unless one is set already. */
    static synchronized void useOwnGameDir() {
        if (System.getProperty(FMLPaths.GAME_DIR_PROPERTY) == null) {
            try {
                Path target = Files.createDirectories(Path.of("target"));
                System.setProperty(FMLPaths.GAME_DIR_PROPERTY, Files.createTempDirectory(target, "game").toAbsolutePath().toString());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    @Test
    void serverConfigHasItsDefaultsAndReadsSynaxisServerToml() throws IOException {
        Start.boot();
        assertFalse(SynaxisServerConfig.allowScriptSync() || SynaxisServerConfig.allowTrustedLight()
                || SynaxisServerConfig.allowTrustedUnwatched() || SynaxisServerConfig.allowSyncInPhysicsSubstep());
        assertEquals(LuacuitExecutionMode.ASYNC_WAIT, SynaxisServerConfig.defaultExecutionMode());
        assertEquals(List.of(24_000L, 8_000L, 1_000L, 64L), List.of(SynaxisServerConfig.maxAsyncWaitGameTickMicros(),
                SynaxisServerConfig.maxAsyncWaitPhysicsMicros(), SynaxisServerConfig.maxSyncGameTickMicros(),
                (long) SynaxisServerConfig.maxSyncLuacuitsPerTick()));

        Path file = FMLPaths.CONFIGDIR.get().resolve("synaxis-server.toml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "[cimulink.luacuit]\nallow_script_sync = true\ndefault_execution_mode = \"async_non_blocking\"\n"
                + "max_sync_game_tick_micros = 0\nmax_sync_luacuits_per_tick = 5\n");
        try {
            Start.boot();
            assertTrue(SynaxisServerConfig.allowScriptSync());
            assertEquals(LuacuitExecutionMode.ASYNC_NON_BLOCKING, SynaxisServerConfig.defaultExecutionMode());
            assertEquals(5, SynaxisServerConfig.maxSyncLuacuitsPerTick());
            assertEquals(1_000L, SynaxisServerConfig.maxSyncGameTickMicros(), "0 is below the minimum of 1: the default stays");
        } finally {
            Files.delete(file);
            Start.boot();
        }
    }

    @Test
    void circuitBlueprintFilesRoundTripUnderTheGameDir() throws Exception {
        Start.boot();
        NodeId k = new NodeId("k");
        CircuitBlueprint blueprint = CircuitBlueprint.empty().withName("Lift").withDefinition(new CircuitDefinition(List.of(),
                List.of(PortDef.output("out", SignalType.REAL)), List.of(new NodeDef(k, RealConstantComponent.ID, new RealConstantConfig(2.5d))),
                List.of(new LinkDef(PortRef.of(k, "out"), PortRef.publicOutput("out")))));
        CircuitBlueprintFiles files = CircuitBlueprintFiles.local();
        Path root = FMLPaths.GAMEDIR.get().resolve("synaxis/cimulink/blueprints");

        CircuitBlueprintFiles.Entry saved = files.save(" My Circuit!.snbt ", blueprint);
        assertEquals("my_circuit.snbt", saved.fileName());
        assertTrue(Files.isRegularFile(root.resolve("my_circuit.snbt")));
        assertEquals(blueprint, files.load(saved).orElseThrow());
        assertEquals("my_circuit_2.snbt", files.save("my circuit", blueprint, true).fileName());
        assertEquals("escape.snbt", files.save("../escape", blueprint).fileName());
        assertTrue(Files.isRegularFile(root.resolve("escape.snbt")));
        assertTrue(files.load(new CircuitBlueprintFiles.Entry("absent")).isEmpty());

        // A file of the older naming is listed under its stem, read, and saved again under the current name.
        Files.writeString(root.resolve("old.circuit.snbt"), CircuitBlueprintFiles.snbt(blueprint.withName("Old")));
        CircuitBlueprintFiles.Entry legacy = files.list().stream().filter(e -> e.label().equals("old")).findFirst().orElseThrow();
        assertEquals("Old", files.load(legacy).orElseThrow().name());
        assertEquals("old.snbt", files.save(legacy, blueprint).fileName());
    }

    @Test
    void controlChairBindingsAreSavedToAndLoadedFromTheirJsonFile() throws Exception {
        Start.boot();
        // The store fixes its file when first used (SynaxisClient loads it): read where that is.
        var field = ControlChairBindingsStore.class.getDeclaredField("FILE");
        field.setAccessible(true);
        Path file = (Path) field.get(null);
        assertTrue(file.endsWith(Path.of("config", "synaxis", "control_chair_bindings.json")), file.toString());

        ControlChairBindingsProfile profile = ControlChairBindingsProfile.defaults();
        profile.setAxisSensitivity(ControlChairAxis.YAW, 2.5d);
        ControlChairBindingsStore.replace(profile);
        assertEquals(2.5d, JsonParser.parseString(Files.readString(file)).getAsJsonObject()
                .getAsJsonObject("axes").getAsJsonObject("lx").get("sensitivity").getAsDouble());

        Files.writeString(file, "{\"axes\": {\"lx\": {\"sensitivity\": 9.0}}}");
        ControlChairBindingsStore.reloadFromDisk();
        assertEquals(ControlChairBindingsProfile.MAX_SENSITIVITY, ControlChairBindingsStore.current().axisSensitivity(ControlChairAxis.YAW));
        assertEquals(ControlChairBindingsProfile.defaults().axisBindings(ControlChairAxis.PITCH),
                ControlChairBindingsStore.current().axisBindings(ControlChairAxis.PITCH), "axes left out keep their defaults");

        Files.writeString(file, "{ not json");
        ControlChairBindingsStore.reloadFromDisk();
        String defaults = ControlChairBindingsProfile.defaults().toJson().toString();
        assertEquals(defaults, ControlChairBindingsStore.current().toJson().toString());
        assertEquals(defaults, JsonParser.parseString(Files.readString(file)).toString(), "a broken file is rewritten with the defaults");
    }

    @Test
    void controllerWireCableWiresAChairChannelToASinkFaceThroughThePayloads() {
        Start.Game game = Start.boot();
        BlockPos chair = new BlockPos(10, 64, 10);
        BlockPos sink = new BlockPos(12, 64, 10);
        game.run("setblock 10 64 10 synaxis:control_chair");
        ItemStack cable = new ItemStack(SynaxisItems.CONTROLLER_WIRE_CABLE.get());
        game.player.setItemInHand(InteractionHand.MAIN_HAND, cable);
        ControllerWireNetworkManager wires = ControllerWireNetworkManager.get(game.level);

        click(game, cable, chair, Direction.UP);
        click(game, cable, sink, Direction.WEST);
        assertTrue(wires.containsConnection(chair, sink, Direction.WEST, "yaw+"));
        ControllerWireNetworkManager.setSignal(game.level, chair, "yaw+", 20);
        assertEquals(15, wires.getSignalAt(sink, Direction.WEST));
        assertEquals(0, wires.getSignalAt(sink, Direction.EAST));
        game.tick();
        assertEquals(0, wires.getSignalAt(sink, Direction.WEST), "the unoccupied chair publishes 0 on its next tick");

        click(game, cable, sink, Direction.WEST);
        assertFalse(wires.containsConnection(chair, sink, Direction.WEST, "yaw+"));
        click(game, cable, chair, Direction.UP);
        click(game, cable, sink, Direction.UP);
        List<String> messages = game.player.getClientMessages().stream().map(Component::getString).toList();
        assertEquals(List.of("Selected Channel: yaw+", "Controller wire selection cleared.", "That block is not a controller wire source."),
                messages.subList(messages.size() - 3, messages.size()));
    }

    private static void click(Start.Game game, ItemStack held, BlockPos pos, Direction face) {
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(game.player, game.level, InteractionHand.MAIN_HAND, pos, face,
                held, LogicalSide.CLIENT));
    }
}
