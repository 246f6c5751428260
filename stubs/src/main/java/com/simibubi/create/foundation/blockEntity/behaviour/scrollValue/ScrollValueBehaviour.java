// Stand-in for Create's com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour: a plain replacement written from this program's callers.
package com.simibubi.create.foundation.blockEntity.behaviour.scrollValue;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.function.Consumer;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/** An int setting kept between a minimum and a maximum; saved under "ScrollValue". */
public class ScrollValueBehaviour extends BlockEntityBehaviour {
    public static final BehaviourType<ScrollValueBehaviour> TYPE = new BehaviourType<>("scroll_value");

    private final Component label;
    protected int value;
    protected int min;
    protected int max = 1;
    private Consumer<Integer> callback = v -> {
    };

    public ScrollValueBehaviour(Component label, SmartBlockEntity be) {
        super(be);
        this.label = label;
    }

    public ScrollValueBehaviour between(int min, int max) {
        this.min = min;
        this.max = max;
        return this;
    }

    public ScrollValueBehaviour withCallback(Consumer<Integer> callback) {
        this.callback = callback;
        return this;
    }

    /** Clamps to [min, max]; a change is saved, sent to clients and reported to the callback. */
    public void setValue(int value) {
        int clamped = Math.max(min, Math.min(max, value));
        if (clamped == this.value) {
            return;
        }
        this.value = clamped;
        callback.accept(clamped);
        blockEntity.setChanged();
        blockEntity.sendData();
    }

    /** Sets the value (clamped) without callback or sync, e.g. for a default at construction. */
    public void setValueQuietly(int value) {
        this.value = Math.max(min, Math.min(max, value));
    }

    public int getValue() {
        return value;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    public Component getLabel() {
        return label;
    }

    @Override
    public boolean isSafeNBT() {
        return true;
    }

    @Override
    public void write(CompoundTag nbt, HolderLookup.Provider registries, boolean clientPacket) {
        nbt.putInt("ScrollValue", value);
    }

    @Override
    public void writeSafe(CompoundTag nbt, HolderLookup.Provider registries) {
        nbt.putInt("ScrollValue", value);
    }

    @Override
    public void read(CompoundTag nbt, HolderLookup.Provider registries, boolean clientPacket) {
        value = nbt.getInt("ScrollValue");
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }
}
