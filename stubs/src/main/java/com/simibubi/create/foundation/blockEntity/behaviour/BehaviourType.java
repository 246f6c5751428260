// Stand-in for Create's com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType: a plain replacement written from this program's callers.
package com.simibubi.create.foundation.blockEntity.behaviour;

/** Key of one kind of behaviour; a smart block entity holds at most one behaviour per type. */
public final class BehaviourType<T extends BlockEntityBehaviour> {
    private final String name;

    public BehaviourType(String name) {
        this.name = name;
    }

    public BehaviourType() {
        this("");
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "BehaviourType[" + name + "]";
    }
}
