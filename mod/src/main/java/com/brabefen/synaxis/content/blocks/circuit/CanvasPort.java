/*
 * A named port with a signal type, shown on the canvas with a text label and a colour. A null type
 * shows an empty label but is coloured as REAL.
 */
package com.brabefen.synaxis.content.blocks.circuit;

import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.cimulink.view.graphcanvas.GraphCanvasPortView;

record CanvasPort(String name, SignalType type) implements GraphCanvasPortView {
    @Override
    public String portName() {
        return name;
    }

    @Override
    public String typeLabel() {
        // Uses the enum constant name, e.g. "VEC3", unlike the short names in the node subtitle.
        return type == null ? "" : type.kind().name();
    }

    @Override
    public int typeColor() {
        // Each signal kind has one fixed colour; null takes REAL's colour.
        SignalType safeType = type == null ? SignalType.REAL : type;
        return switch (safeType.kind()) {
            case REAL -> 0xFF2F80ED;
            case BOOLEAN -> 0xFF2EAD65;
            case VEC3 -> 0xFF8A5CF6;
            case QUATERNION -> 0xFFE28A2E;
            case POSE -> 0xFFE052A0;
            case TWIST -> 0xFF16A6A6;
            case BUNDLE -> 0xFF6C7280;
        };
    }
}
