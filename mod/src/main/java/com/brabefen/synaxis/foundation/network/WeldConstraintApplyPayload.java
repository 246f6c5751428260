/*
 * Carries the settings for applying a weld constraint: a mode, a contacts flag, translation and
 * rotation frames with their offset, anchor and rotation vectors, and an optional axis selection
 * and limits. The compact constructor fills defaults, copies the vectors and drops any limit that
 * does not fit the mode. write emits each field in a fixed order, with a presence flag before each
 * Optional. read consumes the fields in that order and rebuilds through the same constructor, so
 * decoded payloads get the same normalization.
 */
package com.brabefen.synaxis.foundation.network;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.compat.sableblueprint.weld.WeldAngularLimit;
import com.brabefen.synaxis.compat.sableblueprint.weld.WeldAxis;
import com.brabefen.synaxis.compat.sableblueprint.weld.WeldAxisFrame;
import com.brabefen.synaxis.compat.sableblueprint.weld.WeldAxisSelection;
import com.brabefen.synaxis.compat.sableblueprint.weld.WeldConstraintMode;
import com.brabefen.synaxis.compat.sableblueprint.weld.WeldLinearLimit;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.joml.Vector3d;

public record WeldConstraintApplyPayload(
        WeldConstraintMode mode,
        boolean contactsEnabled,
        WeldAxisFrame translationFrame,
        Vector3d translationOffset,
        Vector3d anchorBModel,
        WeldAxisFrame rotationFrame,
        Vector3d rotationDegrees,
        Optional<WeldAxisSelection> axisSelection,
        Optional<WeldAngularLimit> angularLimit,
        Optional<WeldLinearLimit> linearLimit
) implements CustomPacketPayload {
    public static final Type<WeldConstraintApplyPayload> TYPE =
            new Type<>(Synaxis.id("weld_constraint_apply"));
    public static final StreamCodec<RegistryFriendlyByteBuf, WeldConstraintApplyPayload> STREAM_CODEC =
            StreamCodec.ofMember(WeldConstraintApplyPayload::write, WeldConstraintApplyPayload::read);

    public WeldConstraintApplyPayload {
        // Null enums default to FIXED mode and BODY_A frames. Vectors are copied so the caller's
        // mutable JOML objects cannot change the record later, and null vectors become zero.
        mode = mode == null ? WeldConstraintMode.FIXED : mode;
        translationFrame = translationFrame == null ? WeldAxisFrame.BODY_A : translationFrame;
        translationOffset = translationOffset == null ? new Vector3d() : new Vector3d(translationOffset);
        anchorBModel = anchorBModel == null ? new Vector3d() : new Vector3d(anchorBModel);
        rotationFrame = rotationFrame == null ? WeldAxisFrame.BODY_A : rotationFrame;
        rotationDegrees = rotationDegrees == null ? new Vector3d() : new Vector3d(rotationDegrees);
        axisSelection = axisSelection == null ? Optional.empty() : axisSelection;
        // An angular limit survives only in HINGE mode and a linear limit only in SLIDER mode. For
        // example, a SLIDER payload given both keeps just the linear limit, and its angular flag
        // is then written as false. A null Optional is also turned into empty here.
        angularLimit = mode == WeldConstraintMode.HINGE && angularLimit != null ? angularLimit : Optional.empty();
        linearLimit = mode == WeldConstraintMode.SLIDER && linearLimit != null ? linearLimit : Optional.empty();
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        // writeEnum sends the constant's ordinal, so both sides need the same enum declaration
        // order.
        buffer.writeEnum(mode);
        buffer.writeBoolean(contactsEnabled);
        buffer.writeEnum(translationFrame);
        writeVector(buffer, translationOffset);
        writeVector(buffer, anchorBModel);
        buffer.writeEnum(rotationFrame);
        writeVector(buffer, rotationDegrees);
        // Each Optional is written as a presence boolean, followed by its fields only when
        // present, and read mirrors this flag-then-fields layout.
        buffer.writeBoolean(axisSelection.isPresent());
        axisSelection.ifPresent(selection -> {
            buffer.writeEnum(selection.frame());
            buffer.writeEnum(selection.axis());
        });
        buffer.writeBoolean(angularLimit.isPresent());
        angularLimit.ifPresent(limit -> {
            // Limit fields are written lower, upper, then arc, which matches the order read passes
            // them to the WeldAngularLimit constructor.
            buffer.writeDouble(limit.lowerAngle());
            buffer.writeDouble(limit.upperAngle());
            buffer.writeEnum(limit.arc());
        });
        buffer.writeBoolean(linearLimit.isPresent());
        linearLimit.ifPresent(limit -> {
            buffer.writeDouble(limit.minDistance());
            buffer.writeDouble(limit.maxDistance());
        });
    }

    private static WeldConstraintApplyPayload read(RegistryFriendlyByteBuf buffer) {
        WeldConstraintMode mode = buffer.readEnum(WeldConstraintMode.class);
        boolean contactsEnabled = buffer.readBoolean();
        WeldAxisFrame translationFrame = buffer.readEnum(WeldAxisFrame.class);
        Vector3d translationOffset = readVector(buffer);
        Vector3d anchorBModel = readVector(buffer);
        WeldAxisFrame rotationFrame = buffer.readEnum(WeldAxisFrame.class);
        Vector3d rotationDegrees = readVector(buffer);

        // Java evaluates arguments left to right, so the frame is read before the axis, exactly as
        // write wrote them.
        Optional<WeldAxisSelection> axisSelection = buffer.readBoolean()
                ? Optional.of(new WeldAxisSelection(buffer.readEnum(WeldAxisFrame.class), buffer.readEnum(WeldAxis.class)))
                : Optional.empty();
        Optional<WeldAngularLimit> angularLimit = buffer.readBoolean()
                ? Optional.of(new WeldAngularLimit(
                        buffer.readDouble(),
                        buffer.readDouble(),
                        buffer.readEnum(WeldAngularLimit.ArcSelection.class)
                ))
                : Optional.empty();
        Optional<WeldLinearLimit> linearLimit = buffer.readBoolean()
                ? Optional.of(new WeldLinearLimit(buffer.readDouble(), buffer.readDouble()))
                : Optional.empty();

        // Passing through the canonical constructor re-applies the mode check, so a limit flagged
        // on the wire for the wrong mode is discarded.
        return new WeldConstraintApplyPayload(
                mode,
                contactsEnabled,
                translationFrame,
                translationOffset,
                anchorBModel,
                rotationFrame,
                rotationDegrees,
                axisSelection,
                angularLimit,
                linearLimit
        );
    }

    /**
     * Writes three doubles in x, y, z order, and readVector reads them back in the same order.
     */
    private static void writeVector(RegistryFriendlyByteBuf buffer, Vector3d vector) {
        buffer.writeDouble(vector.x);
        buffer.writeDouble(vector.y);
        buffer.writeDouble(vector.z);
    }

    private static Vector3d readVector(RegistryFriendlyByteBuf buffer) {
        return new Vector3d(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
