/*
 * Gathers what one script run produces: intents from the joint functions in call order, and
 * console lines from print.
 */
package com.brabefen.synaxis.foundation.besiege.luajoint;

import com.brabefen.synaxis.shadow.org.luaj.vm2.Varargs;

import java.util.ArrayList;
import java.util.List;

public final class LuaJointAssemblySession {
    private final List<LuaJointIntent> intents = new ArrayList<>();
    private final List<String> console = new ArrayList<>();

    public void addIntent(LuaJointIntent intent) {
        intents.add(intent);
    }

    /**
     * Returns an immutable snapshot; the lists are unsynchronized, so a session shared across
     * threads needs outside locking.
     */
    public List<LuaJointIntent> intents() {
        return List.copyOf(intents);
    }

    /**
     * Arguments are joined with tabs after tojstring, so print("a", 1) stores "a\t1" as one
     * console line.
     */
    public void print(Varargs args) {
        StringBuilder builder = new StringBuilder();
        for (int i = 1; i <= args.narg(); i++) {
            if (i > 1) builder.append('\t');
            builder.append(args.arg(i).tojstring());
        }
        console.add(builder.toString());
    }

    public List<String> console() {
        return List.copyOf(console);
    }
}
