/*
 * Accumulates everything a Lua script declares during its definition pass: input ports with
 * default values, output ports, execution options and bus-read subscriptions. Inputs and outputs
 * keep declaration order. Bus reads are deduplicated and capped by a budget fixed at construction.
 * definition() turns the accumulated state into an immutable LuacuitDefinition, and schema()
 * derives a ComponentSchema from a freshly built definition.
 */
package com.brabefen.synaxis.foundation.cimulink.game.lua.api.definition;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitBudget;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitBusSnapshot;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitDefinition;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitExecutionMode;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitExecutionOptions;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitInputDeclaration;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitTrustLevel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class LuacuitDefinitionCollector {

    private final List<LuacuitInputDeclaration> inputs = new ArrayList<>();
    private final List<PortDef> outputs = new ArrayList<>();
    /**
     * A LinkedHashSet, so repeated subscriptions to the same device and port collapse to one
     * entry.
     */
    private final Set<LuacuitBusSnapshot.BusPortRef> declaredBusReads = new LinkedHashSet<>();
    private final int maxDeclaredBusReads;
    /**
     * Replaced, never mutated, by requestExecutionMode and requestTrustLevel, so mode and trust
     * requests build on each other.
     */
    private LuacuitExecutionOptions executionOptions = LuacuitExecutionOptions.DEFAULT;

    public LuacuitDefinitionCollector() {
        this(LuacuitBudget.DEFAULT.maxDeclaredBusReads());
    }

    public LuacuitDefinitionCollector(int maxDeclaredBusReads) {
        // A zero or negative budget is rejected here rather than at subscription time.
        if (maxDeclaredBusReads <= 0) {
            throw new IllegalArgumentException("Luacuit declared bus-read budget must be positive");
        }
        this.maxDeclaredBusReads = maxDeclaredBusReads;
    }

    public void addRealInput(String name, double defaultValue) {
        // The overloads without a flag always mark the default as declared.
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

    public void requestExecutionMode(LuacuitExecutionMode mode) {
        // Each call replaces the options with withMode applied to the current ones, so an earlier
        // trust request carries over.
        executionOptions = executionOptions.withMode(mode);
    }

    public void requestTrustLevel(LuacuitTrustLevel trustLevel) {
        executionOptions = executionOptions.withTrust(trustLevel);
    }

    public void addBusReadSubscription(String deviceName, String portName) {
        LuacuitBusSnapshot.BusPortRef ref = LuacuitBusSnapshot.BusPortRef.of(deviceName, portName);
        // A duplicate reference returns early, before the budget check, so re-subscribing never
        // counts against the budget or throws.
        if (!declaredBusReads.add(ref)) {
            return;
        }
        // The new reference is added first and then removed if the set has grown past the limit.
        // For example, with a budget of 2, a third distinct subscription makes the size 3, is
        // removed again and throws, leaving the set at 2.
        if (declaredBusReads.size() > maxDeclaredBusReads) {
            declaredBusReads.remove(ref);
            throw new IllegalArgumentException(
                    "Luacuit declared bus-read subscriptions exceed budget (" + maxDeclaredBusReads + ")");
        }
    }

    public LuacuitDefinition definition() {
        // Each call copies the current lists and set, so a returned definition is unaffected by
        // later declarations.
        return new LuacuitDefinition(List.copyOf(inputs), List.copyOf(outputs), executionOptions, Set.copyOf(declaredBusReads));
    }

    public ComponentSchema schema() {
        // Builds a whole new definition on every call.
        return definition().schema();
    }
}
