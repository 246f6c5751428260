// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeModifier: a plain replacement written from this program's callers.
package net.minecraft.world.entity.ai.attributes;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.StringRepresentable;

/** A change to an attribute value, named by id. */
public record AttributeModifier(ResourceLocation id, double amount, Operation operation) {
    public static final Codec<AttributeModifier> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            ResourceLocation.CODEC.fieldOf("id").forGetter(AttributeModifier::id),
            Codec.DOUBLE.fieldOf("amount").forGetter(AttributeModifier::amount),
            Operation.CODEC.fieldOf("operation").forGetter(AttributeModifier::operation)
    ).apply(instance, AttributeModifier::new));

    public boolean is(ResourceLocation other) {
        return id.equals(other);
    }

    /** How the amount is applied: added, added times the base, or multiplying the total. */
    public enum Operation implements StringRepresentable {
        ADD_VALUE("add_value", 0),
        ADD_MULTIPLIED_BASE("add_multiplied_base", 1),
        ADD_MULTIPLIED_TOTAL("add_multiplied_total", 2);

        public static final Codec<Operation> CODEC = StringRepresentable.fromEnum(Operation::values);

        private final String name;
        private final int id;

        Operation(String name, int id) {
            this.name = name;
            this.id = id;
        }

        public int id() {
            return id;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }
}
