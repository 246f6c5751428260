/*
 * Outcome of checking or running a joint script: success flag, counts and messages, plus a
 * one-line summary for chat.
 */
package com.brabefen.synaxis.foundation.besiege.luajoint;

import java.util.List;

public record LuaJointAssemblyResult(
    boolean success,
    String scriptName,
    int intentCount,
    int installedCount,
    List<String> messages
) {
    /**
     * A null script name becomes empty and messages are copied into an immutable list, so later
     * edits to the caller's list don't show here.
     */
    public LuaJointAssemblyResult {
        scriptName = scriptName == null ? "" : scriptName;
        messages = messages == null ? List.of() : List.copyOf(messages);
    }

    /**
     * Failure outranks counts, and on success the installed count wins; success with 0 installed
     * and 3 intents reads "checked 3 constraint intent(s)".
     */
    public String summary() {
        if (!success) return "Lua joint script '" + scriptName + "' failed.";
        if (installedCount > 0) return "Lua joint script '" + scriptName + "' installed " + installedCount + " constraint(s).";
        return "Lua joint script '" + scriptName + "' checked " + intentCount + " constraint intent(s).";
    }
}
