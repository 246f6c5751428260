/*
 * Static entry points that bind LDLib widgets (labels, text fields, toggles, selectors) to fields
 * of a networked block entity. Each method passes its arguments unchanged to LdLibStateBindings,
 * along with the subscription bag the renderer attaches to the root element. The nested Axis enum
 * lets one text field edit a single component of a three-component vector through a Vector3Access.
 * It reads one coordinate and rebuilds the whole value, carrying the other two coordinates over
 * from the current value.
 */
package com.brabefen.synaxis.foundation.ui.ldlib;

import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Toggle;
import com.brabefen.synaxis.foundation.blockentity.NetworkBlockEntityAccess;
import com.brabefen.synaxis.foundation.ui.OptionSet;
import com.brabefen.synaxis.foundation.ui.UiFieldElement;
import com.brabefen.synaxis.foundation.ui.vector.Vector3Access;

import java.util.Locale;

import net.minecraft.world.entity.player.Player;

public final class LdLibBindingFactory {
    private LdLibBindingFactory() {
    }

    public static void bindReadonly(
        UiSubscriptionBag subscriptions,
        Label target,
        NetworkBlockEntityAccess blockEntity,
        UiFieldElement element
    ) {
        // Readonly binding takes no player, because it only displays the field and never sends a
        // change back.
        LdLibStateBindings.bindReadonly(subscriptions, target, blockEntity, element);
    }

    public static void bindText(
        UiSubscriptionBag subscriptions,
        TextField target,
        NetworkBlockEntityAccess blockEntity,
        Player player,
        UiFieldElement element
    ) {
        LdLibStateBindings.bindText(subscriptions, target, blockEntity, player, element);
    }

    public static void bindNumber(
        UiSubscriptionBag subscriptions,
        TextField target,
        NetworkBlockEntityAccess blockEntity,
        Player player,
        UiFieldElement element
    ) {
        LdLibStateBindings.bindNumber(subscriptions, target, blockEntity, player, element);
    }

    public static void bindToggle(
        UiSubscriptionBag subscriptions,
        Toggle target,
        NetworkBlockEntityAccess blockEntity,
        Player player,
        UiFieldElement element
    ) {
        LdLibStateBindings.bindToggle(subscriptions, target, blockEntity, player, element);
    }

    /**
     * The options and the selector share the type parameter T, so the values the selector offers
     * are the same type that the option set supplies.
     */
    public static <T> void bindOption(
        UiSubscriptionBag subscriptions,
        Selector<T> target,
        NetworkBlockEntityAccess blockEntity,
        Player player,
        UiFieldElement element,
        OptionSet<T> options
    ) {
        LdLibStateBindings.bindOption(subscriptions, target, blockEntity, player, element, options);
    }

    /**
     * The axis picks which single coordinate the text field shows and edits. The access decides
     * how T is split into coordinates and built again, so any vector type with a Vector3Access can
     * be bound this way.
     */
    public static <T> void bindVectorAxis(
        UiSubscriptionBag subscriptions,
        TextField target,
        NetworkBlockEntityAccess blockEntity,
        Player player,
        UiFieldElement element,
        Vector3Access<T> access,
        Axis axis
    ) {
        LdLibStateBindings.bindVectorAxis(subscriptions, target, blockEntity, player, element, access, axis);
    }

    /**
     * Each constant reads its own coordinate and writes by creating a new value rather than
     * changing the current one. For example, Y.write on a current value of (1, 2, 3) with 5
     * returns access.create(1, 5, 3).
     */
    public enum Axis {
        X {
            @Override
            <T> double read(Vector3Access<T> access, T value) {
                return access.x(value);
            }

            @Override
            <T> T write(Vector3Access<T> access, T current, double value) {
                return access.create(value, access.y(current), access.z(current));
            }
        },
        Y {
            @Override
            <T> double read(Vector3Access<T> access, T value) {
                return access.y(value);
            }

            @Override
            <T> T write(Vector3Access<T> access, T current, double value) {
                return access.create(access.x(current), value, access.z(current));
            }
        },
        Z {
            @Override
            <T> double read(Vector3Access<T> access, T value) {
                return access.z(value);
            }

            @Override
            <T> T write(Vector3Access<T> access, T current, double value) {
                return access.create(access.x(current), access.y(current), value);
            }
        };

        /**
         * These are package-private and abstract, so every constant must supply its own read and
         * write, and only code in this package can call them.
         */
        abstract <T> double read(Vector3Access<T> access, T value);

        /**
         * The current value supplies the two coordinates that are kept, so it must be a valid T
         * and not an empty placeholder.
         */
        abstract <T> T write(Vector3Access<T> access, T current, double value);

        /**
         * Locale.ROOT makes the lowercase id ("x", "y", "z") the same whatever the JVM's default
         * locale is.
         */
        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
