/*
 * Accumulates the ports a script declares during the definition pass and turns them into a
 * LuacuitDefinition. Inputs keep their type, their default value and whether that default was
 * given explicitly; outputs keep only a name and a type. Both lists grow in call order, and
 * nothing here rejects a duplicate name.
 */
package com.brabefen.synaxis.foundation.cimulink.game.lua.api.definition;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitDefinition;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitInputDeclaration;

import java.util.ArrayList;
import java.util.List;

public final class LuacuitDefinitionCollector {
    private final List<LuacuitInputDeclaration> inputs = new ArrayList<>();
    private final List<PortDef> outputs = new ArrayList<>();

    /**
     * The overloads without a flag always mark the given value as an explicitly declared default.
     */
    public void addRealInput(String name, double defaultValue) {
        addRealInput(name, defaultValue, true);
    }

    public void addRealInput(String name, double defaultValue, boolean defaultDeclared) {
        inputs.add(new LuacuitInputDeclaration(
                PortDef.input(name, SignalType.REAL, new SignalValue.Real(defaultValue)),
                defaultDeclared
        ));
    }

    public void addBoolInput(String name, boolean defaultValue) {
        addBoolInput(name, defaultValue, true);
    }

    public void addBoolInput(String name, boolean defaultValue, boolean defaultDeclared) {
        inputs.add(new LuacuitInputDeclaration(
                PortDef.input(name, SignalType.BOOLEAN, new SignalValue.Bool(defaultValue)),
                defaultDeclared
        ));
    }

    public void addVec3Input(String name, double x, double y, double z) {
        addVec3Input(name, x, y, z, true);
    }

    public void addVec3Input(String name, double x, double y, double z, boolean defaultDeclared) {
        inputs.add(new LuacuitInputDeclaration(
                PortDef.input(name, SignalType.VEC3, new SignalValue.Vec3(x, y, z)),
                defaultDeclared
        ));
    }

    public void addQuaternionInput(String name, double x, double y, double z, double w) {
        addQuaternionInput(name, x, y, z, w, true);
    }

    public void addQuaternionInput(String name, double x, double y, double z, double w, boolean defaultDeclared) {
        inputs.add(new LuacuitInputDeclaration(
                PortDef.input(name, SignalType.QUATERNION, new SignalValue.Quaternion(x, y, z, w)),
                defaultDeclared
        ));
    }

    public void addRealOutput(String name) {
        outputs.add(PortDef.output(name, SignalType.REAL));
    }

    public void addBoolOutput(String name) {
        outputs.add(PortDef.output(name, SignalType.BOOLEAN));
    }

    public void addVec3Output(String name) {
        outputs.add(PortDef.output(name, SignalType.VEC3));
    }

    public void addQuaternionOutput(String name) {
        outputs.add(PortDef.output(name, SignalType.QUATERNION));
    }

    /**
     * List.copyOf takes an unmodifiable copy, so ports added after this call do not appear in a
     * definition that was already returned.
     */
    public LuacuitDefinition definition() {
        return new LuacuitDefinition(List.copyOf(inputs), List.copyOf(outputs));
    }

    /**
     * Builds a fresh definition, with new list copies, on every call.
     */
    public ComponentSchema schema() {
        return definition().schema();
    }
}
