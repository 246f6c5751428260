/*
 * Checks the store that loads, saves and replaces the control chair bindings profile in a JSON
 * file under the game directory. The fml.gameDir system property is pointed at a temporary folder
 * for the whole class and restored afterwards. Each test starts with the file deleted. The tests
 * cover writing defaults on first load, replacing a profile and reloading it from disk, the copy
 * taken by replace, legacy and unknown keys, and a malformed file.
 */
package com.brabefen.synaxis.foundation.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.synaxis.foundation.input.ControlChairBindingsProfile.AnalogBinding;
import com.brabefen.synaxis.foundation.input.ControlChairBindingsProfile.AxisDirection;
import com.brabefen.synaxis.foundation.input.ControlChairBindingsProfile.DigitalBinding;
import com.brabefen.synaxis.foundation.input.ControlChairBindingsProfile.DirectionBinding;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The chair bindings profile saved to and loaded from config/synaxis/control_chair_bindings.json. */
class ControlChairBindingsStoreTest {
    @TempDir
    static Path gameDir;
    private static String previousGameDir;
    private static Path file;

    @BeforeAll
    static void pointTheGameDirAtATempFolder() {
        // The old value is saved so restoreTheGameDir can put it back, or clear the property when
        // none was set.
        previousGameDir = System.getProperty("fml.gameDir");
        System.setProperty("fml.gameDir", gameDir.toString());
        // The file path is built under the temporary game dir at the location the store reads and
        // writes.
        file = gameDir.resolve("config").resolve("synaxis").resolve("control_chair_bindings.json");
    }

    @AfterAll
    static void restoreTheGameDir() {
        if (previousGameDir == null) System.clearProperty("fml.gameDir");
        else System.setProperty("fml.gameDir", previousGameDir);
    }

    @BeforeEach
    void startWithoutAFile() throws Exception {
        // With no file present, load writes fresh defaults, as the first test checks.
        Files.deleteIfExists(file);
    }

    private static String defaultsJson() {
        return ControlChairBindingsProfile.defaults().toJson().toString();
    }

    @Test
    void firstLoadWritesTheDefaultsAndAReplacedProfileSurvivesAReload() throws Exception {
        ControlChairBindingsStore.load();
        assertTrue(Files.exists(file));
        // The file is parsed and reserialized before comparing, so its whitespace and formatting
        // do not matter.
        assertEquals(defaultsJson(), JsonParser.parseString(Files.readString(file)).toString());

        ControlChairBindingsProfile edited = ControlChairBindingsProfile.defaults();
        edited.setAxisSensitivity(ControlChairAxis.PITCH, 7.0);
        edited.setDirectionAnalogBinding(AxisDirection.YAW_POS, AnalogBinding.gamepadAxisPositive(2));
        edited.setButtonSecondaryBinding(ControlChairButton.B3, DigitalBinding.gamepad(4));
        // replace writes to disk, and reloadFromDisk reads back what it wrote.
        ControlChairBindingsStore.replace(edited);

        ControlChairBindingsStore.reloadFromDisk();
        ControlChairBindingsProfile loaded = ControlChairBindingsStore.current();
        // A pitch sensitivity of 7.0 comes back as 5.0, so the maximum is applied somewhere
        // between replace and reload.
        assertEquals(5.0, loaded.axisSensitivity(ControlChairAxis.PITCH), 0.0, "7 is clamped to the 5.0 maximum");
        assertEquals(AnalogBinding.gamepadAxisPositive(2), loaded.directionBinding(AxisDirection.YAW_POS).analogBinding());
        // YAW_NEG was not edited and keeps its default mouse binding.
        assertEquals(AnalogBinding.mouseYawNegative(), loaded.directionBinding(AxisDirection.YAW_NEG).analogBinding());
        assertEquals(DigitalBinding.gamepad(4), loaded.buttonBindings(ControlChairButton.B3).secondary());
    }

    @Test
    void replaceStoresACopyOfTheCallersProfile() {
        ControlChairBindingsProfile edited = ControlChairBindingsProfile.defaults();
        ControlChairBindingsStore.replace(edited);
        // Changing the caller's profile after replace must not reach the store, so ROLL still
        // reads the default 1.0.
        edited.setAxisSensitivity(ControlChairAxis.ROLL, 3.0);
        assertEquals(1.0, ControlChairBindingsStore.current().axisSensitivity(ControlChairAxis.ROLL), 0.0);
    }

    @Test
    void legacyDirectionKeysLoadAndUnknownBindingTypesReadAsUnbound() throws Exception {
        Files.createDirectories(file.getParent());
        // The file uses a legacy "axes" layout with a single "throttle" button, plus a button
        // entry whose type is not a known binding type.
        Files.writeString(file, """
                {"axes": {"throttle": {"button": {"type": "KEYBOARD_KEY", "code": 87}}},
                 "buttons": {"b0": {"primary": {"type": "BOGUS", "code": 3}}}}""");
        ControlChairBindingsStore.load();
        ControlChairBindingsProfile loaded = ControlChairBindingsStore.current();
        DirectionBinding throttle = loaded.directionBinding(AxisDirection.THRUST_POS);
        // The legacy throttle button lands on the positive thrust direction, while the negative
        // half, absent from the file, stays unbound.
        assertEquals(DigitalBinding.key(87), throttle.buttonBinding());
        assertFalse(loaded.directionBinding(AxisDirection.THRUST_NEG).buttonBinding().isBound(), "a missing legacy half is unbound");
        // Entries missing from the file take their defaults: the thrust sensitivity, the yaw mouse
        // binding and button B1.
        assertEquals(ControlChairBindingsProfile.DEFAULT_SENSITIVITY, loaded.axisSensitivity(ControlChairAxis.THRUST), 0.0);
        assertEquals(AnalogBinding.mouseYawPositive(), loaded.directionBinding(AxisDirection.YAW_POS).analogBinding());
        // The BOGUS type reads as unbound instead of failing the whole load.
        assertFalse(loaded.buttonBindings(ControlChairButton.B0).primary().isBound());
        assertEquals(ControlChairBindingsProfile.defaults().buttonBindings(ControlChairButton.B1), loaded.buttonBindings(ControlChairButton.B1));
    }

    @Test
    void anUnreadableFileIsReplacedByTheDefaults() throws Exception {
        Files.createDirectories(file.getParent());
        // A truncated JSON array makes load fall back to defaults in memory and rewrite the file
        // with them.
        Files.writeString(file, "[1, 2");
        ControlChairBindingsStore.load();
        assertEquals(defaultsJson(), ControlChairBindingsStore.current().toJson().toString());
        assertEquals(defaultsJson(), JsonParser.parseString(Files.readString(file)).toString());
    }
}
