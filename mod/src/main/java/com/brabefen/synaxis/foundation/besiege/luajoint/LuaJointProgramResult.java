/*
 * Output of a script run: collected intents and console lines, copied into immutable lists, with
 * null treated as empty.
 */
package com.brabefen.synaxis.foundation.besiege.luajoint;

import java.util.List;

public record LuaJointProgramResult(List<LuaJointIntent> intents, List<String> console) {

    public LuaJointProgramResult {
        intents = intents == null ? List.of() : List.copyOf(intents);
        console = console == null ? List.of() : List.copyOf(console);
    }
}
