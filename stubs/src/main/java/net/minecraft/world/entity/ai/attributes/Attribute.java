// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.Attribute: a plain replacement written from this program's callers.
package net.minecraft.world.entity.ai.attributes;

/** A number an entity has (max health, attack damage, ...), with its default value. */
public class Attribute {
    private final String descriptionId;
    private final double defaultValue;

    protected Attribute(String descriptionId, double defaultValue) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    public double getDefaultValue() {
        return defaultValue;
    }

    public double sanitizeValue(double value) {
        return value;
    }
}
