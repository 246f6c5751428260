// Stand-in for Apothic Attributes' dev.shadowsoffire.apothic_attributes.api.ALObjects: a plain replacement written from this program's callers.
package dev.shadowsoffire.apothic_attributes.api;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.ai.attributes.Attribute;

/** The mod's objects the code refers to. */
public final class ALObjects {
    private ALObjects() {
    }

    public static final class Attributes {
        /** Above zero, the entity can glide as with an elytra. */
        public static final Holder<Attribute> ELYTRA_FLIGHT = Holder.direct(new SimpleAttribute("attribute.name.apothic_attributes.elytra_flight", 0.0));

        private Attributes() {
        }
    }

    private static final class SimpleAttribute extends Attribute {
        private SimpleAttribute(String descriptionId, double defaultValue) {
            super(descriptionId, defaultValue);
        }
    }
}
