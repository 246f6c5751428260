/*
 * Exercises the restricted Lua globals built by SynaxisLuaSupport. The test expects the entries
 * that reach files, the OS, Java, package loading, debug or dynamic code loading to be nil, while
 * string, table, math, coroutine, pcall and luaml stay. It also checks the optional base of
 * math.log and the integer flags of string.format. With a LuacuitBudget and a started
 * LuacuitWatcherLib, an endless loop must end in LuacuitBudgetExceededError of kind
 * INSTRUCTION_LIMIT. requireSourceWithinBudget must measure source in UTF-8 bytes against an
 * inclusive limit.
 */
package com.brabefen.synaxis.foundation.lua;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitBudget;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitBudgetExceededError;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitDiagnosticKind;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitWatcherLib;
import com.brabefen.synaxis.shadow.org.luaj.vm2.Globals;

import java.util.List;

import org.junit.jupiter.api.Test;

class SynaxisLuaSupportTest {
    /** DEFAULT limits, but 16 source bytes and 10 000 instructions. */
    private static final LuacuitBudget SMALL = new LuacuitBudget(16, 10_000, 60_000L, 24_000L, 8_000L,
            64L * 1024L * 1024L, 128, 128, 128, 128, 128, 128);

    @Test
    void escapeRoutesAreRemovedButTheBaseLibrariesStay() {
        // Passing null for both the budget and the watcher still has to yield a working globals
        // table for the library checks.
        Globals globals = SynaxisLuaSupport.createRestrictedGlobals(null, null);
        for (String removed : List.of("io", "os", "require", "dofile", "loadfile", "load", "luajava", "package", "debug")) {
            assertTrue(globals.get(removed).isnil(), removed + " should be removed");
        }
        for (String kept : List.of("string", "table", "math", "coroutine", "pcall", "luaml")) {
            assertFalse(globals.get(kept).isnil(), kept + " should be available");
        }
        // Loading and calling a chunk shows that the string library actually runs, not only that
        // its name is bound.
        assertEquals("olleh", globals.load("return string.reverse('hello')").call().tojstring());
    }

    @Test
    void mathLogTakesAnOptionalBase() {
        Globals globals = SynaxisLuaSupport.createRestrictedGlobals(null, null);
        // With a base, log of 8 in base 2 gives 3. Without one, the result must equal Java's
        // natural logarithm of 8.
        assertEquals(3.0, globals.load("return math.log(8, 2)").call().todouble(), 1e-12);
        assertEquals(Math.log(8), globals.load("return math.log(8)").call().todouble(), 1e-12);
    }

    @Test
    void stringFormatWritesUnsignedDigitsAndTheAlternateFormForIntegers() {
        Globals globals = SynaxisLuaSupport.createRestrictedGlobals(null, null);
        // Under %x, -1 prints as 64-bit two's complement, sixteen f's, with no minus sign. The #
        // flag adds 0x or 0X, and 06 pads the whole field, prefix included, to six characters. %#o
        // prefixes a zero, so 15 becomes 017.
        assertEquals("ffffffffffffffff 0xff 0X00FF 017 -42",
                globals.load("return string.format('%x %#x %#06X %#o %d', -1, 255, 255, 15, -42)").call().tojstring());
    }

    @Test
    void aRunawayScriptStopsAtTheInstructionLimitEvenInsidePcall() {
        LuacuitWatcherLib watcher = new LuacuitWatcherLib();
        Globals globals = SynaxisLuaSupport.createRestrictedGlobals(SMALL, watcher);
        // The monitor starts before the chunk runs and stops in finally, so a failed assertion
        // cannot leave it running.
        watcher.startMonitor();
        try {
            LuacuitBudgetExceededError error = assertThrows(LuacuitBudgetExceededError.class,
                    () -> globals.load("pcall(function() while true do end end) return 'escaped'").call());
            assertEquals(LuacuitDiagnosticKind.INSTRUCTION_LIMIT, error.kind());
        } finally {
            watcher.stopMonitor();
        }
    }

    @Test
    void sourceSizeIsCountedInUtf8BytesAndTheLimitItselfIsAllowed() {
        // Sixteen ASCII characters hit the 16-byte limit exactly and pass; seventeen must fail.
        assertDoesNotThrow(() -> SynaxisLuaSupport.requireSourceWithinBudget("x".repeat(16), SMALL));
        assertThrows(IllegalArgumentException.class, () -> SynaxisLuaSupport.requireSourceWithinBudget("x".repeat(17), SMALL));
        // Nine two-byte characters are 18 bytes.
        assertThrows(IllegalArgumentException.class, () -> SynaxisLuaSupport.requireSourceWithinBudget("é".repeat(9), SMALL));
    }
}
