/*
 * Builds translatable UI text for the circuit graph editor, prefixing its own keys with
 * "circuit.ldgraph." through ld and reusing shared cimulink keys for signal kinds, function kinds
 * and logic gate modes. Null enum inputs fall back to a default constant instead of failing.
 */
package com.brabefen.synaxis.content.blocks.circuit.ldgraph;

import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.FunctionKind;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.LogicGateMode;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalKind;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.ui.SynaxisUiText;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class CircuitLdGraphText {
    private CircuitLdGraphText() {
    }

    public static MutableComponent ld(String key, Object... args) {
        return SynaxisUiText.text("circuit.ldgraph." + key, args);
    }

    public static MutableComponent node(String key) {
        return ld("node." + key);
    }

    public static MutableComponent option(String key) {
        return ld("option." + key);
    }

    public static MutableComponent action(String key) {
        return ld("action." + key);
    }

    public static MutableComponent tooltip(String key) {
        return ld("tooltip." + key);
    }

    /**
     * The name is passed as a literal argument, so it is shown verbatim and never translated.
     */
    public static MutableComponent title(String key, String name) {
        return ld("title." + key, Component.literal(name));
    }

    public static MutableComponent title(Component label, String name) {
        // Uses the "title.generic" key with the label and the name as its two arguments.
        return ld("title.generic", label, Component.literal(name));
    }

    public static MutableComponent signal(SignalType type) {
        // A null type is shown as a real signal.
        return signal(type == null ? SignalKind.REAL : type.kind());
    }

    public static MutableComponent signal(SignalKind kind) {
        // The real, boolean, vec3 and quaternion kinds reuse cimulink's shared option keys, while
        // pose, twist and bundle use graph-specific keys.
        return switch (kind == null ? SignalKind.REAL : kind) {
            case REAL -> SynaxisUiText.text("cimulink.common.option.real");
            case BOOLEAN -> SynaxisUiText.text("cimulink.common.option.boolean");
            case VEC3 -> SynaxisUiText.text("cimulink.common.option.vec3");
            case QUATERNION -> SynaxisUiText.text("cimulink.common.option.quaternion");
            case POSE -> ld("signal.pose");
            case TWIST -> ld("signal.twist");
            case BUNDLE -> ld("signal.bundle");
        };
    }

    public static MutableComponent signalTitle(SignalType type, String name) {
        return title(signal(type), name);
    }

    public static MutableComponent functionKind(FunctionKind kind) {
        FunctionKind safe = kind == null ? FunctionKind.PRODUCT : kind;
        // The key is the lowercased constant name, so PRODUCT (also used for null) gives
        // "cimulink.function_dispatch.option.kind.product".
        return SynaxisUiText.text("cimulink.function_dispatch.option.kind." + safe.name().toLowerCase(Locale.ROOT));
    }

    public static MutableComponent logicGate(LogicGateMode mode) {
        // Null modes display as AND.
        LogicGateMode safe = mode == null ? LogicGateMode.AND : mode;
        return SynaxisUiText.text("cimulink.logic_gate.option." + safe.name().toLowerCase(Locale.ROOT));
    }
}
