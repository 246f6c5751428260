package com.brabefen.synaxis.foundation.cimulink.game.lua;

import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;

/**
 * A declared input port. defaultDeclared tells whether the script gave the default itself, or the
 * port carries its type's default.
 */
public record LuacuitInputDeclaration(PortDef port, boolean defaultDeclared) {
    public LuacuitInputDeclaration {
        if (port == null) {
            throw new IllegalArgumentException("Luacuit input declaration requires a port");
        }
    }
}
